/*
 * Gson deserializer that stores a JSON element's serialized text in SerializableStringData instead
 * of mapping it to fields.
 */
package unified.vpn.sdk

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonParseException
import java.lang.reflect.Type

class SerializableStringDataAdapter : JsonDeserializer<SerializableStringData?> {
    @Throws(JsonParseException::class)
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): SerializableStringData? {
        return try {
            if (json === JsonNull.INSTANCE) {
                // toString gives the element's JSON form, so object {"a":1} is kept as that text
                // and a string value keeps its quotes.
                null
            } else SerializableStringData(json.toString())
        } catch (e: Exception) {
            LOGGER.error(e)
            null
        }
    }

    companion object {
        val LOGGER = Logger.create("SerializableStringDataTAF")
    }
}
