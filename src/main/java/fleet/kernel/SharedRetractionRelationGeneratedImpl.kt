/*
 * Maps every SharedRetractionRelation property onto stored database attributes. Each getter reads
 * its attribute with RTget and casts the result to the property type, and each setter writes the
 * new value with RTset. The attribute handles come from the generated schema object that is passed
 * in, so reads and writes only go through that schema's attributes.
 */
package fleet.kernel

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset
import fleet.util.UID

/**
 * The entity id and the initialized flag are passed unchanged to BaseEntity, which is tagged with
 * the SharedRetractionRelation interface.
 */
class SharedRetractionRelationGeneratedImpl(eid: Long, initialized: Boolean,
                                            val entitySchema: SharedRetractionRelationGeneratedSchema) : BaseEntity(eid,
                                                                                                             SharedRetractionRelation::class,
                                                                                                             initialized),
                                                                                                         SharedRetractionRelation {
  override var storageKey: StorageKey?
    get() = RTget(this, entitySchema.storageKeyAttr) as StorageKey?
    set(`value`) = RTset(this, entitySchema.storageKeyAttr, `value`)
  /**
   * The cast is to a non-null UID, so a null stored value throws on read.
   */
  override var uid: UID
    get() = RTget(this, entitySchema.uidAttr) as UID
    set(`value`) = RTset(this, entitySchema.uidAttr, `value`)
  /**
   * Reading the parent also throws if the stored value is null, because the cast is non-null.
   */
  override var parent: SharedEntity
    get() = RTget(this, entitySchema.parentAttr) as SharedEntity
    set(`value`) = RTset(this, entitySchema.parentAttr, `value`)
  /**
   * This is a nullable cast, so a null stored value reads back as no child.
   */
  override var child: SharedEntity?
    get() = RTget(this, entitySchema.childAttr) as SharedEntity?
    set(`value`) = RTset(this, entitySchema.childAttr, `value`)
}
