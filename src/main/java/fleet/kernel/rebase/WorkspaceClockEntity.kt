/*
 * Entity type whose single mutable attribute is a ClientClock.
 */
package fleet.kernel.rebase

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.singleton

interface WorkspaceClockEntity : Entity {
  var clock: ClientClock

  companion object {
    /**
     * Looks up the singleton entity on every read and returns its clock.
     */
    val clientClock: ClientClock get() = singleton(WorkspaceClockEntity::class).clock
  }
}
