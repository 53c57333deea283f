/*
 * Change callback that does nothing with the scope it receives.
 */
package fleet.kernel.rebase

import fleet.kernel.ChangeScope

private object ChangeAndConsumeNoOp : (ChangeScope) -> Unit {
  override fun invoke(changeScope: ChangeScope) {
  }
}
