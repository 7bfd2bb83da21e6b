/*
 * Produces one bearer token per desktop user and keeps it in a file across runs. getCredentials
 * returns the in-memory copy when it has one. Otherwise it takes the object monitor and then an
 * exclusive lock on a sibling lock file, and under both it reads the stored file or creates and
 * writes a new token. The stored file is a fixed prefix followed by the protector's output. A
 * damaged file raises an exception instead of producing a fresh token.
 */
package app.stop1984.core.device

import app.stop1984.core.account.DeviceSessionCredentials
import app.stop1984.core.account.DeviceSessionProvider
import java.nio.channels.FileChannel
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.security.SecureRandom
import java.util.Base64

/**
 * Generates and persists a high-entropy desktop device-session bearer token.
 */
class DesktopDeviceSessionProvider(
  private val storagePath: Path = defaultStoragePath(),
  private val secretProtector: DeviceSessionSecretProtector = defaultSecretProtector(),
  private val secureRandom: SecureRandom = SecureRandom(),
) : DeviceSessionProvider {
  /**
   * Only getCredentials fills this; it is volatile so the lock-free fast path sees a value set by
   * another thread.
   */
  @Volatile
  private var cached: DeviceSessionCredentials? = null

  /**
   * Holds only the object monitor, not the file lock, never creates a token and never fills the
   * cache; it returns null when no file exists.
   */
  fun getExistingCredentials(): DeviceSessionCredentials? =
    synchronized(this) {
      readStoredCredentials()
    }

  override fun getCredentials(): DeviceSessionCredentials {
    cached?.let { return it }
    // The cache is checked again inside the monitor so two threads racing past the fast path do
    // not both read or create; the file lock also stops another process creating a second token at
    // the same time.
    return synchronized(this) {
      cached
        ?: withStorageLock {
          readStoredCredentials() ?: createCredentials()
        }.also { cached = it }
    }
  }

  /**
   * Must fail closed: returning null here would make startup rotate credentials.
   */
  private fun readStoredCredentials(): DeviceSessionCredentials? {
    // A missing file is the only case that yields null, which is what lets getCredentials create a
    // new token.
    if (!Files.exists(storagePath)) return null
    val payload =
      runCatching { Files.readAllBytes(storagePath) }
        .getOrElse { error -> throw unreadableStorage(error) }
    // Files no longer than the prefix are rejected, so a file holding only the prefix counts as
    // unreadable.
    if (payload.size <= STORAGE_MAGIC.size || !payload.startsWith(STORAGE_MAGIC)) {
      throw unreadableStorage(null)
    }
    val token =
      runCatching {
        secretProtector
          .unprotect(payload.copyOfRange(STORAGE_MAGIC.size, payload.size))
          .toString(Charsets.UTF_8)
      }.getOrElse { error -> throw unreadableStorage(error) }
    return runCatching { DeviceSessionCredentials(1, token) }
      .getOrElse { error -> throw unreadableStorage(error) }
  }

  private fun unreadableStorage(cause: Throwable?): IllegalStateException =
    IllegalStateException(
      "device session storage is unreadable; refusing automatic credential rotation",
      cause,
    )

  private fun createCredentials(): DeviceSessionCredentials {
    val randomBytes = ByteArray(32)
    secureRandom.nextBytes(randomBytes)
    // 32 random bytes encode to a 43-character URL-safe string without padding.
    val token = Base64.getUrlEncoder().withoutPadding().encodeToString(randomBytes)
    val credentials = DeviceSessionCredentials(1, token)
    val protected = secretProtector.protect(token.toByteArray(Charsets.UTF_8))
    // An empty result would leave a file holding just the prefix, which readStoredCredentials
    // rejects.
    require(protected.isNotEmpty()) { "device session protector returned an empty payload" }
    val payload = STORAGE_MAGIC + protected

    // The temporary file sits in the target's directory so the rename below can be atomic, and the
    // target is only ever replaced by a finished file.
    val temporaryPath =
      Files.createTempFile(storagePath.parent, ".device-session-", ".tmp")
    try {
      Files.write(
        temporaryPath,
        payload,
        StandardOpenOption.TRUNCATE_EXISTING,
        StandardOpenOption.WRITE,
      )
      // This runs before the move so the token is under owner-only access while it still has the
      // temporary name; it runs again after the move for the final path.
      hardenDesktopUserStorageFile(temporaryPath)
      try {
        Files.move(
          temporaryPath,
          storagePath,
          StandardCopyOption.ATOMIC_MOVE,
          StandardCopyOption.REPLACE_EXISTING,
        )
      } catch (e: AtomicMoveNotSupportedException) {
        Files.move(
          temporaryPath,
          storagePath,
          StandardCopyOption.REPLACE_EXISTING,
        )
      }
      hardenDesktopUserStorageFile(storagePath)
    } finally {
      // After a successful move the temporary path is gone, so this only removes leftovers when
      // the write, hardening or move threw.
      Files.deleteIfExists(temporaryPath)
    }
    return credentials
  }

  private fun <T> withStorageLock(block: () -> T): T {
    // The directory has to exist before the lock file can be opened inside it.
    ensureDesktopUserStorageDirectory(storagePath.parent)
    val lockPath = storagePath.resolveSibling("${storagePath.fileName}.lock")
    return FileChannel.open(
      lockPath,
      StandardOpenOption.CREATE,
      StandardOpenOption.WRITE,
    ).use { channel ->
      hardenDesktopUserStorageFile(lockPath)
      // This blocks until an exclusive lock is held; leaving the block closes the lock and then
      // the channel, even if the block throws.
      channel.lock().use { block() }
    }
  }

  private companion object {
    val STORAGE_MAGIC: ByteArray = "S84DS1\u0000".toByteArray(Charsets.US_ASCII)

    /**
     * The order is APPDATA, then LOCALAPPDATA, then XDG_CONFIG_HOME, then .config under user.home.
     * Blank variables are skipped.
     */
    fun defaultStoragePath(): Path {
      val appDataDirectory =
        System.getenv("APPDATA")?.takeIf { it.isNotBlank() }
          ?: System.getenv("LOCALAPPDATA")?.takeIf { it.isNotBlank() }
      if (appDataDirectory != null) {
        return Path.of(appDataDirectory, "Stop1984", "device-session-v1.bin")
      }
      val configDirectory =
        System.getenv("XDG_CONFIG_HOME")?.takeIf { it.isNotBlank() }
      if (configDirectory != null) {
        return Path.of(configDirectory, "Stop1984", "device-session-v1.bin")
      }
      return Path.of(
        System.getProperty("user.home"),
        ".config",
        "Stop1984",
        "device-session-v1.bin",
      )
    }
  }

}
