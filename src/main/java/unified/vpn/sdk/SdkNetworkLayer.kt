/*
 * Sends HTTP requests for the SDK through OkHttp and reports each outcome to an ApiCallback
 * instead of returning it. The public genericRequest and genericRequestStream methods both go
 * through execute, which builds the Request and starts a coroutine on the IO dispatcher.
 * executeRequest then builds a fresh client with createClient and bridges OkHttp's enqueue
 * callback into that coroutine. MappedCallback turns the raw Response into the caller's result
 * type, and LoggingInterceptor logs every request and response on the way through.
 */
package unified.vpn.sdk

import android.content.Context
import java.io.IOException
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.ConnectionPool
import okhttp3.Dns
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer

class SdkNetworkLayer(
    private val context: Context,
    private val clientConfigurator: HttpClientConfigurer,
    private val vpnRouter: VpnRouter
) {

    companion object {
        private val logger = Logger.create("OkHttpNetworkLayer")
        /**
         * Whole-call limit in seconds; execute's coroutine timeout of 40000 ms matches it.
         */
        private const val DEFAULT_CALL_TIMEOUT = 40
        private const val DEFAULT_CONNECT_TIMEOUT = 20
        private const val DEFAULT_READ_TIMEOUT = 20
    }

    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * Runs once per request from executeRequest, so no client, pool or connection is shared
     * between requests.
     */
    private fun createClient(): OkHttpClient {
        val builder = OkHttpClient.Builder()
        // Every socket the client opens comes from this factory, which is built from vpnRouter.
        val protectedSocketFactory = ProtectedSocketFactory(vpnRouter)
        val cleaner = HolderCleaner(protectedSocketFactory)
        // ProtectedDns.create may give null, in which case the builder below falls back to
        // Dns.SYSTEM.
        val dns = ProtectedDns.create(context, vpnRouter)

        builder.addInterceptor(LoggingInterceptor(logger))
        builder.retryOnConnectionFailure(true)
        builder.readTimeout(DEFAULT_READ_TIMEOUT.toLong(), TimeUnit.SECONDS)
        builder.connectTimeout(DEFAULT_CONNECT_TIMEOUT.toLong(), TimeUnit.SECONDS)
        builder.callTimeout(DEFAULT_CALL_TIMEOUT.toLong(), TimeUnit.SECONDS)
        builder.writeTimeout(DEFAULT_CONNECT_TIMEOUT.toLong(), TimeUnit.SECONDS)
        // Zero idle connections are kept and each one expires after 1 ns idle, so no connection is
        // reused.
        builder.connectionPool(ConnectionPool(0, 1, TimeUnit.NANOSECONDS))
        builder.protocols(listOf(Protocol.HTTP_1_1))
        builder.retryOnConnectionFailure(true)
        builder.socketFactory(protectedSocketFactory)
        builder.dns(dns ?: Dns.SYSTEM)
        builder.eventListener(cleaner)
        // Runs last, so anything the configurer sets replaces the defaults above.
        clientConfigurator.configure(builder)

        return builder.build()
    }

    private fun execute(
        type: RequestType,
        url: String,
        body: SdkRequestBody?,
        headers: Map<String, String>,
        callback: ApiCallback<Response>
    ) {

        val requestBuilder: Request.Builder = Request.Builder().url(url)

        // POST and PUT need a body, so a null body becomes an empty one in toBody; GET and DELETE
        // send none.
        when (type) {
            RequestType.POST -> requestBuilder.post(body.toBody())
            RequestType.PUT -> requestBuilder.put(body.toBody())
            RequestType.GET -> requestBuilder.get()
            RequestType.DELETE -> requestBuilder.delete()
        }

        for ((key, value) in headers) {
            requestBuilder.addHeader(key, value)
        }

        // Returns at once; the result reaches the callback later, on an IO thread.
        scope.launch {

            try {
                // A null result means 40 s passed, and this becomes a TimeoutException. Every
                // exception here, including one thrown by callback.success, is turned into a
                // VpnException by VpnException.cast and passed to callback.failure.
                val response = withTimeoutOrNull(40000) {
                    executeRequest(requestBuilder)
                } ?: throw TimeoutException()
                callback.success(response)
            } catch (e: Exception) {
                callback.failure(VpnException.cast(e))
            }
        }

    }

    private suspend fun executeRequest(builder: Request.Builder): Response {

        return suspendCancellableCoroutine { cont ->
            val call = createClient().newCall(builder.build())
            // If the coroutine is cancelled, for example by the timeout above, the HTTP call is
            // aborted too.
            cont.invokeOnCancellation {
                call.cancel()
            }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    cont.resumeWithException(e)
                }

                override fun onResponse(call: Call, response: Response) {
                    // The onCancellation handler closes the response if the coroutine was
                    // cancelled before it could resume, so an unused body does not stay open.
                    cont.resume(response) { _ -> response.close() }
                }
            })
        }

    }

    /**
     * Turns a null body, or any other SdkRequestBody subtype, into an empty body.
     */
    private fun SdkRequestBody?.toBody(): RequestBody {
        return when (this) {
            is SdkRequestBody.FormBody -> {
                val formBodyBuilder = FormBody.Builder()
                for ((key, value) in this.fields) {
                    // Fields with null values are dropped, so fields {a="1", b=null} encode as
                    // "a=1".
                    if (value != null) {
                        formBodyBuilder.add(key, value)
                    }
                }
                formBodyBuilder.build()
            }
            is SdkRequestBody.JsonBody -> {
                this.data.toRequestBody("application/json".toMediaType())
            }
            else -> {
                "".toRequestBody()
            }
        }
    }

    fun genericRequest(
        method: RequestType,
        url: String,
        body: SdkRequestBody?,
        headers: Map<String, String>,
        callback: ApiCallback<CallbackData>
    ) {
        // string() reads the whole body into memory and closes it.
        execute(method, url, body, headers, MappedCallback(callback) { response, responseBody ->
            CallbackData(
                responseBody.string(),
                response.code,
                response.header("x-amz-cf-id")
            )
        })
    }

    fun genericRequestStream(
        method: RequestType,
        url: String,
        body: SdkRequestBody?,
        headers: Map<String, String>,
        callback: ApiCallback<CallbackDataStream>
    ) {
        // The byte stream is handed over still open, so whoever receives CallbackDataStream must
        // read it and close it.
        execute(method, url, body, headers, MappedCallback(callback) { response, responseBody ->
            CallbackDataStream(
                responseBody.byteStream(),
                response.code,
                response.header("x-amz-cf-id")
            )
        })
    }


    /**
     * Adapts a callback of T into one that accepts raw Responses, using map to convert each
     * response.
     */
    class MappedCallback<T>(
        private val delegate: ApiCallback<T>,
        private val map: (Response, ResponseBody) -> T
    ) : ApiCallback<Response> {
        override fun success(response: Response) {
            val responseBody = response.body
            // A response with no body is reported as a failure with its HTTP code, so map always
            // receives a body that is not null.
            if (responseBody != null) {
                delegate.success(map(response, responseBody))
            } else {
                delegate.failure(
                    VpnException.unexpected(
                        PartnerApiException(
                            response.code,
                            "",
                            ""
                        )
                    )
                )
            }
        }

        override fun failure(error: VpnException) {
            delegate.failure(error)
        }
    }

    /**
     * Logs the request URL, body and headers, then the response headers, status and elapsed time.
     */
    class LoggingInterceptor(private val logger: Logger) : Interceptor {

        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            try {
                val request = chain.request()
                val startNanos: Long = System.nanoTime()
                logger.info("Requesting %s", request.url.toUri())
                val buffer = Buffer()
                val requestBody = request.body
                if (requestBody != null) {
                    // Writes the body into a separate buffer so it can be logged; the request sent
                    // to the server is not changed.
                    requestBody.writeTo(buffer)
                    logger.verbose("Body %s", buffer.readString(Charset.defaultCharset()))
                }
                val requestHeaders = request.headers
                for (name in requestHeaders.names()) {
                    logger.verbose("%s: %s", name, requestHeaders[name])
                }
                val response = chain.proceed(request)
                val endNanos: Long = System.nanoTime()
                // An error while logging the response is only logged, so the response is still
                // returned.
                try {
                    val responseHeaders = response.headers
                    for (name in responseHeaders.names()) {
                        logger.verbose("%s: %s", name, responseHeaders[name])
                    }
                    logger.info(
                        "Response received for %s in %.1fms code: %s",
                        response.request.url, (endNanos - startNanos) / 1e6,
                        response.code
                    )
                } catch (e: Throwable) {
                    logger.error(e)
                }
                return response
            } catch (e: Throwable) {
                logger.error(e)
                // Any other Throwable becomes an IOException, so the failure reaches
                // Callback.onFailure, which only accepts IOException.
                if (e is IOException) {
                    throw e
                } else {
                    throw IOException()
                }
            }
        }
    }

    enum class RequestType {
        GET, POST, PUT, DELETE
    }
}
