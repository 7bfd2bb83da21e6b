/*
 * Produces a device identifier that stays the same across runs. On Windows it first asks the
 * injected runner for the registry MachineGuid. Otherwise, or when that lookup fails, it reads a
 * random UUID from a per-user file, creating the file if needed. The chosen value gets a source
 * prefix and is hashed, so callers only see a 16-character hex string.
 */
package app.stop1984.core.device

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.UUID

class DesktopDeviceIdProvider(
    private val storagePath: Path = resolveStoragePath(),
    private val commandRunner: DeviceIdCommandRunner = ProcessDeviceIdCommandRunner,
    private val osName: String =
        System.getProperty("os.name").orEmpty(),
) : DeviceIdProvider {
    override fun getDeviceId(): String {
        // The prefixes keep a MachineGuid and a generated ID with identical text from hashing to
        // the same result.
        val stableId =
            readWindowsMachineGuid()?.let { machineGuid ->
                "windows-machine-guid:$machineGuid"
            } ?: "generated:${readOrCreateGeneratedId()}"

        return stableId.shortSha256Hex()
    }

    private fun readWindowsMachineGuid(): String? {
        // OS names without "Windows" skip the registry. Any exception from the runner also yields
        // null, so the code falls back to the file.
        if (!osName.contains("Windows", ignoreCase = true)) {
            return null
        }

        val output =
            runCatching {
                commandRunner.run(
                    listOf(
                        "reg",
                        "query",
                        "HKLM\\SOFTWARE\\Microsoft\\Cryptography",
                        "/v",
                        "MachineGuid",
                    ),
                )
            }.getOrNull() ?: return null

        // Group 1 is the text after the REG_ type column on the MachineGuid line. It is trimmed
        // and lowercased, and a missing match returns null.
        val machineGuid =
            MACHINE_GUID_REGEX
                .find(output)
                ?.groupValues
                ?.getOrNull(1)
                ?.trim()
                ?.lowercase()
                ?: return null

        // Lowercasing first lets uppercase registry output pass the lowercase-only hex pattern.
        // Malformed values fall back to the generated ID.
        return machineGuid.takeIf(MACHINE_GUID_VALUE_REGEX::matches)
    }

    private fun readOrCreateGeneratedId(): String {
        return readPersistedGeneratedId() ?: createAndPersistGeneratedId()
    }

    private fun readPersistedGeneratedId(): String? {
        if (!Files.exists(storagePath)) {
            return null
        }

        // These are the same calls made after writing, so an existing file gets the same directory
        // and file treatment as a new one.
        ensureDesktopUserStorageDirectory(storagePath.parent, osName)
        hardenDesktopUserStorageFile(storagePath, osName)
        // Unreadable or malformed contents return null, and the caller then overwrites the file
        // with a fresh UUID.
        return runCatching { Files.readString(storagePath).trim() }
            .getOrNull()
            ?.takeIf(GENERATED_ID_REGEX::matches)
    }

    private fun createAndPersistGeneratedId(): String {
        val generatedId = UUID.randomUUID().toString()
        ensureDesktopUserStorageDirectory(storagePath.parent, osName)
        // Write errors are not caught here and propagate out of getDeviceId.
        Files.writeString(
            storagePath,
            generatedId,
            StandardOpenOption.CREATE,
            StandardOpenOption.TRUNCATE_EXISTING,
            StandardOpenOption.WRITE,
        )
        hardenDesktopUserStorageFile(storagePath, osName)
        return generatedId
    }

    private companion object {
        val MACHINE_GUID_REGEX =
            Regex(
                """(?im)^\s*MachineGuid\s+REG_\S+\s+([^\r\n]+)\s*$""",
            )
        val MACHINE_GUID_VALUE_REGEX =
            Regex(
                """[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}""",
            )
        /**
         * A 36-character UUID string matches, and so does any other stored ID of 8 to 128
         * characters from this set.
         */
        val GENERATED_ID_REGEX =
            Regex(
                """[A-Za-z0-9._:-]{8,128}""",
            )

        /**
         * Precedence is APPDATA, then LOCALAPPDATA, then XDG_CONFIG_HOME, then ~/.config. Blank
         * variables count as unset.
         */
        fun resolveStoragePath(): Path {
            val windowsBase =
                System.getenv("APPDATA")
                    ?.takeIf(String::isNotBlank)
                    ?: System.getenv("LOCALAPPDATA")?.takeIf(String::isNotBlank)
            if (windowsBase != null) {
                return Path.of(windowsBase, "Stop1984", "device-id.txt")
            }

            val xdgConfigHome = System.getenv("XDG_CONFIG_HOME")?.takeIf(String::isNotBlank)
            if (xdgConfigHome != null) {
                return Path.of(xdgConfigHome, "Stop1984", "device-id.txt")
            }

            return Path.of(
                System.getProperty("user.home"),
                ".config",
                "Stop1984",
                "device-id.txt",
            )
        }
    }
}
