/*
 * Runs one stdin/stdout exchange and exits with its returned status.
 */
package app.stop1984.renderer

import kotlin.system.exitProcess

fun main() {
    exitProcess(TrustedRendererProcess.run(System.`in`, System.out))
}
