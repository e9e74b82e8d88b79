/*
 * Abstract API holding a ProxyApiRegistrar; subclasses implement create, taking two Long values
 * and an option, and resolve, taking a key.
 */
package unnamed;

public abstract class CameraApi {
	public final ProxyApiRegistrar api;

	public CameraApi(ProxyApiRegistrar api) {
		this.api = api;
	}

	public abstract CameraResource create(Long first, Long second, CreationOption option);

	public abstract ResourceResult resolve(CameraResource resource, String key);
}
