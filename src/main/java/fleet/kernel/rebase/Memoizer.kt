package fleet.kernel.rebase

/**
 * Gives a replayed block the same values (entity ids, UIDs) that its first run made.
 */
interface Memoizer<T>
