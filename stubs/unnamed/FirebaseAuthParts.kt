// Stand-in for Firebase Auth's internals under their shortened names, and the FlutterFire auth plugin's
// multi-factor glue: operations run against an in-memory account backend that the host fills; a
// sign-in service is not rebuilt, so phone factors are checked by number and no TOTP factor is enrolled.
package unnamed

import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.auth.FirebaseAuth
import java.util.logging.Logger

/** An account operation: it reports to [callback], then [onResult] completes its task through [resultBridge]. */
abstract class AuthApiCall(@JvmField val kind: Int) {
    @JvmField var app: AppInstance? = null
    @JvmField var user: AuthUser? = null
    @JvmField var listener: Any? = null
    @JvmField var failureListener: Any? = null
    @JvmField var accountInfo: Any? = null
    @JvmField var tokenResponse: Any? = null
    @JvmField var mfaSession: MfaSessionInfo? = null
    @JvmField val callback = OperationCallback(this)
    @JvmField var resultBridge: ResultBridge? = null

    fun withApp(app: AppInstance?): AuthApiCall = also { this.app = app }

    fun setResult(result: Any?) = resultBridge!!.complete(result)

    abstract fun getOperationName(): String
    abstract fun onResult()
    abstract fun execute(source: TaskCompletionSource<Any?>, client: AuthApiClient)
}

class OperationCallback(private val call: AuthApiCall) {
    fun onSuccess(accountInfo: Any?, token: Any?) {
        call.accountInfo = accountInfo
        call.tokenResponse = token
        call.onResult()
    }

    fun onFailure(e: Exception) = call.resultBridge!!.fail(e)
}

class CallbackWrapper(private val callback: OperationCallback, private val log: Logger) {
    fun onSuccess(accountInfo: Any?, token: Any?) = callback.onSuccess(accountInfo, token)

    fun onFailure(e: Exception) {
        log.warning("Auth operation failed: $e")
        callback.onFailure(e)
    }
}

class ResultBridge(call: AuthApiCall, val source: TaskCompletionSource<Any?>, kind: Int, flag: Boolean) {
    fun complete(result: Any?) = source.setResult(result)

    fun fail(e: Exception) = source.setException(e)

    companion object {
        @JvmStatic
        fun toUser(app: AppInstance?, accountInfo: Any?): AuthUser =
            (accountInfo as AuthAccount).let { AuthUser(app, it.uid, UserToken(it.accessToken), it.phoneNumber) }
    }
}

class AuthApiClient(@JvmField val service: AuthService) {
    fun execute(call: AuthApiCall): Task<Any?> {
        // This stub runs the call on the calling thread against the in-memory account list, so the
        // returned task can already be complete, whereas Firebase Auth sends the request over the
        // network and completes the task later.
        val source = TaskCompletionSource<Any?>()
        call.execute(source, this)
        return source.task
    }

    companion object {
        @JvmField val defaultContext: Logger = Logger.getLogger("AuthApiClient")
    }
}

data class AuthAccount(
    val uid: String,
    var accessToken: String,
    var phoneNumber: String? = null,
    var secondFactorPhone: String? = null,
    var displayName: String? = null,
    var photoUrl: String? = null,
    var email: String? = null,
    var password: String? = null,
)

/** The in-memory account backend. */
class AuthService {
    val accounts = ArrayList<AuthAccount>()

    private fun find(test: (AuthAccount) -> Boolean) = synchronized(accounts) { accounts.firstOrNull(test) }

    fun runWithToken(token: String, task: PhoneUpdateTask) {
        val account = find { it.accessToken == token }
        if (account == null) task.callback.onFailure(IllegalArgumentException("INVALID_ID_TOKEN")) else task.run(account)
    }

    /** Changes the account that holds [token] and reports it, as a profile or credential update does; a refused change fails. */
    fun updateAccount(token: String, callback: CallbackWrapper, change: (AuthAccount) -> Unit) {
        val account = find { it.accessToken == token }
        try {
            requireNotNull(account) { "INVALID_ID_TOKEN" }
            synchronized(accounts) { change(account) }
            callback.onSuccess(account.copy(), account.accessToken)
        } catch (e: IllegalArgumentException) {
            callback.onFailure(e)
        }
    }

    fun finishSecondFactorSignIn(uid: String, assertion: dh1, callback: CallbackWrapper) {
        val account = find { it.uid == uid }
        if (account == null || !assertion.matches(account)) callback.onFailure(IllegalArgumentException("INVALID_MFA_PENDING_CREDENTIAL"))
        else callback.onSuccess(account.copy(), account.accessToken)
    }
}

class PhoneUpdateTask(val service: AuthService, val request: PhoneCredentialRequest, val callback: CallbackWrapper) {
    fun run(account: AuthAccount) {
        // The new number is copied from the request without checking any SMS code, whereas
        // Firebase Auth changes a phone number only with a verified phone credential.
        synchronized(service.accounts) { account.phoneNumber = request.phoneNumber }
        callback.onSuccess(account.copy(), account.accessToken)
    }
}

class UserToken(private val accessToken: String) {
    fun zzh(): String = accessToken
}

/** A signed-in user: field b is the uid, delegate holds the access token. */
class AuthUser(@JvmField val app: AppInstance?, @JvmField val b: String, @JvmField val delegate: UserToken, val phoneNumber: String?)

fun interface UserChangeListener {
    fun onUserChanged(tokenResponse: Any?, user: AuthUser)
}

/** Records the user an operation signed in or changed as the auth's current user. */
class AuthResultListener(val auth: FirebaseAuth, val kind: Int) : UserChangeListener {
    override fun onUserChanged(tokenResponse: Any?, user: AuthUser) {
        auth.currentUser = user
    }
}

class UserResult(val user: AuthUser)
class AuthResult(val user: AuthUser)
class PhoneCredential(val phoneNumber: String)
class PhoneCredentialRequest(val phoneNumber: String)

object RequestFactory {
    @JvmStatic
    fun fromCredential(credential: PhoneCredential) = PhoneCredentialRequest(credential.phoneNumber)
}

abstract class dh1 {
    abstract fun matches(account: AuthAccount): Boolean
}

class dn1(val options: PhoneInfoOptions) : dh1() {
    override fun matches(account: AuthAccount) = account.secondFactorPhone == options.phoneNumber
}

class bm2 : dh1() {
    override fun matches(account: AuthAccount) = false
}

class PhoneInfoOptions(@JvmField val phoneNumber: String?, sessionInfo: String?, a: String?, b: String?, flag: Boolean)
class MfaSessionInfo
class PhoneSessionArgs(@JvmField val phoneNumber: String, @JvmField val sessionInfo: String)

/** Finishes a sign-in whose first factor is done, with the second factor's assertion. */
class MultiFactorSignInTask(val assertion: dh1, val uid: String, tenantId: String?) : AuthApiCall(2) {
    override fun getOperationName() = "finalizeMfaSignIn"

    override fun execute(source: TaskCompletionSource<Any?>, client: AuthApiClient) {
        resultBridge = ResultBridge(this, source, 0, false)
        client.service.finishSecondFactorSignIn(uid, assertion, CallbackWrapper(callback, AuthApiClient.defaultContext))
    }

    override fun onResult() {
        val signedIn = ResultBridge.toUser(app, accountInfo)
        (listener as UserChangeListener).onUserChanged(tokenResponse, signedIn)
        setResult(AuthResult(signedIn))
    }
}

class ResolverEntry(@JvmField val context: String, @JvmField val user: AuthUser, @JvmField val sessionInfo: MfaSessionInfo?)

object AuthResolver {
    @JvmField val resolvers = HashMap<String, ResolverEntry>()
    @JvmField val multiFactorResolvers = HashMap<String, dh1>()
}

object ErrorFactory {
    /**
     * Every failure gets the code unknown and null details in this stub, whereas FlutterFire takes
     * the code from a FirebaseAuthException's error code.
     */
    @JvmStatic
    fun wrap(e: Exception): Throwable = ErrorWithDetails("unknown", e.message, null)
}

object PhoneTaskSetup {
    @JvmStatic
    fun prepare() {}
}

/** Answers a channel message with [value], or with the error list. */
class ResultCallbackAdapter(val reply: ReplyChannel, val kind: Int) : ResultCallback {
    override fun invoke(result: Any?) {
        val outcome = result as Result<*>
        reply.reply(when (val e = outcome.exceptionOrNull()) {
            null -> listOf(outcome.getOrNull())
            is ErrorWithDetails -> listOf(e.code, e.message, e.details)
            else -> pigeonErrorList(e)
        })
    }
}

/** Maps the sign-in's AuthResult to the user's info sent to Dart. */
class ResultTransformer(val entry: ResolverEntry, val kind: Int) : Continuation<Any?, Task<Any?>> {
    override fun then(task: Task<Any?>): Task<Any?> {
        val source = TaskCompletionSource<Any?>()
        if (!task.isSuccessful) source.setException(task.exception!!)
        else (task.result as AuthResult).user.let {
            // Anonymous and email-verified are fixed to false, the provider is fixed to firebase,
            // and email, display name and photo are left out, whereas FlutterFire reads each of
            // these from the signed-in user.
            source.setResult(InternalUserInfo(it.b, phoneNumber = it.phoneNumber, isAnonymous = false, isEmailVerified = false, providerId = "firebase"))
        }
        return source.task
    }
}

class OnCompleteAdapter(val callback: ResultCallback, val kind: Int) : OnCompleteListener<Any?> {
    override fun onComplete(task: Task<Any?>) = callback.invoke(
        if (task.isSuccessful) PigeonResults.success(task.result) else PigeonResults.failure(ErrorFactory.wrap(task.exception!!))
    )
}
