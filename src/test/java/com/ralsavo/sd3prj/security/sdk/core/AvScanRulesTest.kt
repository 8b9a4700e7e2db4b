/*
 * Covers rules behind the engine that need no server: one engine per process, a device id
 * generated once and stored, AvScanResult's ordering and malware check, AvScanType lookup by
 * display name and by id, and the hashes AvScanUtil computes. Results are built directly by
 * result, and fixtures are written into the cache directory.
 */
package com.ralsavo.sd3prj.security.sdk.core

import android.content.Context
import android.util.Base64
import com.ralsavo.sd3prj.security.sdk.core.AvScanFile.FileType
import com.ralsavo.sd3prj.security.sdk.util.CommonUtil
import com.ralsavo.sd3prj.security.sdk.util.Constants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import java.util.Random
import java.util.jar.Attributes
import java.util.jar.JarOutputStream
import java.util.jar.Manifest
import java.util.zip.ZipEntry

@RunWith(RobolectricTestRunner::class)
class AvScanRulesTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * The given name becomes the app name used in sorting. The file name and path are derived from
     * it, and every hash is null.
     */
    private fun result(type: FileType, name: String, verdict: AvScanType) = AvScanResult(
        AvScanFile(type, "$name.bin", "", name, null, "/$type/$name", "", null, null, null, 0, 0), verdict, null, 0
    )

    /** This process's open handles on [file], as /proc/self/fd lists them. */
    private fun openHandles(file: File): Int {
        // Each entry in /proc/self/fd is a link to an open file, so the count is the number of
        // handles this process holds on the file.
        val path = file.toPath().toRealPath()
        return File("/proc/self/fd").listFiles()!!.count { runCatching { Files.readSymbolicLink(it.toPath()) }.getOrNull() == path }
    }

    @Test
    fun keepsOneEngineAndOneDeviceId() {
        // A second call with other credentials must return the same engine.
        assertSame(AvScanEngine.getInstance(context, "id", "secret"), AvScanEngine.getInstance(context, "x", "y"))
        val prefs = context.getSharedPreferences(Constants.PREF_CATEGORY, Context.MODE_PRIVATE)
        // Clearing preferences makes the next call generate a new device id.
        prefs.edit().clear().commit()
        val id = CommonUtil.getDeviceSSN(context)
        // The id must be 40 uppercase hex characters.
        assertTrue(id, id.matches(Regex("[0-9A-F]{40}")))
        // It is stored under PREF_DEVICE_SSN and returned unchanged on the next call.
        assertEquals(id, prefs.getString(Constants.PREF_DEVICE_SSN, null))
        assertEquals(id, CommonUtil.getDeviceSSN(context))
    }

    @Test
    fun sortsMalwareFirstThenAppsThenFilesByName() {
        // CLEAN and WHITE count as not malware; SUSPICIOUS counts as malware.
        assertFalse(result(FileType.FILE, "a", AvScanType.CLEAN).isMalware())
        assertFalse(result(FileType.FILE, "a", AvScanType.WHITE).isMalware())
        assertTrue(result(FileType.FILE, "a", AvScanType.SUSPICIOUS).isMalware())

        val results = listOf(
            result(FileType.FILE, "b", AvScanType.CLEAN),
            result(FileType.PACKAGE_INFO, "Zed", AvScanType.CLEAN),
            result(FileType.DOCUMENT_FILE, "a", AvScanType.WHITE),
            result(FileType.FILE, "virus", AvScanType.TROJAN),
            result(FileType.PACKAGE_INFO, "Alpha", AvScanType.CLEAN),
            result(FileType.DOCUMENT_FILE, "spy", AvScanType.SUSPICIOUS)
        )
        // Sorting both the list and its reverse shows the order does not depend on the input
        // order.
        for (input in listOf(results, results.reversed())) {
            val sorted = input.sorted().map { it.avScanFile.appName }
            // The two malware results come first, in either order between them.
            assertEquals(setOf("virus", "spy"), sorted.take(2).toSet())
            // Apps follow, by app name (Alpha before Zed), then files by name whatever their kind,
            // so the WHITE document "a" comes before the FILE "b".
            assertEquals(listOf("Alpha", "Zed", "a", "b"), sorted.drop(2))
        }
        // A large scan's results sort too: a list on which an inconsistent comparison is caught
        val many = (0 until 200).map { result(FileType.entries[it % 3], "n$it", AvScanType.entries[it % 7]) }
        val sorted = many.shuffled(Random(33)).sorted()
        // After the leading malware block, no malware result may appear.
        assertTrue(sorted.dropWhile { it.isMalware() }.none { it.isMalware() })
    }

    @Test
    fun parsesTypesByDisplayNameAndId() {
        // Lookup by display name matches "Remote Control" exactly; lowercase "trojan" finds
        // nothing and falls back to CLEAN.
        assertEquals(AvScanType.REMOTE_CONTROL, AvScanType.parse("Remote Control"))
        assertEquals(AvScanType.CLEAN, AvScanType.parse("trojan"))
        // Lookup by id maps these values to VIRUS and PUA; 3 matches no id and gives CLEAN.
        assertEquals(AvScanType.VIRUS, AvScanType.parse(0x00000008))
        assertEquals(AvScanType.PUA, AvScanType.parse(0x00000080))
        assertEquals(AvScanType.CLEAN, AvScanType.parse(0x00000003))
    }

    @Test
    fun hashesBytesAndFindsDexDigests() {
        // Hashes come back as uppercase hex.
        assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", AvScanUtil.getSha1Value("abc".toByteArray()))
        // Empty input and a missing file give null, not the hash of nothing.
        assertNull(AvScanUtil.getSha1Value(ByteArray(0)))
        assertNull(AvScanUtil.getSha1Value(File(context.cacheDir, "missing.bin")))

        // The manifest's digest is taken as it stands, not the digest of the entry's bytes
        val listed = MessageDigest.getInstance("SHA-1").digest("listed".toByteArray())
        val manifest = Manifest().apply {
            mainAttributes[Attributes.Name.MANIFEST_VERSION] = "1.0"
            entries["classes.dex"] = Attributes().apply { putValue("SHA1-Digest", Base64.encodeToString(listed, Base64.NO_WRAP)) }
        }
        val apk = File(context.cacheDir, "signed.apk")
        JarOutputStream(apk.outputStream(), manifest).use {
            it.putNextEntry(ZipEntry("classes.dex"))
            it.write("dex".toByteArray())
        }
        // The expected value is the hash of "listed", which can only come from the manifest.
        assertEquals(sha1Hex("listed".toByteArray()), AvScanUtil.getDexSha1Value(apk))
        // With no manifest, the entry itself is hashed; neither lookup leaves the archive open
        val plain = apkLike(File(context.cacheDir, "plain.apk"), "dex".toByteArray())
        assertEquals(sha1Hex("dex".toByteArray()), AvScanUtil.getDexSha1Value(plain))
        // Neither archive may stay open after its lookup.
        assertEquals(0 to 0, openHandles(apk) to openHandles(plain))
    }
}
