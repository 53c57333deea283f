/*
 * Creates a new LoadedBarrelEntity holding a bundle's name, version, source, dependency barrels
 * and an optional error message. Being a function of ChangeScope, an instance can be run wherever
 * a change body is expected.
 */
package fleet.kernel.module

import fleet.bundles.Bundle
import fleet.bundles.BundleName
import fleet.bundles.BundleVersion
import fleet.kernel.ChangeScope

private class LoadedBarrelEntityChange(
  private val bundleName: BundleName,
  private val bundleVersion: BundleVersion,
  private val barrelSource: BarrelSource,
  private val depLoadedBarrels: List<LoadedBarrelEntity>,
  private val errorMessage: String?,
  private val bundle: Bundle?,
) : (ChangeScope) -> LoadedBarrelEntity {
  override fun invoke(change: ChangeScope): LoadedBarrelEntity = change.new(LoadedBarrelEntity::class) {
    this.bundleName = this@LoadedBarrelEntityChange.bundleName
    this.bundleVersion = this@LoadedBarrelEntityChange.bundleVersion
    this.barrelSource = this@LoadedBarrelEntityChange.barrelSource
    // Stored as a set, so a dependency listed twice is kept once.
    this.deps = depLoadedBarrels.toSet()
    this.error = errorMessage
    // With a null bundle the attribute is left unset instead of being assigned null.
    this@LoadedBarrelEntityChange.bundle?.let { this.bundle = it }
  }
}
