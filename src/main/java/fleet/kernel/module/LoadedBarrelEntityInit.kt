/*
 * Fills a LoadedBarrelEntity from a loaded bundle: name, version, bundle, module layer, source and
 * the classes its entity types contribute. Dependencies are linked by looking up, for each bundle
 * name the bundle depends on, the barrel entity already recorded under that name.
 */
package fleet.kernel.module

import com.jetbrains.rhizomedb.impl.EntityTypeDefinition
import com.jetbrains.rhizomedb.lookupOne

import fleet.bundles.Bundle
import fleet.bundles.BundleName

internal class LoadedBarrelEntityInit(
  private val bundle: Bundle,
  private val moduleLayer: ModuleLayer,
  private val barrelSource: BarrelSource,
  private val entityClasses: List<EntityTypeDefinition>,
) : (LoadedBarrelEntity) -> Unit {
  override fun invoke(entity: LoadedBarrelEntity) {
    entity.bundleName = bundle.name
    entity.bundleVersion = bundle.version
    entity.bundle = bundle
    entity.moduleLayer = moduleLayer
    entity.barrelSource = barrelSource
    // Destructuring keeps only each definition's first component, its class; duplicates collapse
    // in the set.
    entity.contributedEntityClasses = entityClasses.map { (klass) -> klass }.toSet()
    // lookupOne fails if more than one loaded barrel carries the same bundle name
    entity.deps = bundle.deps.keys.mapNotNull { bundleName: BundleName ->
      lookupOne(LoadedBarrelEntity::bundleName, bundleName)
    }.toSet()
  }
}
