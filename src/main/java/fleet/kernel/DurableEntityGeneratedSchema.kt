/*
 * Holds DurableEntity's attribute ids and builds its impl for an eid, handing each impl this
 * schema.
 */
package fleet.kernel

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

class DurableEntityGeneratedSchema(
  val storageKeyAttr: Long,
  val uidAttr: Long,
) : EntityFactory {
  override fun create(eid: Long, initialized: Boolean): Entity = DurableEntityGeneratedImpl(eid, initialized, this)
}
