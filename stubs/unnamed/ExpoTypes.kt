// Stand-in for the type descriptors of Expo's function declarations (the type lambdas that the
// Async…Type / Function…Type objects in undertoneaudio hand to the runtime): a descriptor of a Java
// class, or of a container class with its element class.
package unnamed

class TypeDescriptor(
    val type: Class<*>,
    val element: Class<*>? = null,
)

interface TypeProvider : () -> TypeDescriptor

object TypeFactory {
    fun typeOf(type: Class<*>): TypeDescriptor = TypeDescriptor(type)
}

object ParameterizedTypeFactory {
    fun typeOf(element: Class<*>, container: Class<*>): TypeDescriptor = TypeDescriptor(container, element)
}
