/*
 * Factory holding three attribute ids, in the order storage key, uid, bundle name; each entity it
 * creates keeps a reference to it.
 */
package fleet.kernel.module

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

public class BarrelReloadRequestGeneratedSchema(
  public val storageKeyAttr: Long,
  public val uidAttr: Long,
  public val bundleNameAttr: Long,
) : EntityFactory {
  override fun create(eid: Long, initialized: Boolean): Entity =
    BarrelReloadRequestGeneratedImpl(eid, initialized, this)
}
