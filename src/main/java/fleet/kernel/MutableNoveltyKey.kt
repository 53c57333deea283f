package fleet.kernel

/**
 * The key of ChangeScope.meta that holds the novelty of the change so far, a MutableList<Datom>.
 */
object MutableNoveltyKey
