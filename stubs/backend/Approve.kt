/*
 * Stands for the owner's tap in Telegram while the activation backend stand-in runs in another
 * shell: sends a pairing short code, device link code or owner approval token to the stand-in's
 * admin path, found through DIR/base-url.txt and DIR/truststore.p12.
 * Usage: stubs.backend.ApproveKt --state-dir DIR [--deny] CODE [TELEGRAM_USER_ID]
 * (DIR defaults to STOP1984_STUB_BACKEND_DIR).
 */
package stubs.backend

import java.net.URL
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.system.exitProcess
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

fun main(args: Array<String>) {
    val dirIndex = args.indexOf("--state-dir")
    val directory = Path.of(args.getOrNull(dirIndex + 1).takeIf { dirIndex >= 0 } ?: System.getenv("STOP1984_STUB_BACKEND_DIR")
        ?: error("usage: stubs.backend.ApproveKt --state-dir DIR [--deny] CODE [TELEGRAM_USER_ID]"))
    val words = args.filterIndexed { i, word -> word != "--deny" && (dirIndex < 0 || i !in dirIndex..dirIndex + 1) }
    val trust = KeyStore.getInstance("PKCS12").apply {
        Files.newInputStream(directory.resolve("truststore.p12")).use { load(it, "changeit".toCharArray()) }
    }
    val context = SSLContext.getInstance("TLS")
        .apply { init(null, TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trust) }.trustManagers, null) }
    val origin = Files.readString(directory.resolve("base-url.txt")).substringBefore("/api/")
    val connection = URL("$origin/stand-in/decide").openConnection() as HttpsURLConnection
    connection.sslSocketFactory = context.socketFactory
    connection.requestMethod = "POST"
    connection.doOutput = true
    connection.outputStream.use {
        it.write(buildJsonObject {
            put("code", words.firstOrNull().orEmpty())
            words.getOrNull(1)?.let { id -> put("telegram_user_id", id) }
            put("approve", "--deny" !in args)
        }.toString().encodeToByteArray())
    }
    val answer = connection.inputStream.use { it.readBytes().decodeToString() }
    val decided = "\"decided\":true" in answer
    println(if (decided) (if ("--deny" in args) "denied" else "approved") else "no pending code ${words.firstOrNull()}")
    if (!decided) exitProcess(1)
}
