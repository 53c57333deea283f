/*
 * A callback that takes a ChangeScope and changes nothing in it.
 */
package fleet.kernel

private object ResendAllQueriesCallback : (ChangeScope) -> Unit {
  // Intentionally empty change.
  override fun invoke(changeScope: ChangeScope) {}
}
