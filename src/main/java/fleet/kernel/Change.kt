package fleet.kernel

/**
 * A committed change of the kernel's db, as the stream of changes carries it.
 */
internal interface Change
