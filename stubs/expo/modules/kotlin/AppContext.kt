// Stand-in for Expo's module runtime (expo-modules-core): the app context a host hands its
// modules. Expo cannot be built here; the host (example/) fills it in as React Native would.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class AppContext(
  val reactContext: Context?,
  @Volatile var currentActivity: Activity? = null,
) {
  /** The background queue that AsyncFunctions run on unless they ask for the main one. */
  val modulesQueue: ExecutorService = Executors.newSingleThreadExecutor()
  val mainQueue = Handler(Looper.getMainLooper())

  /** Where the JavaScript side receives `sendEvent` calls. */
  @Volatile var eventListener: ((module: String, name: String, body: Map<String, Any?>?) -> Unit)? = null
}

/** The JavaScript promise an AsyncFunction settles. */
interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}
