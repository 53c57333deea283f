/*
 * Builds the schema of DurableEntity. It names the supertype, links each property to its attribute
 * when one is already found, and declares both attributes under their idents. It returns the
 * schema that holds their ids.
 */
package fleet.kernel

import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTSchemaConstructor
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTdeclareAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar

object DurableEntityGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(DurableEntity::class)
    RTfindAttribute(DurableEntity::uid)?.let { attribute -> RTaddPropertyToAttribute(attribute, DurableEntity::uid) }
    RTfindAttribute(DurableEntity::storageKey)?.let { attribute -> RTaddPropertyToAttribute(attribute, DurableEntity::storageKey) }
    // uid is unique and required; storageKey is optional.
    RTdeclareAttribute(DurableEntity::uid, "fleet.kernel.DurableEntity/uid", RTSchemaConstructor(false, false, false, true, false, false, true, false))
    RTdeclareAttribute(DurableEntity::storageKey, "fleet.kernel.DurableEntity/storageKey", RTSchemaConstructor(false, false, false, false, false, false, false, false))
    // The non-null assertions rely on the two declarations just above, which run before this
    // lookup.
    return DurableEntityGeneratedSchema(
      RTfindAttribute(DurableEntity::storageKey)!!,
      RTfindAttribute(DurableEntity::uid)!!,
    )
  }
}
