/*
 * Returns its Void argument unchanged, as the cancellation branch's select result.
 */
package fleet.kernel

internal suspend fun voidResult(it: Void): Void = it
