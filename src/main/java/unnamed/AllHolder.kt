/*
 * Loading this object registers a CallbackAdapter with the shared registry under a freshly created
 * key.
 */
package unnamed

object AllHolder {
    // filled in by the registered callback
    @Volatile
    lateinit var all: AllValues

    init {
        val registrar = Registrar.shared
        val key = KeyFactory.create()
        val logger = LightLogger(3)
        registrar.registry.register(key, CallbackAdapter(logger, 1))
    }
}
