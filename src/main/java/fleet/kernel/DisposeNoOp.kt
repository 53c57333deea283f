/*
 * Disposal callback that does nothing when invoked and returns Unit.
 */
package fleet.kernel

internal object DisposeNoOp : () -> Unit {
  override fun invoke() = Unit
}
