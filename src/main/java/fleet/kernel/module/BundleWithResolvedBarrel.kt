/*
 * Pairs a bundle with an optional pending result of resolving its barrel.
 */
package fleet.kernel.module

import fleet.bundles.Bundle
import fleet.codecache.ResolvedBarrel
import kotlinx.coroutines.Deferred

internal data class BundleWithResolvedBarrel(val bundle: Bundle, val resolvedBarrel: Deferred<Result<ResolvedBarrel>>?)
