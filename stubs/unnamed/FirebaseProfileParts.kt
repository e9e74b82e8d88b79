// Stand-in for Firebase Auth's profile and email-credential updates under their shortened names: the
// calls change the signed-in user's account in the in-memory account backend (FirebaseAuthParts.kt).
package unnamed

import android.net.Uri
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.auth.FirebaseAuth

object CommonUtils {
    @JvmStatic
    fun authFor(app: AppInstance?): FirebaseAuth = FirebaseAuth.getInstance(app!!)
}

object AuthChecks {
    /** A precondition of the real library on state that this stand-in does not have: it always passes. */
    @JvmStatic
    fun verify() {}
}

/** A profile change: each value applies only when its flag says it changed. */
class ProfileChange(val displayName: String?, val photoUri: Uri?, val displayNameChanged: Boolean, val photoUriChanged: Boolean)

class ProfileUpdateRequest(val displayName: String?, val photoUrl: String?, val displayNameChanged: Boolean, val photoUrlChanged: Boolean)

/** An email credential: a password, or a sign-in link with its state. */
class CredentialSpec(val email: String?, val password: String?, val link: String?, val state: String?, val forLinking: Boolean)

/** An update of the signed-in user's account; the changed user goes to the listener, the task gets [result]. */
abstract class AccountUpdateCall(kind: Int) : AuthApiCall(kind) {
    abstract fun change(account: AuthAccount)
    abstract fun result(user: AuthUser): Any?

    override fun execute(source: TaskCompletionSource<Any?>, client: AuthApiClient) {
        resultBridge = ResultBridge(this, source, kind, false)
        client.service.updateAccount(user!!.delegate.zzh(), CallbackWrapper(callback, AuthApiClient.defaultContext), ::change)
    }

    override fun onResult() {
        val changed = ResultBridge.toUser(app, accountInfo)
        (listener as UserChangeListener).onUserChanged(tokenResponse, changed)
        setResult(result(changed))
    }
}

class UpdateProfileCall(private val request: ProfileUpdateRequest) : AccountUpdateCall(2) {
    override fun getOperationName() = "updateProfile"

    override fun change(account: AuthAccount) {
        if (request.displayNameChanged) account.displayName = request.displayName
        if (request.photoUrlChanged) account.photoUrl = request.photoUrl
    }

    override fun result(user: AuthUser): Any? = null
}

/** Kind 1: links the email credential to the user. */
class CredentialCall(private val spec: CredentialSpec, kind: Int) : AccountUpdateCall(kind) {
    override fun getOperationName() = "linkEmailAuthCredential"

    override fun change(account: AuthAccount) {
        require(!spec.email.isNullOrEmpty() && (spec.password != null || spec.link != null)) { "INVALID_EMAIL" }
        account.email = spec.email
        if (spec.password != null) account.password = spec.password
    }

    override fun result(user: AuthUser): Any? = AuthResult(user)
}
