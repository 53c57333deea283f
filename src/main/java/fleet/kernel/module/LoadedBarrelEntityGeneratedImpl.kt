/*
 * Implements LoadedBarrelEntity by keeping every property as an attribute in the entity database
 * instead of in fields. Each getter reads through RTget, using the attribute handle from the
 * schema given at construction, and casts the untyped result; each setter writes through RTset.
 * The schema must therefore belong to this entity type.
 */
package fleet.kernel.module

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset
import fleet.bundles.Bundle
import fleet.bundles.BundleName
import fleet.bundles.BundleVersion
import kotlin.reflect.KClass

/**
 * eid and initialized go unchanged to BaseEntity, together with LoadedBarrelEntity::class as the
 * entity type.
 */
internal class LoadedBarrelEntityGeneratedImpl(eid: Long,
                                               initialized: Boolean,
                                               val entitySchema: LoadedBarrelEntityGeneratedSchema,
) : BaseEntity(eid, LoadedBarrelEntity::class, initialized), LoadedBarrelEntity {
  /**
   * The cast to a non-null type throws if RTget returns null or a value of another type.
   */
  override var barrelSource: BarrelSource
    get() = this.RTget(entitySchema.barrelSourceAttr) as BarrelSource
    set(value) { this.RTset(entitySchema.barrelSourceAttr, value) }

  override var bundle: Bundle
    get() = this.RTget(entitySchema.bundleAttr) as Bundle
    set(value) { this.RTset(entitySchema.bundleAttr, value) }

  override var bundleName: BundleName
    get() = this.RTget(entitySchema.bundleNameAttr) as BundleName
    set(value) { this.RTset(entitySchema.bundleNameAttr, value) }

  override var bundleVersion: BundleVersion
    get() = this.RTget(entitySchema.bundleVersionAttr) as BundleVersion
    set(value) { this.RTset(entitySchema.bundleVersionAttr, value) }

  /**
   * The cast is unchecked: element types are not verified here, so a wrong element type only shows
   * up when an element is used.
   */
  override var contributedEntityClasses: Set<KClass<out Entity>>
    get() = this.RTget(entitySchema.contributedEntityClassesAttr) as Set<KClass<out Entity>>
    set(value) { this.RTset(entitySchema.contributedEntityClassesAttr, value) }

  /**
   * Only a getter is provided, so contributions cannot be assigned through this class.
   */
  override val contributions: Set<Entity>
    get() = this.RTget(entitySchema.contributionsAttr) as Set<Entity>

  override var deps: Set<LoadedBarrelEntity>
    get() = this.RTget(entitySchema.depsAttr) as Set<LoadedBarrelEntity>
    set(value) { this.RTset(entitySchema.depsAttr, value) }

  /**
   * The cast is to a nullable type, so a null from RTget passes through instead of throwing.
   */
  override var error: String?
    get() = this.RTget(entitySchema.errorAttr) as String?
    set(value) { this.RTset(entitySchema.errorAttr, value) }

  override var moduleLayer: ModuleLayer?
    get() = this.RTget(entitySchema.moduleLayerAttr) as ModuleLayer?
    set(value) { this.RTset(entitySchema.moduleLayerAttr, value) }
}
