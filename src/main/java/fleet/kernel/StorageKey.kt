package fleet.kernel

/**
 * Where a durable entity is stored.
 */
data class StorageKey(val key: String)
