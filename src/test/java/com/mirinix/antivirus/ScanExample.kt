package com.mirinix.antivirus

import com.ralsavo.sd3prj.security.sdk.core.AvScanEngine
import com.ralsavo.sd3prj.security.sdk.core.runOffMain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * The SDK's example, under Robolectric as its Android host: scans every file of the folder
 * given as -Dscan.dir as an app does, and prints each verdict. Run it by the README's command.
 */
@RunWith(RobolectricTestRunner::class)
class ScanExample {
    @Test
    fun scanFolder() {
        val context = RuntimeEnvironment.getApplication()
        val engine = AvScanEngine.getInstance(context, CLIENT_ID, CLIENT_SECRET)
        runOffMain {
            val items = File(System.getProperty("scan.dir")).listFiles()!!.mapNotNull { engine.parse(context, it) }
            engine.startScan(items) { batch -> println("Scanned a batch of ${batch.size}") }
        }
        for (result in engine.avScanResult.sorted()) {
            println("${result.avScanFile.fileName}\t${result.avScanType.displayName}\t${result.malwareName ?: ""}")
        }
    }
}
