// Stand-in for the entity database library com.jetbrains.rhizomedb (not served by any registry here):
// a small in-memory entity-attribute-value store with the members the kernel calls. No persistence.
package com.jetbrains.rhizomedb

import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.MetaSchema
import com.jetbrains.rhizomedb.impl.entity
import com.jetbrains.rhizomedb.impl.entityTypeAttrs
import com.jetbrains.rhizomedb.impl.register
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1
import kotlin.reflect.KType

interface Entity {
  val eid: Long
}

annotation class Indexed
annotation class Unique
annotation class Many
annotation class CascadeDelete
annotation class CascadeDeleteBy
annotation class Entrypoint

/**
 * Schema flags of an attribute: many (set-valued), ref (entity-valued), indexed, unique, cascadeDelete (retracting
 * the owner retracts the referenced entity), cascadeDeleteBy (retracting the referenced entity retracts the owner),
 * required; the eighth flag is kept but not used here.
 */
@JvmInline
value class Schema(val bits: Int) {
  val isMany get() = bits and 1 != 0
  val isRef get() = bits and 2 != 0
  val isUnique get() = bits and 8 != 0
  val isCascadeDelete get() = bits and 16 != 0
  val isCascadeDeleteBy get() = bits and 32 != 0
  val isRequired get() = bits and 64 != 0
}

/**
 * An attribute is an entity of partition 0 whose id also carries its schema flags (bits 32 to 39).
 */
@JvmInline
value class Attribute<T>(val id: Long) {
  val schema: Schema get() = Schema((id ushr 32).toInt() and 0xFF)
}

data class Datom(val e: Long, val attr: Attribute<*>, val v: Any?, val added: Boolean = true) {
  val eid: Long get() = e
}

/**
 * The partition of an entity id: 0 schema, 1 local, 2 shared.
 */
fun partition(eid: Long): Int = (eid ushr 40).toInt()

@JvmName("partitionOf")
fun Long.partition(): Int = partition(this)

/**
 * A change to the db, expanded into the datoms to assert (added) or retract (not added).
 */
interface Instruction {
  fun expand(db: DbContext<Q>): List<Datom>
}

/**
 * Retracts the entity with every datom that refers to it, following cascadeDelete and cascadeDeleteBy.
 */
data class RetractEntity(val eid: Long) : Instruction {
  override fun expand(db: DbContext<Q>): List<Datom> {
    val all = db.impl.state.eav.keys.flatMap { db.impl.datoms(it) }
    val retracted = LinkedHashSet<Long>()
    val queue = ArrayDeque(listOf(eid))
    while (queue.isNotEmpty()) {
      val e = queue.removeFirst()
      if (!retracted.add(e)) continue
      db.impl.datoms(e).filter { it.attr.schema.isRef && it.attr.schema.isCascadeDelete }.forEach { queue.add(it.v as Long) }
      all.filter { it.attr.schema.isRef && it.v == e && it.attr.schema.isCascadeDeleteBy }.forEach { queue.add(it.e) }
    }
    return all.filter { it.e in retracted || it.attr.schema.isRef && it.v in retracted }.map { it.copy(added = false) }
  }
}

sealed class IndexQuery {
  abstract val attr: Attribute<*>

  data class LookupMany<T>(override val attr: Attribute<T>, val value: T) : IndexQuery()
  data class Column<T>(override val attr: Attribute<T>) : IndexQuery()
}

/**
 * Everything the db holds: datoms by entity and attribute (a set for many-valued ones) and the class registry.
 */
class State(
  val eav: HashMap<Long, HashMap<Long, Any>> = HashMap(),
  val properties: HashMap<KProperty1<*, *>, Long> = HashMap(),
  val propertyByAttr: HashMap<Long, KProperty1<*, *>> = HashMap(),
  val typeByClass: HashMap<KClass<*>, Long> = HashMap(),
  val classByType: HashMap<Long, KClass<out Entity>> = HashMap(),
  val factories: HashMap<Long, EntityFactory> = HashMap(),
  var lastId: Long = 100,
) {
  fun copy() = State(HashMap(eav.mapValues { (_, avs) -> HashMap(avs.mapValues { (_, v) -> if (v is Set<*>) LinkedHashSet(v) else v }) }),
                     HashMap(properties), HashMap(propertyByAttr), HashMap(typeByClass), HashMap(classByType), HashMap(factories), lastId)
}

/**
 * The read side of a db: an immutable [DB] or the [Mut] of a change.
 */
sealed class Q {
  abstract val state: State

  fun values(e: Long, attr: Long): List<Any> = when (val v = state.eav[e]?.get(attr)) {
    null -> emptyList()
    is Set<*> -> v.filterNotNull()
    else -> listOf(v)
  }

  fun datoms(e: Long): List<Datom> =
    state.eav[e]?.keys?.flatMap { a -> values(e, a).map { Datom(e, Attribute<Any>(a), it) } } ?: emptyList()
}

class DB(override val state: State) : Q() {
  companion object {
    fun empty(): DB = DB(State())
  }
}

/**
 * The cache of index-query results kept across changes. The stand-in caches no results, so [invalidate] has nothing
 * cached to drop.
 */
class QueryCache {
  fun invalidate(novelty: Iterable<Datom>): QueryCache = this
}

class MutableDb(var queryCache: QueryCache = QueryCache())

/**
 * The db inside a change: a private copy of [db]'s state, written in place; [snapshot] freezes it.
 */
class Mut internal constructor(override val state: State, val mutableDb: MutableDb, internal val listeners: List<(Datom) -> Unit>) : Q() {
  constructor(db: DB) : this(db.state.copy(), MutableDb(), emptyList())

  fun newEid(partition: Int): Long = (partition.toLong() shl 40) or ++state.lastId

  fun snapshot(): DB = DB(state)

  fun apply(datom: Datom) {
    val a = datom.attr.id
    val v = datom.v ?: return
    if (datom.added) {
      if (v in values(datom.e, a)) return
      if (datom.attr.schema.isUnique) {
        val holder = state.eav.keys.firstOrNull { e -> e != datom.e && v in values(e, a) }
        check(holder == null) { "unique attribute ${displayAttr(datom.attr)} already holds $v in entity $holder" }
      }
      val avs = state.eav.getOrPut(datom.e) { HashMap() }
      if (datom.attr.schema.isMany) {
        @Suppress("UNCHECKED_CAST")
        (avs.getOrPut(a) { LinkedHashSet<Any>() } as MutableSet<Any>).add(v)
      }
      else {
        avs[a]?.let { old -> listeners.forEach { it(Datom(datom.e, datom.attr, old, false)) } }
        avs[a] = v
      }
    }
    else {
      if (v !in values(datom.e, a)) return
      val avs = state.eav.getValue(datom.e)
      val old = avs[a]
      if (old is MutableSet<*>) old.remove(v) else avs.remove(a)
      if (old is Set<*> && old.isEmpty()) avs.remove(a)
      if (avs.isEmpty()) state.eav.remove(datom.e)
    }
    listeners.forEach { it(datom) }
  }

  private fun displayAttr(attr: Attribute<*>) = values(attr.id, MetaSchema.ident.id).firstOrNull() ?: attr.id
}

/**
 * The db that reads and writes on this thread go to.
 */
class DbContext<out QQ : Q>(impl: QQ) {
  @Volatile private var current: Q = impl

  @Suppress("UNCHECKED_CAST")
  val impl: QQ get() = current as QQ

  /**
   * Runs [f] with [q] in place of this context's db.
   */
  fun <T> alter(q: Q, f: () -> T): T {
    val previous = current
    current = q
    try {
      return f()
    }
    finally {
      current = previous
    }
  }

  /**
   * Replaces this context's db for good.
   */
  fun swap(q: Q) {
    current = q
  }

  @Suppress("UNCHECKED_CAST")
  fun <T> ensureMutable(f: DbContext<Mut>.() -> T): T {
    check(current is Mut) { "the db is read-only here: write inside a change" }
    return (this as DbContext<Mut>).f()
  }

  companion object {
    private val bound = ThreadLocal<DbContext<Q>?>()

    val threadBound: DbContext<Q> get() = checkNotNull(bound.get()) { "no db is bound to this thread" }

    /**
     * Binds [context] to this thread and returns the one bound before.
     */
    fun bind(context: DbContext<Q>?): DbContext<Q>? = bound.get().also { bound.set(context) }
  }
}

/**
 * The same db, reporting every datom asserted or retracted through it to [f].
 */
fun Mut.collectingNovelty(f: (Datom) -> Unit): Mut = Mut(state, mutableDb, listeners + f)

fun <T> DbContext<Q>.ensureMutable(f: DbContext<Mut>.() -> T): T = ensureMutable(f)

fun <T> asOf(db: Q, f: () -> T): T {
  val previous = DbContext.bind(DbContext(db))
  try {
    return f()
  }
  finally {
    DbContext.bind(previous)
  }
}

fun DbContext<Mut>.mutate(instruction: Instruction) {
  instruction.expand(this).forEach { impl.apply(it) }
}

fun DbContext<Q>.queryIndex(query: IndexQuery): List<Datom> = impl.state.eav.keys.flatMap { e ->
  impl.values(e, query.attr.id).filter { query !is IndexQuery.LookupMany<*> || it == query.value }.map { Datom(e, query.attr, it) }
}

@Suppress("UNCHECKED_CAST")
fun <T> DbContext<Q>.getOne(e: Long, attr: Attribute<T>): T? = impl.values(e, attr.id).firstOrNull() as T?

@Suppress("UNCHECKED_CAST")
fun <T> DbContext<Q>.getMany(e: Long, attr: Attribute<T>): Set<T> = impl.values(e, attr.id).toSet() as Set<T>

fun <T> DbContext<Q>.attributeOf(property: KProperty1<*, T>): Attribute<T>? = impl.state.properties[property]?.let { Attribute(it) }

/**
 * The type of the values of [attr], from the property last bound to it (the element type for many-valued ones).
 */
fun DbContext<Q>.valueType(attr: Attribute<*>): KType? = impl.state.propertyByAttr[attr.id]?.returnType?.let { type ->
  if (attr.schema.isMany) type.arguments.first().type else type
}

fun DbContext<Q>.entityTypeForClass(kClass: KClass<*>): Long? = impl.state.typeByClass[kClass]

fun DbContext<Q>.entityTypeIdent(entityType: Long): String? = getOne(entityType, MetaSchema.EntityType.ident)

fun DbContext<Q>.entityTypesByName(name: String): List<Long> =
  queryIndex(IndexQuery.LookupMany(MetaSchema.EntityType.name, name)).map { it.e }

/**
 * Creates an entity of [kClass] (its type registered first if needed) in [partition].
 */
fun <E : Entity> DbContext<Mut>.createEntity(kClass: KClass<E>, partition: Int): E {
  val type = entityTypeForClass(kClass) ?: impl.register(kClass)
  val eid = impl.newEid(partition)
  impl.apply(Datom(eid, MetaSchema.Entity.type, type))
  @Suppress("UNCHECKED_CAST")
  return impl.state.factories.getValue(type).create(eid, false) as E
}

data class MissingRequiredAttribute(val eid: Long, val attr: Attribute<*>)

fun DbContext<Q>.missingRequiredAttrs(eid: Long, entityType: Long): List<MissingRequiredAttribute> =
  entityTypeAttrs(entityType).filter { it.schema.isRequired && impl.values(eid, it.id).isEmpty() }
    .map { MissingRequiredAttribute(eid, it) }

fun DbContext<Q>.message(missing: MissingRequiredAttribute): String =
  "entity ${missing.eid} lacks required attribute ${getOne(missing.attr.id, MetaSchema.ident)}"

fun DbContext<Q>.displayDatom(datom: Datom): String =
  "[${datom.e} ${getOne(datom.attr.id, MetaSchema.ident) ?: datom.attr.id} ${datom.v}${if (datom.added) "" else " retracted"}]"

private fun <E : Entity> entities(property: KProperty1<E, *>, value: Any?): Set<E> = with(DbContext.threadBound) {
  val attr = attributeOf(property) ?: return emptySet()
  @Suppress("UNCHECKED_CAST")
  queryIndex(IndexQuery.LookupMany(attr as Attribute<Any?>, if (value is Entity) value.eid else value)).mapNotNull { entity(it.e) as E? }.toSet()
}

fun <E : Entity> lookup(property: KProperty1<E, *>, value: Any?): Set<E> = entities(property, value)

fun <E : Entity> lookupOne(property: KProperty1<E, *>, value: Any?): E? =
  entities(property, value).also { check(it.size < 2) { "several entities hold $value in $property" } }.firstOrNull()

@Suppress("UNCHECKED_CAST")
fun <E : Entity> byEntityType(kClass: KClass<E>): Set<E> = with(DbContext.threadBound) {
  val type = entityTypeForClass(kClass) ?: return emptySet()
  queryIndex(IndexQuery.LookupMany(MetaSchema.Entity.type, type)).mapNotNull { entity(it.e) as E? }.toSet()
}

fun <E : Entity> singleton(kClass: KClass<E>): E = byEntityType(kClass).single()

fun Entity.exists(): Boolean = DbContext.threadBound.impl.state.eav.containsKey(eid)

/**
 * Adds [value] to the many-valued [property] of this entity.
 */
fun <E : Entity, T> E.add(property: KProperty1<E, Set<T>>, value: T) = DbContext.threadBound.ensureMutable {
  val attr = checkNotNull(attributeOf(property)) { "no attribute for $property" }
  impl.apply(Datom(eid, attr, if (value is Entity) value.eid else value))
}
