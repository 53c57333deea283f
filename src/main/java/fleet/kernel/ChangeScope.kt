package fleet.kernel

import com.jetbrains.rhizomedb.DbContext
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.createEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.getOrCreateEntityFactory
import com.jetbrains.rhizomedb.RetractEntity
import com.jetbrains.rhizomedb.mutate
import fleet.util.UID
import kotlin.reflect.KClass

/**
 * The receiver of a change: creates and deletes entities in the db bound to the thread. Entities created inside
 * [shared] go to the shared partition.
 */
open class ChangeScope internal constructor(private val state: State) {
  internal class State(var partition: Int = 1, val meta: MutableMap<Any, Any> = HashMap())

  val meta: MutableMap<Any, Any> get() = state.meta

  fun <T> shared(f: SharedChangeScope.() -> T): T {
    val outer = state.partition
    state.partition = 2
    try {
      return SharedChangeScope(state).f()
    }
    finally {
      state.partition = outer
    }
  }

  /**
   * Creates an entity through the generated factory of its type; a durable one gets a fresh uid before [init] runs.
   */
  fun <E : Entity> new(kClass: KClass<E>, init: E.() -> Unit): E = DbContext.threadBound.ensureMutable {
    createEntity(kClass, state.partition).apply {
      if (this is DurableEntity) uid = UID.random()
      init()
    }
  }

  fun Entity.retract() = DbContext.threadBound.ensureMutable { mutate(RetractEntity(eid)) }

  fun delete(entity: Entity) {
    entity.retract()
  }

  fun getOrCreateEntityFactory(entityType: Long): EntityFactory? =
    DbContext.threadBound.ensureMutable { this.getOrCreateEntityFactory(entityType) }
}

class SharedChangeScope internal constructor(state: State) : ChangeScope(state)
