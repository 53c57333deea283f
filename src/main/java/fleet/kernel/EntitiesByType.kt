package fleet.kernel

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.byEntityType
import kotlin.reflect.KClass

/**
 * Query returning byEntityType(entityClass), re-evaluated on every call with no caching here.
 */
internal class EntitiesByType<T : Entity>(private val entityClass: KClass<T>) : () -> Set<T> {
  override fun invoke(): Set<T> = byEntityType(entityClass)
}
