/*
 * Factory holding the clock attribute id; each created entity keeps a reference to this schema.
 */
package fleet.kernel.rebase

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

class WorkspaceClockEntityGeneratedSchema(val clockAttr: Long) : EntityFactory {
  override fun create(eid: Long, initialized: Boolean): Entity =
    WorkspaceClockEntityGeneratedImpl(eid, initialized, this)
}
