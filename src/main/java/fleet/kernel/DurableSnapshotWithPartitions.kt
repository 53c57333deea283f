/*
 * Bundles a DurableSnapshot with a serializable map from UID keys to Int values; Empty pairs the
 * empty snapshot with no entries.
 */
package fleet.kernel

import fleet.util.UID
import fleet.util.UIDSerializer
import kotlinx.serialization.Serializable

@Serializable
data class DurableSnapshotWithPartitions(
  val snapshot: DurableSnapshot,
  val partitions: Map<@Serializable(UIDSerializer::class) UID, Int>,
) {
  companion object {
    val Empty: DurableSnapshotWithPartitions = DurableSnapshotWithPartitions(DurableSnapshot.empty, emptyMap())
  }
}
