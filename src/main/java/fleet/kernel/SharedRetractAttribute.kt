/*
 * A serializable shared instruction that retracts one named attribute of the entity with this UID,
 * carrying a seed.
 */
package fleet.kernel

import fleet.util.UID
import fleet.util.UIDSerializer
import kotlinx.serialization.Serializable

@Serializable
data class SharedRetractAttribute(val entityId: @Serializable(UIDSerializer::class) UID, val attribute: String, override val seed: Seed) : SharedInstruction
