package fleet.kernel.module

import fleet.bundles.BundleName

/**
 * The name of a bundle, as the shared partition records it.
 */
data class SharedBundleName(val name: BundleName)
