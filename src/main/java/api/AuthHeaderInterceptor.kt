/*
 * Adds JSON accept and content-type headers and an auth-token header to each OkHttp request, then
 * continues the chain.
 */
package api

import okhttp3.Interceptor
import okhttp3.Response

// Interceptor for adding headers
class AuthHeaderInterceptor(private val authToken: String?) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        // A null token becomes an empty header value.
        val requestWithHeaders = originalRequest.newBuilder()
            .addHeader("accept", "application/json")
            .addHeader("Content-Type", "application/json")
            .addHeader("x-spike-auth", authToken ?: "")
            .build()

        return chain.proceed(requestWithHeaders)
    }
}
