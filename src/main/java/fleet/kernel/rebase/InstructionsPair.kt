package fleet.kernel.rebase

import com.jetbrains.rhizomedb.Instruction
import fleet.kernel.SharedInstruction

/**
 * An instruction and its shared form, null when it has none.
 */
data class InstructionsPair(val instruction: Instruction, val sharedInstruction: SharedInstruction?)
