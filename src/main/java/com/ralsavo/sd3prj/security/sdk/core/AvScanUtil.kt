/*
 * Computes SHA-1 digests as uppercase hex for files, content-provider documents and byte arrays,
 * and a digest for the classes.dex entry inside an archive. The file, document and byte-array
 * variants each open a stream and pass it to the private stream hasher, which reads to the end,
 * closes the stream and encodes the 20-byte digest through getHexValue. Caught failures are logged
 * under the SCAN_SDK tag and end in null rather than an exception.
 */
package com.ralsavo.sd3prj.security.sdk.core

import android.content.Context
import android.util.Base64
import android.util.Log
import androidx.documentfile.provider.DocumentFile
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.jar.JarFile
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

object AvScanUtil {

    /**
     * A missing or unreadable file returns null because sha1 is never assigned; the stream hasher
     * closes the stream it is given.
     */
    fun getSha1Value(file: File): String? {
        var sha1: String? = null
        if (file.exists() && file.canRead()) {
            try {
                val fis = FileInputStream(file)
                sha1 = getSha1Value(fis) ?: return null
            } catch (fe: FileNotFoundException) {
                Log.e(
                    "SCAN_SDK",
                    String.format("Get Sha1 failed: %s is not found.", file.absolutePath)
                )
                return null
            }

        }
        return sha1
    }

    fun getSha1Value(context: Context, documentFile: DocumentFile): String? {
        var sha1: String? = null
        if (documentFile.exists() && documentFile.canRead()) {
            try {
                // openInputStream can return null, and the stream hasher then returns null as
                // well.
                val fis = context.contentResolver.openInputStream(documentFile.uri)
                sha1 = getSha1Value(fis) ?: return null
            } catch (fe: FileNotFoundException) {
                Log.e(
                    "SCAN_SDK",
                    String.format("Get Sha1 failed: %s is not found.", documentFile.uri.toString())
                )
                return null
            }

        }
        return sha1
    }

    fun getSha1Value(byteArray: ByteArray): String? {
        // An empty array gives null, not the digest of zero bytes.
        if (byteArray.isEmpty()) {
            return null
        }
        return getSha1Value(ByteArrayInputStream(byteArray))
    }

    /**
     * Reads the stream to its end in 4096-byte chunks and closes it, also when reading fails;
     * yields 40 uppercase hex characters, or null on any error.
     */
    private fun getSha1Value(inputStream: InputStream?): String? {
        if (inputStream == null) return null
        try {
            //Get MessageDigest instance
            val digest = MessageDigest.getInstance("SHA1")
            digest.reset()

            //Buffer for reading the stream
            val buffer = ByteArray(4096)

            //Update sha1 with input to calculate hash
            var length: Int
            // read returns -1 at end of stream, which ends the loop; only the first length bytes
            // of the buffer are new on each pass.
            while (inputStream.read(buffer).also { length = it } > 0) {
                digest.update(buffer, 0, length)
            }

            inputStream.close()

            //get digest value in 160 bit hex
            return getHexValue(digest.digest())
        } catch (ex: Exception) {
            ex.printStackTrace()
            Log.e(
                "SCAN_SDK",
                "Get Sha1 failed: stream"
            )
            // This closes the stream on the failure path too; runCatching discards any error
            // thrown by close.
            runCatching { inputStream.close() }
        }
        return null
    }

    /**
     * The method first reads the Base64 SHA1-Digest that the JAR manifest records for classes.dex
     * and re-encodes it as hex. Any exception, such as a null manifest or a missing digest value,
     * falls back to hashing the entry itself.
     */
    fun getDexSha1Value(file: File?): String? {

        if (file == null || !file.exists() || !file.canRead()) {
            return null
        }
        return try {
            val jar = JarFile(file)
            // use closes the JarFile once the attributes are read. A manifest without a
            // classes.dex section returns null here, without trying the fallback.
            val classesDexAttr = jar.use { it.manifest.getAttributes("classes.dex") } ?: return null
            val sha1Digest = classesDexAttr.getValue("SHA1-Digest")
            getHexValue(Base64.decode(sha1Digest.toByteArray(StandardCharsets.UTF_8), Base64.DEFAULT))
        } catch (e: Exception) {
            // Fall back to hashing the classes.dex entry itself
            try {
                // The archive is reopened for the fallback; if it has no classes.dex entry,
                // control leaves the use block and returns null.
                JarFile(file).use { zipFile ->
                    val entry = zipFile.getEntry("classes.dex")
                    if (entry != null) {
                        val inputStream = zipFile.getInputStream(entry)
                        val sha1Value = getSha1Value(inputStream)
                        inputStream.close()
                        return sha1Value
                    }
                }
            } catch (e1: Exception) {
                Log.e(
                    "SCAN_SDK",
                    String.format("Get Dex Sha1 failed: %s.", file.absolutePath)
                )
            }
            return null
        }
    }

    /**
     * Steps through the document's zip entries until one is named classes.dex, ignoring case.
     * ZipInputStream reads only the current entry's data until nextEntry, so the hash covers
     * classes.dex alone. Unlike the File variant, no manifest is consulted.
     */
    fun getDexSha1Value(context: Context, documentFile: DocumentFile?): String? {
        if (documentFile == null || !documentFile.exists() || !documentFile.canRead()) {
            return null
        }

        var zipInputStream: ZipInputStream? = null
        try {
            val inputStream = context.contentResolver.openInputStream(documentFile.uri)
            zipInputStream = ZipInputStream(inputStream)
            var zipEntry: ZipEntry? = zipInputStream.nextEntry
            while (zipEntry != null && !zipEntry.name.equals("classes.dex", true)) {
                zipEntry = zipInputStream.nextEntry
            }
            if (zipEntry == null) {
                try {
                    zipInputStream.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                return null
            }
            // getSha1Value already closes zipInputStream, so the close below repeats it and any
            // IOException it throws is only printed.
            val sha1Value = getSha1Value(zipInputStream)
            try {
                zipInputStream.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return sha1Value
        } catch (e: Exception) {
            Log.e(
                "SCAN_SDK",
                String.format("Get Dex Sha1 failed: %s.", documentFile.uri.toString())
            )
        }
        // This is reached only after the catch, and closes the stream if it was opened before the
        // failure.
        if (zipInputStream != null) {
            try {
                zipInputStream.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return null
    }

    
    
    /**
     * Each byte becomes two characters, high nibble first, so 0x3F gives "3F". The byte -1 is
     * masked to 0xFF and gives "FF"; without the mask the sign bit would produce a negative index.
     */
    private fun getHexValue(array: ByteArray?): String? {
        if (array == null || array.isEmpty()) {
            return null
        }
        val hex = "0123456789ABCDEF".toCharArray()
        val hexChars = CharArray(array.size * 2)

        var x: Int
        var i = 0
        while (i < array.size) {
            x = array[i].toInt() and 0xFF
            hexChars[i * 2] = hex[x ushr 4]
            hexChars[1 + i * 2] = hex[x and 0xF]
            i++
        }
        return String(hexChars)
    }
}
