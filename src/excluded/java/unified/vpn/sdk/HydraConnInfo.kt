package unified.vpn.sdk

/**
 * Info about concrete failed connection in hydra (with all alternative server ip)
 */
data class HydraConnInfo(
    val domain: String = ""
) {

    val allIps: ArrayList<String> = ArrayList()

    fun addIp(ip: String): Boolean {
        return allIps.add(ip)
    }

    /**
     * The first address added counts as the main one. Returns "" when none has been added.
     */
    fun getIp(): String {
        return if (allIps.isEmpty()) "" else allIps[0]
    }

    val isEmpty: Boolean
        get() = allIps.isEmpty()
}
