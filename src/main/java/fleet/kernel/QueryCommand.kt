package fleet.kernel

/**
 * A command to the query tracker.
 */
internal interface QueryCommand
