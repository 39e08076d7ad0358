package reflect

import kotlin.jvm.internal.ClassBasedDeclarationContainer as d
import kotlin.reflect.KClass

fun <T : Any> KClass<T>.toJavaClass() : Class<T> {
    var result = (this as d).jClass
    val jClass = result
    // Primitive classes are swapped for their boxed wrappers, so int yields java.lang.Integer, and
    // void yields java.lang.Void.
    if (jClass.isPrimitive) {
        val name = jClass.name
        when(name) {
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
