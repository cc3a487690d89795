/*
 * Declares Retrofit suspend POST endpoints for end users: one creates a session keyed by customer
 * user id, and two send a request body for transform or notify by end-user id.
 */
package api

import com.zenledor.network.request.SessionsRequest
import com.zenledor.network.request.SpikeRequest
import com.zenledor.network.response.SessionsResponse
import com.zenledor.network.response.SpikeResponse
import com.zenledor.network.response.SpikeWebhookJobResponse
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

interface SpikeService {

    /**
     * The customer id is substituted after the literal customer_user_id= segment in the path.
     */
    @POST("v2/end-users/customer_user_id={end_user_id}/sessions")
    suspend fun createSession(@Body spikeRequest: SessionsRequest, @Path("end_user_id") customerEndUserId: String) : SessionsResponse

    @POST("v2/end-users/{id}/data/transform")
    suspend fun transform(@Body spikeRequest: SpikeRequest, @Path("id") endUserId: String): SpikeResponse

    @POST("v2/end-users/{id}/data/notify")
    suspend fun notifyWebhook(@Body spikeRequest: SpikeRequest, @Path("id") endUserId: String): SpikeWebhookJobResponse

}
