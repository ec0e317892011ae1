/*
 * Declares the single GET call, whose response Retrofit delivers as a ServiceList.
 */
package jp.privara.lab.passmanager.API

import retrofit2.Call
import retrofit2.http.GET

interface ServiceListApiService {

    @GET("SCRIPT_DEPLOYMENT_ID/exec")
    fun get(): Call<ServiceList>
}
