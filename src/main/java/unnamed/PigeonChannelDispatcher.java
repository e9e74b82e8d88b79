/*
 * Routes many single-method callbacks through one object that holds a target and an integer kind,
 * casting the target to whatever type the called method or the selected kind needs. onMessage
 * takes incoming channel messages as positional argument lists. Kind 12 runs a multi-factor
 * sign-in and answers later, when the task completes. Kind 13, kind 23 and every other kind register a
 * Dart-created instance and answer at once with an encoded success or error list. onReply turns replies
 * into a key event handled flag for kind 3, or into a Result for the other kinds. The other
 * interface methods ignore kind and use target directly, so a caller must pair each kind with a
 * target of the matching runtime type, or a ClassCastException is thrown when the callback fires.
 */
package unnamed;

import android.os.SystemClock;
import android.util.Log;
import android.util.Range;
import android.util.Size;

import androidx.arch.core.util.Function;
import androidx.credentials.playservices.HiddenActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.ZoomSuggestionOptions;

import java.util.List;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One class stands in for many callback types, so each instance is built for a single role, fixed
 * by the pair of target and kind. Only the methods that match that role should ever be called on
 * it. Calling any other method casts target to an unrelated type and throws.
 */
public final class PigeonChannelDispatcher
        implements Function,
        OnSuccessListener,
        OnCompleteListener,
        ZoomSuggestionOptions.ZoomCallback,
        VoidFunction,
        ReplyHandler,
        MessageHandler,
        FetchHandler,
        FailureHandler {

    /**
     * This is the single collaborator for every callback. Its runtime type must match the cast
     * made by whichever method runs. For kind 3 in onReply, it is another PigeonChannelDispatcher
     * whose own target gets the final answer.
     */
    public final Object target;
    /**
     * Selects the branch in onMessage, onReply and onSuccess; the other methods ignore it. A value
     * that no case lists falls through to that method's default branch and does not fail. So an
     * unknown kind in onMessage is handled as the Size call, and in onSuccess it is
     * handed to a ValueHandler.
     */
    public final int kind;

    /**
     * Both values are stored without any check, so a target of the wrong type only shows up later
     * as a cast failure inside the callback.
     */
    public PigeonChannelDispatcher(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Passes the argument straight to the FunctionValue target and casts its return value to
     * ApplyResult. A result of any other type throws a ClassCastException here.
     */
    @Override
    public final ApplyResult apply(Object input) {
        return (ApplyResult) ((FunctionValue) target).invoke(input);
    }

    /**
     * OnCompleteListener fires on success, failure and cancellation alike. The scanner is
     * therefore closed whatever the outcome was, and the task itself is never read.
     */
    @Override
    public final void onComplete(Task task) {
        ((BarcodeScanner) target).close();
    }

    /**
     * Counts the failure first, then hands the event to recordFailure. Because of this order,
     * recordFailure already sees a count that includes this event.
     */
    @Override
    public final void onFailure(FailureEvent event) {
        CounterHolder target = ((CounterHolder) this.target);

        // Incrementing under target.lock stops two failures that arrive together from losing a
        // count. recordFailure runs after the lock is released, so it does not hold the lock while
        // it works.
        synchronized(target.lock) {
            target.failureCount++;
        }

        target.recordFailure(event);
    }

    /**
     * Sends the real work to a background executor as a FetchTask built with code 23, and returns
     * at once without waiting for it. The returned value is only a label, made from the target's
     * string form and the current uptime.
     */
    @Override
    public final Object onFetch(FetchRequest fetchRequest) {
        final FetchTarget target = ((FetchTarget) this.target);

        BackgroundExecutors.background().execute(new FetchTask(23, target, fetchRequest));

        // uptimeMillis counts milliseconds since boot and leaves out deep sleep. A target whose
        // string form is "T", fetched at uptime 12345, gives "T [fetch@12345]". Two calls in the
        // same millisecond give the same label.
        return target + " [fetch@" + SystemClock.uptimeMillis() + "]";
    }

    /**
     * The message is cast to a List of positional arguments. Every branch reads its arguments by
     * index and answers through reply, and none of them return a value to the sender directly.
     */
    @Override
    public final void onMessage(Object message, final ReplyChannel reply) {

        switch (kind) {
            // The arguments are resolverId, an optional phone session, and a factor uid. A
            // resolver found under the id supplies the context, user and session that the sign-in
            // task needs.
            case 12: {
                final List list = (List) message;
                String resolverId = (String) list.get(0);
                PhoneSessionArgs phoneSessionArgs = (PhoneSessionArgs) list.get(1);
                String phoneMultiFactorInfoUid = (String) list.get(2);
                // Wraps reply so that a kotlin Result, either success or failure, can be delivered
                // to the channel from the asynchronous completion path further down.
                ResultCallbackAdapter wrapped = new ResultCallbackAdapter(reply, 14);
                ResolverEntry resolverEntry = (ResolverEntry) AuthResolver.resolvers.get(resolverId);
                // When no resolver is stored under the given id, the reply is a failure Result
                // that carries the wrapped "Resolver not found" exception, and no sign-in task is
                // built at all.
                if (resolverEntry == null) {
                    wrapped.invoke(PigeonResults.failure(ErrorFactory.wrap(new Exception("Resolver not found"))));
                } else {
                    dh1 assertion;
                    // With phone session arguments present, a new assertion is built from the
                    // phone number and the session info. Without them, the code falls back to an
                    // assertion stored earlier under the factor uid. That lookup can return null,
                    // which then matches neither type check below.
                    if (phoneSessionArgs != null) {
                        PhoneInfoOptions phoneInfoOptions = new PhoneInfoOptions(phoneSessionArgs.phoneNumber, phoneSessionArgs.sessionInfo, null, null, true);
                        assertion = new dn1(phoneInfoOptions);
                    } else {
                        assertion = (dh1) AuthResolver.multiFactorResolvers.get(phoneMultiFactorInfoUid);
                    }

                    // Gets the auth instance that belongs to the resolver entry's context. Its
                    // client runs the task, field a is handed to the task as its app, and field k
                    // is read as the tenant id in the TOTP branch.
                    FirebaseAuth instance = FirebaseAuth.getInstance(AppInstance.getInstance(resolverEntry.context));
                    AuthUser user = resolverEntry.user;
                    MfaSessionInfo session = resolverEntry.sessionInfo;
                    AuthApiClient client = instance.e;

                    Checks.checkNotNull(user);
                    Task task;
                    // The two branches build the same kind of task and differ in only two ways.
                    // The phone branch calls PhoneTaskSetup.prepare() first and passes null as the
                    // third argument. The TOTP branch passes instance.k in that place instead.
                    if (assertion instanceof dn1) {
                        dn1 phoneAssertion = (dn1) assertion;
                        String uid = user.b;
                        Checks.checkNotEmpty(uid);
                        AuthResultListener resultListener = new AuthResultListener(instance, 0);
                        PhoneTaskSetup.prepare();
                        AuthApiCall authTask = new MultiFactorSignInTask(phoneAssertion, uid, null);
                        authTask.withApp(instance.a);
                        // An AuthResultListener bound to the instance becomes the task's listener. The
                        // session info is attached only when the resolver entry has one, so a null
                        // session leaves the task's own default in place.
                        authTask.listener = resultListener;
                        if (session != null) {
                            authTask.mfaSession = session;
                        }

                        task = client.execute(authTask);
                    } else {
                        // An assertion of any other type, including a null from the uid lookup, is
                        // reported through DebugLog and answered as a failure with the same message.
                        // The method then returns before any task is built or run.
                        if (!(assertion instanceof bm2)) {
                            DebugLog.report("multiFactorAssertion must be either PhoneMultiFactorAssertion or TotpMultiFactorAssertion.");
                            wrapped.invoke(PigeonResults.failure(ErrorFactory.wrap(new IllegalArgumentException("multiFactorAssertion must be either PhoneMultiFactorAssertion or TotpMultiFactorAssertion."))));
                            return;
                        }
                        bm2 totpAssertion = (bm2) assertion;
                        String uid = user.b;
                        Checks.checkNotEmpty(uid);
                        String tenantId = instance.k;
                        AuthResultListener resultListener = new AuthResultListener(instance, 0);
                        AuthApiCall authTask = new MultiFactorSignInTask(totpAssertion, uid, tenantId);
                        authTask.withApp(instance.a);
                        authTask.listener = resultListener;
                        if (session != null) {
                            authTask.mfaSession = session;
                        }

                        task = client.execute(authTask);
                    }

                    // Once the sign-in task finishes, ResultTransformer, built with the resolver
                    // entry and code 17, maps its outcome. OnCompleteAdapter then forwards the
                    // completion to wrapped. The reply is therefore sent asynchronously, usually
                    // after onMessage has already returned.
                    task.continueWithTask(new ResultTransformer(resolverEntry, 17)).addOnCompleteListener(new OnCompleteAdapter(wrapped, 23));
                }
                return;
            }
            // The only argument is an instance id, under which a ConfigureCallback bound to this
            // target is registered, and a success is answered with a one-element list that holds null.
            case 13: {
                final CameraServiceHolder target = ((CameraServiceHolder) this.target);
                final List list = (List) message;
                // The argument is unboxed before the try block. A null or non-Long argument
                // therefore throws out of onMessage instead of being sent back as an error reply.
                long cameraId = (Long) list.get(0);
                List result;
                try {
                    target.service.instanceManager.addDartCreatedInstance(new ConfigureCallback(target), cameraId);
                    result = CollectionsKt.listOf((Object) null);
                } catch (Throwable e) {
                    if (e instanceof PigeonError) {
                        PigeonError error = (PigeonError) e;
                        result = CollectionsKt.listOf(new Object[]{error.code, error.message, error.details});
                    } else {
                        result = CollectionsKt.listOf(new String[]{e.getClass().getSimpleName(), e.toString(),
                                HashCombiner.formatCause("Cause: ", e.getCause(), ", Stacktrace: ", Log.getStackTraceString(e))});
                    }
                }

                // Runs after the try and catch in both outcomes, so each message gets exactly one
                // reply from this branch.
                reply.reply(result);
                return;
            }
            // The arguments are instanceId, lower and upper, all as Longs. An android.util.Range of
            // Integer is registered under the id.
            case 23: {
                IntegerRangeApi rangeApi = (IntegerRangeProxyApi) this.target;
                final List list = (List) message;
                long instanceId = (Long) list.get(0);
                long lower = (Long) list.get(1);
                long upper = (Long) list.get(2);
                List result;
                try {
                    rangeApi.service.instanceManager.addDartCreatedInstance(new Range<>((int) lower, (int) upper), instanceId);
                    result = CollectionsKt.listOf((Object) null);
                } catch (Throwable e) {
                    if (e instanceof PigeonError) {
                        PigeonError error = (PigeonError) e;
                        result = CollectionsKt.listOf(new Object[]{error.code, error.message, error.details});
                    } else {
                        result = CollectionsKt.listOf(new String[]{e.getClass().getSimpleName(), e.toString(),
                                HashCombiner.formatCause("Cause: ", e.getCause(), ", Stacktrace: ", Log.getStackTraceString(e))});
                    }
                }

                reply.reply(result);
                return;
            }
            // Every kind that is not 12, 13 or 23 reaches this branch. The arguments are
            // instanceId, width and height, and an android.util.Size is registered
            // under the id.
            default: {
                SizeApi sizeApi = (SizeProxyApi) this.target;
                final List list = (List) message;
                long instanceId = (Long) list.get(0);
                long width = (Long) list.get(1);
                long height = (Long) list.get(2);
                List result;
                try {
                    sizeApi.service.instanceManager.addDartCreatedInstance(new Size((int) width, (int) height), instanceId);
                    result = CollectionsKt.listOf((Object) null);
                } catch (Throwable e) {
                    if (e instanceof PigeonError) {
                        PigeonError error = (PigeonError) e;
                        result = CollectionsKt.listOf(new Object[]{error.code, error.message, error.details});
                    } else {
                        result = CollectionsKt.listOf(new String[]{e.getClass().getSimpleName(), e.toString(),
                                HashCombiner.formatCause("Cause: ", e.getCause(), ", Stacktrace: ", Log.getStackTraceString(e))});
                    }
                }

                reply.reply(result);
                return;
            }
        }
    }

    /**
     * Decodes a reply from the other side of a channel and passes the outcome to the target,
     * picking the target type by kind.
     */
    @Override
    public final void onReply(Object response) {
        switch (kind) {
            // The response is a JSONObject with a boolean named "handled". A null response, or one
            // where that key is missing or not a boolean, leaves handled as false (the parse error
            // is logged). The responder is called exactly once either way.
            case 3: {
                PigeonChannelDispatcher outer = (PigeonChannelDispatcher) this.target;
                boolean handled = false;
                if (response != null) {
                    try {
                        handled = ((JSONObject) response).getBoolean("handled");
                    } catch (final JSONException e) {
                        Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
                    }
                }

                ((KeyHandledCallback) outer.target).respond(handled);
                return;
            }
            // A List with more than one entry is an error, made of code, message and details. An
            // empty or one-entry List is a success and is delivered as Unit. Anything else, null
            // included, becomes a "channel-error" PigeonError that names the channel and has empty
            // details. For example, ["bad","no",null] becomes a failure with code "bad", while []
            // becomes a success.
            case 14: {
                ResultCallback callback = (ResultCallback) this.target;
                if (response instanceof List) {
                    List list = (List) response;
                    if (list.size() > 1) {
                        String code = (String) list.get(0);
                        String message = (String) list.get(1);
                        String details = (String) list.get(2);
                        callback.invoke(PigeonResults.failure(new PigeonError(code, message, details)));
                    } else {
                        callback.invoke(PigeonResults.success(Unit.INSTANCE));
                    }
                } else {
                    callback.invoke(PigeonResults.failure(new PigeonError("channel-error",
                            "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.AspectRatioStrategy.pigeon_newInstance'.",
                            "")));
                }
                return;
            }
            // Decodes replies in the same way as kind 14. Only the channel named in the
            // channel-error differs.
            case 15: {
                ResultCallback callback = (ResultCallback) this.target;
                if (response instanceof List) {
                    List list = (List) response;
                    if (list.size() > 1) {
                        String code = (String) list.get(0);
                        String message = (String) list.get(1);
                        String details = (String) list.get(2);
                        callback.invoke(PigeonResults.failure(new PigeonError(code, message, details)));
                    } else {
                        callback.invoke(PigeonResults.success(Unit.INSTANCE));
                    }
                } else {
                    callback.invoke(PigeonResults.failure(new PigeonError("channel-error",
                            "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.Camera.pigeon_newInstance'.",
                            "")));
                }
                return;
            }
            // Same decoding as kind 15. Success always carries Unit, and any value the reply list
            // holds is discarded.
            case 16: {
                ResultCallback callback = (ResultCallback) this.target;
                if (response instanceof List) {
                    List list = (List) response;
                    if (list.size() > 1) {
                        String code = (String) list.get(0);
                        String message = (String) list.get(1);
                        String details = (String) list.get(2);
                        callback.invoke(PigeonResults.failure(new PigeonError(code, message, details)));
                    } else {
                        callback.invoke(PigeonResults.success(Unit.INSTANCE));
                    }
                } else {
                    callback.invoke(PigeonResults.failure(new PigeonError("channel-error",
                            "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.Camera2CameraControl.pigeon_newInstance'.",
                            "")));
                }
                return;
            }
            // Same decoding as kind 15, for the Camera2CameraInfo channel.
            case 17: {
                ResultCallback callback = (ResultCallback) this.target;
                if (response instanceof List) {
                    List list = (List) response;
                    if (list.size() > 1) {
                        String code = (String) list.get(0);
                        String message = (String) list.get(1);
                        String details = (String) list.get(2);
                        callback.invoke(PigeonResults.failure(new PigeonError(code, message, details)));
                    } else {
                        callback.invoke(PigeonResults.success(Unit.INSTANCE));
                    }
                } else {
                    callback.invoke(PigeonResults.failure(new PigeonError("channel-error",
                            "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.Camera2CameraInfo.pigeon_newInstance'.",
                            "")));
                }
                return;
            }
            // Same decoding as kind 15. A reply that is not a List fails with the
            // CameraCharacteristics channel name.
            case 18: {
                ResultCallback callback = (ResultCallback) this.target;
                if (response instanceof List) {
                    List list = (List) response;
                    if (list.size() > 1) {
                        String code = (String) list.get(0);
                        String message = (String) list.get(1);
                        String details = (String) list.get(2);
                        callback.invoke(PigeonResults.failure(new PigeonError(code, message, details)));
                    } else {
                        callback.invoke(PigeonResults.success(Unit.INSTANCE));
                    }
                } else {
                    callback.invoke(PigeonResults.failure(new PigeonError("channel-error",
                            "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.CameraCharacteristics.pigeon_newInstance'.",
                            "")));
                }
                return;
            }
            // Same decoding as kind 15, used here for the CameraCharacteristicsKey channel.
            case 19: {
                ResultCallback callback = (ResultCallback) this.target;
                if (response instanceof List) {
                    List list = (List) response;
                    if (list.size() > 1) {
                        String code = (String) list.get(0);
                        String message = (String) list.get(1);
                        String details = (String) list.get(2);
                        callback.invoke(PigeonResults.failure(new PigeonError(code, message, details)));
                    } else {
                        callback.invoke(PigeonResults.success(Unit.INSTANCE));
                    }
                } else {
                    callback.invoke(PigeonResults.failure(new PigeonError("channel-error",
                            "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.CameraCharacteristicsKey.pigeon_newInstance'.",
                            "")));
                }
                return;
            }
            // Same decoding as kind 14.
            case 20: {
                ResultCallback callback = (ResultCallback) this.target;
                if (response instanceof List) {
                    List list = (List) response;
                    if (list.size() > 1) {
                        String code = (String) list.get(0);
                        String message = (String) list.get(1);
                        String details = (String) list.get(2);
                        callback.invoke(PigeonResults.failure(new PigeonError(code, message, details)));
                    } else {
                        callback.invoke(PigeonResults.success(Unit.INSTANCE));
                    }
                } else {
                    callback.invoke(PigeonResults.failure(new PigeonError("channel-error",
                            "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.CameraControl.pigeon_newInstance'.",
                            "")));
                }
                return;
            }
            // Same decoding as kind 15, for the CameraInfo channel.
            case 21: {
                ResultCallback callback = (ResultCallback) this.target;
                if (response instanceof List) {
                    List list = (List) response;
                    if (list.size() > 1) {
                        String code = (String) list.get(0);
                        String message = (String) list.get(1);
                        String details = (String) list.get(2);
                        callback.invoke(PigeonResults.failure(new PigeonError(code, message, details)));
                    } else {
                        callback.invoke(PigeonResults.success(Unit.INSTANCE));
                    }
                } else {
                    callback.invoke(PigeonResults.failure(new PigeonError("channel-error",
                            "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.CameraInfo.pigeon_newInstance'.",
                            "")));
                }
                return;
            }
            // Same decoding as kind 14, delivered to a ResultCallback, for the CameraIntegerRange
            // channel.
            case 22: {
                ResultCallback callback = (ResultCallback) this.target;
                if (response instanceof List) {
                    List list = (List) response;
                    if (list.size() > 1) {
                        String code = (String) list.get(0);
                        String message = (String) list.get(1);
                        String details = (String) list.get(2);
                        callback.invoke(PigeonResults.failure(new PigeonError(code, message, details)));
                    } else {
                        callback.invoke(PigeonResults.success(Unit.INSTANCE));
                    }
                } else {
                    callback.invoke(PigeonResults.failure(new PigeonError("channel-error",
                            "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.CameraIntegerRange.pigeon_newInstance'.",
                            "")));
                }
                return;
            }
            // Same decoding as kind 15, for the CameraPermissionsError channel.
            case 24: {
                ResultCallback callback = (ResultCallback) this.target;
                if (response instanceof List) {
                    List list = (List) response;
                    if (list.size() > 1) {
                        String code = (String) list.get(0);
                        String message = (String) list.get(1);
                        String details = (String) list.get(2);
                        callback.invoke(PigeonResults.failure(new PigeonError(code, message, details)));
                    } else {
                        callback.invoke(PigeonResults.success(Unit.INSTANCE));
                    }
                } else {
                    callback.invoke(PigeonResults.failure(new PigeonError("channel-error",
                            "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.CameraPermissionsError.pigeon_newInstance'.",
                            "")));
                }
                return;
            }
            // Same decoding as kind 15, for the CameraSelector channel.
            case 25: {
                ResultCallback callback = (ResultCallback) this.target;
                if (response instanceof List) {
                    List list = (List) response;
                    if (list.size() > 1) {
                        String code = (String) list.get(0);
                        String message = (String) list.get(1);
                        String details = (String) list.get(2);
                        callback.invoke(PigeonResults.failure(new PigeonError(code, message, details)));
                    } else {
                        callback.invoke(PigeonResults.success(Unit.INSTANCE));
                    }
                } else {
                    callback.invoke(PigeonResults.failure(new PigeonError("channel-error",
                            "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.CameraSelector.pigeon_newInstance'.",
                            "")));
                }
                return;
            }
            // Same decoding as kind 14, delivered to a ResultCallback, for the CameraSize channel.
            case 26: {
                ResultCallback callback = (ResultCallback) this.target;
                if (response instanceof List) {
                    List list = (List) response;
                    if (list.size() > 1) {
                        String code = (String) list.get(0);
                        String message = (String) list.get(1);
                        String details = (String) list.get(2);
                        callback.invoke(PigeonResults.failure(new PigeonError(code, message, details)));
                    } else {
                        callback.invoke(PigeonResults.success(Unit.INSTANCE));
                    }
                } else {
                    callback.invoke(PigeonResults.failure(new PigeonError("channel-error",
                            "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.CameraSize.pigeon_newInstance'.",
                            "")));
                }
                return;
            }
            // Same decoding as kind 14, delivered to a ResultCallback, for the CameraState
            // channel.
            case 28: {
                ResultCallback callback = (ResultCallback) this.target;
                if (response instanceof List) {
                    List list = (List) response;
                    if (list.size() > 1) {
                        String code = (String) list.get(0);
                        String message = (String) list.get(1);
                        String details = (String) list.get(2);
                        callback.invoke(PigeonResults.failure(new PigeonError(code, message, details)));
                    } else {
                        callback.invoke(PigeonResults.success(Unit.INSTANCE));
                    }
                } else {
                    callback.invoke(PigeonResults.failure(new PigeonError("channel-error",
                            "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.CameraState.pigeon_newInstance'.",
                            "")));
                }
                return;
            }
            // Any kind not matched above, such as 23 or 27, lands here. It is decoded as a
            // ResultCallback reply, and its channel-error names the CameraStateStateError channel.
            default: {
                ResultCallback callback = (ResultCallback) this.target;
                if (response instanceof List) {
                    List list = (List) response;
                    if (list.size() > 1) {
                        String code = (String) list.get(0);
                        String message = (String) list.get(1);
                        String details = (String) list.get(2);
                        callback.invoke(PigeonResults.failure(new PigeonError(code, message, details)));
                    } else {
                        callback.invoke(PigeonResults.success(Unit.INSTANCE));
                    }
                } else {
                    callback.invoke(PigeonResults.failure(new PigeonError("channel-error",
                            "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.CameraStateStateError.pigeon_newInstance'.",
                            "")));
                }
                return;
            }
        }
    }

    /**
     * Passes a task's success value, unchanged, to a handler picked by kind: 0 goes to a
     * ResultSink, 8 to a ReadResultHandler, and any other kind to a ValueHandler.
     */
    @Override
    public final void onSuccess(Object result) {
        switch (kind) {
            case 0: {
                ResultSink sink = (ResultSink) target;
                int hiddenActivityState = HiddenActivity.c;
                sink.invoke(result);
                return;
            }
            case 8:
                ((ReadResultHandler) target).invoke(result);
                return;
            default:
                ((ValueHandler) target).invoke(result);
                return;
        }
    }

    /**
     * Returns false only when the camera control has no zoom state. In that case a
     * ZoomUnavailableException is thrown and caught inside this method. If the zoom state exists
     * but has no camera info, nothing is changed and the method still returns true.
     */
    @Override
    public final boolean setZoom(float ratio) {
        CameraControlHolder target = (CameraControlHolder) this.target;
        try {
            ZoomableCamera cameraControl = target.cameraControl;
            CameraBridge zoomState = cameraControl.zoomState;
            if (zoomState != null) {
                CameraInfoRef cameraInfo = zoomState.getCameraInfo();
                if (cameraInfo != null) {
                    ((ZoomRatioControl) cameraInfo).setZoomRatio(ratio);
                }
            } else {
                throw new ZoomUnavailableException();
            }

            return true;

        } catch (ZoomUnavailableException e) {
            // Maps the missing zoom state to false for the caller, so this exception never escapes
            // setZoom.
            return false;
        }
    }

    /**
     * Passes the argument to the VoidAction target and casts its result to Void. Void has no
     * instances, so only a null result passes that cast, and a non-null result throws.
     */
    @Override
    public final Object applyVoid(Object arg) {
        return (Void) ((VoidAction) target).invoke(arg);
    }

}
