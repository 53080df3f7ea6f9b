/*
 * Holds an immutable snapshot of a VPN session's state, config, credentials, transport and server
 * info. It is assembled through a mutable, chainable Builder. The constructor copies each Builder
 * field once, so later changes to the Builder do not affect an already built SessionInfo.
 * connectedServerInfo has no usable default, so it must be set before build.
 */
package unified.vpn.sdk

import com.anchorfree.toolkit.utils.ObjectHelper

class SessionInfo(builder: Builder) {
    val connectionStatus: ConnectionStatus
    val vpnState: VpnState
    val sessionConfig: SessionConfig
    val config: String
    val credentials: PartnerApiCredentials?
    val carrier: String
    val transport: String
    val clientInfo: ClientInfo
    val transportConfig: String

    val reason: String
    val connectedServerInfo: ConnectedServerInfo;

    init {
        connectionStatus = builder.connectionStatus
        vpnState = builder.vpnState
        sessionConfig = builder.sessionConfig
        config = builder.config
        credentials = builder.credentials
        carrier = builder.carrier
        transport = builder.transport
        clientInfo = builder.clientInfo
        transportConfig = builder.transportConfig
        reason = builder.reason
        // The Builder leaves connectedServerInfo null unless withConnectedServerInfo was called,
        // and this field is declared non-null. Building without it is rejected here rather than
        // producing a SessionInfo that holds null.
        connectedServerInfo = ObjectHelper.requireNonNull(builder.connectedServerInfo)
    }

    /**
     * connectedServerInfo is not included in this string, although every other property is.
     */
    override fun toString(): String {
        return "SessionInfo{" +
                "vpnState=" + vpnState +
                ", sessionConfig=" + sessionConfig +
                ", config='" + config + '\'' +
                ", transportConfig='" + transportConfig + '\'' +
                ", credentials=" + credentials +
                ", carrier='" + carrier + '\'' +
                ", transport='" + transport + '\'' +
                ", connectionStatus=" + connectionStatus +
                ", clientInfo=" + clientInfo +
                ", reason=" + reason +
                '}'
    }

    /**
     * Every property except connectedServerInfo starts with a usable default: an empty status and
     * session config, IDLE state, the "a_other" reason, and empty strings. Building with no
     * setters apart from withConnectedServerInfo therefore still gives a complete SessionInfo. The
     * with methods return this for chaining, and the public vars can also be set directly.
     */
    class Builder {
        /**
         * The setter is internal, but withStatus is public, so code outside the module can still
         * change it through that method.
         */
        internal var connectionStatus: ConnectionStatus = ConnectionStatus.empty()
        var vpnState: VpnState = VpnState.IDLE
        var sessionConfig: SessionConfig = SessionConfig.empty()
        var credentials: PartnerApiCredentials? = null

        @TrackingConstants.GprReason
        var reason: String = "a_other"

        var connectedServerInfo: ConnectedServerInfo? = null;

        /**
         * The default client info carries a carrier id of a single space rather than an empty
         * string.
         */
        var clientInfo: ClientInfo = ClientInfo.newBuilder()
                .carrierId(" ")
                .build()

        var transport = ""

        var carrier = ""

        var config = ""

        var transportConfig = ""

        fun withStatus(connectionStatus: ConnectionStatus): Builder {
            this.connectionStatus = connectionStatus
            return this
        }

        fun withSessionConfig(sessionConfig: SessionConfig): Builder {
            this.sessionConfig = sessionConfig
            return this
        }

        fun withCredentials(credentials: PartnerApiCredentials?): Builder {
            this.credentials = credentials
            return this
        }

        fun withCarrier(carrier: String): Builder {
            this.carrier = carrier
            return this
        }

        fun withState(vpnState: VpnState): Builder {
            this.vpnState = vpnState
            return this
        }

        fun withConfig(vpnConfig: String): Builder {
            config = vpnConfig
            return this
        }

        fun withTransport(transport: String): Builder {
            this.transport = transport
            return this
        }

        fun withTransportConfig(config: String): Builder {
            transportConfig = config
            return this
        }

        fun withReason(@TrackingConstants.GprReason reason: String): Builder {
            this.reason = reason
            return this
        }

        fun withClientInfo(clientInfo: ClientInfo): Builder {
            this.clientInfo = clientInfo;
            return this
        }

        fun withConnectedServerInfo(connectedServerInfo: ConnectedServerInfo): Builder {
            this.connectedServerInfo = connectedServerInfo;
            return this
        }

        /**
         * Each call builds a new SessionInfo from the Builder's current values, so one Builder can
         * produce several snapshots as it is changed.
         */
        fun build(): SessionInfo {
            return SessionInfo(this)
        }
    }
}
