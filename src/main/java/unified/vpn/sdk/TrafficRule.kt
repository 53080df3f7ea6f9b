package unified.vpn.sdk

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken

/** A traffic rule of the Hydra config; Gson writes and reads it with its own reflective adapter. */
class TrafficRule {
    companion object {
        @JvmField
        val SERIALIZER: TypeAdapterFactory = object : TypeAdapterFactory {
            override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? = null
        }
    }
}
