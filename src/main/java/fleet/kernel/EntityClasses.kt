package fleet.kernel

import kotlin.reflect.KClass

/**
 * Entities of a shared class live in the shared partition.
 */
val KClass<*>.isShared: Boolean get() = SharedEntity::class.java.isAssignableFrom(java)

fun KClass<*>.isDurable(): Boolean = DurableEntity::class.java.isAssignableFrom(java)
