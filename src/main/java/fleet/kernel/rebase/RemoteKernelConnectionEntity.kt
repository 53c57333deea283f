package fleet.kernel.rebase

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.singleton

/**
 * The connection to the remote kernel: the timestamp of the shared partition, the speculation
 * applied over it and the clock with that speculation.
 */
internal interface RemoteKernelConnectionEntity : Entity {
  val sharedPartitionTimestamp: Long
  var speculationData: SpeculationData
  var clientClock: ClientClock

  companion object {
    val current: RemoteKernelConnectionEntity get() = singleton(RemoteKernelConnectionEntity::class)
  }
}
