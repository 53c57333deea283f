// Stand-in for fleet.rpc.core.Serialization: the kotlinx-serialization JSON codec the kernel hands out.
package fleet.rpc.core

import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KType
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

class Serialization {
  val json: Json = Json
  private val serializers = ConcurrentHashMap<KType, KSerializer<Any?>>()

  fun serializer(type: KType): KSerializer<Any?> =
    serializers.getOrPut(type) { kotlinx.serialization.serializer(type) }

  // Drops the cached serializers, which may hold classes of unloaded modules.
  fun invalidate() = serializers.clear()
}
