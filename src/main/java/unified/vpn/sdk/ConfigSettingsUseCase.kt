/*
 * Reads and writes the stored CDMS config, falling back to a 900-second default when none is
 * stored and clamping the request interval to between one minute and one day.
 */
package unified.vpn.sdk

class ConfigSettingsUseCase(
    private val storageRepository: ConfigStorageRepository,
) {

    private suspend fun load(): CdmsConfig {
        return storageRepository.loadConfig() ?: DEFAULT_CONFIG
    }

    suspend fun requestInterval(): Long {
        val rawInterval = load().requestInterval
        // Example: 10 becomes 60, 100000 becomes 86400, and 900 stays 900.
        return rawInterval.coerceIn(REQUEST_INTERVAL_MIN_SECONDS, REQUEST_INTERVAL_MAX_SECONDS)
    }

    suspend fun store(config: CdmsConfig) {
        storageRepository.saveConfig(config)
    }

    companion object {
        private const val REQUEST_INTERVAL_MIN_SECONDS = 60L // 1 minute
        private const val REQUEST_INTERVAL_MAX_SECONDS = 24 * 3600L // 24 hours
        val DEFAULT_CONFIG = CdmsConfig(900)
    }
}
