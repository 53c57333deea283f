package fleet.kernel

/**
 * Where a change comes from; the companion is the key of ChangeScope.meta that holds it.
 */
interface ChangeSource {
  companion object
}
