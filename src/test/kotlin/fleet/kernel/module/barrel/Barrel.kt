/*
 * Defines a note entity type in the form a generated registrar produces, plus two startup
 * functions that the loading test names. Registering NoteEntity runs the registrar, which declares
 * the text attribute and returns a schema holding that attribute's id. The schema's factory builds
 * NoteEntityGeneratedImpl, whose text reads and writes that attribute on the thread-bound db.
 */
package fleet.kernel.module.barrel

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTSchemaConstructor
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTdeclareAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar
import fleet.kernel.ChangeScope

// The code of a test barrel: BundleLoadingTest copies this package's classes into a jar.

interface NoteEntity : Entity {
  var text: String
}

object NoteEntityGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(NoteEntity::class)
    RTfindAttribute(NoteEntity::text)?.let { RTaddPropertyToAttribute(it, NoteEntity::text) }
    RTdeclareAttribute(NoteEntity::text, "fleet.kernel.module.barrel.NoteEntity/text",
                       RTSchemaConstructor(false, false, false, false, false, false, true, false))
    return NoteEntityGeneratedSchema(textAttr = RTfindAttribute(NoteEntity::text)!!)
  }
}

class NoteEntityGeneratedSchema(val textAttr: Long) : EntityFactory {
  override fun create(eid: Long, initialized: Boolean): Entity = NoteEntityGeneratedImpl(eid, initialized, this)
}

class NoteEntityGeneratedImpl(eid: Long, initialized: Boolean, val entitySchema: NoteEntityGeneratedSchema) :
  BaseEntity(eid, NoteEntity::class, initialized), NoteEntity {
  override var text: String
    get() = RTget(this, entitySchema.textAttr) as String
    set(value) {
      RTset(this, entitySchema.textAttr, value)
    }
}

/**
 * Creates two notes in the local partition and one in the shared partition. Only the local notes
 * count as the barrel's contributions.
 */
fun start(scope: ChangeScope) {
  scope.new(NoteEntity::class) { text = "a" }
  scope.new(NoteEntity::class) { text = "b" }
  scope.shared { new(NoteEntity::class) { text = "shared" } }
}

/**
 * Throws, so a startup line that names it makes the barrel load fail.
 */
fun fail(): Unit = error("broken barrel")
