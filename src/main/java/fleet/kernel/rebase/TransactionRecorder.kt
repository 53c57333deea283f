/*
 * Callback taking an instruction together with its shared counterpart, which may be null.
 */
package fleet.kernel.rebase

import com.jetbrains.rhizomedb.Instruction
import fleet.kernel.SharedInstruction

interface TransactionRecorder {
  fun record(instruction: Instruction, sharedInstruction: SharedInstruction?)
}
