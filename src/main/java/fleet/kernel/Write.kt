package fleet.kernel

/**
 * A write to the kernel's db: the body of a change.
 */
internal typealias Write = (ChangeScope) -> Unit
