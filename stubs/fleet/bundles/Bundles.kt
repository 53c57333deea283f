// Stand-in for fleet.bundles: plain descriptions of bundles and their barrels.
package fleet.bundles

import java.nio.file.Path

data class BundleName(val name: String) {
  override fun toString(): String = name
}

data class BundleVersion(val version: String) {
  override fun toString(): String = version
}

data class BarrelSelector(val name: String)

data class BarrelCoordinates(val jars: List<Path>)

data class Bundle(
  val name: BundleName,
  val version: BundleVersion,
  val deps: Map<BundleName, BundleVersion>,
  val barrels: Map<BarrelSelector, BarrelCoordinates>,
)
