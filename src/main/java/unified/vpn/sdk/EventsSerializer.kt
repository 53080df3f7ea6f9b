/*
 * Turns events into Gson JSON with tab, carriage-return and newline escapes and characters
 * removed. It then packs a batch into newline-separated lines, stamping each event's seq_no and
 * returning the next sequence number.
 */
package unified.vpn.sdk

import com.google.gson.Gson

class EventsSerializer(private val gson: Gson) {
    class SerializeResult(val data: String, val seq: Int) {
        override fun toString(): String {
            return "SerializeResult{" +
                "data='" + data + '\'' +
                ", seq=" + seq +
                '}'
        }
    }

    fun serialize(event: JsonEvent): String {
        var str = gson.toJson(event)
        // Double-escaped forms are removed before single ones; otherwise removing backslash-n from
        // backslash-backslash-n would leave a stray backslash.
        str = str.replace("\\\\t", "", ignoreCase = false)
            .replace("\\\\r", "", ignoreCase = false)
            .replace("\\\\n", "", ignoreCase = false)
            .replace("\\t", "", ignoreCase = false)
            .replace("\\r", "", ignoreCase = false)
            .replace("\\n", "", ignoreCase = false)
        str = str.replace(Regex("[\r\n\t]"), "")
        return str
    }

    fun serialize(
        seq: Int,
        eventList: List<JsonEvent>,
        uploadIds: MutableList<String>,
    ): SerializeResult {
        val builder = StringBuilder(MAX_UPLOAD_LENGTH)
        var index = 0
        for (event in eventList) {
            // Limits are checked before each append, so batches can exceed them: 101 events fit
            // (index 0 to 100), and the last line may pass 3 MiB.
            if (index > MAX_UPLOAD_COUNT || builder.length > MAX_UPLOAD_LENGTH) {
                break
            }
            event.properties["seq_no"] = seq + index
            builder.append(
                serialize(event)
            ).append("\n")
            ++index
            uploadIds.add(event.id)
        }
        return SerializeResult(
            builder.toString(),
            seq + index
        )
    }

    companion object {
        private const val MAX_UPLOAD_COUNT = 100
        private const val MAX_UPLOAD_LENGTH = 3 * 1024 * 1024
    }
}
