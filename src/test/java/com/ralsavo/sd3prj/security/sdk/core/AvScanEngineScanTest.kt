/*
 * Runs the engine's scan path end to end against a CasServer on a local port, whose answers come
 * from a signature file written per test, or against a custom scanner set on the engine. The tests
 * cover batches of ten with callbacks on the main looper, stopping a scan, a new scan started
 * while a stopped one is still inside the scanner, a refused request, and how each reply's virus
 * name is read. The engine is a shared singleton, so tearDown stops the server and turns the
 * custom scanner off again.
 */
package com.ralsavo.sd3prj.security.sdk.core

import android.content.Context
import android.os.Looper
import com.ralsavo.sd3prj.security.sdk.core.AvScanType.CLEAN
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.CasServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AvScanEngineScanTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val engine = AvScanEngine.getInstance(context, "id", "secret")
    private val dir = context.cacheDir
    private var server: CasServer? = null

    @After
    fun tearDown() {
        server?.stop()
        engine.enableCustomScanner = false
    }

    /** Starts the stand-in on these signature lines and points the SDK at it. */
    private fun serve(lines: List<String>, secret: String = "secret") {
        val signatures = File(dir, "signatures.txt").apply { writeText(lines.joinToString("\n")) }
        // Port 0 lets the system pick a free port; server.port reads the one actually bound.
        server = CasServer(0, signatures, "id", secret).start()
        System.setProperty("cas.url", "http://127.0.0.1:${server!!.port}")
    }

    /** Files that each hold their own name, parsed by the engine. */
    private fun items(names: Collection<String>) = names.map { name ->
        runBlocking { engine.parse(context, File(dir, name).apply { writeText(name) })!! }
    }

    /**
     * Each fixture holds its own name, so the SHA-1 of the name is the file's hash. The server
     * upper-cases keys, so lowercase hex still matches. The verdict part is the name, sens and sev
     * columns.
     */
    private fun line(name: String, verdict: String) = "${sha1Hex(name.toByteArray()).lowercase()} $verdict"

    private fun scan(items: List<AvScanFile>, updateView: ((List<AvScanResult>) -> Unit)? = null): Map<String, Pair<AvScanType, String?>> {
        // runOffMain keeps the main looper idling, so the engine's switch to the main dispatcher
        // for updateView can run.
        runOffMain { engine.startScan(items, updateView) }
        return engine.avScanResult.associate { it.avScanFile.fileName to (it.avScanType to it.malwareName) }
    }

    private fun useScanner(scan: suspend (List<AvScanFile>) -> List<AvScanResult>) {
        engine.customScanner = object : AvScanner {
            override suspend fun scan(avScanFileList: List<AvScanFile>) = scan(avScanFileList)
        }
        engine.enableCustomScanner = true
    }

    @Test
    fun scansInSignedBatchesOfTen() {
        // Thirteen files: the expected batches are 10 and 3. The name with &, = and quotes checks
        // that such characters survive the request body.
        val names = (1..12).map { "file$it.bin" } + "a=b&c<'>.apk"
        serve(listOf(line("file2.bin", "Trojan.AndroidOS.FakeBank.a 1 3"), line("a=b&c<'>.apk", "Spyware.AndroidOS.Spy.b 2 2")))
        val batches = mutableListOf<Int>()
        val results = scan(items(names)) {
            // Every batch callback must arrive on the main looper.
            assertTrue(Looper.myLooper() == Looper.getMainLooper())
            batches.add(it.size)
        }
        assertEquals(listOf(10, 3), batches)
        // From "Trojan.AndroidOS.FakeBank.a" the expected type is TROJAN and the expected malware
        // name is the third dot-separated part.
        assertEquals(AvScanType.TROJAN to "FakeBank", results["file2.bin"])
        assertEquals(AvScanType.SPYWARE to "Spy", results["a=b&c<'>.apk"])
        // The other 11 of the 13 files have no line, so they must come back clean with no name.
        assertEquals(11, results.values.count { it == CLEAN to null })
    }

    @Test
    fun stopScanSendsNoFurtherBatch() {
        var batches = 0
        // This scanner stops the scan while it handles the first batch. Of 25 items, which would
        // be batches of 10, 10 and 5, only that first batch may reach the scanner.
        useScanner { list ->
            batches++
            engine.stopScan()
            list.map { AvScanResult(it, CLEAN, null, 0) }
        }
        scan(items((1..25).map { "stop$it.bin" }))
        assertEquals(1, batches)
        assertTrue(engine.isScanFinish())
    }

    @Test
    fun startAfterStopWaitsForTheStoppedScan() {
        val old = items((1..20).map { "old$it.bin" })
        val new = items(listOf("new1.bin", "new2.bin"))
        // entered signals that the old scan is inside the scanner, release lets it return, and
        // newScanned records that the new scan reached the scanner.
        val (entered, release, newScanned) = List(3) { CompletableDeferred<Unit>() }
        useScanner { list ->
            if (list.first() in old) { entered.complete(Unit); release.await() } else newScanned.complete(Unit)
            list.map { AvScanResult(it, CLEAN, null, 0) }
        }
        // The IO dispatcher lets both scans and the waits here run on separate threads.
        runBlocking(Dispatchers.IO) {
            val first = launch { engine.startScan(old, null) }
            entered.await()
            engine.stopScan()
            val second = launch { engine.startScan(new, null) }
            // The wait is bounded so the test goes on even if the new scan is held until the
            // stopped one leaves the scanner.
            withTimeoutOrNull(500) { newScanned.await() }
            release.complete(Unit)
            joinAll(first, second)
        }
        // The stopped scan's batch must leave no results; only the two new files remain.
        assertEquals(listOf("new1.bin", "new2.bin"), engine.avScanResult.map { it.avScanFile.fileName })
    }

    @Test
    fun customScannerReplacesTheCloud() {
        // No server is started here, so any request to the cloud would fail; the results must come
        // from this scanner alone.
        useScanner { list -> list.map { AvScanResult(it, AvScanType.SUSPICIOUS, "Local", 0) } }
        val results = scan(items(listOf("custom1.bin", "custom2.bin")))
        assertEquals(setOf(AvScanType.SUSPICIOUS to "Local"), results.values.toSet())
    }

    @Test
    fun refusedRequestFailsTheScanAndTheNextOneRuns() {
        val signatures = listOf(line("refused.bin", "Trojan.AndroidOS.FakeBank.a 1 3"))
        // The server signs with another secret, so its HMAC differs from the engine's and every
        // request gets a 401.
        serve(signatures, secret = "another secret")
        val refused = items(listOf("refused.bin", "other.bin"))
        val error = runCatching { scan(refused) }.exceptionOrNull()
        // The engine's error must carry the server's "signature mismatch" reply.
        assertTrue(error.toString(), error?.message?.contains("signature mismatch") == true)
        // The failed scan must leave no results behind.
        assertTrue(engine.avScanResult.isEmpty())

        server?.stop()
        serve(signatures)
        // With the right secret, the same items scan again, so a failed scan must not keep the
        // engine from running the next one.
        assertEquals(mapOf("refused.bin" to (AvScanType.TROJAN to "FakeBank"), "other.bin" to (CLEAN to null)), scan(refused))
    }

    @Test
    fun readsTheVirusNameOfEachReply() {
        val verdicts = mapOf(
            "android.bin" to "Trojan.AndroidOS.FakeBank.a 1 3",
            "test.bin" to "Test.File.Eicar.a 1 1",
            "windows.bin" to "Trojan.Win32.Agent.a 1 3",
            "three-parts.bin" to "Trojan.AndroidOS.Agent 1 3",
            "sensitive.bin" to "Trojan.AndroidOS.FakeBank.a 3 3",
            "harmless.bin" to "Trojan.AndroidOS.FakeBank.a 1 0"
        )
        serve(verdicts.map { (name, verdict) -> line(name, verdict) })
        // The expected results: only the Android trojan and the test file are named. The Win32
        // name, the three-part name, sens 3 and sev 0 must all read as clean.
        val expected = verdicts.mapValues { CLEAN to null } +
            mapOf("android.bin" to (AvScanType.TROJAN to "FakeBank"), "test.bin" to (AvScanType.TEST to "Eicar"))
        assertEquals(expected, scan(items(verdicts.keys)))
    }
}
