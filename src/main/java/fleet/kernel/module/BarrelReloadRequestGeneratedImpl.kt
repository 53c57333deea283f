/*
 * Implements the reload request entity by mapping each of its three properties to an attribute id
 * kept in the schema. The storage key and uid belong to the durable entity supertype.
 */
package fleet.kernel.module

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset

import fleet.bundles.BundleName
import fleet.kernel.StorageKey
import fleet.util.UID

public class BarrelReloadRequestGeneratedImpl(
  eid: Long,
  initialized: Boolean,
  public val entitySchema: BarrelReloadRequestGeneratedSchema,
) : BaseEntity(eid, BarrelReloadRequest::class, initialized), BarrelReloadRequest {
  /**
   * This is the only nullable property, so an absent value reads as null instead of failing the
   * cast.
   */
  override var storageKey: StorageKey?
    get() = RTget(this, entitySchema.storageKeyAttr) as
      StorageKey?
    set(key) {
      RTset(this, entitySchema.storageKeyAttr, key)
    }

  override var uid: UID
    get() = RTget(this, entitySchema.uidAttr) as
      UID
    set(uid) {
      RTset(this, entitySchema.uidAttr, uid)
    }

  override var bundleName: BundleName
    get() = RTget(this, entitySchema.bundleNameAttr) as
      BundleName
    set(name) {
      RTset(this, entitySchema.bundleNameAttr, name)
    }
}
