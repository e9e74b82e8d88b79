// Stand-in for FirebaseApp under its shortened name: a named app with its options, registered per process.
package unnamed

import com.google.firebase.FirebaseOptions

class AppInstance private constructor(@JvmField val name: String, @JvmField val options: FirebaseOptions) {
    companion object {
        private val apps = HashMap<String, AppInstance>()

        @JvmStatic
        fun initializeApp(options: FirebaseOptions, name: String): AppInstance = synchronized(apps) {
            check(name !in apps) { "FirebaseApp name $name already exists!" }
            AppInstance(name, options).also { apps[name] = it }
        }

        @JvmStatic
        fun getInstance(name: String): AppInstance = synchronized(apps) {
            apps[name] ?: throw IllegalStateException("FirebaseApp with name $name doesn't exist.")
        }
    }
}
