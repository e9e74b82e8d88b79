// Stand-in for Firebase Cloud Messaging's internals and FlutterFire's message store under their
// shortened names: the RPC to the push server (an in-memory registration table: there is no server
// here), the installation id, the metadata read from the installed Play services, the app's foreground
// state and the live data that hands foreground messages to the plugin.
package unnamed

import android.app.ActivityManager
import android.app.KeyguardManager
import android.content.Context
import android.os.Bundle
import android.os.Process
import androidx.lifecycle.LiveData
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.io.IOException
import java.util.UUID
import java.util.concurrent.Executor

private fun <T> completed(value: T): Task<T> = TaskCompletionSource<T>().apply { setResult(value) }.task

class MessagingMetadata(private val context: Context) {
    /** The installed Play services' version code, 0 when missing. */
    fun gmsVersionCode(): Int = try {
        context.packageManager.getPackageInfo("com.google.android.gms", 0).longVersionCode.toInt()
    } catch (e: Exception) {
        0
    }

    companion object {
        /** The sender id: the configured one, else the project number inside the app id "1:NUM:android:…". */
        @JvmStatic
        fun defaultSenderId(app: AppInstance): String = app.options.gcmSenderId ?: app.options.applicationId.split(":")[1]
    }
}

class Installations {
    private val id = UUID.randomUUID().toString()

    fun fetchId(): Task<String> = completed(id)
}

/** The push server's side of the RPC: the registrations it holds, by sender id. */
class RpcChannel(val app: AppInstance) {
    val registrations = HashMap<String, String>()

    fun startRpc(senderId: String, request: Bundle, gmsAvailable: Boolean): Task<Bundle> {
        val response = Bundle()
        if (!gmsAvailable) {
            response.putString("error", "MISSING_INSTANCEID_SERVICE")
        } else if (request.getString("delete") == "1") {
            registrations.remove(senderId)
            response.putString("unregistered", senderId)
        }
        return completed(response)
    }
}

class GmsRpc(val metadata: MessagingMetadata, val installations: Installations, val rpcChannel: RpcChannel) {
    fun isGmsAvailable() = metadata.gmsVersionCode() > 0
}

/** Kind 0: sends the delete RPC for the fetched installation id. */
class TokenDeleteContinuation(private val rpc: GmsRpc, executor: Executor, kind: Int) :
    Continuation<String, Task<Bundle>> {
    override fun then(task: Task<String>): Task<Bundle> {
        val request = Bundle()
        request.putString("delete", "1")
        request.putString("appid", task.result)
        return rpc.rpcChannel.startRpc(MessagingMetadata.defaultSenderId(rpc.rpcChannel.app), request, true)
    }
}

/** The RPC's answer, or IOException with the error it names. */
class ResponseContinuation(channel: RpcChannel) : Continuation<Bundle, Bundle> {
    override fun then(task: Task<Bundle>): Bundle {
        val response = task.result
        response.getString("error")?.let { throw IOException(it) }
        return response
    }
}

/** Kind 0: ResponseContinuation for a chained task. */
class ResponseExtractor(private val rpc: GmsRpc, kind: Int) : Continuation<Bundle, Task<Bundle>> {
    override fun then(task: Task<Bundle>) = completed(ResponseContinuation(rpc.rpcChannel).then(task))
}

/** Kind 2: runs work on the calling thread. */
class InlineExecutor(kind: Int) : Executor {
    override fun execute(command: Runnable) = command.run()
}

object AppState {
    /** This process is in the foreground and the screen is not locked. */
    fun isForeground(context: Context): Boolean {
        if (context.getSystemService(KeyguardManager::class.java)!!.isKeyguardLocked) return false
        val processes = context.getSystemService(ActivityManager::class.java)!!.runningAppProcesses ?: return false
        return processes.any { it.pid == Process.myPid() && it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND }
    }
}

/** The foreground messages for the messaging plugin. */
class MessageLiveData : LiveData<PushMessage>() {
    public override fun postValue(value: PushMessage) = super.postValue(value)

    companion object {
        @JvmField var instance: MessageLiveData? = null
    }
}
