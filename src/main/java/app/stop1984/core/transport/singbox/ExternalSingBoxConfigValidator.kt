/*
 * Checks a rendered sing-box JSON config by writing it to a temporary file and running the
 * external binary's check command on it. The exit code and combined output become a
 * SingBoxConfigValidation. A missing or non-executable binary gives a skipped pass instead of a
 * failure. The binary path is fixed at construction by defaultSingBoxBinary, which prefers the
 * SING_BOX_BIN environment variable.
 */
package app.stop1984.core.transport.singbox

import java.io.IOException
import java.io.InputStreamReader
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit

class ExternalSingBoxConfigValidator(
    private val binary: Path = defaultSingBoxBinary(),
) : SingBoxConfigValidator {

    @Throws(IOException::class)
    override fun validate(configJson: String): SingBoxConfigValidation {
        // Without a usable binary the check is skipped rather than failed.
        if (!Files.exists(binary) || !Files.isExecutable(binary)) {
            return SingBoxConfigValidation(
                ok = true,
                message = "sing-box binary not found: ${binary.toAbsolutePath()}",
                skipped = true,
            )
        }
        // This is created outside the try, so a failure here propagates as IOException. Once it
        // exists, the finally deletes it on success, failure, timeout and exception alike.
        val config = Files.createTempFile("stop1984-sing-box-", ".json")
        return try {
            Files.writeString(config, configJson)
            val builder = ProcessBuilder(
                binary.toAbsolutePath().toString(),
                "check",
                "-c",
                config.toAbsolutePath().toString(),
            )
            // Let the binary load shared libraries shipped next to it.
            binary.parent?.let { parent ->
                builder.environment()["LD_LIBRARY_PATH"] = parent.toAbsolutePath().toString()
            }
            // Merging stderr into stdout lets one read collect every diagnostic for the message.
            builder.redirectErrorStream(true)
            val process = builder.start()
            // After 20 seconds the process is killed and reported as a failure. The early return
            // still runs the finally that deletes the file.
            if (!process.waitFor(20, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                return SingBoxConfigValidation(ok = false, message = "sing-box check timed out")
            }
            val output = InputStreamReader(process.inputStream, Charsets.UTF_8).use { it.readText().trim() }
            if (process.exitValue() == 0) {
                SingBoxConfigValidation(ok = true, message = output)
            } else {
                SingBoxConfigValidation(ok = false, message = output.ifBlank { "sing-box check failed" })
            }
        } catch (error: Exception) {
            // Errors from writing the file or starting the process become a failed result carrying
            // the exception message instead of propagating.
            SingBoxConfigValidation(ok = false, message = error.message ?: "sing-box check failed")
        } finally {
            Files.deleteIfExists(config)
        }
    }

    companion object {
        fun defaultSingBoxBinary(): Path {
            // A non-blank SING_BOX_BIN is returned outright, with no existence check.
            System.getenv("SING_BOX_BIN")?.trim()?.takeIf { it.isNotEmpty() }?.let { return Path.of(it) }
            val candidates = listOf(
                Path.of(
                    "/home/jdoe/codegraph-mirrors/stop1984/elmgate/tools/windows-naive-vpn/cache/linux-check/extracted/sing-box-1.13.11-linux-amd64/sing-box",
                ),
                Path.of("/usr/bin/sing-box"),
            )
            // The bare relative name fails validate's existence check unless such a file sits in
            // the working directory, so validation is then skipped.
            return candidates.firstOrNull { Files.exists(it) && Files.isExecutable(it) } ?: Path.of("sing-box")
        }
    }
}
