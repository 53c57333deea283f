// Stand-in for com.jetbrains.rhizomedb.impl (not served by any registry here): entity types registered through the
// project's <Type>GeneratedRegistrar objects, generated entities reading and writing through RTget / RTset.
package com.jetbrains.rhizomedb.impl

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.Datom
import com.jetbrains.rhizomedb.DbContext
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.IndexQuery
import com.jetbrains.rhizomedb.Mut
import com.jetbrains.rhizomedb.Q
import com.jetbrains.rhizomedb.Schema
import com.jetbrains.rhizomedb.entityTypeForClass
import com.jetbrains.rhizomedb.getMany
import com.jetbrains.rhizomedb.getOne
import com.jetbrains.rhizomedb.queryIndex
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1

interface EntityFactory {
  fun create(eid: Long, initialized: Boolean): Entity
}

/**
 * Base of the generated entity classes: an entity is its id; equal ids are the same entity.
 */
open class BaseEntity(override val eid: Long, val type: KClass<out Entity>, val initialized: Boolean) : Entity {
  override fun equals(other: Any?): Boolean = other is Entity && other.eid == eid
  override fun hashCode(): Int = eid.hashCode()
  override fun toString(): String = "${type.simpleName}($eid)"
}

private fun attrId(seq: Long, bits: Int): Long = (bits.toLong() shl 32) or seq

object MetaSchema {
  val ident = Attribute<String>(attrId(1, 0))

  object Entity {
    val type = Attribute<Long>(attrId(2, 64))
  }

  object EntityType {
    val name = Attribute<String>(attrId(3, 4))
    val ident = Attribute<String>(attrId(4, 8))
    val attrs = Attribute<Long>(attrId(5, 1))
  }
}

data class EntityTypeDefinition(val kClass: KClass<out Entity>)

interface SchemaRegistrar {
  fun SchemaBuilder.registerSchema(): EntityFactory
}

/**
 * Collects the attributes of the entity type [kClass] while its registrar runs.
 */
class SchemaBuilder(val mut: Mut, val kClass: KClass<out Entity>) {
  val attrs = LinkedHashSet<Long>()
}

fun RTSchemaConstructor(
  cardinalityMany: Boolean, ref: Boolean, indexed: Boolean, unique: Boolean,
  cascadeDelete: Boolean, cascadeDeleteBy: Boolean, required: Boolean, almostUnique: Boolean,
): Schema = Schema(listOf(cardinalityMany, ref, indexed, unique, cascadeDelete, cascadeDeleteBy, required, almostUnique)
                     .withIndex().sumOf { (i, flag) -> if (flag) 1 shl i else 0 })

private fun registrarOf(kClass: KClass<*>): SchemaRegistrar? = try {
  Class.forName(kClass.java.name + "GeneratedRegistrar", true, kClass.java.classLoader).getField("INSTANCE").get(null) as SchemaRegistrar
}
catch (_: ClassNotFoundException) {
  null
}

/**
 * Runs the registrar of [kClass] and records its entity type: a type of the same name whose attributes are the same
 * is reused, so its entities stay; the factory and class of the type become the new ones.
 */
fun Mut.register(kClass: KClass<out Entity>): Long {
  val registrar = checkNotNull(registrarOf(kClass)) { "no ${kClass.java.name}GeneratedRegistrar" }
  val builder = SchemaBuilder(this, kClass)
  val factory = with(registrar) { builder.registerSchema() }
  val name = kClass.java.name
  val ident = name + ":" + builder.attrs.sorted().hashCode().toString(16)
  val db = DbContext<Q>(this)
  val type = db.queryIndex(IndexQuery.LookupMany(MetaSchema.EntityType.ident, ident)).firstOrNull()?.e ?: newEid(0).also { type ->
    apply(Datom(type, MetaSchema.EntityType.name, name))
    apply(Datom(type, MetaSchema.EntityType.ident, ident))
    builder.attrs.forEach { apply(Datom(type, MetaSchema.EntityType.attrs, it)) }
  }
  state.typeByClass[kClass] = type
  state.classByType[type] = kClass
  state.factories[type] = factory
  return type
}

@JvmName("superclass")
fun RTsuperclass(builder: SchemaBuilder, kClass: KClass<*>) {
  if (kClass != builder.kClass && kClass !in builder.mut.state.typeByClass && registrarOf(kClass) != null) {
    @Suppress("UNCHECKED_CAST")
    builder.mut.register(kClass as KClass<out Entity>)
  }
}

fun SchemaBuilder.RTsuperclass(kClass: KClass<*>) = RTsuperclass(this, kClass)

@JvmName("findAttribute")
fun <T> RTfindAttribute(builder: SchemaBuilder, property: KProperty1<*, T>): Long? = builder.mut.state.properties[property]

fun SchemaBuilder.RTfindAttribute(property: KProperty1<*, *>): Long? = RTfindAttribute(this, property)

@JvmName("addPropertyToAttribute")
fun <E, T> RTaddPropertyToAttribute(builder: SchemaBuilder, attr: Long, property: KProperty1<E, T>) {
  builder.mut.state.properties[property] = attr
  builder.mut.state.propertyByAttr[attr] = property
  builder.attrs.add(attr)
}

fun SchemaBuilder.RTaddPropertyToAttribute(attr: Long, property: KProperty1<*, *>) = RTaddPropertyToAttribute(this, attr, property)

/**
 * Declares the attribute [ident] with [schema] (reused when it exists with that schema) and binds [property] to it.
 */
@JvmName("declareAttribute")
fun <E, T> RTdeclareAttribute(builder: SchemaBuilder, property: KProperty1<E, T>, ident: String, schema: Schema) {
  val mut = builder.mut
  val existing = DbContext<Q>(mut).queryIndex(IndexQuery.LookupMany(MetaSchema.ident, ident)).map { it.e }
  val attr = existing.firstOrNull { Attribute<Any>(it).schema == schema } ?: attrId(mut.newEid(0), schema.bits).also {
    mut.apply(Datom(it, MetaSchema.ident, ident))
  }
  RTaddPropertyToAttribute(builder, attr, property)
}

fun SchemaBuilder.RTdeclareAttribute(property: KProperty1<*, *>, ident: String, schema: Schema) =
  RTdeclareAttribute(this, property, ident, schema)

/**
 * Reads an attribute of [entity]: a set for many-valued attributes, entities for refs, null when unset.
 */
@JvmName("get")
fun RTget(entity: Entity, attr: Long): Any? = with(DbContext.threadBound) {
  val schema = Attribute<Any>(attr).schema
  val values = impl.values(entity.eid, attr).let { vs -> if (schema.isRef) vs.mapNotNull { entity(it as Long) } else vs }
  if (schema.isMany) values.toSet() else values.firstOrNull()
}

@Suppress("UNCHECKED_CAST")
fun <T> Entity.RTget(attr: Long): T = RTget(this, attr) as T

/**
 * Writes an attribute of [entity]: the whole set for many-valued attributes; null retracts.
 */
@JvmName("set")
fun RTset(entity: Entity, attr: Long, value: Any?) = DbContext.threadBound.ensureMutable {
  val a = Attribute<Any>(attr)
  val stored = (if (a.schema.isMany) (value as Iterable<*>).toList() else listOf(value)).mapNotNull { if (it is Entity) it.eid else it }
  val old = impl.values(entity.eid, attr)
  (old - stored.toSet()).forEach { impl.apply(Datom(entity.eid, a, it, false)) }
  stored.forEach { impl.apply(Datom(entity.eid, a, it)) }
}

fun Entity.RTset(attr: Long, value: Any?) = RTset(this, attr, value)

fun DbContext<Mut>.addEntityClass(definition: EntityTypeDefinition): Long = impl.register(definition.kClass)

fun DbContext<Mut>.getOrCreateEntityFactory(entityType: Long): EntityFactory? =
  impl.state.factories[entityType] ?: impl.state.classByType[entityType]?.let { impl.state.factories[impl.register(it)] }

fun DbContext<Q>.entity(eid: Long): Entity? =
  getOne(eid, MetaSchema.Entity.type)?.let { impl.state.factories[it] }?.create(eid, true)

fun DbContext<Q>.entityTypeByClass(kClass: KClass<*>): Long? = entityTypeForClass(kClass)

fun DbContext<Q>.entityTypeAttrs(entityType: Long): List<Attribute<*>> =
  getMany(entityType, MetaSchema.EntityType.attrs).map { Attribute<Any>(it) }

/**
 * The entity interfaces that [module] holds: those that come with a generated registrar.
 */
fun collectEntityClasses(module: Module): List<EntityTypeDefinition> {
  val reference = module.layer?.configuration()?.findModule(module.name)?.orElse(null)?.reference() ?: return emptyList()
  return reference.open().use { reader -> reader.list().toList() }
    .filter { it.endsWith("GeneratedRegistrar.class") }
    .map { Class.forName(it.removeSuffix("GeneratedRegistrar.class").replace('/', '.'), false, module.classLoader) }
    .filter { Entity::class.java.isAssignableFrom(it) }
    .map {
      @Suppress("UNCHECKED_CAST")
      EntityTypeDefinition(it.kotlin as KClass<out Entity>)
    }
}
