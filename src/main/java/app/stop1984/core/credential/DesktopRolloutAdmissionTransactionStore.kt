/*
 * Keeps the rollout admission client state (the pending request and the earliest time for a new
 * one) as a JSON file beside the other phase 9 state files. No file gives the empty state.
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
 * The default replacer is an atomic move that replaces any existing target, the same as the
 * enrollment store uses.
 */
internal class DesktopRolloutAdmissionTransactionStore(
    storagePath: Path = desktopCredentialStatePath("phase9-rollout-admission-v1.json"),
    atomicReplacer: RolloutAdmissionAtomicReplacer = RolloutAdmissionAtomicReplacer { source, target ->
        Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    },
) : RolloutAdmissionTransactionStore {
    // No protector is given, so the state sits on disk as plain JSON, capped at
    // MAX_ROLLOUT_TRANSACTION_BYTES.
    private val file = DesktopCredentialStateFile(storagePath, MAX_ROLLOUT_TRANSACTION_BYTES, atomicReplacer::replace)

    // A missing file gives a RolloutAdmissionClientState built with no arguments, not null.
    override fun load(): RolloutAdmissionClientState {
        val text = file.read() ?: return RolloutAdmissionClientState()
        StrictJson.requireUniqueFields(text)
        val root = Json.parseToJsonElement(text) as? JsonObject ?: error("Rollout admission state is invalid")
        // Only schema_version is required. pending and next_new_request_at are optional because
        // save leaves each out when its value is null.
        root.requireRolloutStoreKeys(setOf("schema_version"), setOf("pending", "next_new_request_at"))
        require(root.rolloutStoreInt("schema_version") == 1)
        // Inside pending, all seven keys are required, since save always writes every one of them.
        val pending = root.optionalRolloutStoreObject("pending")?.let { value ->
            value.requireRolloutStoreKeys(
                setOf(
                    "requested_kind", "device_id", "challenge", "idempotency_key",
                    "request_authority", "request_authority_digest", "created_at",
                ),
            )
            // requested_kind goes back through fromWireValue, the counterpart of the wireValue
            // that save wrote.
            RolloutAdmissionTransaction(
                requestedKind = RolloutAdmissionKind.fromWireValue(value.rolloutStoreString("requested_kind")),
                deviceId = value.rolloutStoreString("device_id"),
                challenge = checkNotNull(value.optionalRolloutStoreObject("challenge")),
                idempotencyKey = value.rolloutStoreString("idempotency_key"),
                requestAuthority = checkNotNull(value.optionalRolloutStoreObject("request_authority")),
                requestAuthorityDigest = value.rolloutStoreString("request_authority_digest"),
                createdAt = Instant.parse(value.rolloutStoreString("created_at")),
            )
        }
        return RolloutAdmissionClientState(
            pending = pending,
            nextNewRequestAt = if (root.containsKey("next_new_request_at")) {
                // Once the key is present, it must hold a string that Instant.parse accepts, or
                // the whole load fails.
                Instant.parse(root.rolloutStoreString("next_new_request_at"))
            } else {
                null
            },
        )
    }

    // Saving a state with no pending request and no next time still writes a file containing only
    // schema_version. This store never deletes its file.
    override fun save(state: RolloutAdmissionClientState) {
        file.write(
            buildJsonObject {
                put("schema_version", 1)
                state.pending?.let { pending ->
                    put(
                        "pending",
                        buildJsonObject {
                            put("requested_kind", pending.requestedKind.wireValue)
                            put("device_id", pending.deviceId)
                            put("challenge", pending.challenge)
                            put("idempotency_key", pending.idempotencyKey)
                            put("request_authority", pending.requestAuthority)
                            put("request_authority_digest", pending.requestAuthorityDigest)
                            put("created_at", pending.createdAt.toString())
                        },
                    )
                }
                // Instant.toString gives ISO-8601 text, which load reads back with Instant.parse.
                state.nextNewRequestAt?.let { put("next_new_request_at", it.toString()) }
            }.toString(),
        )
    }
}
