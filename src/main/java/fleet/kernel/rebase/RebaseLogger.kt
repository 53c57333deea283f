/*
 * One logger for the rebase code, named after this object.
 */
package fleet.kernel.rebase

import fleet.util.logging.KLoggers

internal object RebaseLogger {
  val logger = KLoggers.logger(RebaseLogger::class)
}
