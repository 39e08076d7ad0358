/*
 * Maps a Kotlin class to a Java class, replacing primitive types with their boxed wrappers and
 * returning other classes unchanged.
 */
package reflect

import kotlin.reflect.KClass

fun <T : Any> KClass<T>.toJavaClass() : Class<T> {
    var result: Class<*> = java
    // For example, Int::class.java is the primitive int and becomes java.lang.Integer, while void
    // becomes java.lang.Void.
    if (result.isPrimitive) {
        when (result.name) {
            "int" -> result = Int::class.javaObjectType
            "short" -> result = Short::class.javaObjectType
            "byte" -> result = Byte::class.javaObjectType
            "void" -> result = Void::class.java
            "long" -> result = Long::class.javaObjectType
            "char" -> result = Char::class.javaObjectType
            "float" -> result = Float::class.javaObjectType
            "double" -> result = Double::class.javaObjectType
            "boolean" -> result = Boolean::class.javaObjectType
            else -> {
            }
        }
    }


    return result as Class<T>
}
