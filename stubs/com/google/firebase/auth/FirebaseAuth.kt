// Stand-in for Firebase Auth's entry class, one per app: its app (a), its API client over the in-memory
// account backend (e), the tenant id (k) and the signed-in user.
package com.google.firebase.auth

import unnamed.AppInstance
import unnamed.AuthApiClient
import unnamed.AuthService
import unnamed.AuthUser

class FirebaseAuth private constructor(@JvmField val a: AppInstance) {
    @JvmField val e = AuthApiClient(AuthService())
    @JvmField var k: String? = null
    @Volatile var currentUser: AuthUser? = null

    companion object {
        private val instances = HashMap<String, FirebaseAuth>()

        @JvmStatic
        fun getInstance(app: AppInstance): FirebaseAuth = synchronized(instances) {
            instances.getOrPut(app.name) { FirebaseAuth(app) }
        }
    }
}
