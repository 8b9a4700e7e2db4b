/*
 * Defines the Retrofit contract for one cloud lookup. It is a JSON POST to a per-device path that
 * sends an array of file descriptors and gets back an array of verdicts, matched to the files by
 * id.
 */
package com.ralsavo.sd3prj.security.sdk.api

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path

internal interface APIRetrofit {

    /**
     * Returning Response rather than the bare body means HTTP error statuses do not throw here;
     * the caller checks isSuccessful itself.
     */
    @Headers("Content-Type: application/json")
    @POST("/cas_api/v2/users/{deviceSSN}/queries")
    suspend fun getCASResult(
        @Path("deviceSSN") deviceSSN: String,
        @Body requestBody: AvRequestData
    ): Response<AvResponseData>

    /**
     * Data classes compare array properties by reference, so equality and hashing here go by
     * element contents and order.
     */
    data class AvRequestData(val data: Array<AvRequest>) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as AvRequestData
            if (!data.contentEquals(other.data)) return false
            return true
        }

        override fun hashCode(): Int = data.contentHashCode()
    }

    data class AvRequest(
        val id: Int,
        val sha1: String?,
        val dexsha1: String?,
        val sigsha1: String?,
        val pgkname: String?,
        val fname: String,
        val ftype: Int,
        val fsize: Long,
        val app: String?,
        val src: String
    )

    data class AvResponseData(val data: Array<AvResponse>) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as AvResponseData
            if (!data.contentEquals(other.data)) return false
            return true
        }

        override fun hashCode(): Int = data.contentHashCode()
    }

    /**
     * id matches AvRequest.id; APIService reads sens and sev as numeric thresholds.
     */
    data class AvResponse(val id: Int, val vname: String?, val sens: Int, val sev: Int)
}
