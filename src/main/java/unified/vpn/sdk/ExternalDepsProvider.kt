/*
 * Parses the dependency metadata entry as JSON into DepsData, and returns an empty DepsData when
 * the result is null or reading or parsing throws.
 */
package unified.vpn.sdk

import com.google.gson.Gson

class ExternalDepsProvider(
    private val resourceReader: ResourceReader,
    private val gson: Gson
) {

    fun read(): DepsData {
        return try {
            gson.fromJson(
                resourceReader.readMetadataConfig(META_DATA),
                DepsData::class.java
            ) ?: DepsData()
        } catch (thr: Throwable) {
            DepsData()
        }
    }

    companion object {

        private const val META_DATA = "unified.vpn.sdk.deps"
    }
}
