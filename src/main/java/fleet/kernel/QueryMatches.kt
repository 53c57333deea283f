package fleet.kernel

/**
 * True while query() still returns a value equal to result by ==.
 */
internal class QueryMatches<T>(private val query: () -> T, private val result: T) : () -> Boolean {
  override fun invoke(): Boolean = query() == result
}
