package fleet.kernel

/**
 * The index of the tracked queries.
 */
internal interface Index
