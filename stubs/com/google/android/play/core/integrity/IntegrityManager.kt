// Stand-in for the Play Integrity client: with Play services installed it checks the request as the
// real service documents (a URL-safe Base64 nonce of 16-500 characters, a positive cloud project
// number) and returns an unsigned token carrying the request's package, nonce and project number;
// without Play services, or on a bad request, the task fails with the service's error code.
package com.google.android.play.core.integrity

import android.content.Context
import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import org.json.JSONObject
import unnamed.PlayServicesAvailability
import unnamed.PlayServicesInfo

class IntegrityServiceException(errorCode: Int, name: String) : Exception("Integrity API error ($errorCode): $name")

abstract class IntegrityTokenResponse {
    abstract fun token(): String
}

class IntegrityTokenRequest private constructor(internal val nonce: String?, internal val cloudProjectNumber: Long?) {
    class Builder {
        private var nonce: String? = null
        private var projectNumber: Long? = null

        fun setNonce(nonce: String) = apply { this.nonce = nonce }
        fun setCloudProjectNumber(number: Long) = apply { projectNumber = number }
        fun build() = IntegrityTokenRequest(nonce, projectNumber)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

class IntegrityManager internal constructor(private val context: Context) {
    fun requestIntegrityToken(request: IntegrityTokenRequest): Task<IntegrityTokenResponse> {
        val source = TaskCompletionSource<IntegrityTokenResponse>()
        val nonce = request.nonce.orEmpty()
        val project = request.cloudProjectNumber
        val failure = when {
            PlayServicesAvailability.instance.getStatus(context, PlayServicesInfo.minimumVersion) != 0 ->
                IntegrityServiceException(-6, "PLAY_SERVICES_NOT_FOUND")
            nonce.length < 16 -> IntegrityServiceException(-10, "NONCE_TOO_SHORT")
            nonce.length > 500 -> IntegrityServiceException(-11, "NONCE_TOO_LONG")
            !nonce.matches(Regex("[A-Za-z0-9_-]+=*")) -> IntegrityServiceException(-13, "NONCE_IS_NOT_BASE64")
            project != null && project <= 0 -> IntegrityServiceException(-16, "CLOUD_PROJECT_NUMBER_IS_INVALID")
            else -> null
        }
        if (failure != null) {
            source.setException(failure)
            return source.task
        }
        val flags = Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
        fun part(json: JSONObject) = Base64.encodeToString(json.toString().toByteArray(), flags)
        val payload = JSONObject().put("requestPackageName", context.packageName).put("nonce", nonce)
            .put("cloudProjectNumber", project).put("timestampMillis", System.currentTimeMillis())
        val token = part(JSONObject().put("alg", "none")) + "." + part(payload) + "."
        source.setResult(object : IntegrityTokenResponse() {
            override fun token() = token
        })
        return source.task
    }
}

object IntegrityManagerFactory {
    @JvmStatic
    fun create(context: Context) = IntegrityManager(context.applicationContext)
}
