/*
 * Gets a valid token and asks the partner API for config data, making up to three attempts.
 */
package unified.vpn.sdk

import java.net.HttpURLConnection

class ConfigDataLoaderUseCase(
    private val logger: Logger,
    private val validTokenUseCase: ValidTokenUseCase,
    private val tokenApi: PartnerApi
) {
    suspend fun load(
        baseParams: Map<String, String>,
        tokenParams: Map<String, String>,
        configParams: Map<String, String>
    ): ConfigDataResponse? {
        // Network errors and empty tokens end the whole load at once, returning null. A 401, a
        // null result or any thrown error moves on to the next attempt.
        repeat(3) {
            try {
                val tokenResult = validTokenUseCase.refreshToken(
                    tokenParams
                )
                when {
                    tokenResult.exceptionOrNull() is NetworkRelatedException -> return null
                }
                val token = tokenResult.getOrNull() ?: ""
                if (token.isEmpty()) {
                    return null
                }
                val configResult = tokenApi.configCheck(
                    token = token,
                    configs = configParams,
                    params = baseParams,
                    extras = tokenParams.toMutableMap()
                )
                when (val e = configResult.exceptionOrNull()) {
                    null -> Unit
                    is NetworkRelatedException -> return null
                    is PartnerApiException -> when (e.code) {
                        // The cached token is reset so the next attempt requests a fresh one. For
                        // example, three 401s in a row mean three resets and then a null result.
                        HttpURLConnection.HTTP_UNAUTHORIZED -> {
                            validTokenUseCase.reset()
                            return@repeat
                        }

                        else -> Unit
                    }
                }
                return configResult.getOrNull() ?: return@repeat
            } catch (e: Throwable) {
                // The error is logged and the loop continues, so a throwing call costs one of the
                // three attempts.
                logger.error(e)
            }
        }
        return null
    }
}
