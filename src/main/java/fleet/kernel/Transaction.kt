package fleet.kernel

import fleet.util.UID

/**
 * A transaction in its shared form: the client it comes from and its instructions.
 */
data class Transaction(val origin: UID, val instructions: List<SharedInstruction>)
