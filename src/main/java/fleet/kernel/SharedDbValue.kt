package fleet.kernel

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * A value of an attribute of the shared db, as JSON, so that one type carries the value of any attribute.
 */
@Serializable
data class SharedDbValue(val json: JsonElement)
