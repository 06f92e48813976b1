// Stand-in for expo-secure-store's backend (the store the module reads) under the name the unnamed
// pieces use.
package unnamed

/** A secure store: values by service and key. */
class SecureStoreBackend {
  @JvmField val items = HashMap<String, String>()

  companion object {
    /** Reads the value stored for [key] under the options' service. */
    @JvmStatic fun execute(backend: SecureStoreBackend, key: String, options: expo.modules.securestore.SecureStoreOptions, cont: ResumeContinuation): Any? =
      backend.items[options.keychainService + ":" + key]
  }
}
