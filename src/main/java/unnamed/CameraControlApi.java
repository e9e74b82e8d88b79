/*
 * Announces a native Camera2Control instance to the Dart side. If calls are being ignored, it
 * reports a PigeonError. If the instance is already tracked, it reports success at once. Otherwise
 * it registers the instance, gets its numeric id and sends that id over the pigeon_newInstance
 * channel, with the reply routed back to the callback.
 */
package unnamed;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;

public abstract class CameraControlApi {
	public final ProxyApiRegistrar api;

	public CameraControlApi(ProxyApiRegistrar api) {
		this.api = api;
	}

	public final void sendNewInstance(Camera2Control instance, ResultCallback callback) {
		ProxyApiRegistrar registrar = this.api;
		InstanceManager instanceManager = registrar.instanceManager;

		/* Check if calls to Dart are being ignored */
		if (registrar.ignoreCallsToDart) {
			callback.invoke(PigeonResults.failure(
					new PigeonError("ignore-calls-error", "Calls to Dart are being ignored.", "")));
			return;
		}

		// Known instances are not sent again, so repeated calls produce at most one message per
		// instance.
		if (instanceManager.containsInstance(instance)) {
			callback.invoke(PigeonResults.success(Unit.INSTANCE));
			return;
		}

		long instanceId = instanceManager.addHostCreatedInstance(instance);
		Messenger messenger = registrar.binaryMessenger;
		ChannelCodec codec = registrar.getCodec();
		new PigeonChannel(messenger, "dev.flutter.pigeon.camera_android_camerax.Camera2CameraControl.pigeon_newInstance", codec, 14)
				.send(CollectionsKt.listOf(Long.valueOf(instanceId)), new PigeonChannelDispatcher(callback, 16));
	}
}
