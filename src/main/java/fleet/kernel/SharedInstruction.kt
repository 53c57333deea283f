package fleet.kernel

/**
 * What makes every peer that replays a shared instruction come to the same result, such as the same
 * new entity ids.
 */
typealias Seed = Long

/**
 * An instruction in the form that the kernel exchanges with its peers.
 */
interface SharedInstruction {
  val seed: Seed
}
