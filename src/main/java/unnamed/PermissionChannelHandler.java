/*
 * Answers Flutter method calls for the activity in one of two modes chosen by kind. Kind 0 handles
 * "iste", "durum" and "ayarlariAc": it reports runtime permission states as a name-to-boolean map,
 * asks the system for the missing ones, or opens the app's settings page. Any other kind handles
 * "durum", "token" and "requestPermission" for messaging, checking Play services and notification
 * permission before asking Firebase Messaging for a task. Requests that must wait for a dialog
 * park their result in the static pendingResult fields of PermissionState or
 * NotificationPermissionState. A newer request first answers the parked one, so at most one result
 * per state class waits at a time.
 */
package unnamed;

import ai.yoklama.student.MainActivity;

import android.content.Intent;
import android.content.pm.PackageManager;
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
    /**
     * 0 selects the permission methods; any other value selects the messaging methods.
     */
    public final int kind;
    public final MainActivity activity;

    public PermissionChannelHandler(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (this.kind) {
            case 0:
                // Dereferences call so a null call fails here with a NullPointerException.
                call.getClass();
                String method = call.method;
                Object arguments = call.arguments;
                if (!method.equals("iste")) {
                    if (!method.equals("durum")) {
                        // Names matching none of the three methods are answered through
                        // result.a().
                        if (!method.equals("ayarlariAc")) {
                            ((io.flutter.plugin.common.a) result).a();
                            return;
                        }
                        // Opens this app's system settings page in a new task
                        try {
                            // Any failure to start the settings screen is swallowed, and the call
                            // still answers null.
                            activity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                                    Uri.fromParts("package", activity.getPackageName(), null)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        } catch (Throwable ignored) {
                        }
                        ((io.flutter.plugin.common.a) result).c(null);
                        return;
                    }
                    List permissions;
                    // Non-list arguments become an empty list and non-string elements are dropped,
                    // so ["x", 3] becomes ["x"].
                    if (arguments instanceof List) {
                        ArrayList names = new ArrayList();
                        for (Object argument : (List) arguments) {
                            if (argument instanceof String) {
                                names.add(argument);
                            }
                        }
                        permissions = names;
                    } else {
                        permissions = CollectionsKt.emptyList();
                    }
                    // Capacity is derived from the list size but never below 16; the linked map
                    // keeps the request order, and a name given twice ends up as one key.
                    LinkedHashMap states = new LinkedHashMap(
                            RangesKt.coerceAtLeast(MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(permissions, 10)), 16));
                    for (Object permission : permissions) {
                        states.put(permission, Boolean.valueOf(PermissionState.isGranted(activity, (String) permission)));
                    }
                    ((io.flutter.plugin.common.a) result).c(states);
                    return;
                } else {
                    List requested;
                    if (arguments instanceof List) {
                        ArrayList names = new ArrayList();
                        for (Object argument : (List) arguments) {
                            if (argument instanceof String) {
                                names.add(argument);
                            }
                        }
                        requested = names;
                    } else {
                        requested = CollectionsKt.emptyList();
                    }
                    ArrayList missing = new ArrayList();
                    for (Object item : requested) {
                        String permission = (String) item;
                        // Only names that need a runtime request and are not yet granted go to the
                        // dialog; the others are still reported in the answer.
                        if (PermissionState.requiresRuntimeRequest(permission)
                                && !PermissionState.isGranted(activity, permission)) {
                            missing.add(item);
                        }
                    }
                    // With nothing missing, answers at once with the granted state of every
                    // requested name and shows no dialog.
                    if (missing.isEmpty()) {
                        LinkedHashMap states = new LinkedHashMap(
                                RangesKt.coerceAtLeast(MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(requested, 10)), 16));
                        for (Object permission : requested) {
                            states.put(permission, Boolean.valueOf(PermissionState.isGranted(activity, (String) permission)));
                        }
                        ((io.flutter.plugin.common.a) result).c(states);
                        return;
                    }
                    // An earlier request still waiting for its answer is completed with the current state
                    io.flutter.plugin.common.a pending = PermissionState.pendingResult;
                    if (pending != null) {
                        Iterable pendingPermissions = PermissionState.pendingPermissions;
                        // The replaced request is answered for its own stored list, not for the
                        // new one.
                        LinkedHashMap pendingStates = new LinkedHashMap(
                                RangesKt.coerceAtLeast(MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(pendingPermissions, 10)), 16));
                        for (Object permission : pendingPermissions) {
                            pendingStates.put(permission, Boolean.valueOf(PermissionState.isGranted(activity, (String) permission)));
                        }
                        pending.c(pendingStates);
                    }
                    // Stores the full requested list, not only the missing names, beside the new
                    // result.
                    PermissionState.pendingResult = (io.flutter.plugin.common.a) result;
                    PermissionState.pendingPermissions = requested;
                    // Only the missing names are passed to the system dialog.
                    activity.requestPermissions((String[]) missing.toArray(new String[0]), 4025);
                    return;
                }
            default:
                call.getClass();
                switch (call.method) {
                    case "durum":
                        // Google Play services must be present and current before a token can be requested
                        String reason = "play_services_yok";
                        try {
                            int status = PlayServicesAvailability.instance.getStatus(activity,
                                    PlayServicesInfo.minimumVersion);
                            if (status != 0) {
                                // Statuses 18, 2 and 3 switch the reason to
                                // play_services_guncellenmeli, while status 0 clears it.
                                if (status == 18 || status == 2 || status == 3) {
                                    reason = "play_services_guncellenmeli";
                                }
                            } else {
                                reason = null;
                            }
                        } catch (Throwable ignored) {
                        }
                        // Any remaining reason is answered as a map with jeton null and sebep set
                        // to that reason, and no token is requested.
                        if (reason != null) {
                            ((io.flutter.plugin.common.a) result).c(
                                    MapsKt.mapOf(TuplesKt.to("jeton", null), TuplesKt.to("sebep", reason)));
                            return;
                        }
                        // Before API 33 notifications need no runtime grant, so they count as
                        // allowed.
                        boolean notificationsAllowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                                || activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED;
                        try {
                            // The result and notificationsAllowed go to a TokenStatusListener
                            // attached to the task from g(); if getting the instance or task
                            // throws, the answer carries sebep yapilandirma_yok instead.
                            FirebaseMessaging.getInstance().g()
                                    .addOnCompleteListener(new TokenStatusListener(notificationsAllowed, (io.flutter.plugin.common.a) result))
                                    .getClass();
                        } catch (Throwable e) {
                            ((io.flutter.plugin.common.a) result).c(
                                    MapsKt.mapOf(TuplesKt.to("jeton", null), TuplesKt.to("sebep", "yapilandirma_yok")));
                        }
                        return;
                    case "token":
                        try {
                            // The result goes to a ResultCompleteListener created with kind 2; any
                            // throw answers null at once.
                            FirebaseMessaging.getInstance().g()
                                    .addOnCompleteListener(new ResultCompleteListener((io.flutter.plugin.common.a) result, 2))
                                    .getClass();
                        } catch (Throwable e) {
                            ((io.flutter.plugin.common.a) result).c(null);
                        }
                        return;
                    case "requestPermission":
                        // Below API 33 there is no runtime notification permission, so the answer
                        // is true right away.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                            ((io.flutter.plugin.common.a) result).c(Boolean.TRUE);
                            return;
                        }
                        if (activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) {
                            ((io.flutter.plugin.common.a) result).c(Boolean.TRUE);
                            return;
                        }
                        // An earlier request still waiting is answered false before its result is
                        // replaced, so it is not left unanswered.
                        io.flutter.plugin.common.a pending = NotificationPermissionState.pendingResult;
                        if (pending != null) {
                            pending.c(Boolean.FALSE);
                        }
                        NotificationPermissionState.pendingResult = (io.flutter.plugin.common.a) result;
                        activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 4021);
                        return;
                    default:
                        ((io.flutter.plugin.common.a) result).a();
                        return;
                }
        }
    }
}
