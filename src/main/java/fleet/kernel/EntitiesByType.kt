package fleet.kernel

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.byEntityType
import kotlin.reflect.KClass

/**
 * Query returning byEntityType(c), re-evaluated on every call with no caching here.
 */
internal class EntitiesByType<T : Entity>(private val c: KClass<T>) : () -> Set<T> {
  override fun invoke(): Set<T> = byEntityType(c)
}
