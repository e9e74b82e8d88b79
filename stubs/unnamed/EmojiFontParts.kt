// Stand-in for emoji2's font loading under its shortened names: the system font provider that serves
// the emoji font is looked up through the package manager, and its font bytes are read on the loader's
// executor.
package unnamed

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import java.util.concurrent.Executor
import java.util.concurrent.ThreadPoolExecutor

interface EmojiInitCallback {
    fun onLoaded()
    fun onFailed(t: Throwable)
}

/** Tells the init callback how loading ended and shuts the loader's executor down. */
class EmojiLoadListener(private val callback: EmojiInitCallback, private val executor: ThreadPoolExecutor) {
    fun onLoaded(font: ByteArray) {
        try {
            callback.onLoaded()
        } finally {
            executor.shutdown()
        }
    }

    fun onFailed(t: Throwable) {
        try {
            callback.onFailed(t)
        } finally {
            executor.shutdown()
        }
    }
}

interface MetadataLoader {
    fun load(listener: EmojiLoadListener)
}

/** Reads the emoji font that a font provider serves, on [executor]. */
class EmojiFontProvider(private val context: Context, private val font: Uri) : MetadataLoader {
    val lock = Any()
    var executor: Executor? = null

    override fun load(listener: EmojiLoadListener) {
        synchronized(lock) { executor!! }.execute {
            try {
                listener.onLoaded(context.contentResolver.openInputStream(font)!!.use { it.readBytes() })
            } catch (t: Throwable) {
                listener.onFailed(t)
            }
        }
    }
}

class FontProviderConfig(val metadataLoader: MetadataLoader)

object FontProviderLookup {
    /** The system app's provider that answers the emoji font action, or null. */
    fun find(context: Context): FontProviderConfig? {
        val provider = context.packageManager.queryIntentContentProviders(Intent("androidx.content.action.LOAD_EMOJI_FONT"), 0)
            .map { it.providerInfo }
            .firstOrNull { it.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0 } ?: return null
        return FontProviderConfig(EmojiFontProvider(context, Uri.parse("content://${provider.authority}/emoji")))
    }
}

class EmojiFontLoader(val context: Context)
