// Stand-in for Firebase's app options: the identifiers an app is configured with.
package com.google.firebase

data class FirebaseOptions(val applicationId: String, val apiKey: String, val gcmSenderId: String?, val projectId: String?)
