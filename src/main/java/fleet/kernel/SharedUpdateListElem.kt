/*
 * Serializable instruction naming an entity by UID, an attribute, an index and a JSON value, with
 * the seed SharedInstruction requires.
 */
package fleet.kernel

import fleet.util.UID
import fleet.util.UIDSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class SharedUpdateListElem(
  @Serializable(with = UIDSerializer::class)
  val entityId: UID,
  val attribute: String,
  val index: Long,
  val value: JsonElement,
  override val seed : Long
): SharedInstruction
