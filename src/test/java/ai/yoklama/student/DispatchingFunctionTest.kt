/*
 * Checks several numbered DispatchingFunction variants by their results alone. A byte becomes two
 * lowercase hex digits, and a GATT service becomes its UUID followed by each characteristic's UUID
 * and properties. Nested arrays print deeply, and one variant returns a dispatcher unchanged but
 * gives null for a Job.
 */
package ai.yoklama.student

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.DispatchingFunction
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class DispatchingFunctionTest {
    @Test
    fun lambdasFormatJoinAndPick() {
        assertEquals("ff", DispatchingFunction(1).invoke((-1).toByte()))
        val uuid = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb")
        val level = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb")
        val service = BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(BluetoothGattCharacteristic(level, 18, BluetoothGattCharacteristic.PERMISSION_READ))
        service.addCharacteristic(BluetoothGattCharacteristic(uuid, 2, BluetoothGattCharacteristic.PERMISSION_READ))
        // The expected text is the service UUID and a colon, then each characteristic as
        // UUID/properties, in the order they were added, joined by a comma and a space.
        assertEquals("$uuid:$level/18, $uuid/2", DispatchingFunction(2).invoke(service))
        assertEquals("[1, [a, b]]", DispatchingFunction(13).invoke(arrayOf(1, arrayOf("a", "b"))))
        assertSame(Dispatchers.Default, DispatchingFunction(12).invoke(Dispatchers.Default))
        assertNull(DispatchingFunction(12).invoke(Job()))
    }
}
