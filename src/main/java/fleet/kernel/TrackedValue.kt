package fleet.kernel

/**
 * A value as a tracked query gives it; null stands for no value.
 */
data class TrackedValue<out T>(val value: T)
