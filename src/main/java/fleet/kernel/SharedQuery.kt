/*
 * Describes query requests as a closed set of serializable data classes built from entity UIDs,
 * attribute names and SharedDbValue values; because they are data classes, two queries with equal
 * fields compare and hash as equal.
 */
package fleet.kernel

import fleet.util.UID
import fleet.util.UIDSerializer
import kotlinx.serialization.Serializable

@Serializable
sealed class SharedQuery {
  @Serializable
  data class Entity(@Serializable(with = UIDSerializer::class) val uid: UID) : SharedQuery()

  @Serializable
  data class GetOne(
    @Serializable(with = UIDSerializer::class) val uid: UID,
    val attribute: String,
  ) : SharedQuery()

  @Serializable
  data class GetMany(
    @Serializable(with = UIDSerializer::class) val uid: UID,
    val attribute: String,
  ) : SharedQuery()

  @Serializable
  data class LookupUnique(val attribute: String, val value: SharedDbValue) : SharedQuery()

  @Serializable
  data class LookupMany(val attribute: String, val value: SharedDbValue) : SharedQuery()

  @Serializable
  data class Column(val attribute: String) : SharedQuery()

  @Serializable
  data class RefsTo(@Serializable(with = UIDSerializer::class) val uid: UID) : SharedQuery()

  @Serializable
  data class Contains(
    @Serializable(with = UIDSerializer::class) val uid: UID,
    val attribute: String,
    val value: SharedDbValue,
  ) : SharedQuery()
}
