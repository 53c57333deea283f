/*
 * Declares an entity with three stored attributes, of which only extPointName is @Indexed.
 */
package fleet.kernel

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Indexed

interface ExtensionEntity<K, V> : Entity {
  @Indexed var extPointName: String
  var key: Any
  var values: Lazy<List<Any>>
}
