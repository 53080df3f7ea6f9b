/*
 * Pairs a connection attempt id with a session request. The private constructor forces callers
 * through create(), which passes the session through update with extras mapping "caid" to the
 * attempt id.
 */
package unified.vpn.sdk

import com.google.gson.annotations.SerializedName

class VpnCredentialsRequest private constructor(
	@SerializedName("attempt-id")
	val connectionAttemptId: ConnectionAttemptId,
	@SerializedName("session")
	val sessionRequest: VpnSessionRequest) {

	companion object {

		fun create(
			attemptId: ConnectionAttemptId,
			sessionRequest: VpnSessionRequest): VpnCredentialsRequest {
			return VpnCredentialsRequest(
				attemptId,
				sessionRequest.update(extras = mapOf("caid" to attemptId.id)))
		}
	}
}
