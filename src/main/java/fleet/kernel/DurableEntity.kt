package fleet.kernel

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Unique
import fleet.util.UID

/**
 * An entity that keeps its identity beyond the db: a uid, given when it is created.
 */
interface DurableEntity : Entity {
  @Unique
  var uid: UID
  var storageKey: StorageKey?
}
