/*
 * Sends a batch of file descriptors to the cloud lookup and turns the answers into scan results.
 * getCASResult serialises the batch once with the shared Gson and builds a Retrofit client whose
 * interceptor signs that exact JSON. It then posts the batch on the IO dispatcher and maps each
 * verdict back to its file through the SparseArray keyed by request id. Any failure is logged and
 * rethrown, so no partial list is returned.
 */
package com.ralsavo.sd3prj.security.sdk.api

import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.util.SparseArray
import com.ralsavo.sd3prj.security.sdk.api.APIRetrofit.AvRequest
import com.ralsavo.sd3prj.security.sdk.api.APIRetrofit.AvRequestData
import com.ralsavo.sd3prj.security.sdk.core.AvScanFile
import com.ralsavo.sd3prj.security.sdk.core.AvScanResult
import com.ralsavo.sd3prj.security.sdk.core.AvScanType
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

internal class APIService(
    private val clientId: String,
    private val clientSecret: String,
    private val deviceSSN: String
){
    // Signs and sends the same JSON: the signature is computed over what the converter writes
    private val gson: Gson = GsonBuilder().disableHtmlEscaping().create()

    /**
     * Callers get one AvScanResult per verdict in the response, in response order, rather than one
     * per request sent.
     */
    suspend fun getCASResult(avRequestArray: Array<AvRequest>, avScanFileSparseArray: SparseArray<AvScanFile>): ArrayList<AvScanResult> = withContext(Dispatchers.IO) {
        val resultList = ArrayList<AvScanResult>()
        val requestData = AvRequestData(avRequestArray)
        try {
            val requestString = gson.toJson(requestData)
            val avScanAPIRetrofit = getAvScanAPIRetrofit(getRequestInterceptor(requestString))
            val response = avScanAPIRetrofit.getCASResult(deviceSSN,requestData)
            if (response.isSuccessful) {
                val responseData =
                    response.body() ?: throw Exception("Response body is null")
                responseData.data.forEach {
                    // A verdict id with no entry in the SparseArray yields null, which is passed
                    // into AvScanResult as is.
                    val avScanFile = avScanFileSparseArray[it.id]
                    var avScanType: AvScanType = AvScanType.CLEAN
                    var vName: String? = null
                    // A verdict counts only if its id is non-negative, its name is non-empty, sens
                    // is at most 2 and sev is at least 1. For example, sens 3 leaves the file
                    // CLEAN with a null name.
                    if (it.id >= 0 && !TextUtils.isEmpty(it.vname) && it.sens <= 2 && it.sev >= 1) {
                        // Virus names have four dot-separated parts: type, OS, name and a suffix
                        val vNameSplit = it.vname?.split(".")?.toTypedArray()
                        // A name with any other number of parts keeps the CLEAN default and a null
                        // name.
                        if (vNameSplit?.size == 4) {
                            val type = vNameSplit[0]
                            val os = vNameSplit[1]
                            vName = vNameSplit[2]
                            // Only AndroidOS names, or the Test.File pair, are accepted, both
                            // compared ignoring case. For example, Trojan.AndroidOS.X.a passes
                            // Trojan to AvScanType.parse and keeps the name X, while
                            // Trojan.Win32.X.a is dropped with its name cleared.
                            if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(os) && !TextUtils.isEmpty(
                                    vName
                                ) &&
                                (os.equals("AndroidOS", true) || (type.equals(
                                    "Test",
                                    true
                                ) && os.equals("File", true)))
                            ) {
                                avScanType = AvScanType.parse(type)
                            } else {
                                vName = null
                            }
                        }
                    }
                    resultList.add(AvScanResult(avScanFile, avScanType, vName, System.currentTimeMillis()))
                }
            } else {
                // A non-success status throws with the error body text as its message, which may
                // be null.
                val errorMessage = response.errorBody()?.charStream()?.readText()
                throw Exception(errorMessage)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // A failed or cancelled query fails the scan: unscanned files are not reported clean
            throw e
        }
        return@withContext resultList
    }
    
    internal fun getAvScanAPIRetrofit(requestInterceptor: Interceptor) : APIRetrofit {
        // Reads time out after 5 seconds and writes after 15. The logging interceptor is added
        // first, so it logs each request before the signing headers are attached.
        val client: OkHttpClient = OkHttpClient.Builder()
            .readTimeout(5L, TimeUnit.SECONDS)
            .writeTimeout(15L, TimeUnit.SECONDS)
            .addInterceptor(getLoggingInterceptor())
            .addInterceptor(requestInterceptor)
            .build()

        val retrofit: Retrofit = Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create(gson))
            .client(client)
            .baseUrl(System.getProperty("cas.url", "https://cas.cloud.vendor.example"))
            .build()

        return retrofit.create(APIRetrofit::class.java)
    }

    private fun getLoggingInterceptor(): HttpLoggingInterceptor {
        val loggingInterceptor: HttpLoggingInterceptor = HttpLoggingInterceptor(object :
            HttpLoggingInterceptor.Logger {
            override fun log(message: String) {
                Log.d("VENDOR_SDK", message)
            }
        })
        loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
        return loggingInterceptor
    }

    // Signs each request with the body's MD5 and an HMAC-SHA1 over method, MD5, content type and timestamp
    internal fun getRequestInterceptor(reqString: String) = Interceptor { chain ->
        val currentTime = (System.currentTimeMillis() / 1000)
        // Content-MD5 is the Base64 MD5 of reqString encoded as UTF-8. It matches the sent body
        // only while the converter's output equals that string.
        val md5 = MessageDigest.getInstance("MD5")
        val md5Base64 = Base64.encodeToString(md5.digest(reqString.toByteArray()), Base64.NO_WRAP)
        val sha1Hmac = Mac.getInstance("HmacSHA1")
        val secretKey = SecretKeySpec(
            clientSecret.toByteArray(),
            "HmacSHA1"
        )
        sha1Hmac.init(secretKey)
        // For a timestamp T, the signed text is four lines: POST, the Base64 MD5, application/json
        // and T, with no trailing newline.
        val sha1HmacSign = "POST\n$md5Base64\napplication/json\n$currentTime"
        val digest = sha1Hmac.doFinal(sha1HmacSign.toByteArray())
        // The header takes the form SIGV1 clientId:Base64(HMAC).
        val auth = "SIGV1 $clientId:" + Base64.encodeToString(digest, Base64.NO_WRAP)
        chain.proceed(
            chain.request().newBuilder().header("Content-MD5", md5Base64)
                .header("Timestamp", currentTime.toString())
                .header("Authorization", auth).build()
        )
    }
}
