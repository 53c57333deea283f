package fleet.kernel

/**
 * A durable entity that lives in the shared partition.
 */
interface SharedEntity : DurableEntity
