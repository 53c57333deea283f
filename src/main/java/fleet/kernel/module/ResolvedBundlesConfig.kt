package fleet.kernel.module

import fleet.bundles.Bundle

/**
 * The bundles to load, each with its dependencies among them.
 */
data class ResolvedBundlesConfig(val bundles: List<Bundle>)
