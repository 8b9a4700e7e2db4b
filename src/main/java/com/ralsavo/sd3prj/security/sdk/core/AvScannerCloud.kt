/*
 * Scans files through a remote service. Each file becomes a request that carries its digests,
 * names, size and source and is tagged with the file's list index. The same index keys a
 * SparseArray back to the file, and that array is passed to getCASResult together with the
 * requests.
 */
package com.ralsavo.sd3prj.security.sdk.core

import android.util.SparseArray
import com.ralsavo.sd3prj.security.sdk.api.APIRetrofit.AvRequest
import com.ralsavo.sd3prj.security.sdk.api.APIService

class AvScannerCloud(private val clientId: String, private val clientSecret: String, private val deviceSSN: String) : AvScanner {

    override suspend fun scan(avScanFileList: List<AvScanFile>): List<AvScanResult> {
        val avRequestList = ArrayList<AvRequest>()
        val avScanFileSparseArray = SparseArray<AvScanFile>()
        // A new APIService is built from the stored credentials on every scan call.
        APIService(clientId, clientSecret, deviceSSN).apply {
            for (index in avScanFileList.indices) {
                val file = avScanFileList[index]
                val request = AvRequest(index, file.sha1, file.dexSha1, file.sigSha1, file.packageName,
                        file.fileName, 5, file.size, file.appName, file.source)
                avRequestList.add(request)
                avScanFileSparseArray.put(index, file)
            }

            return getCASResult(avRequestList.toTypedArray(), avScanFileSparseArray)
        }
    }
}
