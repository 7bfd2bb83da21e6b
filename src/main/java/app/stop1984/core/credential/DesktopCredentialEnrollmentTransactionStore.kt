/*
 * Keeps the credential enrollment in progress as a JSON file beside the other phase 9 state files.
 * A load rejects duplicate or unknown keys and any schema version other than 1, and the
 * transaction's own checks run again on every load.
 */
package app.stop1984.core.credential

import app.stop1984.core.json.StrictJson
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The default replacer moves the temporary file over the target atomically and replaces any
 * existing file. A caller can pass another replacer.
 */
internal class DesktopCredentialEnrollmentTransactionStore(
    storagePath: Path = defaultStoragePath(),
    atomicReplacer: CredentialEnrollmentAtomicReplacer = CredentialEnrollmentAtomicReplacer { source, target ->
        Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    },
) : CredentialEnrollmentTransactionStore {
    // No protector is passed, so the file holds plain JSON text, capped at MAX_TRANSACTION_BYTES.
    private val file = DesktopCredentialStateFile(storagePath, MAX_TRANSACTION_BYTES, atomicReplacer::replace)

    // A missing file gives null, meaning no enrollment is in progress.
    override fun load(): CredentialEnrollmentTransaction? = file.read()?.let { text ->
        StrictJson.requireUniqueFields(text)
        // Valid JSON whose root is not an object, such as an array, fails here.
        val root = Json.parseToJsonElement(text) as? JsonObject ?: error("Credential enrollment state is invalid")
        // The first set holds the seven keys that save always writes. The second holds the six
        // that save writes only when their values are non-null.
        root.requireStoreKeys(
            setOf(
                "schema_version", "device_id", "installation_id", "pending_key_handle",
                "public_key_sha256", "idempotency_key", "subject_digest",
            ),
            setOf(
                "approval_id", "approval_expires_at", "telegram_url", "owner_approval",
                "register_enrollment_capability", "register_reset_receipt",
            ),
        )
        // A file with any other schema_version fails with IllegalArgumentException instead of
        // being read.
        require(root.strictInt("schema_version") == 1)
        // approval_expires_at is read back with Instant.parse from the ISO-8601 text that
        // Instant.toString wrote. Malformed text throws and fails the whole load.
        CredentialEnrollmentTransaction(
            deviceId = root.strictString("device_id"),
            installationId = root.strictString("installation_id"),
            pendingKeyHandle = root.strictString("pending_key_handle"),
            publicKeySha256 = root.strictString("public_key_sha256"),
            idempotencyKey = root.strictString("idempotency_key"),
            subjectDigest = root.strictString("subject_digest"),
            approvalId = root.optionalString("approval_id"),
            approvalExpiresAt = root.optionalString("approval_expires_at")?.let(Instant::parse),
            telegramUrl = root.optionalString("telegram_url"),
            ownerApproval = root.optionalObject("owner_approval"),
            registerEnrollmentCapability = root.optionalObject("register_enrollment_capability"),
            registerResetReceipt = root.optionalObject("register_reset_receipt"),
        )
    }

    // Each save rewrites the whole object. A null optional field is left out, so the next load
    // sees that key as absent, not as JSON null.
    override fun save(transaction: CredentialEnrollmentTransaction) {
        file.write(
            buildJsonObject {
                put("schema_version", 1)
                put("device_id", transaction.deviceId)
                put("installation_id", transaction.installationId)
                put("pending_key_handle", transaction.pendingKeyHandle)
                put("public_key_sha256", transaction.publicKeySha256)
                put("idempotency_key", transaction.idempotencyKey)
                put("subject_digest", transaction.subjectDigest)
                transaction.approvalId?.let { put("approval_id", it) }
                transaction.approvalExpiresAt?.let { put("approval_expires_at", it.toString()) }
                transaction.telegramUrl?.let { put("telegram_url", it) }
                transaction.ownerApproval?.let { put("owner_approval", it) }
                transaction.registerEnrollmentCapability?.let { put("register_enrollment_capability", it) }
                transaction.registerResetReceipt?.let { put("register_reset_receipt", it) }
            }.toString(),
        )
    }

    // Writing null deletes the file, so the next load returns null.
    override fun clear() = file.write(null)

    companion object {
        // With APPDATA set, this resolves to
        // "%APPDATA%\Stop1984\phase9-credential-enrollment-v1.json". Without it, the lookup falls
        // through to LOCALAPPDATA, XDG_CONFIG_HOME and then "~/.config".
        fun defaultStoragePath(): Path = desktopCredentialStatePath("phase9-credential-enrollment-v1.json")
    }
}
