/*
 * One state file of the desktop credential stores, handled like DesktopManagedTransitionStore: every
 * read and write holds an exclusive lock on a sibling ".lock" file and first deletes a ".tmp" file
 * left by an interrupted write. A write goes to the temporary file, is forced to disk and is moved
 * over the real file, so a reader sees the old content or the new. With a protector, the file holds
 * the protected bytes instead of the plain text.
 */
package app.stop1984.core.credential

import app.stop1984.core.device.DeviceSessionSecretProtector
import app.stop1984.core.device.ensureDesktopUserStorageDirectory
import app.stop1984.core.device.hardenDesktopUserStorageFile
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption

internal class DesktopCredentialStateFile(
    private val path: Path,
    private val maxBytes: Int,
    private val replace: (Path, Path) -> Unit = { source, target ->
        Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    },
    private val protector: DeviceSessionSecretProtector? = null,
) {
    // Null when nothing has been saved; an empty, oversized or undecodable file throws.
    fun read(): String? = locked {
        cleanupTemporary()
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return@locked null
        hardenDesktopUserStorageFile(path)
        val bytes = Files.readAllBytes(path)
        require(bytes.size in 1..maxBytes * 2) { "Credential state size is invalid" }
        val plain = protector?.unprotect(bytes) ?: bytes
        try {
            require(plain.size in 1..maxBytes) { "Credential state size is invalid" }
            plain.decodeToString(throwOnInvalidSequence = true)
        } finally {
            if (protector != null) plain.fill(0)
        }
    }

    // Null deletes the file.
    fun write(text: String?) {
        locked {
            cleanupTemporary()
            if (text == null) {
                if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) Files.delete(path)
                return@locked
            }
            val plain = text.encodeToByteArray()
            require(plain.size in 1..maxBytes) { "Credential state size is invalid" }
            val bytes = protector?.let { try { it.protect(plain) } finally { plain.fill(0) } } ?: plain
            val temporary = temporaryPath()
            try {
                Files.write(temporary, bytes, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)
                hardenDesktopUserStorageFile(temporary)
                FileChannel.open(temporary, StandardOpenOption.WRITE).use { it.force(true) }
                replace(temporary, path)
                hardenDesktopUserStorageFile(path)
            } finally {
                Files.deleteIfExists(temporary)
            }
        }
    }

    private fun cleanupTemporary() {
        val temporary = temporaryPath()
        if (!Files.exists(temporary, LinkOption.NOFOLLOW_LINKS)) return
        hardenDesktopUserStorageFile(temporary)
        Files.delete(temporary)
    }

    private fun temporaryPath(): Path = path.resolveSibling("${path.fileName}.tmp")

    private fun <T> locked(block: () -> T): T {
        ensureDesktopUserStorageDirectory(path.parent)
        val lockPath = path.resolveSibling("${path.fileName}.lock")
        return FileChannel.open(lockPath, StandardOpenOption.CREATE, StandardOpenOption.WRITE).use { channel ->
            hardenDesktopUserStorageFile(lockPath)
            channel.lock().use { block() }
        }
    }
}

/**
 * Same lookup order as DesktopManagedTransitionStore.defaultStoragePath: APPDATA, LOCALAPPDATA,
 * XDG_CONFIG_HOME, then "~/.config".
 */
internal fun desktopCredentialStatePath(fileName: String): Path {
    val appData = System.getenv("APPDATA")?.takeIf { it.isNotBlank() }
        ?: System.getenv("LOCALAPPDATA")?.takeIf { it.isNotBlank() }
    if (appData != null) return Path.of(appData, "Stop1984", fileName)
    val xdg = System.getenv("XDG_CONFIG_HOME")?.takeIf { it.isNotBlank() }
    if (xdg != null) return Path.of(xdg, "Stop1984", fileName)
    return Path.of(System.getProperty("user.home"), ".config", "Stop1984", fileName)
}
