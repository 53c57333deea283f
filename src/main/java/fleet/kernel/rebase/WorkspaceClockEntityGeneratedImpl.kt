/*
 * Entity instance for WorkspaceClockEntity that reads and writes its clock through the attribute
 * id held by its generated schema.
 */
package fleet.kernel.rebase

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset

class WorkspaceClockEntityGeneratedImpl(
  eid: Long,
  initialized: Boolean,
  val entitySchema: WorkspaceClockEntityGeneratedSchema
) : BaseEntity(eid, WorkspaceClockEntity::class, initialized), WorkspaceClockEntity {
  /**
   * The getter casts the stored value, so a non-ClientClock value throws.
   */
  override var clock: ClientClock
    get() = RTget(this, entitySchema.clockAttr) as ClientClock
    set(value) {
      RTset(this, entitySchema.clockAttr, value)
    }
}
