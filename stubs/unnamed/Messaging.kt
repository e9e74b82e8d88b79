// Stand-ins for the FlutterFire messaging plugin's channel holder, Firebase's RemoteMessage (shortened
// PushMessage) and the plugin's message-to-map conversion.
package unnamed

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import io.flutter.plugin.common.MethodChannel

class MessagingHandler(@JvmField val channel: MethodChannel)

/** A delivered push message: its data bundle as the push service handed it. */
class PushMessage(@JvmField val data: Bundle) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeBundle(data)

    override fun describeContents() = 0
}

object RemoteMessageMapper {
    private val reserved = setOf("from", "message_type", "collapse_key")

    @JvmStatic
    fun toMap(message: PushMessage): HashMap<String, Any?> {
        val b = message.data
        val text = { key: String -> b.get(key)?.toString() }
        val map = HashMap<String, Any?>()
        map["messageId"] = text("google.message_id") ?: text("message_id")
        map["from"] = text("from")
        map["senderId"] = text("google.c.sender.id")
        map["collapseKey"] = text("collapse_key")
        map["messageType"] = text("message_type")
        map["sentTime"] = text("google.sent_time")?.toLongOrNull() ?: 0L
        map["ttl"] = text("google.ttl")?.toIntOrNull() ?: 0
        map["data"] = b.keySet().filter { !it.startsWith("google.") && !it.startsWith("gcm.") && it !in reserved }
            .associateWith { text(it) }
        val title = text("gcm.n.title")
        val body = text("gcm.n.body")
        if (title != null || body != null) map["notification"] = mapOf("title" to title, "body" to body)
        return map
    }
}
