/*
 * Converts managed delivery mutation intents (prepare, commit, rollback), their prepared
 * transitions and profile bindings to and from JSON objects with snake_case keys. Writing goes
 * through the private json() builders, which nest the binding inside a prepared transition and the
 * prepared transition inside commit and rollback intents. Reading starts at pending(), which
 * dispatches on "operation" and then descends through prepared() and binding(). Each reader first
 * checks the exact key set with requireStoreKeys, so missing or extra fields fail, then reads
 * values through typed getters that reject wrong JSON types.
 */
package app.stop1984.core.credential

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

private const val MAX_STATE_BYTES = 256 * 1024

/**
 * The binding is written as a nested object so that prepared() can hand it straight to binding()
 * when reading back.
 */
internal fun ManagedPreparedTransition.json() = buildJsonObject {
    put("binding", binding.json())
    put("transition_id", transitionId)
    put("prepared_bundle_id", preparedBundleId)
    put("prepared_bundle_digest", preparedBundleDigest)
    put("connection_id", connectionId)
    put("local_policy_digest", localPolicyDigest)
}

internal fun ManagedDeliveryMutationIntent.json() = buildJsonObject {
    // These three tags must match the branch strings in pending(), or a written intent cannot be
    // read back.
    put("operation", when (this@json) {
        is ManagedDeliveryMutationIntent.Prepare -> "prepare"
        is ManagedDeliveryMutationIntent.Commit -> "commit"
        is ManagedDeliveryMutationIntent.Rollback -> "rollback"
    })
    put("idempotency_key", idempotencyKey)
    put("device_id", deviceId)
    // Each operation writes exactly the key set that pending() requires for it; adding a field
    // here without adding it there makes reading fail.
    when (this@json) {
        is ManagedDeliveryMutationIntent.Prepare -> {
            put("binding", binding.json())
            put("connection_id", connectionId)
            put("local_policy_digest", localPolicyDigest)
        }
        is ManagedDeliveryMutationIntent.Commit -> put("prepared", prepared.json())
        is ManagedDeliveryMutationIntent.Rollback -> {
            put("prepared", prepared.json())
            put("reason", reason)
        }
    }
}

/**
 * Any key outside the six listed, or any missing key, throws. A binding that is not a JSON object
 * becomes null through the safe cast and then throws via error.
 */
internal fun JsonObject.prepared(): ManagedPreparedTransition {
    requireStoreKeys(
        setOf(
            "binding",
            "transition_id",
            "prepared_bundle_id",
            "prepared_bundle_digest",
            "connection_id",
            "local_policy_digest",
        ),
    )
    return ManagedPreparedTransition(
        binding = (getValue("binding") as? JsonObject)?.binding()
            ?: error("Managed transition binding is invalid"),
        transitionId = storeString("transition_id"),
        preparedBundleId = storeString("prepared_bundle_id"),
        preparedBundleDigest = storeString("prepared_bundle_digest"),
        connectionId = storeString("connection_id"),
        localPolicyDigest = storeString("local_policy_digest"),
    )
}

internal fun JsonObject.pending(): ManagedDeliveryMutationIntent {
    // This runs before any key check, so a missing or non-string operation throws before the rest
    // of the shape is validated.
    val operation = storeString("operation")
    val common = setOf("operation", "idempotency_key", "device_id")
    return when (operation) {
        "prepare" -> {
            // For example, a prepare object that also carries "prepared" fails here, because the
            // optional set is empty.
            requireStoreKeys(common + setOf("binding", "connection_id", "local_policy_digest"))
            ManagedDeliveryMutationIntent.Prepare(
                idempotencyKey = storeString("idempotency_key"),
                deviceId = storeString("device_id"),
                binding = (getValue("binding") as? JsonObject)?.binding()
                    ?: error("Managed transition binding is invalid"),
                connectionId = storeString("connection_id"),
                localPolicyDigest = storeString("local_policy_digest"),
            )
        }
        "commit" -> {
            requireStoreKeys(common + setOf("prepared"))
            ManagedDeliveryMutationIntent.Commit(
                idempotencyKey = storeString("idempotency_key"),
                deviceId = storeString("device_id"),
                prepared = (getValue("prepared") as? JsonObject)?.prepared()
                    ?: error("Prepared transition is invalid"),
            )
        }
        "rollback" -> {
            requireStoreKeys(common + setOf("prepared", "reason"))
            ManagedDeliveryMutationIntent.Rollback(
                idempotencyKey = storeString("idempotency_key"),
                deviceId = storeString("device_id"),
                prepared = (getValue("prepared") as? JsonObject)?.prepared()
                    ?: error("Prepared transition is invalid"),
                reason = storeString("reason"),
            )
        }
        else -> error("Managed transition operation is invalid")
    }
}

internal fun ManagedProfilesBinding.json() = buildJsonObject {
    put("device_id", deviceId)
    put("account_device_binding_id", accountDeviceBindingId)
    put("installation_lineage_id", installationLineageId)
    put("installation_id", installationId)
    put("key_id", keyId)
}

internal fun JsonObject.binding(): ManagedProfilesBinding {
    requireStoreKeys(
        setOf(
            "device_id",
            "account_device_binding_id",
            "installation_lineage_id",
            "installation_id",
            "key_id",
        ),
    )
    // Arguments are positional, so their order must match the ManagedProfilesBinding constructor
    // parameters.
    return ManagedProfilesBinding(
        storeString("device_id"),
        storeString("account_device_binding_id"),
        storeString("installation_lineage_id"),
        storeString("installation_id"),
        storeString("key_id"),
    )
}

/**
 * With required {a,b} and optional {c}, the key sets {a,b} and {a,b,c} pass, while {a} and {a,b,d}
 * fail; an empty object passes only when required is empty.
 */
internal fun JsonObject.requireStoreKeys(required: Set<String>, optional: Set<String> = emptySet()) {
    require(keys.containsAll(required) && keys.all { it in required || it in optional }) {
        "Managed transition state fields are invalid"
    }
}

private fun JsonObject.storeString(name: String): String {
    // A missing key, object or array throws here; JSON null, numbers and booleans pass the cast
    // but fail the isString check.
    val primitive = get(name) as? JsonPrimitive ?: error("Managed transition state field is invalid")
    require(primitive.isString)
    return primitive.content
}

/**
 * An absent key gives null, but a key that is present must hold a string, so an explicit JSON null
 * still throws.
 */
internal fun JsonObject.optionalStoreString(name: String): String? =
    if (containsKey(name)) storeString(name) else null

internal fun JsonObject.optionalStoreObject(name: String): JsonObject? =
    if (containsKey(name)) get(name) as? JsonObject ?: error("Managed transition state field is invalid") else null

internal fun JsonObject.storeInt(name: String): Int {
    val primitive = get(name) as? JsonPrimitive ?: error("Managed transition state field is invalid")
    // Quoted numbers such as "3" are rejected, and intOrNull then rejects fractions and values
    // beyond Int range, such as 3000000000.
    require(!primitive.isString)
    return primitive.intOrNull ?: error("Managed transition state field is invalid")
}
