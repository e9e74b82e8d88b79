/*
 * A failure of an attestation call with the code that the Dart side branches on, such as no_key or
 * user_auth_canceled; AttestPlugin answers it as the channel error's code and message.
 */
package unnamed

class AttestException(val code: String, message: String) : Exception(message)
