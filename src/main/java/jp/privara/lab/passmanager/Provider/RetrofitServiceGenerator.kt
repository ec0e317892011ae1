/*
 * Builds a Retrofit implementation of the given interface for one base URL, using a default OkHttp
 * client and Gson for bodies.
 */
package jp.privara.lab.passmanager.Provider

import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit2簡易ジェネレーター
 */
class RetrofitServiceGenerator {
    companion object {

        @Throws(KeyStoreException::class, NoSuchAlgorithmException::class)
        fun <T> simpleCreateService(baseUrl: String, endpoint: Class<T>): T {
            val builder = OkHttpClient.Builder()
            // A new client is built per call, with no interceptors or settings beyond OkHttp
            // defaults.
            val client = builder.build()
            return Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(endpoint)
        }
    }

}
