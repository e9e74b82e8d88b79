// Stand-in for FirebaseApp under its shortened name: a named app with its options, registered per process.
package unnamed

class AppInstance private constructor(@JvmField val name: String, @JvmField val options: CoreFirebaseOptions) {
    companion object {
        private val apps = HashMap<String, AppInstance>()

        @JvmStatic
        fun initializeApp(options: CoreFirebaseOptions, name: String): AppInstance = synchronized(apps) {
            check(name !in apps) { "FirebaseApp name $name already exists!" }
            AppInstance(name, options).also { apps[name] = it }
        }

        @JvmStatic
        fun getInstance(name: String): AppInstance = synchronized(apps) {
            apps[name] ?: throw IllegalStateException("FirebaseApp with name $name doesn't exist.")
        }
    }
}
