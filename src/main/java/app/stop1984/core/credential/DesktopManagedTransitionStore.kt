/*
 * Persists one managed-transition state as a JSON file in the user's config directory, with an
 * exclusive file lock serialising access across processes. Every load and save first takes the
 * lock on a sibling ".lock" file and deletes any ".tmp" file left by an interrupted save. A save
 * writes the encoded state to that temporary file, flushes it to disk and atomically moves it over
 * the real file, so a reader sees either the old content or the new. A load rejects empty or
 * oversized files, duplicate or unknown keys, and any schema version other than 1.
 */
package app.stop1984.core.credential

import app.stop1984.core.device.ensureDesktopUserStorageDirectory
import app.stop1984.core.device.hardenDesktopUserStorageFile
import app.stop1984.core.json.StrictJson
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption

class DesktopManagedTransitionStore private constructor(
  private val storagePath: Path,
  private val atomicReplacer: ManagedTransitionAtomicReplacer
) : WindowsManagedTransitionStore {
  /**
   * The default replacer passes ATOMIC_MOVE to Files.move, so the move throws rather than falling
   * back to a copy where the filesystem cannot rename atomically.
   */
  constructor(storagePath: Path = defaultStoragePath()) : this(
    storagePath,
    ManagedTransitionAtomicReplacer { source, target ->
      Files.move(
        source,
        target,
        StandardCopyOption.ATOMIC_MOVE,
        StandardCopyOption.REPLACE_EXISTING,
      )
    },
  )

  // Lets tests substitute the atomic replace step.
  constructor(
    storagePath: Path,
    atomicReplacer: ManagedTransitionAtomicReplacer,
    testOnly: Unit,
  ) : this(storagePath, atomicReplacer)

  override fun load(): WindowsManagedTransitionState = withStorageLock {
    cleanupTemporary()
    // A missing file means nothing has been saved yet, so an empty default state is returned
    // instead of an error.
    if (!Files.exists(storagePath, LinkOption.NOFOLLOW_LINKS)) return@withStorageLock WindowsManagedTransitionState()
    hardenDesktopUserStorageFile(storagePath)
    val bytes = Files.readAllBytes(storagePath)
    // The size must be from 1 to 262144 bytes (256 × 1024), so an empty file is rejected as well
    // as an oversized one.
    require(bytes.size in 1..MAX_STATE_BYTES) { "Managed transition state size is invalid" }
    decode(bytes.decodeToString())
  }

  override fun save(state: WindowsManagedTransitionState) {
    withStorageLock {
      cleanupTemporary()
      val bytes = encode(state).encodeToByteArray()
      require(bytes.size in 1..MAX_STATE_BYTES) { "Managed transition state size is invalid" }
      val temporary = temporaryPath()
      try {
        // CREATE_NEW fails if the temporary file already exists, which cleanupTemporary has just
        // ruled out while this same lock is held.
        Files.write(temporary, bytes, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)
        hardenDesktopUserStorageFile(temporary)
        // Forcing data and metadata to disk before the rename keeps a crash from leaving the real
        // file renamed but empty or truncated.
        FileChannel.open(temporary, StandardOpenOption.WRITE).use { it.force(true) }
        atomicReplacer.replace(temporary, storagePath)
        hardenDesktopUserStorageFile(storagePath)
      } finally {
        // After a successful move there is nothing left to delete, and after a failure this
        // removes the partly written file.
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

  // Runs the block while holding an exclusive lock on a sibling ".lock" file.
  private fun <T> withStorageLock(block: () -> T): T {
    ensureDesktopUserStorageDirectory(storagePath.parent)
    val lockPath = storagePath.resolveSibling("${storagePath.fileName}.lock")
    return FileChannel.open(
      lockPath,
      StandardOpenOption.CREATE,
      StandardOpenOption.WRITE,
    ).use { channel ->
      hardenDesktopUserStorageFile(lockPath)
      // lock() blocks until no other process holds the lock, and it is released before the channel
      // closes.
      channel.lock().use { block() }
    }
  }

  private fun temporaryPath(): Path = storagePath.resolveSibling("${storagePath.fileName}.tmp")

  private fun encode(state: WindowsManagedTransitionState): String = buildJsonObject {
    put("schema_version", SCHEMA_VERSION)
    state.deviceId?.let { put("device_id", it) }
    state.prepared?.let { put("prepared", it.json()) }
    state.pendingMutation?.let { put("pending_mutation", it.json()) }
    // The digest is written only together with the bundle id, and a state with an id but no digest
    // makes the save throw.
    state.committedBundleId?.let {
      put("committed_bundle_id", it)
      put("committed_bundle_digest", requireNotNull(state.committedBundleDigest))
    }
    state.rollbackReceipt?.let { put("rollback_receipt", it) }
  }.toString()

  private fun decode(text: String): WindowsManagedTransitionState {
    StrictJson.requireUniqueFields(text)
    val root = Json.parseToJsonElement(text) as? JsonObject ?: error("Managed transition state is invalid")
    root.requireStoreKeys(
      setOf("schema_version"),
      setOf(
        "device_id",
        "pending_mutation",
        "prepared",
        "committed_bundle_id",
        "committed_bundle_digest",
        "rollback_receipt",
      ),
    )
    // Only version 1 is accepted, so a file written under any other version fails to load.
    require(root.storeInt("schema_version") == SCHEMA_VERSION)
    return WindowsManagedTransitionState(
      deviceId = root.optionalStoreString("device_id"),
      prepared = root.optionalStoreObject("prepared")?.prepared(),
      pendingMutation = root.optionalStoreObject("pending_mutation")?.pending(),
      committedBundleId = root.optionalStoreString("committed_bundle_id"),
      committedBundleDigest = root.optionalStoreString("committed_bundle_digest"),
      rollbackReceipt = root.optionalStoreObject("rollback_receipt"),
    )
  }

  companion object {
    private const val SCHEMA_VERSION = 1
    private const val MAX_STATE_BYTES = 256 * 1024

    /**
     * APPDATA comes first, then LOCALAPPDATA, then XDG_CONFIG_HOME, and last "~/.config". A blank
     * variable counts as unset.
     */
    fun defaultStoragePath(): Path {
      val appData = System.getenv("APPDATA")?.takeIf { it.isNotBlank() }
        ?: System.getenv("LOCALAPPDATA")?.takeIf { it.isNotBlank() }
      if (appData != null) return Path.of(appData, "Stop1984", "phase9-managed-transition-v1.json")
      val xdg = System.getenv("XDG_CONFIG_HOME")?.takeIf { it.isNotBlank() }
      if (xdg != null) return Path.of(xdg, "Stop1984", "phase9-managed-transition-v1.json")
      return Path.of(System.getProperty("user.home"), ".config", "Stop1984", "phase9-managed-transition-v1.json")
    }
  }
}
