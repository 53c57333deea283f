package fleet.kernel

/**
 * True while query() still returns a value equal to r by ==.
 */
internal class QueryMatches<T>(private val query: () -> T, private val r: T) : () -> Boolean {
  override fun invoke(): Boolean = query() == r
}
