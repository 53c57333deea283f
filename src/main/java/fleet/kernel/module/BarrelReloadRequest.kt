/*
 * Shared entity asking for a reload, with its bundle name marked unique.
 */
package fleet.kernel.module

import com.jetbrains.rhizomedb.Unique

import fleet.bundles.BundleName
import fleet.kernel.SharedEntity

interface BarrelReloadRequest : SharedEntity {
  @Unique
  var bundleName: BundleName
}
