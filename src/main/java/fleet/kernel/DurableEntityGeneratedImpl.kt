/*
 * Reads and writes a durable entity's uid and storageKey through the attribute ids that its schema
 * holds, casting each value read back to the property's type.
 */
package fleet.kernel

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset
import fleet.util.UID

class DurableEntityGeneratedImpl(eid: Long, initialized: Boolean, val entitySchema: DurableEntityGeneratedSchema) :
  BaseEntity(eid, DurableEntity::class, initialized), DurableEntity {
  override var storageKey: StorageKey?
    get() = RTget(this, entitySchema.storageKeyAttr) as StorageKey?
    set(`value`) = RTset(this, entitySchema.storageKeyAttr, `value`)
  override var uid: UID
    get() = RTget(this, entitySchema.uidAttr) as UID
    set(`value`) = RTset(this, entitySchema.uidAttr, `value`)
}
