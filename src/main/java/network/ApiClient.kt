package network

import com.dravinex.camera.api.ApiService
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The backend's REST client. Its address is the "backend.url" setting, shared with the socket.
 */
object ApiClient {
    @JvmField
    val BASE_URL: String = System.getProperty("backend.url", "https://api.service.example/")

    @JvmField
    val apiService: ApiService = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ApiService::class.java)
}
