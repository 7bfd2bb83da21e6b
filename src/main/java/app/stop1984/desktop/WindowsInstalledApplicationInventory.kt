/*
 * Lists the executables installed on a Windows machine by running an embedded PowerShell script
 * and turning its JSON output into InstalledApplication values. scan encodes the script and starts
 * powershell.exe with stdout and stderr sent to two new temp files. It waits under a timeout,
 * checks the exit code and output size, then hands the stdout text to
 * parseInstalledApplicationsJson. Every failure on the way, including running on another OS, ends
 * as a failed Result rather than a thrown exception, and the temp files are removed whatever
 * happens.
 */
package app.stop1984.desktop

import app.stop1984.shared.logic.InstalledApplication
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.time.Duration
import java.util.Base64
import java.util.concurrent.TimeUnit

/**
 * The timeout can only be set through the private constructor, so callers always get the
 * thirty-second default.
 */
class WindowsInstalledApplicationInventory private constructor(
    private val processTimeout: Duration,
) {
    constructor() : this(Duration.ofSeconds(30))

    @Suppress("TooGenericExceptionCaught")
    fun scan(): Result<List<InstalledApplication>> = runCatching {
        require(System.getProperty("os.name").contains("Windows", ignoreCase = true)) {
            "Windows application inventory requires Windows"
        }
        // Sending output to files rather than reading pipes means a script that writes a lot can't
        // stall on a full pipe buffer while this thread is blocked in waitFor.
        val outputFile = Files.createTempFile("stop1984-app-inventory-", ".json")
        val errorFile = Files.createTempFile("stop1984-app-inventory-", ".err")
        try {
            // -EncodedCommand expects Base64 of the UTF-16LE script text.
            val encodedScript = Base64.getEncoder()
                .encodeToString(INVENTORY_SCRIPT.toByteArray(StandardCharsets.UTF_16LE))
            val process = ProcessBuilder(
                "powershell.exe",
                "-NoLogo",
                "-NoProfile",
                "-NonInteractive",
                "-ExecutionPolicy",
                "Bypass",
                "-EncodedCommand",
                encodedScript,
            )
                .redirectOutput(outputFile.toFile())
                .redirectError(errorFile.toFile())
                .start()
            if (!process.waitFor(processTimeout.toMillis(), TimeUnit.MILLISECONDS)) {
                // If the script outlives the timeout it is killed, and the short extra wait gives
                // it time to exit before the finally block deletes the files it still holds open.
                process.destroyForcibly()
                process.waitFor(5, TimeUnit.SECONDS)
                error("Windows application inventory timed out")
            }
            // This is reached only after a normal exit, so exitValue can't throw here. Stderr is
            // quoted only when it is at most 64 KiB, and then it is cut to 2,000 characters, so a
            // huge error log is never loaded whole.
            check(process.exitValue() == 0) {
                val errorText = if (Files.size(errorFile) <= ProcessOutputLimit) {
                    Files.readString(errorFile).take(2_000)
                } else {
                    "error output exceeded the allowed size"
                }
                "Windows application inventory failed: $errorText"
            }
            // The size is checked before reading, so an inventory above 8 MiB fails instead of
            // being pulled into memory.
            require(Files.size(outputFile) <= MaxInventoryOutputBytes) {
                "Windows application inventory output is too large"
            }
            parseInstalledApplicationsJson(Files.readString(outputFile, StandardCharsets.UTF_8))
        } finally {
            // This runs on success and failure alike, so no temp file outlives the call.
            Files.deleteIfExists(outputFile)
            Files.deleteIfExists(errorFile)
        }
    }

    private companion object {
        const val ProcessOutputLimit = 64L * 1024L
        const val MaxInventoryOutputBytes = 8L * 1024L * 1024L
        /**
         * The script collects candidate executables from App Paths default values, uninstall
         * DisplayIcon values and Start Menu shortcut targets. Each candidate has its environment
         * variables expanded and must match a .exe path, optionally quoted and optionally followed
         * by an icon index, as in "C:\Apps\tool.exe",0. It must also exist as a file. Errors are
         * silenced so unreadable keys are skipped, output is UTF-8 without a BOM to match the
         * Kotlin reader, and at most 20,000 items are kept.
         */
        val INVENTORY_SCRIPT = """
            ${'$'}ErrorActionPreference = 'SilentlyContinue'
            [Console]::OutputEncoding = [System.Text.UTF8Encoding]::new(${'$'}false)
            ${'$'}items = [System.Collections.Generic.List[object]]::new()

            function Add-Stop1984Application([string]${'$'}name, [string]${'$'}path, [string]${'$'}source) {
                if (${'$'}items.Count -ge 20000) { return }
                if ([string]::IsNullOrWhiteSpace(${'$'}path)) { return }
                ${'$'}candidate = [Environment]::ExpandEnvironmentVariables(${'$'}path.Trim())
                if (${'$'}candidate -notmatch '^\s*"?(.+?\.exe)"?(?:,\s*-?\d+)?\s*${'$'}') { return }
                ${'$'}candidate = ${'$'}Matches[1]
                if (-not ${'$'}candidate.EndsWith('.exe', [StringComparison]::OrdinalIgnoreCase)) { return }
                ${'$'}file = Get-Item -LiteralPath ${'$'}candidate
                if (${'$'}null -eq ${'$'}file -or ${'$'}file.PSIsContainer) { return }
                ${'$'}candidate = ${'$'}file.FullName
                ${'$'}label = if ([string]::IsNullOrWhiteSpace(${'$'}name)) {
                    [IO.Path]::GetFileNameWithoutExtension(${'$'}candidate)
                } else { ${'$'}name.Trim() }
                ${'$'}items.Add([pscustomobject]@{ name = ${'$'}label; path = ${'$'}candidate; source = ${'$'}source })
            }

            ${'$'}appPathRoots = @(
                'Registry::HKEY_CURRENT_USER\Software\Microsoft\Windows\CurrentVersion\App Paths',
                'Registry::HKEY_LOCAL_MACHINE\Software\Microsoft\Windows\CurrentVersion\App Paths'
            )
            foreach (${'$'}root in ${'$'}appPathRoots) {
                Get-ChildItem -LiteralPath ${'$'}root | ForEach-Object {
                    Add-Stop1984Application ${'$'}_.PSChildName ${'$'}_.GetValue('') 'app_paths'
                }
            }

            ${'$'}uninstallRoots = @(
                'Registry::HKEY_CURRENT_USER\Software\Microsoft\Windows\CurrentVersion\Uninstall',
                'Registry::HKEY_LOCAL_MACHINE\Software\Microsoft\Windows\CurrentVersion\Uninstall',
                'Registry::HKEY_LOCAL_MACHINE\Software\WOW6432Node\Microsoft\Windows\CurrentVersion\Uninstall'
            )
            foreach (${'$'}root in ${'$'}uninstallRoots) {
                Get-ChildItem -LiteralPath ${'$'}root | ForEach-Object {
                    ${'$'}entry = Get-ItemProperty -LiteralPath ${'$'}_.PSPath
                    Add-Stop1984Application ${'$'}entry.DisplayName ${'$'}entry.DisplayIcon 'uninstall'
                }
            }

            ${'$'}shell = New-Object -ComObject WScript.Shell
            ${'$'}startMenuRoots = @(
                [Environment]::GetFolderPath('CommonStartMenu'),
                [Environment]::GetFolderPath('StartMenu')
            )
            foreach (${'$'}root in ${'$'}startMenuRoots) {
                if ([string]::IsNullOrWhiteSpace(${'$'}root)) { continue }
                Get-ChildItem -LiteralPath ${'$'}root -Filter '*.lnk' -File -Recurse | ForEach-Object {
                    ${'$'}shortcut = ${'$'}shell.CreateShortcut(${'$'}_.FullName)
                    Add-Stop1984Application ${'$'}_.BaseName ${'$'}shortcut.TargetPath 'start_menu'
                }
            }

            ConvertTo-Json -InputObject @(${'$'}items) -Compress -Depth 3
        """.trimIndent()
    }
}
