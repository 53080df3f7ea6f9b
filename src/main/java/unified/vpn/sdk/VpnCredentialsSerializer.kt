/*
 * Converts session requests, credentials requests and credentials responses to and from Android
 * Bundles and strings, storing each one as Gson JSON under the single key EXTRA_PARAM. Errors
 * travel the same channel: exceptionToBundle stores a Throwable under EXTRA_EXCEPTION, and
 * responseFromBundle rethrows it before reading any response. The session and response readers use
 * safeGsonRead and return null on missing or malformed JSON, while credentialsFromBundle calls
 * Gson directly.
 */
package unified.vpn.sdk

import android.os.Bundle
import com.google.gson.Gson

class VpnCredentialsSerializer(private val gson: Gson) {

	fun sessionToBundle(request: VpnSessionRequest): Bundle {
		return Bundle().apply {
			putString(EXTRA_PARAM, gson.toJson(request))
		}
	}

	fun sessionFromBundle(request: Bundle): VpnSessionRequest? {
		return request.getString(EXTRA_PARAM).safeGsonRead(VpnSessionRequest::class.java)
	}

	fun credentialsToBundle(request: VpnCredentialsRequest): Bundle {
		return Bundle().apply {
			putString(EXTRA_PARAM, gson.toJson(request))
		}
	}

	fun credentialsFromBundle(request: Bundle): VpnCredentialsRequest {
		return gson.fromJson(request.getString(EXTRA_PARAM), VpnCredentialsRequest::class.java)
	}

	/**
	 * A null response yields an empty Bundle, which responseFromBundle reads back as null.
	 */
	fun responseToBundle(response: CredentialsResponse?): Bundle {
		return Bundle().apply {
			response?.let {
				putString(EXTRA_PARAM, gson.toJson(it))
			}
		}
	}

	fun responseFromBundle(request: Bundle): CredentialsResponse? {
		if (request.containsKey(EXTRA_EXCEPTION)) {
			// If the key is present but its value cannot be read back as a Throwable, a
			// NullPointerException is thrown instead.
			throw request.getSerializableCompat(EXTRA_EXCEPTION, Throwable::class.java) ?: NullPointerException()
		}
		return request.getString(EXTRA_PARAM).safeGsonRead(CredentialsResponse::class.java)
	}

	fun exceptionToBundle(throwable: Throwable): Bundle {
		return Bundle().apply {
			putSerializable(EXTRA_EXCEPTION, throwable)
		}
	}

	fun sessionToString(request: VpnSessionRequest): String {
		return gson.toJson(request)
	}

	fun sessionFromString(request: String): VpnSessionRequest? {
		return request.safeGsonRead(VpnSessionRequest::class.java)
	}

	/**
	 * runCatching swallows any parse exception, so malformed JSON yields null, just like a null
	 * string.
	 */
	private fun <T> String?.safeGsonRead(beanClass: Class<T>): T? {
		if (this == null) {
			return null
		}
		return kotlin.runCatching {
			gson.fromJson(this, beanClass)
		}.getOrNull()
	}

	companion object {

		const val EXTRA_PARAM = "param"

		const val EXTRA_EXCEPTION = "exception"
	}
}
