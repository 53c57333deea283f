/*
 * Holds one shared bundle loading logger, created for the LoadedBarrelEntity class.
 */
package fleet.kernel.module

import fleet.util.logging.KLoggers

object BundleLoading {
  val logger = KLoggers.logger(LoadedBarrelEntity::class)
}
