/*
 * Runs the parcel, saved-state, local-broadcast and dialog-message types under Robolectric. The
 * parcel tests push a value through roundTrip, which writes it into a pooled Parcel, rewinds it
 * and rebuilds it with the type's CREATOR, so equality afterwards means each field survived the
 * matching write and read order. The broadcast test relies on delivery being deferred until the
 * main looper is idled. The dialog test calls handleMessage directly with hand-built messages
 * instead of posting them.
 */
package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Message
import android.os.Parcel
import android.os.Parcelable
import android.view.AbsSavedState
import org.robolectric.RuntimeEnvironment
import java.lang.ref.WeakReference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ParcelFragmentsTest {
    private fun <T> roundTrip(value: Parcelable, creator: Parcelable.Creator<T>): T {
        val parcel = Parcel.obtain()
        value.writeToParcel(parcel, 0)
        // Rewinding is required: after writing, the data position sits at the end, and the creator
        // would read past the written fields.
        parcel.setDataPosition(0)
        // The parcel is recycled only after createFromParcel returns, because the creator reads
        // from it.
        return creator.createFromParcel(parcel).also { parcel.recycle() }
    }

    @Test
    fun safeParcelValuesComeBackFromTheirCreators() {
        val range = roundTrip(TimeRange(1000, 2000), TimeRange.CREATOR)
        assertEquals(1000L to 2000L, range.startMillis to range.endMillis)

        val config = ParcelableConfig(PrimaryOptions(true), SecondaryOptions(false), "sess", true, 2, null, AdditionalOptions(true, "{}"))
        // Passing null for the extra options still yields a default ExtraOptions(false, null,
        // null), before any parceling.
        assertEquals(ExtraOptions(false, null, null), config.firstOptions)
        val back = roundTrip(config, ParcelableConfig.CREATOR)
        assertEquals(config, back)
        assertEquals(2, back.count)
        val passkeys = ParcelableConfig(PrimaryOptions(false), SecondaryOptions(true), null, false, 0, ExtraOptions(true, byteArrayOf(1, 2), "rp"), null)
        // The second config fills the extra options with a byte array and a string, so equality
        // after the round trip covers those fields too.
        assertEquals(passkeys, roundTrip(passkeys, ParcelableConfig.CREATOR))
    }

    @Test
    fun savedStateKeepsItsFieldsAfterTheParentState() {
        val state = SavedState(AbsSavedState.EMPTY_STATE).apply { value = 42; flag = true }
        val back = roundTrip(state, SavedState.CREATOR)
        assertEquals(42, back.value)
        assertTrue(back.flag)
        assertEquals(AbsSavedState.EMPTY_STATE, back.superState)
    }

    @Test
    fun localBroadcastsAreQueuedThenDeliveredOnTheMainLooper() {
        val context = RuntimeEnvironment.getApplication()
        val registry = LocalBroadcastRegistry(context)
        val got = ArrayList<String>()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) { got.add(intent.getStringExtra("k")!!) }
        }
        val late = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) { got.add("late") }
        }
        registry.registerReceiver(receiver, IntentFilter("att.PING"))
        registry.registerReceiver(late, IntentFilter("att.PING"))
        // sendBroadcast returns true because a registered filter matches, but no receiver has run
        // yet.
        assertTrue(registry.sendBroadcast(Intent("att.PING").putExtra("k", "v")))
        // Unregistering before the looper runs keeps late from being called, so only "v" is
        // collected once the looper idles.
        registry.unregisterReceiver(late)
        assertEquals(emptyList<String>(), got)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("v"), got)
        // An action that no filter matches returns false and delivers nothing, even after the
        // looper idles.
        assertFalse(registry.sendBroadcast(Intent("att.OTHER")))
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("v"), got)
    }

    @Test
    fun dialogHandlerClicksAndDismisses() {
        val calls = ArrayList<String>()
        val dialog = object : DialogInterface {
            override fun cancel() {}
            override fun dismiss() { calls.add("dismiss") }
        }
        val handler = BroadcastDispatchHandler().apply { target = WeakReference(dialog) }
        val listener = DialogInterface.OnClickListener { d, which -> calls.add("click $which ${d === dialog}") }
        // Message what -1 carries a click listener, which is called with the dialog held in target
        // and -1; what 1 dismisses the dialog in obj, and what 7 is expected to do nothing.
        handler.handleMessage(Message.obtain(handler, -1, listener))
        handler.handleMessage(Message.obtain(handler, 1, dialog))
        handler.handleMessage(Message.obtain(handler, 7, dialog))
        assertEquals(listOf("click -1 true", "dismiss"), calls)
    }
}
