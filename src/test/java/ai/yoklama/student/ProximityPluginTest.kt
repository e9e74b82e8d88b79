/*
 * Drives the proximity plugin through the ai.yoklama/proximity method channel and collects what it
 * pushes on ai.yoklama/proximity/events. The tests cover four roles. A beacon advertises a 16-byte
 * pseudonym as service data under BleConstants.SERVICE_UUID. A scanner turns sightings into
 * events. A relay host runs a GATT server that a classmate writes a message to and reads Dart's
 * answer from. A relay client does the same against a teacher. Messages and answers cross in
 * MTU-sized chunks, and each complete message reaches Dart on dart:ai.yoklama/proximity. The
 * LinkedGatt and LinkedGattServer shadows carry the GATT traffic, and the main looper must be
 * idled for posted work to run.
 */
package ai.yoklama.student

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.os.Looper
import android.os.ParcelUuid
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import unnamed.BleConstants
import unnamed.ProximityPlugin
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LinkedGatt::class, LinkedGattServer::class])
class ProximityPluginTest {
    private lateinit var app: AppHarness
    private val events = mutableListOf<Any?>()
    /**
     * This is a getter, so each use reads the adapter of the current harness's activity.
     */
    private val adapter get() = app.activity.getSystemService(BluetoothManager::class.java)!!.adapter
    /**
     * The engine must hold exactly one ProximityPlugin, and its relay must exist once the plugin
     * is attached; otherwise single or the non-null assertion throws.
     */
    private val relay get() = app.activity.flutterEngine.plugins.filterIsInstance<ProximityPlugin>().single().relay!!

    @Before
    fun start() {
        app = AppHarness()
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
        // Every event the plugin pushes is appended in order. The sighting tests compare the whole
        // list, so any extra event fails them.
        app.messenger.listen("ai.yoklama/proximity/events", null) { events += it }
    }

    /**
     * A call with no arguments sends null rather than an empty map.
     */
    private fun call(method: String, vararg args: Pair<String, Any?>) =
        app.call("ai.yoklama/proximity", method, if (args.isEmpty()) null else mapOf(*args))

    /**
     * This builds the error Reply shape: the details are followed by the error code and the
     * message.
     */
    private fun failure(code: String, message: String, details: Any? = null) = Reply("error", details, code, message)

    /**
     * Reads the service data bytes of the last advertisement started, keyed by the plugin's
     * service UUID.
     */
    private fun advertised() = shadowOf(adapter.bluetoothLeAdvertiser).lastAdvertisingData.serviceData[ParcelUuid(BleConstants.SERVICE_UUID)]!!

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    @Test
    fun beaconAdvertisesTheNoncesPseudonymUntilStopped() {
        call("startAdvertising", "nonce" to "Dw4NDAsKCQgHBgUEAwIBAA")
        // A second start while already advertising is accepted and replaces the nonce. An
        // uppercase hex nonce is accepted and advertised as its 16 bytes, shown lowercase by hex.
        assertEquals(Reply("ok"), call("startAdvertising", "nonce" to "00112233445566778899AABBCCDDEEFF"))
        assertEquals("00112233445566778899aabbccddeeff", hex(advertised()))
        assertEquals(Reply("ok"), call("updateAdvertisement", "nonce" to "Dw4NDAsKCQgHBgUEAwIBAA"))
        // A base64url nonce ends up as the same 16-byte form, here 0f0e…00.
        assertEquals("0f0e0d0c0b0a09080706050403020100", hex(advertised()))
        assertEquals(Reply("ok"), call("stopAdvertising"))
        // Stopping leaves no advertisement running, so an update afterwards fails with
        // not_started.
        assertEquals(0, shadowOf(adapter.bluetoothLeAdvertiser).advertisementRequestCount)
        assertEquals(failure("not_started", "Bluetooth yayını açık değil"), call("updateAdvertisement", "nonce" to "Dw4NDAsKCQgHBgUEAwIBAA"))
    }

    @Test
    fun beaconRefusesABadNonceAndARadioThatIsOff() {
        // "0011" is only 2 bytes where 16 are needed, so the nonce is refused before the radio is
        // checked.
        assertEquals(failure("invalid_nonce", "Geçersiz yoklama anahtarı"), call("startAdvertising", "nonce" to "0011"))
        // With the radio off, both advertising and scanning fail with bluetooth_off instead of
        // starting.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF)
        assertEquals(failure("bluetooth_off", "Bluetooth kapalı"), call("startAdvertising", "nonce" to "Dw4NDAsKCQgHBgUEAwIBAA"))
        assertEquals(failure("bluetooth_off", "Bluetooth kapalı"), call("startScanning"))
        assertEquals(Reply("notImplemented"), call("nope"))
    }

    @Test
    fun sightingsWithAPseudonymBecomeEvents() {
        call("startScanning")
        // A second startScanning while already scanning still answers ok.
        assertEquals(Reply("ok"), call("startScanning"))
        // 16 bytes of service data become the pseudonym directly, as lowercase hex.
        radioSees(app.activity, "00:11:22:33:44:55", -60, serviceData = ByteArray(16) { it.toByte() })
        // With no service data, a base64url name that decodes to 16 bytes gives the pseudonym.
        radioSees(app.activity, "00:11:22:33:44:56", -70, name = "ABEiM0RVZneImaq7zN3u_w")
        assertEquals(listOf(
            mapOf("pseudonym" to "000102030405060708090a0b0c0d0e0f", "rssi" to -60, "deviceId" to "00:11:22:33:44:55"),
            mapOf("pseudonym" to "00112233445566778899aabbccddeeff", "rssi" to -70, "deviceId" to "00:11:22:33:44:56"),
        ), events)
        assertEquals(Reply("ok"), call("stopScanning"))
        // Stopping removes the scan callback from the scanner.
        assertTrue(shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isEmpty())
    }

    @Test
    fun sightingsFallBackToTheNameAndDropTheRest() {
        call("startScanning")
        // service data of another length gives way to a hex name, lowercased
        radioSees(app.activity, "00:11:22:33:44:55", -50, serviceData = ByteArray(15), name = "0F0E0D0C0B0A09080706050403020100")
        // Short service data and no usable name: this sighting yields no event.
        radioSees(app.activity, "00:11:22:33:44:56", -50, serviceData = ByteArray(15))
        radioSees(app.activity, "00:11:22:33:44:57", -50, name = "Yoklama")
        // This is the base64url name seen earlier with its last two characters cut; it is not a
        // full pseudonym, so it is dropped like the plain name "Yoklama".
        radioSees(app.activity, "00:11:22:33:44:58", -50, name = "ABEiM0RVZneImaq7zN3u")
        assertEquals(listOf(mapOf("pseudonym" to "0f0e0d0c0b0a09080706050403020100", "rssi" to -50, "deviceId" to "00:11:22:33:44:55")), events)
    }

    /** The app's own GATT server, played by a client device [dev] as a test. */
    private inner class Client(val dev: String = "00:11:22:33:44:77") {
        /**
         * Constructing a Client needs relayHost to have run, because it reads the relay's GATT
         * server at once.
         */
        val server = Shadow.extract<LinkedGattServer>(relay.gattServer)
        val device = adapter.getRemoteDevice(dev)
        private var id = 0

        init {
            // Announces the connection, then drains the main looper so that the server side has
            // registered the device before any request.
            server.notifyConnection(device)
            idle()
        }

        /**
         * Widens a 16-bit characteristic number with the Bluetooth base UUID; for example, 0xff04
         * gives 0000ff04-0000-1000-8000-00805f9b34fb.
         */
        private fun ch(short: Int) = relay.gattServer!!.getService(relay.serviceUuid)
            .getCharacteristic(UUID.fromString("0000%04x-0000-1000-8000-00805f9b34fb".format(short)))

        /**
         * Runs every task posted to the main looper, so the server's response is recorded before
         * it is read back.
         */
        private fun idle() = shadowOf(Looper.getMainLooper()).idle()

        fun read(short: Int, offset: Int = 0): Pair<Int, String?> {
            // Each request gets a fresh id through ++id, so responses cannot be confused with
            // earlier ones.
            server.gattServerCallback.onCharacteristicReadRequest(device, ++id, offset, ch(short))
            idle()
            // The value is decoded as ISO-8859-1, which maps each byte to one char, so the string
            // length equals the byte count of the chunk.
            return server.sent.last().let { (status, value) -> status to value?.let { String(it, Charsets.ISO_8859_1) } }
        }

        fun write(index: Int, count: Int, data: String, short: Int = 0xff02, header: Int = 4): Int {
            // The header bytes are 0, index, 0, count, then copyOf(header) trims them. With header
            // = 3 the count byte is cut off, giving a malformed write.
            val bytes = byteArrayOf(0, index.toByte(), 0, count.toByte()).copyOf(header) + data.toByteArray()
            // The write is sent as not prepared, response needed, at offset 0, so the server must
            // answer it with a status.
            server.gattServerCallback.onCharacteristicWriteRequest(device, ++id, ch(short), false, true, 0, bytes)
            idle()
            // Returns the GATT status the server answered the write with.
            return server.sent.last().first
        }
    }

    @Test
    fun relayHostServesTheContextTakesAMessageAndServesDartsAnswer() {
        val requests = mutableListOf<Any?>()
        // Dart's side of the host records each message it is given and answers with 30 bytes.
        MethodChannel(app.messenger, "dart:ai.yoklama/proximity").b { c, r -> requests += c.arguments; r.success("c".repeat(30)) }
        assertEquals(Reply("ok"), call("relayHost", "context" to "{\"oturum\":\"A1\"}"))
        // at MTU 23 the 36-byte message goes in three writes, the 30-byte answer in two reads
        val lines = mutableListOf<String>()
        // At MTU 23 a write carries 20 bytes, which leaves 16 after the 4-byte header. The message
        // "merhaba öğretmen" twice is 36 UTF-8 bytes, since ö and ğ take two bytes each, so it
        // needs 16 + 16 + 4, three writes.
        classmate(relay, CLASSMATE, 23, "merhaba öğretmen".repeat(2)) { line, _ -> lines += line }
        app.runUntil(1_000) { lines.size == 2 }
        // The classmate reads the context before it submits, and reads the answer only after Dart
        // has replied.
        assertEquals(listOf("context {\"oturum\":\"A1\"}", "got " + "c".repeat(30)), lines)
        // Dart receives the reassembled message together with the sender's device id.
        assertEquals(listOf(mapOf("deviceId" to CLASSMATE, "payload" to "merhaba öğretmen".repeat(2))), requests)
        assertEquals(Reply("ok"), call("relayHostUpdate", "context" to "{}"))
        // An update replaces what 0xff04 serves to any new client.
        assertEquals(0 to "{}", Client().read(0xff04))
        val server = Shadow.extract<LinkedGattServer>(relay.gattServer)
        assertEquals(Reply("ok"), call("relayHostStop"))
        // Stopping closes the GATT server and clears every client's stored state.
        assertTrue(server.isClosed)
        assertTrue(relay.attributes.isEmpty())
    }

    @Test
    fun relayHostRefusesBadChunksLargeContextsAndRefusedMessages() {
        // The next addService is refused once, so relayHost fails and reports the cause as
        // unexpected.
        LinkedGattServer.refusals = 1
        assertEquals(failure("unexpected", "IllegalStateException: GATT servisi eklenemedi"), call("relayHost", "context" to "{}"))
        // ş is 2 UTF-8 bytes, so 500 bytes of context are accepted while 502 are refused as too
        // large.
        assertEquals(Reply("ok"), call("relayHost", "context" to "ş".repeat(250)))
        assertEquals(failure("unexpected", "IllegalArgumentException: relay context too large"), call("relayHostUpdate", "context" to "ş".repeat(251)))
        val client = Client()
        // Offset 501 lies past the 500-byte context, so the read fails with 7, BluetoothGatt's
        // invalid-offset status.
        assertEquals(7 to null, client.read(0xff04, offset = 501))
        // 0xff02 takes writes only; a read of it gets 2, the read-not-permitted status.
        assertEquals(2 to null, client.read(0xff02))
        // Status 13 is invalid attribute length. Here it is given to a header cut to 3 bytes, to a
        // chunk 1 that arrives with no chunk 0, and to a single chunk of 65,537 bytes.
        assertEquals(13, client.write(0, 1, "", header = 3))
        assertEquals(13, client.write(1, 2, "sıra dışı"))
        assertEquals(13, client.write(0, 1, "x".repeat(65_537)))
        // a larger MTU carries up to 178 answer bytes a chunk
        MethodChannel(app.messenger, "dart:ai.yoklama/proximity").b { _, r -> r.success("c".repeat(200)) }
        // After the MTU rises to 517, a one-chunk message gets a 200-byte answer, and the first
        // read of 0xff03 returns a 180-byte chunk.
        client.server.gattServerCallback.onMtuChanged(client.device, 517)
        assertEquals(0, client.write(0, 1, "x"))
        assertEquals(180, client.read(0xff03).second!!.length)
        // Dart refuses a message: the client is let go
        MethodChannel(app.messenger, "dart:ai.yoklama/proximity").b { _, r -> r.error("reddedildi", null, null) }
        // The write itself still succeeds. Dart's refusal then cancels that client's connection
        // and drops its state.
        assertEquals(0, client.write(0, 1, "x"))
        assertTrue(client.server.isConnectionCancelled(client.device))
        assertTrue(relay.attributes.isEmpty())
    }

    @Test
    fun relayClientConnectsReadsTheContextSubmitsAndReadsTheAnswer() {
        val got = mutableListOf<String>()
        // The teacher serves its context at MTU 517, records each message, and answers with 200
        // bytes.
        BlePeer(app.activity, TEACHER, 517, "{\"oturum\":\"A1\"}") { got += it; "k".repeat(200) }
        assertEquals(Reply("ok"), call("relayConnect", "deviceId" to TEACHER))
        // The client takes the MTU the peer negotiates.
        assertEquals(517, relay.mtu)
        assertEquals(Reply("ok", "{\"oturum\":\"A1\"}"), call("relayContext"))
        // 176 message bytes a write at this MTU: three writes; 178 answer bytes a read: two reads
        assertEquals(Reply("ok", "k".repeat(200)), call("relaySubmit", "payload" to "ü".repeat(200)))
        // ü takes 2 UTF-8 bytes, so the payload is 400 bytes: 176 + 176 + 48, three chunks.
        assertEquals(3, relay.chunks.size)
        assertEquals(listOf("ü".repeat(200)), got)
        assertEquals(Reply("ok"), call("relayDisconnect"))
        // Disconnecting releases the client's GATT handle.
        assertNull(relay.gatt)
    }

    @Test
    fun relayClientReadsAgainUntilTheAnswerIsReady() {
        val peer = BlePeer(app.activity, TEACHER, 23, "{}") { "" }
        var answer: MethodChannel.Result? = null
        // The peer's Dart side keeps the Result unanswered, so the answer is not ready when the
        // client first reads it.
        MethodChannel(peer.relay.channel.messenger, "dart:ai.yoklama/proximity").b { _, r -> answer = r }
        call("relayConnect", "deviceId" to TEACHER)
        var reply: Reply? = null
        app.send("ai.yoklama/proximity", "relaySubmit", mapOf("payload" to "merhaba")) { reply = it }
        app.pass(1_000)
        // After a second of reading again the submit still has no reply, because the answer is not
        // ready.
        assertNull(reply)
        answer!!.success("tamam")
        // Once the teacher's Dart answers, the next read delivers it and the submit completes.
        app.runUntil(1_000) { reply != null }
        assertEquals(Reply("ok", "tamam"), reply)
    }

    @Test
    fun relayClientFailsAsWritten() {
        // Submitting with no connection throws inside the plugin and comes back as unexpected.
        assertEquals(failure("unexpected", "IllegalStateException: Ogretmene baglanilmadi"), call("relaySubmit", "payload" to "x"))
        // nobody answers: the 45 s timeout
        assertEquals(failure("relay_failed", "Bluetooth islemi zaman asimina ugradi", mapOf("stage" to "connect", "mtu" to 23, "gattStatus" to null)),
            call("relayConnect", "deviceId" to TEACHER))
        // a connect given up by a disconnect
        var pending: Reply? = null
        app.send("ai.yoklama/proximity", "relayConnect", mapOf("deviceId" to TEACHER)) { pending = it }
        // A disconnect completes the pending connect with relay_disconnected instead of leaving it
        // to time out.
        call("relayDisconnect")
        assertEquals(failure("relay_disconnected", "Bluetooth baglantisi kapandi"), pending)
        // a device that connects but serves nothing
        app.send("ai.yoklama/proximity", "relayConnect", mapOf("deviceId" to TEACHER)) { pending = it }
        // The device connects but offers no service, so discovery fails after the MTU has already
        // reached 517.
        shadowOf(adapter.getRemoteDevice(TEACHER)).bluetoothGatts.last().let { shadowOf(it).notifyConnection(TEACHER) }
        app.runUntil(1_000) { pending?.code == "relay_failed" }
        assertEquals(failure("relay_failed", "Ogretmenin Bluetooth servisi okunamadi", mapOf("stage" to "discover", "mtu" to 517, "gattStatus" to null)), pending)
    }

    @Test
    fun detachingStopsScanningAndClosesTheServer() {
        call("startScanning")
        call("relayHost", "context" to "{}")
        val server = Shadow.extract<LinkedGattServer>(relay.gattServer)
        app.controller.pause().stop().destroy()
        // Destroying the activity detaches the plugin, which unregisters the scan and closes the
        // host's server.
        assertTrue(shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isEmpty())
        assertTrue(server.isClosed)
    }

    companion object {
        const val TEACHER = "00:11:22:33:44:55"
        const val CLASSMATE = "00:11:22:33:44:66"
    }
}
