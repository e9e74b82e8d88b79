package unnamed;

import ai.yoklama.student.MainActivity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessaging;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.ranges.RangesKt;

public final class PermissionChannelHandler implements io.flutter.plugin.common.d {
    public final int kind;
    public final MainActivity activity;

    public PermissionChannelHandler(MainActivity mainActivity, int i) {
        this.kind = i;
        this.activity = mainActivity;
    }

    @Override
    public final void onMethodCall(MethodCall t, MethodChannel.Result result) {
        switch (this.kind) {
            case 0:
                io.flutter.plugin.common.a previousResult = PermissionState.pendingResult;
                t.getClass();
                String str = t.method;
                Object arguments = t.arguments;
                int hashCode = str.hashCode();
                MainActivity mainActivity = this.activity;
                if (hashCode != 3242267) {
                    if (hashCode != 95950937) {
                        if (hashCode != 1289512791 || !str.equals("ayarlariAc")) {
                            ((io.flutter.plugin.common.a) result).a();
                            return;
                        }
                        // Opens this app's system settings page in a new task
                        try {
                            mainActivity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                                    Uri.fromParts("package", mainActivity.getPackageName(), null)).addFlags(268435456));
                        } catch (Throwable th) {
                        }
                        ((io.flutter.plugin.common.a) result).c(null);
                        return;
                    }
                    if (!str.equals("durum")) {
                        ((io.flutter.plugin.common.a) result).a();
                        return;
                    }
                    List permissions;
                    if (arguments instanceof List) {
                        ArrayList arrayList = new ArrayList();
                        for (Object obj3 : (List) arguments) {
                            if (obj3 instanceof String) {
                                arrayList.add(obj3);
                            }
                        }
                        permissions = arrayList;
                    } else {
                        permissions = CollectionsKt.emptyList();
                    }
                    LinkedHashMap linkedHashMap = new LinkedHashMap(
                            RangesKt.coerceAtLeast(MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(permissions, 10)), 16));
                    for (Object obj4 : permissions) {
                        linkedHashMap.put(obj4, Boolean.valueOf(PermissionState.isGranted(mainActivity, (String) obj4)));
                    }
                    ((io.flutter.plugin.common.a) result).c(linkedHashMap);
                    return;
                } else if (!str.equals("iste")) {
                    ((io.flutter.plugin.common.a) result).a();
                    return;
                } else {
                    List requested;
                    if (arguments instanceof List) {
                        ArrayList arrayList = new ArrayList();
                        for (Object obj5 : (List) arguments) {
                            if (obj5 instanceof String) {
                                arrayList.add(obj5);
                            }
                        }
                        requested = arrayList;
                    } else {
                        requested = CollectionsKt.emptyList();
                    }
                    ArrayList arrayList2 = new ArrayList();
                    for (Object obj6 : requested) {
                        String permission = (String) obj6;
                        if (PermissionState.requiresRuntimeRequest(permission)
                                && !PermissionState.isGranted(mainActivity, permission)) {
                            arrayList2.add(obj6);
                        }
                    }
                    if (arrayList2.isEmpty()) {
                        LinkedHashMap linkedHashMap2 = new LinkedHashMap(
                                RangesKt.coerceAtLeast(MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(requested, 10)), 16));
                        for (Object obj7 : requested) {
                            linkedHashMap2.put(obj7, Boolean.valueOf(PermissionState.isGranted(mainActivity, (String) obj7)));
                        }
                        ((io.flutter.plugin.common.a) result).c(linkedHashMap2);
                        return;
                    }
                    // An earlier request still waiting for its answer is completed with the current state
                    io.flutter.plugin.common.a pending = PermissionState.pendingResult;
                    if (pending != null) {
                        Iterable pendingPermissions = PermissionState.pendingPermissions;
                        LinkedHashMap linkedHashMap3 = new LinkedHashMap(
                                RangesKt.coerceAtLeast(MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(pendingPermissions, 10)), 16));
                        for (Object obj8 : pendingPermissions) {
                            linkedHashMap3.put(obj8, Boolean.valueOf(PermissionState.isGranted(mainActivity, (String) obj8)));
                        }
                        pending.c(linkedHashMap3);
                    }
                    PermissionState.pendingResult = (io.flutter.plugin.common.a) result;
                    PermissionState.pendingPermissions = requested;
                    mainActivity.requestPermissions((String[]) arrayList2.toArray(new String[0]), 4025);
                    return;
                }
            default:
                t.getClass();
                String str3 = t.method;
                MainActivity mainActivity2 = this.activity;
                switch (str3.hashCode()) {
                    case 95950937:
                        if (!str3.equals("durum")) {
                            ((io.flutter.plugin.common.a) result).a();
                            return;
                        }
                        // Google Play services must be present and current before a token can be requested
                        String reason = "play_services_yok";
                        try {
                            int status = PlayServicesAvailability.instance.getStatus(mainActivity2,
                                    PlayServicesInfo.minimumVersion);
                            if (status != 0) {
                                if (status == 18 || status == 2 || status == 3) {
                                    reason = "play_services_guncellenmeli";
                                }
                            } else {
                                reason = null;
                            }
                        } catch (Throwable th) {
                        }
                        if (reason != null) {
                            ((io.flutter.plugin.common.a) result).c(
                                    MapsKt.mapOf(TuplesKt.to("jeton", null), TuplesKt.to("sebep", reason)));
                            return;
                        }
                        boolean z3 = Build.VERSION.SDK_INT < 33
                                || mainActivity2.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == 0;
                        try {
                            FirebaseMessaging.getInstance().g()
                                    .addOnCompleteListener(new TokenStatusListener(z3, (io.flutter.plugin.common.a) result))
                                    .getClass();
                        } catch (Throwable th2) {
                            ((io.flutter.plugin.common.a) result).c(
                                    MapsKt.mapOf(TuplesKt.to("jeton", null), TuplesKt.to("sebep", "yapilandirma_yok")));
                        }
                        return;
                    case 110541305:
                        if (!str3.equals("token")) {
                            ((io.flutter.plugin.common.a) result).a();
                            return;
                        }
                        try {
                            FirebaseMessaging.getInstance().g()
                                    .addOnCompleteListener(new ResultCompleteListener((io.flutter.plugin.common.a) result, 2))
                                    .getClass();
                        } catch (Throwable th3) {
                            ((io.flutter.plugin.common.a) result).c(null);
                        }
                        return;
                    case 746581438:
                        if (!str3.equals("requestPermission")) {
                            ((io.flutter.plugin.common.a) result).a();
                            return;
                        }
                        if (Build.VERSION.SDK_INT < 33) {
                            ((io.flutter.plugin.common.a) result).c(Boolean.TRUE);
                            return;
                        }
                        if (mainActivity2.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == 0) {
                            ((io.flutter.plugin.common.a) result).c(Boolean.TRUE);
                            return;
                        }
                        io.flutter.plugin.common.a aVar4 = NotificationPermissionState.pendingResult;
                        if (aVar4 != null) {
                            aVar4.c(Boolean.FALSE);
                        }
                        NotificationPermissionState.pendingResult = (io.flutter.plugin.common.a) result;
                        mainActivity2.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 4021);
                        return;
                    default:
                        ((io.flutter.plugin.common.a) result).a();
                        return;
                }
        }
    }
}
