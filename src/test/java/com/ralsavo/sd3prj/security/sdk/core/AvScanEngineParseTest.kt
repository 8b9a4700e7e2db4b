/*
 * Checks what the engine's parse gives for each kind of target: an installed package, a plain file
 * and a DocumentFile, field by field, against hashes computed here with sha1Hex. It also drives
 * the factory's reuse rules by rewriting one file with chosen sizes and times. It then checks that
 * a scan commits the cache and that a factory rebuilt through reflection reads it back. Targets
 * the engine cannot scan, including an object type it does not handle, must give null.
 */
package com.ralsavo.sd3prj.security.sdk.core

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import androidx.documentfile.provider.DocumentFile
import com.ralsavo.sd3prj.security.sdk.core.AvScanFile.FileType
import com.ralsavo.sd3prj.security.sdk.util.Constants
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AvScanEngineParseTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val engine = AvScanEngine.getInstance(context, "id", "secret")
    private val dir = context.cacheDir
    /**
     * These bytes become the classes.dex entry of each APK-like fixture, so the expected dex hash
     * is their SHA-1.
     */
    private val dex = "dex\n035".toByteArray()

    /**
     * engine.parse suspends and takes any target, so each call is run to completion here.
     */
    private fun parse(target: Any?) = runBlocking { engine.parse(context, target) }

    @Test
    fun parsesInstalledApp() {
        val apk = apkLike(File(dir, "demo.apk"), dex)
        val info = PackageInfo().apply {
            packageName = "com.example.demo"
            versionName = "1.2"
            lastUpdateTime = 1234L
            @Suppress("DEPRECATION")
            signatures = arrayOf(Signature(byteArrayOf(1, 2, 3)))
            applicationInfo = ApplicationInfo().apply {
                packageName = "com.example.demo"
                sourceDir = apk.path
                nonLocalizedLabel = "Demo"
            }
        }
        // Robolectric's package manager stores this installer, and the factory reads it back as
        // the item's source.
        @Suppress("DEPRECATION")
        context.packageManager.setInstallerPackageName("com.example.demo", "com.android.vending")

        val item = parse(info)!!
        assertEquals(FileType.PACKAGE_INFO, item.fileType)
        assertEquals(listOf("demo.apk", "com.example.demo", "Demo", "1.2", apk.path, "com.android.vending"),
            listOf(item.fileName, item.packageName, item.appName, item.version, item.path, item.source))
        assertEquals(sha1Hex(apk.readBytes()), item.sha1)
        // The fixture zip has no manifest, so the dex hash is taken from the entry's own bytes.
        assertEquals(sha1Hex(dex), item.dexSha1)
        assertEquals(sha1Hex(byteArrayOf(1, 2, 3)), item.sigSha1)
        // The item's time is the package's lastUpdateTime of 1234, not the APK file's modification
        // time.
        assertEquals(apk.length() to 1234L, item.size to item.lastModified)
    }

    @Test
    fun parsesFile() {
        val file = File(dir, "note.txt").apply { writeText("hello") }
        val item = parse(file)!!
        assertEquals(FileType.FILE, item.fileType)
        assertEquals(listOf("note.txt", "", "", null, file.absolutePath, ""),
            listOf(item.fileName, item.packageName, item.appName, item.version, item.path, item.source))
        assertEquals(sha1Hex("hello".toByteArray()), item.sha1)
        // A text file holds no classes.dex and the factory hashes no signature for files, so both
        // hashes are null.
        assertNull(item.dexSha1)
        assertNull(item.sigSha1)
        assertEquals(5L to file.lastModified(), item.size to item.lastModified)
    }

    @Test
    fun parsesDocument() {
        val apk = apkLike(File(dir, "doc.apk"), dex)
        val document = DocumentFile.fromFile(apk)
        val item = parse(document)!!
        assertEquals(FileType.DOCUMENT_FILE, item.fileType)
        assertEquals(listOf("doc.apk", document.uri.toString()), listOf(item.fileName, item.path))
        assertEquals(sha1Hex(apk.readBytes()), item.sha1)
        assertEquals(sha1Hex(dex), item.dexSha1)
        assertEquals(apk.length() to apk.lastModified(), item.size to item.lastModified)
    }

    /** A factory made now, from this test's context, as a new process makes it. */
    private fun newFactory() {
        // Clearing the private singleton makes getInstance build a fresh factory, which loads its
        // map from preferences.
        AvScanFileFactory::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        engine.avScanFileFactory = AvScanFileFactory.getInstance(context)
    }

    @Test
    fun reusesUnchangedItemsAndCommitsTheCache() {
        newFactory()
        // The time is fixed so that the later rewrites control exactly which of size and time
        // changes.
        val file = File(dir, "cached.bin").apply { writeText("one"); setLastModified(1_000_000L) }
        val first = parse(file)!!
        // Unchanged size and time return the very same object, not an equal copy.
        assertSame(first, parse(file))

        // "three" is 5 bytes against 3 for "one", so the size check misses even though the time is
        // reset to the same value.
        file.writeText("three")
        file.setLastModified(1_000_000L)
        assertEquals(sha1Hex("three".toByteArray()), parse(file)!!.sha1)

        // Same 5-byte size, but the new time forces a miss and a fresh hash.
        file.writeText("threE")
        file.setLastModified(2_000_000L)
        assertEquals(sha1Hex("threE".toByteArray()), parse(file)!!.sha1)

        // An empty scan is enough to make the engine commit the factory's map to preferences.
        runBlocking { engine.startScan(emptyList(), null) }
        val saved = context.getSharedPreferences(Constants.PREF_CATEGORY, Context.MODE_PRIVATE)
            .getString(Constants.PREF_SCAN_CACHE, null)!!
        assertTrue(saved.contains(file.absolutePath))

        // Same size and time, other bytes: the committed item is taken, not hashed again
        file.writeText("THREE")
        file.setLastModified(2_000_000L)
        // The rebuilt factory reads the committed record. Size 5 and time 2_000_000 match it, so
        // the old hash of "threE" comes back.
        newFactory()
        assertEquals(sha1Hex("threE".toByteArray()), parse(file)!!.sha1)
    }

    @Test
    fun givesNullForWhatCannotBeScanned() {
        val missing = File(dir, "missing.bin")
        // This package has application info but no sourceDir.
        val noSource = PackageInfo().apply { applicationInfo = ApplicationInfo() }
        // A String, a package with no application info, the package above, a missing file, a
        // directory, and documents over a missing file and over a directory must each give null.
        listOf("text", PackageInfo(), noSource, missing, dir, DocumentFile.fromFile(missing), DocumentFile.fromFile(dir))
            .forEach { assertNull(it.toString(), parse(it)) }
    }
}
