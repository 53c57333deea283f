// Stand-in for fleet.util.UID: a random unique id held as a string, serialized as that string.
package fleet.util

import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

data class UID(val id: String) {
  override fun toString(): String = id

  companion object {
    fun random(): UID = UID(UUID.randomUUID().toString())
  }
}

object UIDSerializer : KSerializer<UID> {
  override val descriptor = PrimitiveSerialDescriptor("fleet.util.UID", PrimitiveKind.STRING)
  override fun serialize(encoder: Encoder, value: UID) = encoder.encodeString(value.id)
  override fun deserialize(decoder: Decoder): UID = UID(decoder.decodeString())
}
