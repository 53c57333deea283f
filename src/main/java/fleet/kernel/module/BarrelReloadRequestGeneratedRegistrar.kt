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
    val builder = this
    // Registers this entity under DurableEntity, SharedEntity and its own interface.
    RTsuperclass(builder, DurableEntity::class)
    RTsuperclass(builder, SharedEntity::class)
    RTsuperclass(builder, BarrelReloadRequest::class)

    val l = RTfindAttribute<BundleName>(builder,
                                                 BarrelReloadRequest::bundleName)
    if (l != null) {
      RTaddPropertyToAttribute<BarrelReloadRequest, BundleName>(builder, l,
                                                 BarrelReloadRequest::bundleName)

    }
    // uid and storageKey are only bound to this type's properties here, never declared, so their
    // ids must already be in the builder.
    val l1 = RTfindAttribute<UID>(builder, DurableEntity::uid)
    if (l1 != null) {
      RTaddPropertyToAttribute<BarrelReloadRequest, UID>(builder, l1,
                                                 BarrelReloadRequest::uid)

    }
    val l2 = RTfindAttribute<StorageKey?>(builder, DurableEntity::storageKey)
    if (l2 != null) {
      RTaddPropertyToAttribute<BarrelReloadRequest, StorageKey?>(builder, l2,
                                                 BarrelReloadRequest::storageKey)

    }
    // Only bundleName is declared by this type; unique = true matches @Unique on the interface.
    RTdeclareAttribute<BarrelReloadRequest,
      BundleName>(builder, BarrelReloadRequest::bundleName,
                             "fleet.kernel.module.BarrelReloadRequest/bundleName",
                             RTSchemaConstructor(cardinalityMany = false, ref = false, indexed =
      false, unique = true, cascadeDelete = false, cascadeDeleteBy = false, required = true, almostUnique = false))
    // Argument order must match the schema constructor: storageKey, uid, bundleName. Each non-null
    // assertion throws if that attribute was never registered.
    return BarrelReloadRequestGeneratedSchema(
      RTfindAttribute<StorageKey?>(
      builder,
      DurableEntity::storageKey)!!,
      RTfindAttribute<UID>(
      builder,
      DurableEntity::uid)!!,
      RTfindAttribute<BundleName>(
      builder,
      BarrelReloadRequest::bundleName)!!)
  }
}
