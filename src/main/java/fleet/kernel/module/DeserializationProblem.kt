/*
 * Records a datom that failed to deserialize, carrying either the thrown exception, a null result,
 * or an unexpected case.
 */
package fleet.kernel.module

import com.jetbrains.rhizomedb.Datom

sealed class DeserializationProblem {
  abstract val datom: Datom

  data class Exception(val throwable: Throwable, override val datom: Datom) : DeserializationProblem()
  data class GotNull(override val datom: Datom) : DeserializationProblem()
  data class Unexpected(override val datom: Datom) : DeserializationProblem()
}
