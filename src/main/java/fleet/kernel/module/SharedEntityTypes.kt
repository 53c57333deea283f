/*
 * Registers, within a shared change, just the entity type definitions whose class is marked
 * shared. It returns the value addEntityClass gives for each of them, in input order.
 */
package fleet.kernel.module

import com.jetbrains.rhizomedb.DbContext
import com.jetbrains.rhizomedb.impl.EntityTypeDefinition
import com.jetbrains.rhizomedb.impl.addEntityClass

import fleet.kernel.SharedChangeScope
import fleet.kernel.isShared

internal class SharedEntityTypes(
  private val entityClasses: List<EntityTypeDefinition>,
) : (SharedChangeScope) -> List<Long> {
  /**
   * The thread-bound context is made mutable so addEntityClass can write; no shared class yields
   * an empty list.
   */
  override fun invoke(shared: SharedChangeScope): List<Long> = DbContext.threadBound.ensureMutable {
    entityClasses.filter { entityTypeDefinition: EntityTypeDefinition ->
      entityTypeDefinition.kClass.isShared
    }.map { entityTypeDefinition: EntityTypeDefinition ->
      addEntityClass(entityTypeDefinition)
    }
  }
}
