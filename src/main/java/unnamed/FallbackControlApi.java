/*
 * Announces a native FallbackStrategy instance to the Dart side. Ignored calls fail with a
 * PigeonError, and an instance that is already tracked succeeds at once. Otherwise the instance is
 * registered and its id is sent over the pigeon_newInstance channel, with ReplyCallback passing
 * the reply to the callback.
 */
package unnamed;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;

public abstract class FallbackControlApi {
	public final ProxyApiRegistrar api;

	public FallbackControlApi(ProxyApiRegistrar api) {
		this.api = api;
	}

	public final void sendNewInstance(FallbackStrategyInstance instance, ResultCallback callback) {
		ProxyApiRegistrar registrar = this.api;
		InstanceManager instanceManager = registrar.instanceManager;

		/* Check if calls to Dart are being ignored */
		if (registrar.ignoreCallsToDart) {
			callback.invoke(PigeonResults.failure(
					new PigeonError("ignore-calls-error", "Calls to Dart are being ignored.", "")));
			return;
		}

		if (instanceManager.containsInstance(instance)) {
			callback.invoke(PigeonResults.success(Unit.INSTANCE));
			return;
		}

		// Registering first means the id sent to the Dart side already maps to this instance.
		long instanceId = instanceManager.addHostCreatedInstance(instance);
		Messenger messenger = registrar.binaryMessenger;
		ChannelCodec codec = registrar.getCodec();
		new PigeonChannel(messenger, "dev.flutter.pigeon.camera_android_camerax.FallbackStrategy.pigeon_newInstance", codec, 14)
				.send(CollectionsKt.listOf(Long.valueOf(instanceId)), new ReplyCallback(callback, 8));
	}
}
