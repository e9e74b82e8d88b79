// Stand-in for FlutterFire's background messaging service: d enqueues a message's work by starting the
// service, in the foreground for a high-priority message.
package io.flutter.plugins.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class FlutterFirebaseMessagingBackgroundService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void d(Context context, Intent intent, boolean isHighPriority) {
        if (isHighPriority) context.startForegroundService(intent);
        else context.startService(intent);
    }
}
