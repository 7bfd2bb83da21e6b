/*
 * Keeps the target-only prepare intent in a file protected by the current user's secret protector,
 * because its exact request bytes carry the device session token. Requests are stored as their
 * exact bytes with their digest and are rebuilt through restore, so a changed byte fails the load.
 * Saving null deletes the file.
 */
package app.stop1984.core.credential

import app.stop1984.core.device.DeviceSessionSecretProtector
import app.stop1984.core.device.desktopCurrentUserSecretProtector
import app.stop1984.core.json.StrictJson
import java.nio.file.Path
import kotlin.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * digest is the hash implementation that restore uses to check each stored request's bytes against
 * its stored request digest.
 */
internal class DesktopTargetOnlyPrepareIntentStore(
    storagePath: Path = desktopCredentialStatePath("phase9-target-only-prepare-v1.bin"),
    protector: DeviceSessionSecretProtector = desktopCurrentUserSecretProtector(),
    private val digest: ManagedTransitionDigest = DesktopManagedTransitionDigest,
) : WindowsTargetOnlyPrepareIntentStore {
    /**
     * Because a protector is given, the file holds protected bytes. The read allows up to twice
     * MAX_INTENT_BYTES on disk, then checks the unprotected text against MAX_INTENT_BYTES itself.
     */
    private val file = DesktopCredentialStateFile(storagePath, MAX_INTENT_BYTES, protector = protector)

    /**
     * A missing file gives null, meaning no prepare intent is pending.
     */
    override fun load(): TargetOnlyPrepareIntent? = file.read()?.let { text ->
        StrictJson.requireUniqueFields(text)
        val root = Json.parseToJsonElement(text) as? JsonObject ?: error("Target-only prepare intent is invalid")
        // The optional set holds exactly the top-level keys that save writes only for non-null
        // parts of the intent.
        root.requireStoreKeys(
            setOf("schema_version", "binding", "created_at", "request", "request_digest"),
            setOf("prepared", "commit_request", "commit_request_digest", "rollback_authority", "rollback"),
        )
        require(root.strictInt("schema_version") == 1)
        // When prepared is present, all five of its keys are required, matching save, which always
        // writes all five.
        val prepared = root.optionalObject("prepared")?.let {
            it.requireStoreKeys(
                setOf("transition_id", "prepared_bundle_id", "prepared_bundle_digest", "expires_at", "receipt"),
            )
            TargetOnlyPrepareReceipt(
                transitionId = it.strictString("transition_id"),
                preparedBundleId = it.strictString("prepared_bundle_id"),
                preparedBundleDigest = it.strictString("prepared_bundle_digest"),
                expiresAt = Instant.parse(it.strictString("expires_at")),
                receipt = it.strictObject("receipt"),
            )
        }
        // binding is rebuilt by binding() from the object that binding.json() produced at save.
        TargetOnlyPrepareIntent(
            binding = root.strictObject("binding").binding(),
            createdAt = Instant.parse(root.strictString("created_at")),
            request = TargetOnlyManagedPrepareRequest.restore(
                root.strictString("request").encodeToByteArray(),
                root.strictString("request_digest"),
                digest,
            ),
            prepared = prepared,
            commitRequest = root.optionalString("commit_request")?.let {
                // commit_request_digest is looked up only when commit_request exists, and in that
                // case it must be present.
                TargetOnlyManagedCommitRequest.restore(
                    it.encodeToByteArray(),
                    root.strictString("commit_request_digest"),
                    digest,
                )
            },
            rollbackAuthority = root.optionalObject("rollback_authority")?.let {
                // A rollback authority needs both keys, the same two that save writes for it.
                it.requireStoreKeys(setOf("account_subject", "profile_keyset"))
                TargetOnlyRollbackAuthority(it.strictString("account_subject"), it.strictObject("profile_keyset"))
            },
            rollback = root.optionalObject("rollback")?.let {
                // Inside rollback, the request, its digest and source_authority_digest are
                // required. The receipt is optional, matching save, which omits a null receipt.
                it.requireStoreKeys(setOf("request", "request_digest", "source_authority_digest"), setOf("receipt"))
                TargetOnlyRollbackIntent(
                    request = TargetOnlyManagedRollbackRequest.restore(
                        it.strictString("request").encodeToByteArray(),
                        it.strictString("request_digest"),
                        digest,
                    ),
                    sourceAuthorityDigest = it.strictString("source_authority_digest"),
                    receipt = it.optionalObject("receipt"),
                )
            },
        )
    }

    /**
     * A null intent is passed through as null, which makes the state file delete itself.
     */
    override fun save(intent: TargetOnlyPrepareIntent?) {
        file.write(
            intent?.let {
                buildJsonObject {
                    put("schema_version", 1)
                    put("binding", intent.binding.json())
                    put("created_at", intent.createdAt.toString())
                    // The request is stored as the text of its exact bytes, next to its digest, so
                    // load can hand restore the same bytes. Re-serializing the request object
                    // instead would change the bytes that the digest covers.
                    put("request", intent.request.exactBytes().decodeToString())
                    put("request_digest", intent.request.requestDigest)
                    // prepared is written only when non-null, which is why load treats it as
                    // optional.
                    intent.prepared?.let { prepared ->
                        put(
                            "prepared",
                            buildJsonObject {
                                put("transition_id", prepared.transitionId)
                                put("prepared_bundle_id", prepared.preparedBundleId)
                                put("prepared_bundle_digest", prepared.preparedBundleDigest)
                                put("expires_at", prepared.expiresAt.toString())
                                put("receipt", prepared.receipt)
                            },
                        )
                    }
                    // The commit request and its digest are always written together, so load finds
                    // the digest whenever the request is there.
                    intent.commitRequest?.let { commit ->
                        put("commit_request", commit.exactBytes().decodeToString())
                        put("commit_request_digest", commit.requestDigest)
                    }
                    intent.rollbackAuthority?.let { authority ->
                        put(
                            "rollback_authority",
                            buildJsonObject {
                                put("account_subject", authority.accountSubject)
                                put("profile_keyset", authority.profileKeyset)
                            },
                        )
                    }
                    // The rollback request follows the same exact-bytes-plus-digest layout as the
                    // top-level request.
                    intent.rollback?.let { rollback ->
                        put(
                            "rollback",
                            buildJsonObject {
                                put("request", rollback.request.exactBytes().decodeToString())
                                put("request_digest", rollback.request.requestDigest)
                                put("source_authority_digest", rollback.sourceAuthorityDigest)
                                rollback.receipt?.let { put("receipt", it) }
                            },
                        )
                    }
                }.toString()
            },
        )
    }

    private companion object {
        /**
         * 512 × 1024 = 524,288 bytes of plain JSON. The protected file on disk may be up to twice
         * that size.
         */
        const val MAX_INTENT_BYTES = 512 * 1024
    }
}
