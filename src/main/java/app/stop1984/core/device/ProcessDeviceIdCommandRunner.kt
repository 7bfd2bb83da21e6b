/*
 * Runs an external command and returns its combined output as text, failing when the process exits
 * with a nonzero code.
 */
package app.stop1984.core.device

object ProcessDeviceIdCommandRunner : DeviceIdCommandRunner {
    override fun run(command: List<String>): String {
        val process = ProcessBuilder(command)
            .redirectErrorStream(true)
            .start()
        // Reading all output before waitFor keeps the child from blocking on a full pipe buffer.
        val output = process.inputStream.bufferedReader().use { it.readText() }
        val exitCode = process.waitFor()
        // Throws IllegalArgumentException, discarding output already read.
        require(exitCode == 0) { "command failed with exit code $exitCode" }
        return output
    }
}
