/*
 * Exposes the Backend API as callback-based calls. Each asynchronous call wraps a carrierBackend
 * or accessTokenRepository call in scope.withCallback or scope.withCompletableCallback, together
 * with callbackExecutor and the caller's callback. Shorter overloads forward to the fullest one,
 * passing new empty Bundles for missing extras and "google" as the missing purchase type. Login
 * state is read straight from accessTokenRepository, either synchronously or through a callback.
 * listenIsLoggedIn turns that repository's token notifications into logged-in state notifications.
 */
package unified.vpn.sdk

import android.os.Bundle
import java.util.concurrent.Executor
import kotlinx.coroutines.CoroutineScope

/**
 * Suppresses the TooManyFunctions rule, which this class's many overload pairs would trip.
 */
@Suppress("TooManyFunctions")
class BackendImpl(
    private val carrierBackend: CarrierBackend,
    private val accessTokenRepository: AccessTokenRepository,
    private val callbackExecutor: Executor,
    private val scope: CoroutineScope
) : Backend {

    override fun login(auth: AuthMethod, callback: Callback<User>) {
        // Both extras bundles are fresh and empty, so carrierBackend.login always receives
        // non-null bundles.
        login(auth, Bundle(), Bundle(), callback)
    }

    override fun login(auth: AuthMethod, extras: Bundle, callback: Callback<User>) {
        login(auth, extras, Bundle(), callback)
    }

    override fun login(auth: AuthMethod, extras: Bundle, analyticsExtras: Bundle, callback: Callback<User>) {
        scope.withCallback(callbackExecutor, callback) {
            // The value this block returns is the result handed to withCallback along with
            // callbackExecutor and callback.
            carrierBackend.login(auth, extras, analyticsExtras)
        }
    }

    override fun logout(callback: CompletableCallback) {
        logout(Bundle(), callback)
    }

    override fun logout(analyticsExtras: Bundle, callback: CompletableCallback) {
        // Completable variant: the block's value is not passed on, only whether the work finished.
        scope.withCompletableCallback(callbackExecutor, callback) {
            carrierBackend.logout(analyticsExtras)
        }
    }

    override fun currentUser(callback: Callback<User>) {
        currentUser(Bundle(), callback)
    }

    override fun currentUser(analyticsExtras: Bundle, callback: Callback<User>) {
        scope.withCallback(callbackExecutor, callback) {
            carrierBackend.currentUser(analyticsExtras)
        }
    }

    override fun remainingTraffic(callback: Callback<RemainingTraffic>) {
        remainingTraffic(Bundle(), callback)
    }

    override fun remainingTraffic(analyticsExtras: Bundle, callback: Callback<RemainingTraffic>) {
        scope.withCallback(callbackExecutor, callback) {
            carrierBackend.remainingTraffic(analyticsExtras)
        }
    }

    override fun purchase(rawJson: String, type: String, callback: CompletableCallback) {
        purchase(rawJson, type, Bundle(), callback)
    }

    override fun purchase(
        rawJson: String,
        type: String,
        analyticsExtras: Bundle,
        callback: CompletableCallback
    ) {
        scope.withCompletableCallback(callbackExecutor, callback) {
            carrierBackend.purchase(rawJson, type, analyticsExtras)
        }
    }

    override fun purchase(rawJson: String, callback: CompletableCallback) {
        // Omitting the type defaults it to "google", the same default used by the overload below.
        purchase(rawJson, "google", Bundle(), callback)
    }

    override fun purchase(rawJson: String, analyticsExtras: Bundle, callback: CompletableCallback) {
        purchase(rawJson, "google", analyticsExtras, callback)
    }

    override fun deletePurchase(purchaseId: Int, callback: CompletableCallback) {
        deletePurchase(purchaseId, Bundle(), callback)
    }

    override fun deletePurchase(
        purchaseId: Int,
        analyticsExtras: Bundle,
        callback: CompletableCallback
    ) {
        scope.withCompletableCallback(callbackExecutor, callback) {
            carrierBackend.deletePurchase(purchaseId, analyticsExtras)
        }
    }

    override fun locations(connectionType: ConnectionType, callback: Callback<AvailableLocations>) {
        locations(connectionType, Bundle(), callback)
    }

    override fun locations(
        connectionType: ConnectionType,
        analyticsExtras: Bundle,
        callback: Callback<AvailableLocations>
    ) {
        scope.withCallback(callbackExecutor, callback) {
            carrierBackend.locations(connectionType, analyticsExtras)
        }
    }

    override fun getAccessToken(): String {
        // Synchronous read on the caller's thread; it does not go through scope or
        // callbackExecutor.
        return accessTokenRepository.accessToken
    }

    override fun getAccessToken(callback: Callback<String>) {
        scope.withCallback(callbackExecutor, callback) {
            accessTokenRepository.accessToken
        }
    }

    override fun isLoggedIn(): Boolean {
        // Logged in means the repository reports a valid token, not merely that a token string
        // exists.
        return accessTokenRepository.isValid
    }

    override fun isLoggedIn(callback: Callback<Boolean>) {
        scope.withCallback(callbackExecutor, callback) {
            accessTokenRepository.isValid
        }
    }

    override fun listenIsLoggedIn(callback: Callback<Boolean>): ObservableSubscription {
        // Only report changes of the logged-in state, not every token update
        var lastValue = isLoggedIn()
        return accessTokenRepository.listen(object : ObservableListener {
            override fun onChange(accessToken: String) {
                val isLoggedIn = isLoggedIn()
                if (lastValue != isLoggedIn) {
                    // Delivery is posted to callbackExecutor rather than run on the listener's
                    // calling thread.
                    callbackExecutor.execute { callback.success(isLoggedIn) }
                }
                // Updated on every notification, outside the executor, so the next comparison sees
                // the latest state even before the posted callback runs.
                lastValue = isLoggedIn
            }
        })
    }
}
