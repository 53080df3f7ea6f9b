/*
 * Stores the access token under a key with the carrier id as a suffix, and reads the bare key when
 * the suffixed one is empty. Reading, listening and storing all use the suffixed key, while reset
 * clears both keys.
 */
package unified.vpn.sdk

import android.text.TextUtils

class AccessTokenRepository(
    private val keyValueStorage: KeyValueStorage,
    private val carrierId: String
) : TokenRepository {

    private val storeKey: String
        get() = if (TextUtils.isEmpty(carrierId)) {
            KEY_ACCESS_TOKEN
        } else "$KEY_ACCESS_TOKEN.$carrierId"

    override val accessToken: String
        get() {
            val storageToken = keyValueStorage.getString(storeKey, "")
            val oldToken = keyValueStorage.getString(KEY_ACCESS_TOKEN, "")
            // With carrierId "c", KEY_ACCESS_TOKEN.c is read first; if it is empty, the value
            // under bare KEY_ACCESS_TOKEN is returned instead.
            return if (TextUtils.isEmpty(storageToken)) oldToken else storageToken
        }

    override val isValid: Boolean
        get() = accessToken.isNotEmpty()

    /**
     * Only the suffixed key is observed, so when carrierId is non-empty, changes to the bare
     * fallback key raise no event.
     */
    override fun listen(listener: ObservableListener): ObservableSubscription =
        keyValueStorage.observeChanges(
            listOf(
                storeKey
            ),
            listener
        )

    override fun reset() {
        keyValueStorage.edit().remove(storeKey).remove(
            KEY_ACCESS_TOKEN
        ).apply()
    }

    override fun store(token: String) {
        keyValueStorage.edit().putString(getStoreKey(carrierId), token).apply()
    }

    companion object {
        const val KEY_ACCESS_TOKEN = "com.anchorfree.hydrasdk.KEY_ACCESS_TOKEN"

        fun getStoreKey(carrier: String): String {
            return if (TextUtils.isEmpty(carrier)) {
                KEY_ACCESS_TOKEN
            } else "$KEY_ACCESS_TOKEN.$carrier"
        }
    }
}
