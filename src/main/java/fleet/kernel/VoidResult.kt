package fleet.kernel

/**
 * Passes the cancellation value through unchanged, typed as Void.
 */
private suspend fun voidResult(it: Void): Void = it
