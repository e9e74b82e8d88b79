/*
 * Routes messages in one of two modes fixed at construction. Kind 0 serves dialogs: what 1
 * dismisses the DialogInterface carried in message.obj, and what -1, -2 or -3 hands that button
 * code to the OnClickListener in message.obj along with the dialog held in target through a
 * WeakReference. Kind 1 runs on the given looper and, for what 1, drains a
 * LocalBroadcastRegistry's pending broadcasts; every other message goes to Handler's own handling.
 */
package unnamed;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public final class BroadcastDispatchHandler extends Handler {
    public final int kind;
    /**
     * Kind 0 casts this to a WeakReference to the dialog, so it must be set before click messages
     * arrive; kind 1 stores the registry here.
     */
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
                        // Kind 0 ignores all other message codes.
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
                // Repeats until a locked check finds the queue empty, so broadcasts queued while
                // earlier ones were being delivered are handled in the same call.
                while (true) {
                    int size;
                    PendingBroadcast[] pendingBroadcasts;
                    // Takes the queued broadcasts under the lock and delivers them outside it
                    synchronized (registry.receiverMap) {
                        size = registry.pendingBroadcasts.size();
                        if (size <= 0) {
                            return;
                        }
                        pendingBroadcasts = new PendingBroadcast[size];
                        registry.pendingBroadcasts.toArray(pendingBroadcasts);
                        registry.pendingBroadcasts.clear();
                    }
                    for (int i = 0; i < size; i++) {
                        PendingBroadcast broadcast = pendingBroadcasts[i];
                        int receiverCount = broadcast.receivers.size();
                        for (int j = 0; j < receiverCount; j++) {
                            ReceiverRecord record = broadcast.receivers.get(j);
                            // Records flagged dead are skipped even though they are still in the
                            // snapshot.
                            if (!record.dead) {
                                record.receiver.onReceive(registry.context, broadcast.intent);
                            }
                        }
                    }
                }
        }
    }
}
