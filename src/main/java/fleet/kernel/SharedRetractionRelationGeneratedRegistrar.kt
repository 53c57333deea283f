/*
 * Registers the SharedRetractionRelation schema with a SchemaBuilder and returns a factory for its
 * entities. It declares the superclass chain first, then binds the inherited and own properties to
 * any attributes already found, then declares the child and parent reference attributes with their
 * flags. The closing lookups pass four attribute ids into SharedRetractionRelationGeneratedSchema.
 */
package fleet.kernel

import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTdeclareAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTSchemaConstructor
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar

object SharedRetractionRelationGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(DurableEntity::class)
    RTsuperclass(SharedEntity::class)
    RTsuperclass(SharedRetractionRelation::class)
    // Binding happens only when the lookup finds an attribute; a null result skips it quietly,
    // unlike the asserted lookups in the return.
    RTfindAttribute(SharedRetractionRelation::parent)?.let { attribute -> RTaddPropertyToAttribute(attribute, SharedRetractionRelation::parent) }
    RTfindAttribute(SharedRetractionRelation::child)?.let { attribute -> RTaddPropertyToAttribute(attribute, SharedRetractionRelation::child) }
    RTfindAttribute(DurableEntity::uid)?.let { attribute -> RTaddPropertyToAttribute(attribute, SharedRetractionRelation::uid) }
    RTfindAttribute(DurableEntity::storageKey)?.let { attribute -> RTaddPropertyToAttribute(attribute, SharedRetractionRelation::storageKey) }
    RTdeclareAttribute(SharedRetractionRelation::child, "fleet.kernel.SharedRetractionRelation/child", RTSchemaConstructor(cardinalityMany = false, ref = true, indexed = false, unique = false, cascadeDelete = true, cascadeDeleteBy = false, required = false, false))
    // Unlike child, parent is required and has cascadeDeleteBy instead of cascadeDelete.
    RTdeclareAttribute(SharedRetractionRelation::parent, "fleet.kernel.SharedRetractionRelation/parent", RTSchemaConstructor(cardinalityMany = false, ref = true, indexed = false, unique = false, cascadeDelete = false, cascadeDeleteBy = true, required = true, false))
    // Each non-null assertion throws if its attribute is still missing after the declarations
    // above; argument order must match storageKey, uid, child, parent.
    return SharedRetractionRelationGeneratedSchema(
      RTfindAttribute(DurableEntity::storageKey)!!,
      RTfindAttribute(DurableEntity::uid)!!,
      RTfindAttribute(SharedRetractionRelation::child)!!,
      RTfindAttribute(SharedRetractionRelation::parent)!!
    )
  }
}
