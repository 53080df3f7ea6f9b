/*
 * Holds the string constants shared with the partner API: request paths, field and argument names,
 * and the values the code compares responses against. The nested classes only group names, and
 * each constant is a compile-time value reached through its class.
 */
package unified.vpn.sdk

class PartnerApiContract {

    /**
     * Relative paths, each starting with a slash, so they can be joined to a base URL that has no
     * trailing slash.
     */
    class Endpoints {
        companion object {
            const val USER_LOGIN = "/user/login"
            const val USER_VERIFY = "/user/verify"
            const val USER_LOGOUT: String = "/user/logout"
            const val USER_CURRENT: String = "/user/current"
            const val USER_REMAINING_TRAFFIC = "/user/remainingTraffic"
            const val USER_PROVIDE = "/user/provide"
            const val USER_PERF = "/user/perf"
            const val USER_LOCATION = "/user/locations"
            const val USER_PURCHASE = "/user/purchase"
            /**
             * This is the only path that ends with a slash, so a segment added to it needs no
             * separator.
             */
            const val CONFIG_GET: String = "/config/get/"
            const val CONFIG_CHECK = "/config/check"
            const val CONFIG_TOKEN = "/config/token"
        }
    }

    class Fields {
        companion object {
            const val AUTH_METHOD = "auth_method"
            /**
             * This is an HTTP header name rather than a body field like its neighbours.
             */
            const val AUTH_HEADER = "Authorization"
            const val TOKEN = "token"
            const val USERNAME = "username"
            const val PASSWORD = "password"
            const val TYPE = "type"
            const val SDK_VERSION = "sdk_version"
            const val APP_VERSION = "app_version"
            const val APP_SIGNATURE = "app_signatures"
            const val APP_ID = "app"
            const val LOCATION = "location"
            const val PROXY_LOCATION = "proxy_location"
            const val PROXY_OPTIMAL = "proxy_optimal"
            const val SIGNATURES = "signatures"
            const val ACCESS_TOKEN = "access_token"
            const val CONFIG_VERSION = "config_version"
            const val NODE_CUSTOM_DNS = "custom_dns"
            const val NODE_USER_DNS = "user_dns"
            const val HYDRA_ROUTES = "hydra_routes"
            const val PURCHASE_ID = "purchase_id"
            const val IPADDR = "ipaddr"

            const val LOCATION_PROFILE = "profile"

            /**
             * Base argument names
             * */
            const val ARG_CONFIGS = "configs"
            /**
             * This has the same value as APP_VERSION, and ARG_SDK_VERSION and ARG_AUTH_METHOD
             * likewise match SDK_VERSION and AUTH_METHOD, so the two names give the same key.
             */
            const val ARG_APP_VERSION = "app_version"
            const val ARG_SDK_VERSION = "sdk_version"
            const val ARG_AUTH_TOKEN = "auth_token"
            const val ARG_AUTH_METHOD = "auth_method"
            const val ARG_PARAMS = "params"
        }
    }

    companion object {
        /**
         * A fixed token value, separate from any real access token.
         */
        const val EMPTY_TOKEN = "empty"
        const val AUTH_METHOD_USER = "user"
        /**
         * The check against this set is exact and case-sensitive, so "ok" or "Ok" would not count
         * as success.
         */
        val SUCCESS_RESPONSES = hashSetOf("OK", "UNLIMITED")
    }
}
