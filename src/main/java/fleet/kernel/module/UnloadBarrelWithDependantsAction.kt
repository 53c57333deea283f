/*
 * Unloads a barrel as a callable action: it publishes the barrel's bundle name, handles each
 * contributed entity class according to its durability, then deletes the barrel entity from the
 * change scope.
 */
package fleet.kernel.module

import com.jetbrains.rhizomedb.DbContext
import com.jetbrains.rhizomedb.RetractEntity
import com.jetbrains.rhizomedb.ensureMutable
import com.jetbrains.rhizomedb.impl.entityTypeAttrs
import com.jetbrains.rhizomedb.impl.entityTypeByClass
import com.jetbrains.rhizomedb.mutate

import fleet.bundles.BundleName
import fleet.kernel.ChangeScope
import fleet.kernel.isDurable
import fleet.kernel.serialization
import fleet.rpc.core.Serialization

private class UnloadBarrelWithDependantsAction(
  private val barrel: LoadedBarrelEntity,
  private val changeScope: ChangeScope,
) : () -> Unit {
  override fun invoke() {
    val bundleName: BundleName = barrel.bundleName
    changeScope.shared { SharedBundleName(name = bundleName) }
    val json: Serialization = serialization()
    // The retraction below goes through mutate, so the thread-bound database context must be
    // mutable here.
    DbContext.threadBound.ensureMutable {
      for (entityClass in barrel.contributedEntityClasses) {
        if (entityClass.isDurable()) {
          // Only non-reference attributes are shared, with the serializer; the !! requires each
          // contributed class to have a registered entity type.
          val entityTypeAttrs = entityTypeAttrs(entityTypeByClass(entityClass)!!).filter { !it.schema.isRef }
          changeScope.shared {
            SharedEntityAttributes(
              attributes = entityTypeAttrs, json = json, entityClass = entityClass
            )
          }
        }
        else {
          // non-durable entity types are retracted outright
          mutate(RetractEntity(entityTypeByClass(entityClass)!!))
        }
      }
    }
    // Deletion comes last, after the bundle name and contributed classes have been read from the
    // barrel.
    changeScope.delete(barrel)
  }
}
