package fleet.kernel

import fleet.util.UID
import fleet.util.UIDSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Durable entities by UID, each with its attribute values, as JSON, by attribute ident.
 */
@Serializable
data class DurableSnapshot(val entities: Map<@Serializable(UIDSerializer::class) UID, Map<String, JsonElement>>) {
  companion object {
    val empty: DurableSnapshot = DurableSnapshot(emptyMap())
  }
}
