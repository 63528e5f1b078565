/*
 * Declares the Retrofit endpoints the device uses to talk to the backend. Each call is a suspend
 * function returning Retrofit's Response, so callers check the HTTP status themselves before
 * reading the body. Every call except downloadUpdate wraps its payload in ApiResponse. Apart from
 * register and refreshToken, each call takes the Authorization header value as a parameter, so the
 * caller supplies the token on every request.
 */
package pl.jalvirel.kioskapp.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT

interface ApiService {
    
    @POST("api/devices/register")
    suspend fun register(@Body request: RegisterRequest): Response<ApiResponse<RegisterResponse>>
    
    @PUT("api/devices/assign-store")
    suspend fun assignStore(
        @Header("Authorization") authorization: String,
        @Body request: AssignStoreRequest
    ): Response<ApiResponse<AssignStoreResponse>>
    
    @PUT("api/devices/settings")
    suspend fun updateSettings(
        @Header("Authorization") authorization: String,
        @Body request: UpdateSettingsRequest
    ): Response<ApiResponse<UpdateSettingsResponse>>
    
    @POST("api/devices/heartbeat")
    suspend fun heartbeat(
        @Header("Authorization") authorization: String,
        @Body request: HeartbeatRequest
    ): Response<ApiResponse<HeartbeatResponse>>
    
    @GET("api/devices/store-info")
    suspend fun getStoreInfo(
        @Header("Authorization") authorization: String
    ): Response<ApiResponse<StoreInfoResponse>>
    
    /**
     * Shares HeartbeatResponse with heartbeat, so both results are parsed into the same type.
     */
    @GET("api/devices/tasks")
    suspend fun getTasks(
        @Header("Authorization") authorization: String
    ): Response<ApiResponse<HeartbeatResponse>>
    
    @POST("api/devices/refresh-token")
    suspend fun refreshToken(
        @Body request: RefreshTokenRequest
    ): Response<ApiResponse<RefreshTokenResponse>>
    
    @GET("api/devices/game-trivia/{version}")
    suspend fun getGameTrivia(
        @Header("Authorization") authorization: String,
        @retrofit2.http.Path("version") version: String
    ): Response<ApiResponse<GameTriviaResponse>>
    
    // Update system endpoints
    @POST("api/devices/check-update")
    suspend fun checkUpdate(
        @Header("Authorization") authorization: String,
        @Body request: CheckUpdateRequest
    ): Response<ApiResponse<CheckUpdateResponse>>
    
    /**
     * Returns the raw body, and Streaming keeps Retrofit from buffering the whole file in memory;
     * a non-null range is sent as an HTTP Range header to fetch only part of the file, while null
     * leaves the header out.
     */
    @GET("api/devices/download-update/{id}")
    @retrofit2.http.Streaming
    suspend fun downloadUpdate(
        @Header("Authorization") authorization: String,
        @retrofit2.http.Path("id") updateId: Int,
        @retrofit2.http.Header("Range") range: String? = null
    ): Response<okhttp3.ResponseBody>
    
    @POST("api/devices/update-status")
    suspend fun reportUpdateStatus(
        @Header("Authorization") authorization: String,
        @Body request: UpdateStatusRequest
    ): Response<ApiResponse<UpdateStatusResponse>>
    
    // Endpoint do wyszukiwania sklepów
    @GET("api/devices/stores/search")
    suspend fun searchStores(
        @Header("Authorization") authorization: String,
        @retrofit2.http.Query("q") query: String
    ): Response<ApiResponse<List<Store>>>
}
