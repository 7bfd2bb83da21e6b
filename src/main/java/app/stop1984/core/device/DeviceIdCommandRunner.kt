/*
 * Single-method interface that takes a command as an argument list and returns a string.
 */
package app.stop1984.core.device

fun interface DeviceIdCommandRunner {
  fun run(command: List<String>): String
}
