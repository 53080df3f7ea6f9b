/*
 * Holds an event name, an id and a mutable property map; Gson serializes the event and properties
 * fields under the JSON keys "event" and "properties".
 */
package unified.vpn.sdk

import com.google.gson.annotations.SerializedName

class JsonEvent(
    val id: String = "",
    @SerializedName("event")
    val event: String = "",
    @SerializedName("properties")
    val properties: MutableMap<String, Any> = HashMap()
) {
    /**
     * Properties print through the map's own toString.
     */
    override fun toString(): String {
        return "JsonEvent{" +
            "id='" + id + '\'' +
            ", event='" + event + '\'' +
            ", properties=" + properties +
            '}'
    }
}
