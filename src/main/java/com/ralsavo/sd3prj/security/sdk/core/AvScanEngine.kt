/*
 * Singleton engine that turns package infos, files or document files into AvScanFile entries
 * through a factory, then scans a list of them in batches. The scanner is the cloud one, unless a
 * custom scanner is both set and enabled. startScan holds a mutex for the whole scan, resets the
 * shared result list and file count, calls commit on the factory, then runs the batch loop on the
 * IO dispatcher. Each batch's results go into the shared list and to an optional callback on the
 * main thread. stopScan sets a volatile flag that the loop checks.
 */
package com.ralsavo.sd3prj.security.sdk.core

import android.content.Context
import android.content.pm.PackageInfo
import androidx.documentfile.provider.DocumentFile
import com.ralsavo.sd3prj.security.sdk.util.CommonUtil
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class AvScanEngine private constructor(context: Context, clientId: String, clientSecret: String) {
    @Volatile
    private var isCancelled = false

    private var avScanFileSize = 0
    private val scanMutex = Mutex()
    private val avScanResultTotalList: MutableList<AvScanResult> = mutableListOf()
    /**
     * Returns the live list behind a read-only type, so its contents change while a scan runs.
     */
    val avScanResult: List<AvScanResult>
        get() = avScanResultTotalList

    var enableCustomScanner = false
    private var defaultScanner: AvScanner = AvScannerCloud(
        clientId, clientSecret,
        CommonUtil.getDeviceSSN(context)
    )// default is cloud scan
    var customScanner: AvScanner? = null
    private fun getScanner(): AvScanner {
        if (enableCustomScanner && customScanner != null) {
            return customScanner!!
        }
        return defaultScanner
    }

    internal var avScanFileFactory: AvScanFileFactory = AvScanFileFactory.getInstance(context)
    /**
     * Chooses the factory overload by the target's runtime type; null or any other type yields
     * null.
     */
    suspend fun parse(context: Context, target: Any?): AvScanFile? {
        return withContext(Dispatchers.IO) {
            when (target) {
                is PackageInfo -> avScanFileFactory.parse(context, target)
                is File -> avScanFileFactory.parse(context, target)
                is DocumentFile -> avScanFileFactory.parse(context, target)
                else -> null
            }
        }
    }

    suspend fun startScan(avScanFileList: List<AvScanFile>, updateView:((List<AvScanResult>) -> Unit)?) {
        // A call made while an earlier scan is neither complete nor cancelled is ignored, not
        // queued; after a cancel, it waits until the earlier scan has stopped.
        if (!isScanFinish()){
            return
        }

        scanMutex.withLock {
            // Clears any earlier stopScan so that it does not end the new scan at once.
            isCancelled = false
            avScanFileSize = avScanFileList.size
            avScanResultTotalList.clear()

            avScanFileFactory.commit()

            onScanning(avScanFileList, updateView)
        }
    }

    // scans the files in batches of 10; a cancelled scan stops before the next file is taken
    private suspend fun onScanning(avScanFileList: List<AvScanFile>, updateView:((List<AvScanResult>) -> Unit)?) {
        withContext(Dispatchers.IO) {
            val tasks: MutableList<AvScanFile> = mutableListOf()
            var count: Int
            // The scanner is chosen once per scan, so changing enableCustomScanner during a scan
            // has no effect on that scan.
            val scanner = getScanner()
            val iterator = avScanFileList.iterator()
            do{
                count = 0
                while(count < 10 && iterator.hasNext()) {
                    if(isCancelled) {
                        return@withContext
                    }
                    tasks.add(iterator.next())
                    count++
                }
                // With 23 files, batches of 10, 10 and 3 are scanned, and the fourth pass takes
                // none and ends the loop.
                if (0 >= count ||
                    (count < 10 && isCancelled)) {
                    return@withContext
                }

                val avScanResults = scanner.scan(tasks)
                avScanResultTotalList.addAll(avScanResults)

                // The same list is refilled for every batch, so clearing it keeps earlier files
                // out of the next batch.
                tasks.clear()

                if(updateView != null) {
                    // update a view of scan result
                    withContext(Dispatchers.Main) {
                        // Receives only this batch's results, not the running total in
                        // avScanResult.
                        updateView(avScanResults)
                    }
                }
            }
            while (true)
        }
    }

    fun stopScan() {
        isCancelled = true
    }

    fun isScanFinish(): Boolean {
        // True before any scan and once a scan has ended, whatever number of results it got.
        return (avScanResultTotalList.size == avScanFileSize) || !scanMutex.isLocked || isCancelled
    }

    companion object {
        @Volatile
        private var INSTANCE: AvScanEngine? = null

        fun getInstance(context: Context, clientId: String, clientSecret: String): AvScanEngine{
            // Later calls return the first instance and ignore the context and credentials they
            // pass.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: AvScanEngine(context, clientId, clientSecret).also { INSTANCE = it }
            }
        }
    }
}
