/*
 * Holds the nine attribute ids resolved by the registrar and, as the entity factory, passes itself
 * with each entity id and init flag to LoadedBarrelEntityGeneratedImpl.
 */
package fleet.kernel.module

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

class LoadedBarrelEntityGeneratedSchema(
  val barrelSourceAttr: Long,
  val bundleAttr: Long,
  val bundleNameAttr: Long,
  val bundleVersionAttr: Long,
  val contributedEntityClassesAttr: Long,
  val contributionsAttr: Long,
  val depsAttr: Long,
  val errorAttr: Long,
  val moduleLayerAttr: Long,
) : EntityFactory {
  override fun create(eid: Long, initialized: Boolean): Entity {
    return LoadedBarrelEntityGeneratedImpl(eid, initialized, this)
  }
}
