/*
 * Starts a relauncher process on Windows for a pending update. The installed launcher is copied
 * into a per-user relaunch folder under a version-specific name and started with the target
 * version. The caller gets back a handle that stops the process. Every failure, including the
 * precondition checks, comes back as a failed Result rather than a throw.
 */
package app.stop1984.desktop

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.TimeUnit

class WindowsUpdateRelauncher(
    private val launcherPath: Path? = null,
    private val relaunchRoot: Path? = null,
) : DesktopUpdateRelauncher {
    override fun arm(targetVersion: String): Result<DesktopUpdateRelaunchHandle> = runCatching {
        require(System.getProperty("os.name").contains("Windows", ignoreCase = true))
        require(targetVersion.isProductVersion())
        // The constructor argument is used first, then the stop1984.launcher.path system property;
        // a blank property counts as missing. The relaunch root falls back to LOCALAPPDATA the
        // same way.
        val launcher = launcherPath
            ?: System.getProperty("stop1984.launcher.path")
                ?.trim()
                ?.takeIf(String::isNotEmpty)
                ?.let(Path::of)
            ?: throw IllegalArgumentException("Stop1984 launcher path is unavailable")
        val root = relaunchRoot
            ?: System.getenv("LOCALAPPDATA")
                ?.trim()
                ?.takeIf(String::isNotEmpty)
                ?.let { Path.of(it, "Stop1984", "relauncher") }
            ?: throw IllegalArgumentException("LOCALAPPDATA is unavailable")
        require(Files.isRegularFile(launcher)) { "Installed Stop1984 launcher is missing" }
        Files.createDirectories(root)
        val relauncher = root.resolve("Stop1984-relauncher-$targetVersion.exe")
        val partial = root.resolve("Stop1984-relauncher-$targetVersion.exe.part")
        // The launcher is copied to a .part file and then moved atomically, so the version-named
        // executable is never seen half written. REPLACE_EXISTING lets a repeated arm for the same
        // version overwrite both files.
        Files.copy(launcher, partial, StandardCopyOption.REPLACE_EXISTING)
        Files.move(
            partial,
            relauncher,
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE,
        )

        val logFile: File = root.resolve("relauncher-$targetVersion.log").toFile()
        // Output and errors are merged and appended to a per-version log in the relaunch folder,
        // which is also the working directory.
        val process = ProcessBuilder(
            relauncher.toString(),
            "--relaunch-after-update",
            targetVersion,
        )
            .directory(root.toFile())
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(logFile))
            .start()
        // Stopping destroys the process and waits up to five seconds; it does not report whether
        // the process actually exited.
        DesktopUpdateRelaunchHandle {
            process.destroy()
            process.waitFor(5, TimeUnit.SECONDS)
            Unit
        }
    }
}
