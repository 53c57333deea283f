/*
 * Wraps any value, including null, as a successful ConditionResult.
 */
package fleet.kernel

internal suspend fun conditionSuccess(it: Any?): ConditionResult<Any?> = ConditionResult.Success(it)
