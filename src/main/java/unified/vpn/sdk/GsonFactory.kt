/*
 * Supplies a Gson with adapters for fireshield category rules, traffic rules, custom bundles and
 * SerializableStringData.
 */
package unified.vpn.sdk

import com.google.gson.Gson
import com.google.gson.GsonBuilder

object GsonFactory {
    /**
     * Every read builds and returns a new Gson instance.
     */
    @kotlin.jvm.JvmStatic
    val gson: Gson
        get() = GsonBuilder()
            .registerTypeAdapterFactory(FireshieldCategoryRule.SERIALIZER)
            .registerTypeAdapterFactory(TrafficRule.SERIALIZER)
            .registerTypeAdapterFactory(CustomBundleTypeAdapterFactory())
            .registerTypeAdapter(SerializableStringData::class.java, SerializableStringDataAdapter())
            .create()
}
