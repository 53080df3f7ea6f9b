/*
 * Converts objects to and from JSON through one privately configured Gson that deserialize and
 * serialize delegate to. Dates are read from epoch-millisecond numbers or from strings matched
 * against knownPatterns, and written as epoch milliseconds; a HydraRoutesConfig is built from the
 * raw JSON text of its element.
 */
package unified.vpn.sdk

import android.annotation.SuppressLint

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Arrays
import java.util.Date

class GsonParser : JsonParser {
    private val gson: Gson = GsonBuilder()
        .registerTypeAdapter(Date::class.java,
            JsonDeserializer<Date> { json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext? ->
                if (json!!.isJsonPrimitive) {
                    val primitive = json as JsonPrimitive
                    // Numbers count as epoch milliseconds, so 1500 becomes 1.5 seconds after the
                    // epoch.
                    if (primitive.isNumber) {
                        return@JsonDeserializer Date(primitive.asLong)
                    } else if (primitive.isString) {
                        // Patterns are tried in list order and the first that parses wins; since
                        // parse(String) may stop before the end of the text, the longer patterns
                        // must precede the bare seconds one.
                        for (format in knownPatterns) {
                            try {
                                return@JsonDeserializer format.parse(primitive.asString)
                            } catch (e: ParseException) {
                                // Ignore and try the next format
                            }
                        }
                    }
                }

                // Return null if there is no known pattern or data matches
                null
            })
        .registerTypeAdapter(Date::class.java,
            JsonSerializer<Date?> { src: Date?, typeOfSrc: Type?, context: JsonSerializationContext? ->
                JsonPrimitive(if (src != null) src.time else 0L)
            })
        .registerTypeAdapter(HydraRoutesConfig::class.java,
            JsonDeserializer<HydraRoutesConfig?> { src: JsonElement?, typeOfSrc: Type?, context: JsonDeserializationContext? ->
                if (src != null) HydraRoutesConfig(src.toString()) else null
            })
        .registerTypeAdapter(SerializableStringData::class.java, SerializableStringDataAdapter())
        .create()

    /**
     * Reads with the adapters above, so a Date string matching no pattern leaves that field null.
     */
    override fun <T> deserialize(jsonString: String, responseClass: Class<T>): T {
        return gson.fromJson(jsonString, responseClass)
    }

    /**
     * Writes through the same Gson, so Date fields come out as millisecond numbers the reader
     * accepts back.
     */
    override fun <T> serialize(response: T): String {
        return gson.toJson(response)
    }

    companion object {
        /**
         * Shared by every GsonParser instance; editing this list changes which date strings all
         * parsers accept.
         */
        @SuppressLint("SimpleDateFormat")
        var knownPatterns: List<SimpleDateFormat> = ArrayList(
            Arrays.asList(
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ"),
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ"),
                SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss"),
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'"),
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
            )
        )
    }
}
