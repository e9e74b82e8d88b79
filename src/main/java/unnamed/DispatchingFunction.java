/*
 * Packs many small single-argument functions into one Function1. The kind fixed at construction
 * picks the branch invoke runs, and so how arg is cast. Branches cover failure logging for call
 * results, hex and Bluetooth formatting, reflection helpers for walking classes and fields,
 * coroutine checks, video codec selection, Settings field getters and event checks. An argument of
 * the wrong type for the kind fails with a ClassCastException.
 */
package unnamed;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.posthog.PostHogEvent;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.debug.internal.DebugProbesImpl;

public final class DispatchingFunction implements Function1 {
  /**
   * Selects the branch in invoke; any value outside 0 to 28 falls to the default branch.
   */
  public final int kind;
    public DispatchingFunction(int kind) {
        this.kind = kind;
    }

                    @Override
                    public final Object invoke(Object arg) {
        switch (kind) {
            case 0 : {
               CallResult it = (CallResult) arg;
                   // A failed result must carry an error, so requireNonNull throws rather than log
                   // a null cause; the tag names where the failure came from.
                   if (it.failed) {
                       Throwable error = it.error;
                       Objects.requireNonNull(error);
                       ErrorLogger.log("Analyzer.analyze", error);
                   }
                   return null;
            }

            case 1 : {
              // Formats one byte as two lowercase hex digits: 10 gives "0a" and -1 gives "ff",
              // since the formatter treats negative bytes as unsigned.
              return String.format("%02x", (Byte) arg);
            }

            case 2 : {
                BluetoothGattService it = (BluetoothGattService) arg;
                UUID uuid = it.getUuid();
                List<BluetoothGattCharacteristic> characteristics = it.getCharacteristics();
                // Limit -1 turns off truncation, so every characteristic is listed, each rendered
                // by kind 3.
                String characteristicsString = CollectionsKt.joinToString(characteristics, ", ", "", "", -1, "...", new DispatchingFunction(3));
                return uuid + ":" + characteristicsString;
            }

            case 3 : {
              BluetoothGattCharacteristic it = (BluetoothGattCharacteristic) arg;
                   // Properties print as the raw integer bit mask.
                   return it.getUuid() + "/" + it.getProperties();
            }

            case 4 : {
              return String.format("%02x", (Byte) arg);
            }

            case 5 : {
                return String.format("%02x", (Byte) arg);
            }

            case 6 : {
              StatusEvent it = (StatusEvent) arg;
              return null;
            }

            case 7 : {
              Candidate it = (Candidate) arg;
              return Boolean.TRUE;
            }

            case 8 : {
              Class it = (Class) arg;
              // Returns null once Object or an interface is reached, which ends a walk up the
              // class hierarchy.
              return it.getSuperclass();
            }

            case 9 : {
              Class it = (Class) arg;
                        return ArraysKt.asSequence(it.getDeclaredFields());
            }

            case 10 : {
             return FieldInspector.inspect((Field) arg);
            }

            case 11 : {
              Field it = (Field) arg;
              // Lifts access checks so private fields can be read later; the branch is used only
              // for this effect.
              it.setAccessible(true);
              return Unit.INSTANCE;
            }

            case 12 : {
                // Acts as a typed filter: a dispatcher passes through and anything else maps to
                // null.
                return arg instanceof CoroutineDispatcher ? arg : null;
            }

            case 13: {
                // Recurses through nested Object arrays, so {{1, 2}, "x"} gives "[[1, 2], x]".
                // Primitive arrays are not Object[] and fall to String.valueOf.
                return arg instanceof Object[] ? ArraysKt.joinToString((Object[]) arg, ", ", "[", "]", -1, "...", new DispatchingFunction(13)) : String.valueOf(arg);
            }

            case 14: {
                CoroutineContext ctx = ((DebugProbesImpl.CoroutineOwner) arg).info.getContext();
                Job job = ctx == null ? null : (Job) ctx.get(Job.Key);
                // Treats a coroutine as still live when its context is null, has no Job, or its
                // job has not completed.
                return job == null || !job.isCompleted();
            }

            case 15: {
                   CallResult it = (CallResult) arg;
                   if (it.failed) {
                       Throwable error = it.error;
                       Objects.requireNonNull(error);
                       ErrorLogger.log("DeviceOrientationManager.onDeviceOrientationChanged", error);
                   }
                   return null;
            }

            case 16: {
               CodecSelector it = (CodecSelector) arg;
                   // listOfNotNull drops any extra MIME type that is null, so the candidate list
                   // always starts with the three fixed entries.
                   it.select(CollectionsKt.listOfNotNull(new String[]{"video/avc", "video/mp4v-es", "video/3gpp", VideoFormats.extraMimeType1, VideoFormats.extraMimeType2, VideoFormats.extraMimeType3, VideoFormats.extraMimeType4}), VideoFormats.preferred());
                   return Unit.INSTANCE;
            }

            case 17: {
                return Boolean.FALSE;
            }

            case 18: {
                Settings it = (Settings) arg;
                return it.primary;
            }

            case 19 : {
                Settings it = (Settings) arg;
                return it.secondary;
            }

            case 20 : {
                Settings it = (Settings) arg;
                return it.tertiary;
            }

            case 21: {
                return "snapshot";
            }

            case 22: {
                PostHogEvent it = (PostHogEvent) arg;
                return it.isFatalExceptionEvent();
            }

            case 23 : {
                Settings it = (Settings) arg;
                return it.extra;
            }

            case 24: {
                Settings it = (Settings) arg;
                return it.nested.value;
            }

            case 25: {
               Settings it = (Settings) arg;
               return it.primary;
            }

            case 26: {
                Settings it = (Settings) arg;
                return it.secondary;
            }

            case 27: {
                Settings it = (Settings) arg;
                return it.tertiary;
            }

            case 28 : {
                return "Event " + ((PostHogEvent) arg).getEvent();
            }

            default: {
              // Any kind not listed above reports whether the event is a fatal exception, as kind
              // 22 does.
              return ((PostHogEvent) arg).isFatalExceptionEvent();
            }
        }
    }

    public DispatchingFunction(ErrorLogger logger, int kind) {
        this.kind = kind;
    }
}
