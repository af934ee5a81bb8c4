/*
 * Describes the backend's endpoints for Retrofit, which generates the implementation. Each
 * relative path is resolved against the client's base URL, and @Body objects are serialized with
 * the converter the Retrofit instance was built with. The suspend methods return Response, so a
 * non-2xx status comes back as a value for the caller to check rather than as an exception.
 */
package com.dravinex.camera.api

import com.dravinex.camera.models.AuthResponse
import com.dravinex.camera.models.AvailabilityUpdate
import com.dravinex.camera.models.FcmTokenRequest
import com.dravinex.camera.models.IceServerResponse
import com.dravinex.camera.models.LoginRequest
import com.dravinex.camera.models.RegisterRequest
import com.dravinex.camera.models.VolunteerStatus
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT

/**
 * The backend's REST calls. Every auth parameter is the Authorization header value ("Bearer <token>").
 */
interface ApiService {
    @POST("api/auth/login")
    suspend fun login(@Body request: LoginRequest): Response<AuthResponse>

    @POST("api/auth/register")
    suspend fun register(@Body request: RegisterRequest): Response<AuthResponse>

    @POST("api/volunteers/register")
    suspend fun registerAsVolunteer(@Header("Authorization") auth: String): Response<Unit>

    @PUT("api/users/fcm-token")
    suspend fun updateFcmToken(@Header("Authorization") auth: String, @Body request: FcmTokenRequest): Response<Unit>

    /**
     * Hits the same endpoint as updateFcmToken, but as a non-suspend Call with a raw map body.
     * Nothing is sent until execute or enqueue is called, and each Call can run only once.
     */
    @PUT("api/users/fcm-token")
    fun updatePushToken(@Header("Authorization") auth: String, @Body body: Map<String, String>): Call<Unit>

    @PUT("api/volunteers/availability")
    suspend fun updateAvailability(@Header("Authorization") auth: String, @Body body: AvailabilityUpdate): Response<Unit>

    @GET("api/volunteers/status")
    suspend fun getVolunteerStatus(@Header("Authorization") auth: String): Response<VolunteerStatus>

    @GET("api/ice-servers")
    suspend fun getIceServers(@Header("Authorization") auth: String): Response<IceServerResponse>
}
