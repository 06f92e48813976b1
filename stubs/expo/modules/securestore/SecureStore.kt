// Stand-in for expo-secure-store (expo.modules.securestore): the options record.
package expo.modules.securestore

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class SecureStoreOptions(@Field val keychainService: String = "key_v1") : Record
