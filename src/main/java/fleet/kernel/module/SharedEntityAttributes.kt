package fleet.kernel.module

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.Entity
import fleet.rpc.core.Serialization
import kotlin.reflect.KClass

/**
 * The plain-value attributes of a durable entity class, with the codec that holds their values.
 */
data class SharedEntityAttributes(val attributes: List<Attribute<*>>, val json: Serialization, val entityClass: KClass<out Entity>)
