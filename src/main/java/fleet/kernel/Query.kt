package fleet.kernel

/**
 * A query: reads the db bound to the thread.
 */
internal typealias Query<T> = () -> T
