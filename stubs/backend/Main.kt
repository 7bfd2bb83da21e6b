/*
 * Starts the activation backend stand-in (see BackendStandIn) from the command line and reads its
 * commands on stdin: "approve CODE [TELEGRAM_USER_ID]" and "deny CODE" stand for the owner's answer
 * in Telegram to a pairing short code, a device link code or an owner approval token; "logs"
 * prints the debug log lines (ApproveKt sends approve/deny from another shell).
 * Settings: --port N or STOP1984_STUB_BACKEND_PORT (default 9443), files in --state-dir DIR or
 * STOP1984_STUB_BACKEND_DIR (default a new temporary folder), the TrustTunnel endpoint written into
 * temporary profiles in STOP1984_STUB_TRUSTTUNNEL_ENDPOINT (default localhost:443), and the debug
 * log token the program may send in STOP1984_DEBUG_LOG_TOKEN.
 */
package stubs.backend

import java.nio.file.Files
import java.nio.file.Path

fun main(args: Array<String>) {
    fun option(name: String) = args.indexOf(name).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
    val port = (option("--port") ?: System.getenv("STOP1984_STUB_BACKEND_PORT"))?.toInt() ?: 9443
    val directory = (option("--state-dir") ?: System.getenv("STOP1984_STUB_BACKEND_DIR"))?.let { Files.createDirectories(Path.of(it)) }
        ?: Files.createTempDirectory("stop1984-backend")
    val standIn = BackendStandIn.start(
        port = port,
        directory = directory,
        trustTunnelEndpoint = System.getenv("STOP1984_STUB_TRUSTTUNNEL_ENDPOINT") ?: "localhost:443",
        debugLogToken = System.getenv("STOP1984_DEBUG_LOG_TOKEN"),
        events = { println(it) },
    )
    val trust = "-Djavax.net.ssl.trustStore=${standIn.trustStore.toAbsolutePath()} -Djavax.net.ssl.trustStorePassword=changeit"
    println("Stop1984 backend stand-in on ${standIn.baseUrl}")
    println("Trust store: ${standIn.trustStore.toAbsolutePath()} (PKCS12, password changeit)")
    println("Point the program at it:")
    println("  export STOP1984_ACTIVATION_API_BASE_URL=${standIn.baseUrl}")
    println("  export JAVA_TOOL_OPTIONS=\"$trust\"")
    println("Debug log lines go to ${standIn.directory.resolve("debug-logs.txt").toAbsolutePath()}")
    println("Commands: approve CODE [TELEGRAM_USER_ID] | deny CODE | logs")
    while (true) {
        val words = readLine()?.trim()?.split(Regex("\\s+")) ?: break
        when (words.first()) {
            "approve" -> println(if (standIn.approve(words.getOrElse(1) { "" }, words.getOrNull(2)?.toLongOrNull() ?: 100_001L)) "approved" else "no pending code ${words.getOrNull(1)}")
            "deny" -> println(if (standIn.deny(words.getOrElse(1) { "" })) "denied" else "no pending code ${words.getOrNull(1)}")
            "logs" -> standIn.logLines.forEach(::println)
            "" -> Unit
            else -> println("Commands: approve CODE [TELEGRAM_USER_ID] | deny CODE | logs")
        }
    }
    // Without a console the stand-in keeps serving until the process is stopped.
    Thread.currentThread().join()
}
