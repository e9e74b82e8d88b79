package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public final class BroadcastDispatchHandler extends Handler {
    public final int kind;
    public Object target;

    public BroadcastDispatchHandler() {
        this.kind = 0;
    }

    public BroadcastDispatchHandler(LocalBroadcastRegistry registry, Looper looper) {
        super(looper);
        this.kind = 1;
        this.target = registry;
    }

    @Override
    public final void handleMessage(Message message) {
        switch (this.kind) {
            case 0:
                if (message.what != 1) {
                    switch (message.what) {
                        case -3:
                        case -2:
                        case -1:
                            ((DialogInterface.OnClickListener) message.obj).onClick((DialogInterface) ((WeakReference) this.target).get(), message.what);
                            return;
                        default:
                            return;
                    }
                } else {
                    ((DialogInterface) message.obj).dismiss();
                    return;
                }
            default:
                if (message.what != 1) {
                    super.handleMessage(message);
                    return;
                }
                LocalBroadcastRegistry registry = (LocalBroadcastRegistry) this.target;
                while (true) {
                    int size;
                    PendingBroadcast[] pendingBroadcasts;
                    // Takes the queued broadcasts under the lock and delivers them outside it
                    synchronized ((HashMap) registry.receiverMap) {
                        size = ((ArrayList) registry.pendingBroadcasts).size();
                        if (size <= 0) {
                            return;
                        }
                        pendingBroadcasts = new PendingBroadcast[size];
                        ((ArrayList) registry.pendingBroadcasts).toArray(pendingBroadcasts);
                        ((ArrayList) registry.pendingBroadcasts).clear();
                    }
                    for (int i2 = 0; i2 < size; i2++) {
                        PendingBroadcast broadcast = pendingBroadcasts[i2];
                        int size2 = ((ArrayList) broadcast.receivers).size();
                        for (int i3 = 0; i3 < size2; i3++) {
                            ReceiverRecord record = (ReceiverRecord) ((ArrayList) broadcast.receivers).get(i3);
                            if (!record.dead) {
                                record.receiver.onReceive((Context) registry.context, (Intent) broadcast.intent);
                            }
                        }
                    }
                }
        }
    }
}
