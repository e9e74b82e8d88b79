/*
 * Checks messaging observers, the phone credential call, multi-factor sign-in through the channel
 * dispatcher, and the value equality of the channel types. Each test instance initializes its own
 * Firebase app under a random name and registers one account, u1 with token tok and a
 * second-factor phone, with that app's auth service. Some answers are posted to the main looper,
 * so they appear only after the looper is idled.
 */
package ai.yoklama.student

import android.os.Bundle
import android.os.Looper
import com.google.firebase.FirebaseOptions
import com.google.firebase.auth.FirebaseAuth
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.*
import java.util.UUID

/** Firebase messaging and auth fragments, on the Firebase stand-ins. */
@RunWith(RobolectricTestRunner::class)
class FirebaseFragmentsTest {
    private val options = CoreFirebaseOptions("key", "1:42:android:abc", "42", "proj")
    /**
     * A random app name keeps each test instance's app separate.
     */
    private val app = AppInstance.initializeApp(FirebaseOptions("1:42:android:abc", "key", "42", "proj"), UUID.randomUUID().toString())
    private val auth = FirebaseAuth.getInstance(app)
    /**
     * Added to the accounts the auth service knows, so the calls below can find and update it.
     */
    private val account = AuthAccount("u1", "tok", secondFactorPhone = "+905551112233").also { auth.e.service.accounts.add(it) }
    private val user = AuthUser(app, "u1", UserToken("tok"), null)

    @Test
    fun messagingObserverForwardsToDartAndFansOut() {
        val messenger = BinaryMessenger()
        val calls = ArrayList<String>()
        // Records each Dart-side call as its method name and arguments.
        MethodChannel(messenger, "dart:messaging").setMethodCallHandler { call, _ -> calls.add("${call.method} ${call.arguments}") }
        val handler = MessagingHandler(MethodChannel(messenger, "messaging"))
        val message = PushMessage(Bundle().apply { putString("google.message_id", "m1"); putString("from", "42"); putString("kind", "yoklama") })
        // Kind 0 forwards a message as Messaging#onMessage, and kinds 1 to 3 forward a token
        // string.
        MessagingObserver(handler, 0).onChanged(message)
        for (kind in 1..3) MessagingObserver(handler, kind).onChanged("t$kind")
        assertTrue(calls[0].startsWith("Messaging#onMessage {"))
        val map = RemoteMessageMapper.toMap(message)
        // Only the custom key lands in data; the message id and the sender come out as their own
        // fields.
        assertEquals(listOf("m1", "42", mapOf("kind" to "yoklama")), listOf(map["messageId"], map["from"], map["data"]))
        assertEquals(listOf("Messaging#onTokenRefresh t1", "Messaging#onRegistered t2", "Messaging#onUnregistered t3"), calls.drop(1))

        val registry = ObserverRegistry()
        val seen = ArrayList<String>()
        val direct = java.util.concurrent.Executor { it.run() }
        // Both observers use an inline executor, so delivery finishes before the assertion.
        registry.observers[StateObserver { seen.add("a ${(it as RegistryEvent).value}") }] = direct
        registry.observers[StateObserver { seen.add("b ${(it as RegistryEvent).value}") }] = direct
        MessagingObserver(registry, 7).onChanged(RegistryEvent("open"))
        // The results are sorted because the test does not fix the order in which the registry
        // notifies its observers.
        assertEquals(listOf("a open", "b open"), seen.sorted())
    }

    @Test
    fun phoneCredentialCallUpdatesAndLinksThePhone() {
        // Type 1 updates the user's phone and type 0 links it; the token decides whether the user
        // is still valid.
        fun run(type: Int, token: String = "tok") = auth.e.execute(PhoneCredentialCall(PhoneCredential("+905550000000"), type).apply {
            withApp(app)
            this.user = AuthUser(app, "u1", UserToken(token), null)
            listener = AuthResultListener(auth, 1)
        })
        val update = run(1)
        assertTrue(update.isSuccessful)
        // An update has no result value.
        assertEquals(null, update.result)
        assertEquals("+905550000000", account.phoneNumber)
        // Both the stored account and the current user get the new number.
        assertEquals("+905550000000", auth.currentUser!!.phoneNumber)

        val link = run(0).result as UserResult
        assertEquals("u1", link.user.b)
        // A token other than tok is rejected with INVALID_ID_TOKEN.
        assertEquals("INVALID_ID_TOKEN", run(1, "old").exception!!.message)
        // A null credential fails at construction.
        assertThrows(NullPointerException::class.java) { PhoneCredentialCall(null, 0) }
    }

    @Test
    fun multiFactorSignInAnswersLater() {
        val replies = ArrayList<Any?>()
        val signIn = PigeonChannelDispatcher(null, 12)
        signIn.onMessage(listOf("missing", null, null)) { replies.add(it) }
        // Errors come back as a list of code, message and details.
        assertEquals(listOf("unknown", "Resolver not found", null), replies.single())

        AuthResolver.resolvers["r1"] = ResolverEntry(app.name, user, MfaSessionInfo())
        signIn.onMessage(listOf("r1", PhoneSessionArgs("+905551112233", "s1"), null)) { replies.add(it) }
        // The answer is not sent until the main looper runs.
        assertEquals(1, replies.size)
        shadowOf(Looper.getMainLooper()).idle()
        val info = (replies[1] as List<*>).single() as InternalUserInfo
        assertEquals("u1", info.uid)
        // Resolving signs u1 in as the current user.
        assertEquals("u1", auth.currentUser!!.b)

        signIn.onMessage(listOf("r1", PhoneSessionArgs("+900000000000", "s1"), null)) { replies.add(it) }
        shadowOf(Looper.getMainLooper()).idle()
        // A phone that does not match the account's second factor is rejected.
        assertEquals(listOf("unknown", "INVALID_MFA_PENDING_CREDENTIAL", null), replies[2])
        signIn.onMessage(listOf("r1", null, "f1")) { replies.add(it) }
        // Without phone arguments the call is also answered with an error.
        assertEquals("unknown", (replies[3] as List<*>)[0])
    }

    @Test
    fun pigeonValueTypesListAndCompareDeeply() {
        val info = InternalUserInfo("u", phoneNumber = "+90", isAnonymous = false, isEmailVerified = true, creationTimestamp = 5)
        // toList gives every field in declared order, nulls included, with the timestamp as a
        // Long.
        assertEquals(listOf("u", null, null, null, "+90", false, true, null, null, null, 5L, null), info.toList())
        assertEquals(InternalUserInfo("u", phoneNumber = "+90", isAnonymous = false, isEmailVerified = true, creationTimestamp = 5), info)
        assertEquals(info.copy().hashCode(), info.hashCode())
        // Equality is by value, so one changed field makes the objects unequal.
        assertNotEquals(info.copy(isEmailVerified = false), info)

        val credential = InternalAuthCredentialInput("phone", "phone", "t", null)
        assertEquals(InternalAuthCredentialInput("phone", "phone", "t", null), credential)
        assertEquals(InternalAuthCredentialInput("phone", "phone", "t", null).hashCode(), credential.hashCode())
        assertFalse(credential == InternalAuthCredentialInput("phone", "phone", null, null))

        assertEquals(options.copy(), options)
        assertEquals(options.copy().hashCode(), options.hashCode())
        // Changing only the auth domain is enough to break equality.
        assertNotEquals(options.copy(authDomain = "x"), options)
    }
}
