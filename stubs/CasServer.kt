/*
 * Stand-in for the cloud scanning server that APIService calls, for the tests and the README's
 * example run; not the real service. It answers POST /cas_api/v2/users/{deviceSSN}/queries:
 * a request whose Content-MD5 or SIGV1 signature does not match is refused (401), and every item
 * of a signed one is looked up by its sha1, dexsha1 and sigsha1 in a plain signature file, one
 * "SHA1 name sens sev" a line, read again for each request.
 */
package stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class CasServer(port: Int, private val signatureFile: File, private val clientId: String, private val clientSecret: String) {
    private val gson = GsonBuilder().serializeNulls().create()
    private val queries = Regex("/cas_api/v2/users/[^/]+/queries")
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { handle(it) }
    }
    val port: Int get() = server.address.port

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) = exchange.use {
        val body = it.requestBody.readBytes()
        val (status, reply) = when {
            it.requestMethod != "POST" || !queries.matches(it.requestURI.path) -> 404 to "{}"
            !isSigned(it, body) -> 401 to "{\"error\":\"signature mismatch\"}"
            else -> 200 to answer(String(body, Charsets.UTF_8))
        }
        val bytes = reply.toByteArray()
        it.responseHeaders.add("Content-Type", "application/json")
        it.sendResponseHeaders(status, bytes.size.toLong())
        it.responseBody.write(bytes)
    }

    private fun isSigned(exchange: HttpExchange, body: ByteArray): Boolean {
        val headers = exchange.requestHeaders
        val md5 = Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(body))
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(clientSecret.toByteArray(), "HmacSHA1")) }
        val toSign = "POST\n$md5\napplication/json\n${headers.getFirst("Timestamp")}"
        val signature = Base64.getEncoder().encodeToString(mac.doFinal(toSign.toByteArray()))
        return headers.getFirst("Content-MD5") == md5 &&
            headers.getFirst("Authorization") == "SIGV1 $clientId:$signature"
    }

    private fun answer(request: String): String {
        val signatures = signatureFile.readLines().map { it.trim().split(Regex("\\s+")) }
            .filter { it.size == 4 }.associateBy { it[0].uppercase() }
        val items = gson.fromJson(request, JsonObject::class.java).getAsJsonArray("data").map { it.asJsonObject }
        val data = items.map { item ->
            val hit = listOf("sha1", "dexsha1", "sigsha1")
                .mapNotNull { key -> item.get(key)?.takeUnless { it.isJsonNull }?.asString?.uppercase() }
                .firstNotNullOfOrNull { signatures[it] }
            mapOf("id" to item.get("id").asInt, "vname" to hit?.get(1),
                "sens" to (hit?.get(2)?.toInt() ?: 0), "sev" to (hit?.get(3)?.toInt() ?: 0))
        }
        return gson.toJson(mapOf("data" to data))
    }
}

/** Arguments: port, signature file, client id, client secret. */
fun main(args: Array<String>) {
    val server = CasServer(args[0].toInt(), File(args[1]), args[2], args[3]).start()
    println("Cloud scanning stand-in listening on http://127.0.0.1:${server.port}")
}
