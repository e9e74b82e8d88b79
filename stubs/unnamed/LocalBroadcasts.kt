// Stand-in for androidx LocalBroadcastManager under its shortened names: receivers registered by
// intent filter, broadcasts queued and delivered on the main looper by BroadcastDispatchHandler.
package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

class LocalBroadcastRegistry(context: Context) {
    @JvmField val context: Context = context
    /** Each receiver's records; also the lock over every list here. */
    @JvmField val receiverMap = HashMap<BroadcastReceiver, ArrayList<ReceiverRecord>>()
    @JvmField val pendingBroadcasts = ArrayList<PendingBroadcast>()
    private val actions = HashMap<String, ArrayList<ReceiverRecord>>()
    private val handler = BroadcastDispatchHandler(this, context.mainLooper)

    fun registerReceiver(receiver: BroadcastReceiver, filter: IntentFilter) = synchronized(receiverMap) {
        val record = ReceiverRecord(filter, receiver)
        receiverMap.getOrPut(receiver) { ArrayList() }.add(record)
        for (i in 0 until filter.countActions()) actions.getOrPut(filter.getAction(i)) { ArrayList() }.add(record)
    }

    fun unregisterReceiver(receiver: BroadcastReceiver) = synchronized(receiverMap) {
        for (record in receiverMap.remove(receiver) ?: return) {
            record.dead = true
            actions.values.forEach { it.remove(record) }
        }
    }

    /** Queues the intent for the receivers whose filter matches; false when none does. */
    fun sendBroadcast(intent: Intent): Boolean = synchronized(receiverMap) {
        val action = intent.action ?: return false
        val type = intent.resolveTypeIfNeeded(context.contentResolver)
        val receivers = actions[action].orEmpty().filterTo(ArrayList()) {
            it.filter.match(action, type, intent.scheme, intent.data, intent.categories, "LocalBroadcastRegistry") >= 0
        }
        if (receivers.isEmpty()) return false
        pendingBroadcasts.add(PendingBroadcast(intent, receivers))
        if (!handler.hasMessages(1)) handler.sendEmptyMessage(1)
        true
    }
}

class PendingBroadcast(@JvmField val intent: Intent, @JvmField val receivers: ArrayList<ReceiverRecord>)

class ReceiverRecord(@JvmField val filter: IntentFilter, @JvmField val receiver: BroadcastReceiver) {
    @JvmField var dead = false
}
