/*
 * Registers the ExtensionEntity schema with a SchemaBuilder and returns the factory that turns
 * entity ids into entity objects. It first links each property to an attribute the builder may
 * already hold, then declares all three attributes under fixed names, and finally looks each one
 * up again to collect its id into an ExtensionEntityGeneratedSchema.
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

object ExtensionEntityGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(ExtensionEntity::class)
    // A null result means the builder has no attribute for this property yet, so the linking step
    // is skipped and only the later declaration applies.
    val extPointNameAttr: Long? = RTfindAttribute(ExtensionEntity<*, *>::extPointName)
    if (extPointNameAttr != null) {
      RTaddPropertyToAttribute(extPointNameAttr, ExtensionEntity<*, *>::extPointName)
    }
    val keyAttr: Long? = RTfindAttribute(ExtensionEntity<*, *>::key)
    if (keyAttr != null) {
      RTaddPropertyToAttribute(keyAttr, ExtensionEntity<*, *>::key)
    }
    val valuesAttr: Long? = RTfindAttribute(ExtensionEntity<*, *>::values)
    if (valuesAttr != null) {
      RTaddPropertyToAttribute(valuesAttr, ExtensionEntity<*, *>::values)
    }
    // The three flag lists differ only in the third position, which is true for extPointName
    // alone.
    RTdeclareAttribute(ExtensionEntity<*, *>::extPointName, "fleet.kernel.ExtensionEntity/extPointName", RTSchemaConstructor(false, false, true, false, false, false, true, false))
    RTdeclareAttribute(ExtensionEntity<*, *>::key, "fleet.kernel.ExtensionEntity/key", RTSchemaConstructor(false, false, false, false, false, false, true, false))
    RTdeclareAttribute(ExtensionEntity<*, *>::values, "fleet.kernel.ExtensionEntity/values", RTSchemaConstructor(false, false, false, false, false, false, true, false))
    // These lookups run after the declarations, so each !! relies on RTdeclareAttribute having
    // made the attribute findable; otherwise it throws NullPointerException.
    return ExtensionEntityGeneratedSchema(
      extPointNameAttr = RTfindAttribute(ExtensionEntity<*, *>::extPointName)!!,
      keyAttr = RTfindAttribute(ExtensionEntity<*, *>::key)!!,
      valuesAttr = RTfindAttribute(ExtensionEntity<*, *>::values)!!,
    )
  }
}
