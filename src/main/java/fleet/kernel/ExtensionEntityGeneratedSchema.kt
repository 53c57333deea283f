/*
 * Holds the three attribute ids gathered during registration and, as the entity factory, creates
 * entities that read and write through them.
 */
package fleet.kernel

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

/**
 * Generated schema for [ExtensionEntity]
 */
internal class ExtensionEntityGeneratedSchema(
  val extPointNameAttr: Long,
  val keyAttr: Long,
  val valuesAttr: Long,
) : EntityFactory {
  override fun create(eid: Long, initialized: Boolean): Entity {
    // Passes itself so the new entity uses these attribute ids.
    return ExtensionEntityGeneratedImpl(eid, initialized, this)
  }
}
