/*
 * Stand-in for the Windows VPN service's launch of a desktop program: starts the named program of
 * the desktop package as a child JVM (java with this class path) through RelayHost, with
 * STOP1984_VPN_RELAY=stdio-v1 and LOCALAPPDATA set as on Windows, and answers the child's IPC v3
 * frames on its standard input and output with VpnServiceStandIn, whose state is kept in
 * <tmp>/stop1984-vpn-service/service-state.json between launches. System properties named
 * stop1984.* are handed on. Exits with the child's exit code.
 * Usage: stubs.vpnservice.MainKt <main class> [program arguments...]
 */
package stubs.vpnservice

import java.io.File
import java.net.URLClassLoader
import java.nio.file.Files
import java.nio.file.Path
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    require(args.isNotEmpty()) { "usage: stubs.vpnservice.MainKt <main class> [arguments...]" }
    val serviceDir = Files.createDirectories(Path.of(System.getProperty("java.io.tmpdir"), "stop1984-vpn-service"))
    val localAppData = System.getenv("LOCALAPPDATA") ?: Files.createDirectories(serviceDir.resolve("LocalAppData")).toString()
    val properties = System.getProperties().stringPropertyNames().filter { it.startsWith("stop1984.") }
        .map { "-D$it=${System.getProperty(it)}" }
    val classPath = testClassPath()
    val command = javaCommand(classPath, "stubs.vpnservice.RelayHostKt", properties) + args
    val builder = ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT)
    builder.environment()["STOP1984_VPN_RELAY"] = "stdio-v1"
    builder.environment()["LOCALAPPDATA"] = localAppData
    val child = builder.start()
    VpnServiceStandIn(javaCommand(classPath, "app.stop1984.renderer.MainKt"), stateFile = serviceDir.resolve("service-state.json"))
        .serve(child.inputStream, child.outputStream)
    child.outputStream.close()
    val exitCode = child.waitFor()
    if (exitCode != 0) exitProcess(exitCode)
}

fun javaCommand(classPath: String, mainClass: String, options: List<String> = emptyList()): List<String> =
    listOf(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", classPath) + options + mainClass

/** The class path this code was loaded with (exec:java and surefire load it through their own loaders). */
fun testClassPath(): String {
    val entries = LinkedHashSet<String>()
    var loader: ClassLoader? = VpnServiceStandIn::class.java.classLoader
    while (loader != null) {
        (loader as? URLClassLoader)?.urLs?.forEach { entries += File(it.toURI()).path }
        loader = loader.parent
    }
    entries += System.getProperty("java.class.path").split(File.pathSeparator).filter(String::isNotEmpty)
    return entries.joinToString(File.pathSeparator)
}
