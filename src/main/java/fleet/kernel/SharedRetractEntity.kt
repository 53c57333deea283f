/*
 * A serializable shared instruction that retracts the whole entity with this UID, carrying a seed.
 */
package fleet.kernel

import fleet.util.UID
import fleet.util.UIDSerializer
import kotlinx.serialization.Serializable

@Serializable
data class SharedRetractEntity(val entityId: @Serializable(UIDSerializer::class) UID, override val seed: Seed) : SharedInstruction
