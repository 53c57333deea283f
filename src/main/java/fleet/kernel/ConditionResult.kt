package fleet.kernel

/**
 * The outcome of a body run under a condition.
 */
sealed interface ConditionResult<out T> {
  data class Success<out T>(val value: T) : ConditionResult<T>
}
