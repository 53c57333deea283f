/*
 * Value record grouping instruction pairs, memoizers for Long and UID values, effects applied to a
 * ChangeScope, and a function over SharedChangeScope.
 */
package fleet.kernel.rebase

import fleet.kernel.ChangeScope
import fleet.kernel.SharedChangeScope
import fleet.util.UID

data class SharedBlock(val items: List<InstructionsPair>,
                       val eidMemoizer: Memoizer<Long>,
                       val uidMemoizer: Memoizer<UID>,
                       val effects: List<(ChangeScope) -> Unit>,
                       val f: (SharedChangeScope) -> Any?)
