package fleet.kernel

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.Datom
import com.jetbrains.rhizomedb.DbContext
import com.jetbrains.rhizomedb.IndexQuery
import com.jetbrains.rhizomedb.Instruction
import com.jetbrains.rhizomedb.Q
import com.jetbrains.rhizomedb.queryIndex
import com.jetbrains.rhizomedb.valueType
import fleet.kernel.module.DeserializationProblem
import fleet.rpc.core.Serialization
import kotlinx.serialization.json.JsonElement

/**
 * Turns the JSON-held values of [attrs] back into objects of their attribute's type; a value that fails is replaced by
 * the [DeserializationProblem] that tells why. Values that are not JSON stay as they are.
 */
class DeserializeAttrs(private val attrs: List<Attribute<*>>, private val json: Serialization) : Instruction {
  override fun expand(db: DbContext<Q>): List<Datom> = attrs.flatMap { attr ->
    db.queryIndex(IndexQuery.Column(attr)).filter { it.v is JsonElement }.flatMap { datom ->
      val value = try {
        json.json.decodeFromJsonElement(json.serializer(db.valueType(attr)!!), datom.v as JsonElement)
        ?: DeserializationProblem.GotNull(datom)
      }
      catch (e: Exception) {
        DeserializationProblem.Exception(e, datom)
      }
      listOf(datom.copy(added = false), datom.copy(v = value))
    }
  }
}
