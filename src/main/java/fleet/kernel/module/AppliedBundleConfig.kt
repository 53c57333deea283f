/*
 * Database entity that holds one resolved bundles configuration in a mutable property.
 */
package fleet.kernel.module

import com.jetbrains.rhizomedb.Entity

interface AppliedBundleConfig : Entity {
  var bundleConfig: ResolvedBundlesConfig
}
