/*
 * Builds a list of patch operations as a JSON array string. Each of merge, set, remove and
 * arrayAdd appends one object holding path, key and action (plus value, except for remove) and
 * returns the same instance, so calls chain. find then adds where-field and where-value to the
 * last appended operation, so it must follow one of them. build serializes the array as it stands,
 * and later calls keep appending to it.
 */
package unified.vpn.sdk

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class JsonPatch {
    @JvmField
    val jsonArray: JSONArray = JSONArray()

    @Throws(JSONException::class)
    fun merge(path: String, key: String, value: JSONObject): JsonPatch {
        val jsonObject = JSONObject()
        jsonObject.put("path", path)
        jsonObject.put("key", key)
        jsonObject.put("action", "object-merge")
        jsonObject.put("value", value)
        jsonArray.put(jsonObject)
        return this
    }

    @Throws(JSONException::class)
    fun set(path: String, key: String, anyObj: Any): JsonPatch {
        val jsonObject = JSONObject()
        jsonObject.put("path", path)
        jsonObject.put("key", key)
        jsonObject.put("action", "set")
        jsonObject.put("value", anyObj)
        jsonArray.put(jsonObject)
        return this
    }

    @Throws(JSONException::class)
    fun remove(path: String, key: String): JsonPatch {
        val jsonObject = JSONObject()
        jsonObject.put("action", "remove")
        jsonObject.put("path", path)
        jsonObject.put("key", key)
        jsonArray.put(jsonObject)
        return this
    }

    @Throws(JSONException::class)
    fun arrayAdd(path: String, key: String, anyObj: Any): JsonPatch {
        val jsonObject = JSONObject()
        jsonObject.put("path", path)
        jsonObject.put("key", key)
        jsonObject.put("action", "array-add")
        jsonObject.put("value", anyObj)
        jsonArray.put(jsonObject)
        return this
    }

    // Adds a where condition to the most recently added operation.
    @Throws(JSONException::class)
    fun find(whereKey: String, value: Any): JsonPatch {
        // With no operation appended yet, the index is -1 and getJSONObject throws JSONException.
        jsonArray.getJSONObject(jsonArray.length() - 1).apply {
            put("where-field", whereKey)
            put("where-value", value)
        }
        return this
    }

    fun build(): String {
        return jsonArray.toString()
    }

    companion object {
        @JvmStatic
        fun create(): JsonPatch {
            return JsonPatch()
        }
    }
}
