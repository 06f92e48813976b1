// Stand-in for Expo's module runtime (expo-modules-core): records, JavaScript objects whose
// keys fill the fields marked @Field.
package expo.modules.kotlin.records

interface Record

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field(val key: String = "")
