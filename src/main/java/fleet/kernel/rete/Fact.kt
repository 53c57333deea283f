package fleet.kernel.rete

import com.jetbrains.rhizomedb.Entity
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1

/**
 * A node of a query tree; T is the type of the values it matches. Compilation memoises one node
 * per fact, so equal facts share a node.
 */
sealed class Fact<T> {
  /**
   * The query's result, the matches of v.
   */
  data class Terminal<T>(val v: Fact<T>) : Fact<T>()

  /**
   * The matches of v without repeats.
   */
  data class Distinct<T>(val v: Fact<T>) : Fact<T>()

  /**
   * A single constant match.
   */
  data class Const<T>(val value: T) : Fact<T>()

  /**
   * Entities of entityClass whose attr equals value.
   */
  data class AV<E : Entity>(val entityClass: KClass<E>, val attr: KProperty1<E, *>, val value: Any?) : Fact<E>()

  /**
   * Entities of entityClass with their values of attr; valueEntityClass is the class of entity values.
   */
  data class A<E : Entity, T>(
    val entityClass: KClass<E>,
    val attr: KProperty1<E, T>,
    val valueEntityClass: KClass<*>?,
  ) : Fact<Pair<E, T>>()

  /**
   * The values of attr on the entity eid; valueEntityClass is the class of entity values.
   */
  data class EA<T>(val eid: Long, val attr: KProperty1<*, T>, val valueEntityClass: KClass<*>?) : Fact<T>()

  /**
   * A value derived from the matches of vars, joined in order.
   */
  class Derived<T>(val vars: Array<Fact<*>>) : Fact<T>()
}
