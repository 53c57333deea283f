package fleet.kernel

import fleet.rpc.core.Serialization

private val codec = Serialization()

/**
 * The kernel's JSON codec: one instance, so that invalidating it reaches every user.
 */
fun serialization(): Serialization = codec
