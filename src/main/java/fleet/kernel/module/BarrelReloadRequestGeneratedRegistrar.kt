/*
 * Registers the reload request schema in three steps. First it names the durable, shared and
 * request supertypes. Then it binds each of the three properties to an attribute if one already
 * exists. Last, it declares only the bundle name attribute, as single-valued, unique and required,
 * and returns a factory holding the ids of all three attributes.
 */
package fleet.kernel.module

import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTSchemaConstructor
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTdeclareAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar

import fleet.bundles.BundleName
import fleet.kernel.DurableEntity
import fleet.kernel.SharedEntity
import fleet.kernel.StorageKey
import fleet.util.UID

public object BarrelReloadRequestGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(this, DurableEntity::class)
    RTsuperclass(this, SharedEntity::class)
    RTsuperclass(this, BarrelReloadRequest::class)

    val bundleNameAttr = RTfindAttribute<BundleName>(this,
                                                 BarrelReloadRequest::bundleName)
    if (bundleNameAttr != null) {
      RTaddPropertyToAttribute<BarrelReloadRequest, BundleName>(this, bundleNameAttr,
                                                 BarrelReloadRequest::bundleName)

    }
    // The uid and storage key attributes are looked up by the durable entity's properties and
    // attached under this interface's properties.
    val uidAttr = RTfindAttribute<UID>(this, DurableEntity::uid)
    if (uidAttr != null) {
      RTaddPropertyToAttribute<BarrelReloadRequest, UID>(this, uidAttr,
                                                 BarrelReloadRequest::uid)

    }
    val storageKeyAttr = RTfindAttribute<StorageKey?>(this, DurableEntity::storageKey)
    if (storageKeyAttr != null) {
      RTaddPropertyToAttribute<BarrelReloadRequest, StorageKey?>(this, storageKeyAttr,
                                                 BarrelReloadRequest::storageKey)

    }
    // unique = true here matches the @Unique mark on the interface property.
    RTdeclareAttribute<BarrelReloadRequest,
      BundleName>(this, BarrelReloadRequest::bundleName,
                             "fleet.kernel.module.BarrelReloadRequest/bundleName",
                             RTSchemaConstructor(cardinalityMany = false, ref = false, indexed =
      false, unique = true, cascadeDelete = false, cascadeDeleteBy = false, required = true, almostUnique = false))
    // Only bundle name is declared above, so the !! on uid and storage key throws unless those
    // attributes were declared before this runs.
    return BarrelReloadRequestGeneratedSchema(
      RTfindAttribute<StorageKey?>(
      this,
      DurableEntity::storageKey)!!,
      RTfindAttribute<UID>(
      this,
      DurableEntity::uid)!!,
      RTfindAttribute<BundleName>(
      this,
      BarrelReloadRequest::bundleName)!!)
  }
}
