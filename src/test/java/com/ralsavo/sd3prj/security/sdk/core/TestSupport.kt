package com.ralsavo.sd3prj.security.sdk.core

import android.os.Looper
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.concurrent.thread

fun sha1Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") { "%02X".format(it) }

/** An APK-like zip holding only a classes.dex with the given bytes. */
fun apkLike(file: File, dex: ByteArray): File {
    ZipOutputStream(file.outputStream()).use {
        it.putNextEntry(ZipEntry("classes.dex"))
        it.write(dex)
    }
    return file
}

/**
 * Runs [block] off Robolectric's main thread, idling the main looper until it ends, so that the
 * engine's withContext(Dispatchers.Main) is served as on a device.
 */
fun runOffMain(block: suspend () -> Unit) {
    var error: Throwable? = null
    val worker = thread { try { runBlocking { block() } } catch (e: Throwable) { error = e } }
    while (worker.isAlive) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    error?.let { throw it }
}
