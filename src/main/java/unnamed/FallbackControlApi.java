/*
 * Announces a native FallbackStrategy instance to the Dart side. Ignored calls fail with an
 * ApiError, and an instance that is already tracked succeeds at once. Otherwise the instance is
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

	public final void sendNewInstance(FallbackStrategyInstance instanceIdentifier, ResultCallback callback) {
		ApiRegistrar registrar = this.api;
		InstanceManager instanceManager = (InstanceManager) registrar.instanceManager;

		/* Check if calls to Dart are being ignored */
		if (registrar.ignoreCallsToDart) {
			callback.invoke(Result.box_impl(Result.constructor_impl(ResultKt.createFailure(
					new ApiError("ignore-calls-error", "Calls to Dart are being ignored.", "")))));
			return;
		}

		if (instanceManager.containsInstance(instanceIdentifier)) {
			callback.invoke(Result.box_impl(Result.constructor_impl(Unit.INSTANCE)));
			return;
		}

		// Registering first means the id sent to the Dart side already maps to this instance.
		long identifierId = instanceManager.addHostCreatedInstance(instanceIdentifier);
		MessengerBridge messenger = (MessengerBridge) registrar.binaryMessenger;
		ApiCodec codec = registrar.getCodec();
		new ChannelBuilder(messenger, "dev.flutter.pigeon.camera_android_camerax.FallbackStrategy.pigeon_newInstance", codec, 14)
				.send(CollectionsKt.listOf(Long.valueOf(identifierId)), new ReplyCallback(callback, 8));
	}
}
