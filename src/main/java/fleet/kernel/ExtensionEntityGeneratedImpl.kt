/*
 * Backs each ExtensionEntity property with a runtime attribute that is read through RTget and
 * written through RTset. The attribute ids come from the schema object that created this entity.
 */
package fleet.kernel

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset

/**
 * Generated implementation of [ExtensionEntity]
 */
internal class ExtensionEntityGeneratedImpl(
  eid: Long,
  initialized: Boolean,
  val entitySchema: ExtensionEntityGeneratedSchema,
) : BaseEntity(eid = eid, type = ExtensionEntity::class, initialized = initialized), ExtensionEntity<Any?, Any?> {
  /**
   * The getter casts with as String, so a stored value of any other type makes the read throw.
   */
  override var extPointName: String
    get() = (this.RTget(entitySchema.extPointNameAttr) as String)
    set(value) { this.RTset(entitySchema.extPointNameAttr, value) }
  override var key: Any
    get() = this.RTget(entitySchema.keyAttr)
    set(value) { this.RTset(entitySchema.keyAttr, value) }
  /**
   * The cast is unchecked: at runtime only the Lazy type is verified, not the List or its
   * elements, so a wrong element type fails later at use.
   */
  @Suppress("UNCHECKED_CAST")
  override var values: Lazy<List<Any>>
    get() = (this.RTget(entitySchema.valuesAttr) as Lazy<List<Any>>)
    set(value) { this.RTset(entitySchema.valuesAttr, value) }
}
