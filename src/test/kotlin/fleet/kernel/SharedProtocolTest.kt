/*
 * Round-trips the kernel's shared-protocol types through kotlinx.serialization JSON. Each value is
 * encoded, decoded with the same serializer and compared with equals, so these types need
 * structural equality. The test also pins the class discriminator that the polymorphic SharedQuery
 * serializer writes under the default "type" key.
 */
package fleet.kernel

import fleet.util.UID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlin.test.Test
import kotlin.test.assertEquals

class SharedProtocolTest {
  private val uid = UID.random()

  private fun <T> roundTrip(serializer: KSerializer<T>, value: T) =
    assertEquals(value, Json.decodeFromString(serializer, Json.encodeToString(serializer, value)))

  @Test
  fun `shared messages round-trip through json, a query tagged with its kind`() {
    val query: SharedQuery = SharedQuery.Contains(uid, "a/b", SharedDbValue(JsonPrimitive(7)))
    // Parsing the encoded text as a JSON tree exposes the discriminator, which must be the fully
    // qualified name of the Contains subclass.
    val tag = Json.parseToJsonElement(Json.encodeToString(SharedQuery.serializer(), query)).jsonObject["type"]
    assertEquals("fleet.kernel.SharedQuery.Contains", tag?.jsonPrimitive?.content)
    roundTrip(SharedQuery.serializer(), query)
    roundTrip(SharedUpdateListElem.serializer(), SharedUpdateListElem(uid, "a/list", 2, buildJsonObject { put("x", 1) }, 3))
  }

  @Test
  fun `the empty snapshot round-trips with a partition map`() =
    roundTrip(DurableSnapshotWithPartitions.serializer(), DurableSnapshotWithPartitions.Empty.copy(partitions = mapOf(uid to 2)))
}
