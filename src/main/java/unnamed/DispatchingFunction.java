package unnamed;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.posthog.PostHogEvent;

import java.lang.reflect.Field;
import java.util.Arrays;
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
  public final int kind;
    public DispatchingFunction(int kind) {
        this.kind = kind;
    }

                    @Override
                    public final Object invoke(Object e) {
        switch (kind) {
            case 0 : {
               CallResult it = (CallResult) e;
                   if (it.failed) {
                       Throwable th = it.error;
                       Objects.requireNonNull(th);
                       ErrorLogger.log("Analyzer.analyze", th);
                   }
                   return null;
            }

            case 1 : {
              return String.format("%02x", Arrays.copyOf(new Object[]{(Byte) e}, 1));
            }

            case 2 : {
                BluetoothGattService it = (BluetoothGattService) e;
                UUID uuid = it.getUuid();
                List<BluetoothGattCharacteristic> characteristics = it.getCharacteristics();
                String characteristicsString = CollectionsKt.joinToString(characteristics, ", ", "", "", -1, "...", new DispatchingFunction(3));
                return uuid + ":" + characteristicsString;
            }

            case 3 : {
              BluetoothGattCharacteristic it = (BluetoothGattCharacteristic) e;
                   UUID uuid = it.getUuid();
                   int properties = it.getProperties();
                   return uuid + "/" + properties;
            }

            case 4 : {
              return String.format("%02x", Arrays.copyOf(new Object[]{(Byte) e}, 1));
            }

            case 5 : {
                return String.format("%02x", Arrays.copyOf(new Object[]{(Byte) e}, 1));
            }

            case 6 : {
              StatusEvent it = (StatusEvent) e;
              return null;
            }

            case 7 : {
              Candidate it = (Candidate) e;
              return Boolean.TRUE;
            }

            case 8 : {
              Class it = (Class) e;
              return it.getSuperclass();
            }

            case 9 : {
              Class it = (Class) e;
              Field[] getFields = it.getDeclaredFields();
                        return ArraysKt.asSequence(getFields);
            }

            case 10 : {
             return FieldInspector.inspect((Field) e);
            }

            case 11 : {
              Field it = (Field) e;
              it.setAccessible(true);
              return Unit.INSTANCE;
            }

            case 12 : {
                return e instanceof CoroutineDispatcher ? e : null;
            }

            case 13: {
                return e instanceof Object[] ? ArraysKt.joinToString((Object[]) e, ", ", "[", "]", -1, "...", new DispatchingFunction(13)) : String.valueOf(e);
            }

            case 14: {
                CoroutineContext ctx = ((DebugProbesImpl.CoroutineOwner) e).info.getContext();
                Job job = ctx == null ? null : (Job) ctx.get(Job.Key);
                return job == null || !job.isCompleted();
            }

            case 15: {
                   CallResult it = (CallResult) e;
                   if (it.failed) {
                       Throwable th = it.error;
                       Objects.requireNonNull(th);
                       ErrorLogger.log("DeviceOrientationManager.onDeviceOrientationChanged", th);
                   }
                   return null;
            }

            case 16: {
               CodecSelector it = (CodecSelector) e;
                   it.select(CollectionsKt.listOfNotNull((Object[]) new String[]{"video/avc", "video/mp4v-es", "video/3gpp", VideoFormats.extraMimeType1, VideoFormats.extraMimeType2, VideoFormats.extraMimeType3, VideoFormats.extraMimeType4}), VideoFormats.preferred());
                   return Unit.INSTANCE;
            }

            case 17: {
                return Boolean.FALSE;
            }

            case 18: {
                Settings it = (Settings) e;
                return it.primary;
            }

            case 19 : {
                Settings it = (Settings) e;
                return it.secondary;
            }

            case 20 : {
                Settings it = (Settings) e;
                return it.tertiary;
            }

            case 21: {
                return "snapshot";
            }

            case 22: {
                PostHogEvent it = (PostHogEvent) e;
                return it.isFatalExceptionEvent();
            }

            case 23 : {
                Settings it = (Settings) e;
                return it.extra;
            }

            case 24: {
                Settings it = (Settings) e;
                return it.nested.value;
            }

            case 25: {
               Settings it = (Settings) e;
               return it.primary;
            }

            case 26: {
                Settings it = (Settings) e;
                return it.secondary;
            }

            case 27: {
                Settings it = (Settings) e;
                return it.tertiary;
            }

            case 28 : {
                return "Event " + ((PostHogEvent) e).getEvent();
            }

            default: {
              return ((PostHogEvent) e).isFatalExceptionEvent();
            }
        }
    }

    public DispatchingFunction(ErrorLogger logger, int kind) {
        this.kind = kind;
    }
}
