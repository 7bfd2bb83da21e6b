/*
 * Stores the installation reset state in one file, encrypted by the current user's secret
 * protector and prefixed with a fixed header. Load, save and clear each run while holding an
 * exclusive lock on a sibling ".lock" file, so they do not overlap across processes. Save encodes
 * and protects the state, writes it to a sibling temporary file, forces it to disk, then moves it
 * over the store with the injected replace function. Load checks the size and header before it
 * unprotects and decodes. Plaintext buffers are zeroed once they are used.
 */
package app.stop1984.core.credential

import app.stop1984.core.device.desktopCurrentUserSecretProtector
import app.stop1984.core.device.ensureDesktopUserStorageDirectory
import app.stop1984.core.device.hardenDesktopUserStorageFile
import app.stop1984.core.device.DeviceSessionSecretProtector
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption

internal class DesktopInstallationResetStore(
    private val path: Path =
        DesktopCredentialEnrollmentTransactionStore.defaultStoragePath()
            .resolveSibling("phase9-installation-reset-v1.bin"),
    private val protector: DeviceSessionSecretProtector =
        desktopCurrentUserSecretProtector(),
    private val replace: (Path, Path) -> Unit = { source, target ->
        Files.move(
            source,
            target,
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING,
        )
    },
) : InstallationResetStore {
    override fun load(): InstallationResetState? {
        // A missing file returns null without taking the lock. The check is repeated under the
        // lock because another process may delete the file in between.
        if (Files.notExists(path, LinkOption.NOFOLLOW_LINKS)) return null
        return locked {
            if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return@locked null
            hardenDesktopUserStorageFile(path)
            val size = Files.size(path)
            // A failed check throws rather than returning null, so a corrupt or foreign file shows
            // up as an error. Save caps the protected bytes at 261_120; with the 12-byte header
            // that is 261_132, which is within this limit.
            require(size in 1..262_144L)
            val bytes = Files.readAllBytes(path)
            require(bytes.size > MAGIC.size)
            require(bytes.copyOfRange(0, MAGIC.size).contentEquals(MAGIC))
            val plaintext =
                protector.unprotect(bytes.copyOfRange(MAGIC.size, bytes.size))
            try {
                // Malformed UTF-8 throws instead of being replaced with substitute characters.
                InstallationResetCodec.decode(plaintext.decodeToString(throwOnInvalidSequence = true))
            } finally {
                plaintext.fill(0)
            }
        }
    }

    override fun save(state: InstallationResetState) {
        locked {
            val plaintext = InstallationResetCodec.encode(state).encodeToByteArray()
            require(plaintext.size in 1..131_072)
            val protected =
                try {
                    protector.protect(plaintext)
                } finally {
                    plaintext.fill(0)
                }
            require(protected.size in 1..261_120)
            // Written to a sibling temporary file first, then moved over the store.
            val temporary = path.resolveSibling("${path.fileName}.tmp")
            // A temporary file left by an interrupted save is removed first, because CREATE_NEW
            // below fails if the file already exists.
            if (Files.exists(temporary, LinkOption.NOFOLLOW_LINKS)) {
                hardenDesktopUserStorageFile(temporary)
                Files.delete(temporary)
            }
            try {
                FileChannel.open(
                    temporary,
                    StandardOpenOption.CREATE_NEW,
                    StandardOpenOption.WRITE,
                    LinkOption.NOFOLLOW_LINKS,
                ).use { channel ->
                    hardenDesktopUserStorageFile(temporary)
                    val buffer = ByteBuffer.wrap(MAGIC + protected)
                    // A single write may take only part of the buffer, so it loops. force(true)
                    // flushes both the content and the metadata before the move.
                    while (buffer.hasRemaining()) channel.write(buffer)
                    channel.force(true)
                }
                if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
                    hardenDesktopUserStorageFile(path)
                }
                // The default replace is an atomic move, so a reader sees either the old file or
                // the new one, never a partial file.
                replace(temporary, path)
                hardenDesktopUserStorageFile(path)
            } catch (error: Throwable) {
                if (Files.exists(temporary, LinkOption.NOFOLLOW_LINKS)) {
                    hardenDesktopUserStorageFile(temporary)
                    Files.delete(temporary)
                }
                throw error
            }
            if (Files.exists(temporary, LinkOption.NOFOLLOW_LINKS)) {
                hardenDesktopUserStorageFile(temporary)
                Files.delete(temporary)
            }
        }
    }

    override fun clear() {
        locked {
            if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
                hardenDesktopUserStorageFile(path)
                Files.delete(path)
            }
            Unit
        }
    }

    // The lock file is opened or created without following links. channel.lock() waits for the
    // exclusive lock, and both the lock and the channel are released when the block returns or
    // throws.
    private fun <T> locked(block: () -> T): T {
        ensureDesktopUserStorageDirectory(path.parent)
        val lock = path.resolveSibling("${path.fileName}.lock")
        if (Files.exists(lock, LinkOption.NOFOLLOW_LINKS)) {
            hardenDesktopUserStorageFile(lock)
        }
        return FileChannel.open(
            lock,
            StandardOpenOption.CREATE,
            StandardOpenOption.WRITE,
            LinkOption.NOFOLLOW_LINKS,
        ).use { channel ->
            hardenDesktopUserStorageFile(lock)
            channel.lock().use { block() }
        }
    }

    private companion object {
        val MAGIC = "S1984RESET1\n".encodeToByteArray()
    }
}
