/*
 * Declares a suspending fetch of managed profiles for one binding under device authentication.
 */
package app.stop1984.core.credential

import app.stop1984.core.account.AccountHttpResponse
import app.stop1984.core.json.StrictJson
import kotlin.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

interface ManagedProfilesApi {
  suspend fun fetch(
    auth: CredentialDeviceAuth,
    binding: ManagedProfilesBinding,
  ): ManagedProfilesResult
}

/*
 * Validates a signed profiles v2 bundle and its error responses, both as JSON text, by checking
 * shape only, and builds a sorted list of connection previews. parseManagedProfilesBundle walks
 * the root object, the signed transcript and the payload in that order. It passes the envelope,
 * manifest and routing sections to their own parsers, then checks that all three name the same
 * members and connections. Every check throws on the first mismatch: require raises
 * IllegalArgumentException and the strict accessors raise IllegalStateException.
 * parseManagedProfilesError, by contrast, turns any failure into InvalidResponse. The strict
 * extension helpers at the bottom reject wrong JSON types, such as a quoted number or a number
 * where a string belongs, instead of converting them.
 */
/**
 * Returns the bundle only if every nested section passes, and throws on the first failure. binding
 * ties the payload and every credential envelope to this device and installation.
 * executionCapabilities limits which platforms and execution variants the manifests may target.
 * Signatures are only checked for form here, which is why the result type is unverified.
 */
internal fun parseManagedProfilesBundle(
    body: String,
    binding: ManagedProfilesBinding,
    executionCapabilities: ExecutionCapabilities,
): UnverifiedManagedProfilesBundle {
    // Duplicate keys must be rejected on the raw text, because the parsed JsonObject is a map that
    // keeps one entry per key and could no longer show the duplicate.
    StrictJson.requireUniqueFields(body)
    val root = Json.parseToJsonElement(body) as? JsonObject
        ?: throw IllegalStateException("profiles v2 response must be an object")
    // Exact keys mean any extra top-level field makes the whole response fail, not just be
    // ignored.
    root.requireExactKeys("schema_version", "signed_transcript", "signature")
    require(root.strictInt("schema_version") == 2)
    require(ED25519_SIGNATURE.matches(root.strictString("signature")))
    // Scans the whole tree before any section is parsed, so a forbidden key fails the bundle
    // wherever it sits, even deep inside an envelope or a manifest.
    rejectManagedPlaintextFields(root)
    val transcript = root.strictObject("signed_transcript")
    // The transcript allows one optional key, and the delivery mode decides below whether that key
    // must be present or absent.
    transcript.requireAllowedKeys(
        required = setOf("payload", "signature_algorithm", "signing_key_id"),
        optional = setOf("delivery_receipt"),
    )
    require(transcript.strictString("signature_algorithm") == "Ed25519")
    require(PROFILE_SIGNING_KEY_ID.matches(transcript.strictString("signing_key_id")))
    val payload = transcript.strictObject("payload")
    payload.requireAllowedKeys(
        required = PROFILES_PAYLOAD_REQUIRED_KEYS,
        optional = setOf("transition_id"),
    )
    require(payload.strictString("schema") == "stop1984.profiles-v2-bundle")
    require(payload.strictInt("schema_version") == 1)
    val bundleId = payload.strictPattern("bundle_id", BUNDLE_ID)
    val bundleRevision = payload.strictSafeVersion("bundle_revision")
    val catalogId = payload.strictPattern("catalog_id", CATALOG_ID)
    // These four equality checks bind the payload to this installation; a bundle issued for
    // another device fails here even if it is otherwise well formed.
    require(payload.strictString("device_id") == binding.deviceId)
    require(payload.strictString("account_device_binding_id") == binding.accountDeviceBindingId)
    require(payload.strictString("installation_lineage_id") == binding.installationLineageId)
    require(payload.strictString("installation_id") == binding.installationId)
    // server_time is only format-checked and its value is not kept.
    payload.strictInstant("server_time")
    val deliveryMode = payload.strictString("delivery_mode")
    val minimumDeliveryMode = payload.strictString("minimum_delivery_mode")
    // Only two minimum modes exist, so an envelope_prepared minimum is rejected here before the
    // mode rules below are applied.
    require(deliveryMode in DELIVERY_MODES && minimumDeliveryMode in MINIMUM_DELIVERY_MODES)
    // Envelope modes need a transition id and a delivery receipt; plaintext mode must carry neither.
    when (deliveryMode) {
        "envelope_enforced" -> {
            // Enforced delivery cannot be paired with a plaintext minimum. For example,
            // delivery_mode envelope_enforced with minimum legacy_plaintext fails this check.
            require(minimumDeliveryMode == "envelope_enforced")
            payload.strictPattern("transition_id", TRANSITION_ID)
            transcript.strictObject("delivery_receipt")
        }
        "legacy_plaintext" -> {
            require(minimumDeliveryMode == "legacy_plaintext")
            require(!payload.containsKey("transition_id") && !transcript.containsKey("delivery_receipt"))
        }
        "envelope_prepared" -> {
            // A prepared transition still allows plaintext as the minimum, but it must already
            // carry the transition id and the receipt that enforced mode needs.
            require(minimumDeliveryMode == "legacy_plaintext")
            payload.strictPattern("transition_id", TRANSITION_ID)
            transcript.strictObject("delivery_receipt")
        }
    }
    // Capabilities and subscription are validated for shape only; nothing from them reaches the
    // result.
    parseCapabilities(payload.strictObject("client_capabilities"))
    // profile_keyset must be an object, but its contents are not inspected.
    require(payload["profile_keyset"] is JsonObject)
    parseSubscription(payload.strictObject("subscription"))
    // The returned set holds every envelope's member id and is used below to prove that each
    // manifest member has a credential and that no envelope is orphaned.
    val envelopeMembers = parseEnvelopeBindings(
        payload.strictArray("credential_envelopes", 1, 64),
        binding,
        executionCapabilities.platform,
    )
    val manifests = parseManifestPreviews(
        payload.strictArray("connection_manifests", 1, 32),
        catalogId,
        executionCapabilities,
    )
    val routing = parseRoutingPreview(payload.strictObject("routing_snapshot"), catalogId)
    // Both maps must cover the same connection ids. A manifest with no routing entry, or a routing
    // entry with no manifest, fails here.
    require(manifests.keys == routing.keys)
    manifests.forEach { (connectionId, manifest) ->
        val route = routing.getValue(connectionId)
        // This compares sets, so member order may differ between a manifest and its route, but the
        // members themselves must match exactly.
        require(manifest.memberIds == route.memberIds)
        require(manifest.memberIds.all { it in envelopeMembers })
    }
    val allMemberIds = manifests.values.flatMap { it.memberIds }
    // Member ids are already unique across manifests, so this equality means the envelopes and the
    // manifest members match one to one. For example, a fourth envelope for a member no manifest
    // names makes the sets differ and fails.
    require(allMemberIds.toSet() == envelopeMembers)
    // Each preview takes its enabled flag from routing and everything else from the manifest.
    // Previews sort by sortOrder and then by id, so sort_order 3 with con_A comes after sort_order
    // 1 with con_Z.
    val previews = manifests.values.map { manifest ->
        ManagedConnectionPreview(
            manifest.connectionId,
            manifest.displayName,
            manifest.countryCode,
            manifest.sortOrder,
            routing.getValue(manifest.connectionId).enabled,
        )
    }.sortedWith(compareBy(ManagedConnectionPreview::sortOrder, ManagedConnectionPreview::connectionId))
    // transition_id is read again with optionalString, so it is null exactly in legacy_plaintext
    // mode, which the mode check above forbids from carrying one.
    return UnverifiedManagedProfilesBundle(
        canonicalPhase9Json(root),
        bundleId,
        bundleRevision,
        deliveryMode,
        payload.optionalString("transition_id"),
        previews,
    )
}

/**
 * Checks each envelope's outer signature form, its cipher fields and its protected header, and
 * returns the member ids in array order. A duplicate member id, a foreign recipient key or a
 * platform that is not allowed makes the call throw.
 */
private fun parseEnvelopeBindings(
    values: JsonArray,
    binding: ManagedProfilesBinding,
    platform: String,
): Set<String> {
    val members = linkedSetOf<String>()
    values.forEach { value ->
        val envelope = value as? JsonObject ?: throw IllegalStateException("credential envelope must be an object")
        envelope.requireExactKeys("schema_version", "signed_transcript", "signature")
        require(envelope.strictInt("schema_version") == 1)
        require(ED25519_SIGNATURE.matches(envelope.strictString("signature")))
        val transcript = envelope.strictObject("signed_transcript")
        transcript.requireExactKeys(
            "protected",
            "encrypted_key",
            "nonce",
            "ciphertext",
            "tag",
            "signature_algorithm",
            "signing_key_id",
        )
        require(transcript.strictString("signature_algorithm") == "Ed25519")
        require(PROFILE_SIGNING_KEY_ID.matches(transcript.strictString("signing_key_id")))
        require(ENCRYPTED_KEY.matches(transcript.strictString("encrypted_key")))
        require(NONCE.matches(transcript.strictString("nonce")))
        require(CIPHERTEXT.matches(transcript.strictString("ciphertext")))
        require(TAG.matches(transcript.strictString("tag")))
        val protectedObject = transcript.strictObject("protected")
        // The protected header must have exactly these keys, and no optional ones are accepted.
        protectedObject.requireExactKeys(*ENVELOPE_PROTECTED_KEYS.toTypedArray())
        require(protectedObject.strictString("schema") == "stop1984.credential-envelope.protected")
        require(protectedObject.strictInt("schema_version") == 1)
        require(protectedObject.strictString("algorithm") == "rsa-oaep-3072-sha256-mgf1-sha256+a256gcm")
        protectedObject.strictPattern("envelope_id", ENVELOPE_ID)
        // The envelope must be addressed to binding.keyId and to the same device and installation
        // as the bundle payload.
        require(protectedObject.strictString("recipient_key_id") == binding.keyId)
        require(protectedObject.strictString("device_id") == binding.deviceId)
        require(protectedObject.strictString("installation_id") == binding.installationId)
        val memberId = protectedObject.strictPattern("member_id", MEMBER_ID)
        // add returns false for a member id already seen, so two envelopes for one member reject
        // the bundle.
        require(members.add(memberId))
        require(protectedObject.strictString("transport") in TRANSPORTS)
        require(protectedObject.strictString("credential_scope") == "account_rotated")
        // The generation, revision and the four timestamps are only range- and format-checked, and
        // their values are not compared with each other or with server_time.
        protectedObject.strictSafeVersion("credential_generation")
        protectedObject.strictSafeVersion("envelope_revision")
        protectedObject.strictInstant("issued_at")
        protectedObject.strictInstant("refresh_after")
        protectedObject.strictInstant("expires_at")
        protectedObject.strictInstant("offline_grace_until")
        val constraints = protectedObject.strictObject("use_constraints")
        constraints.requireExactKeys("connect_only", "allowed_platforms")
        require(constraints.strictBoolean("connect_only"))
        val platforms = constraints.strictArray("allowed_platforms", 1, 2)
            .map { it.strictString() }
        // allowed_platforms holds one or two distinct known platforms. For example,
        // ["android","android"] fails the distinctness test even though both entries are known.
        require(platforms.toSet().size == platforms.size && platforms.all { it in EXECUTION_PLATFORMS })
        // The current execution platform must be among them, so an envelope limited to windows
        // fails the whole bundle on android.
        require(platform in platforms)
    }
    return members
}

/**
 * Returns the manifests keyed by connection id in input order, each with its member id set. A
 * member id may appear in only one manifest across the whole array.
 */
private fun parseManifestPreviews(
    values: JsonArray,
    catalogId: String,
    executionCapabilities: ExecutionCapabilities,
): Map<String, ManifestPreview> {
    val manifests = linkedMapOf<String, ManifestPreview>()
    // Shared across all manifests, so the same member under two connections is rejected.
    val allMemberIds = linkedSetOf<String>()
    values.forEach { value ->
        val manifest = value as? JsonObject ?: throw IllegalStateException("connection manifest must be an object")
        val payload = signedPayload(manifest, schemaVersion = 1)
        // country_code is the only optional key, and it is validated just below when present.
        payload.requireAllowedKeys(MANIFEST_REQUIRED_KEYS, optional = setOf("country_code"))
        require(payload.strictString("schema") == "stop1984.connection-manifest")
        require(payload.strictInt("schema_version") == 1)
        require(payload.strictString("catalog_id") == catalogId)
        val connectionId = payload.strictPattern("connection_id", CONNECTION_ID)
        payload.strictSafeVersion("manifest_version")
        payload.strictInstant("issued_at")
        payload.strictInstant("expires_at")
        val displayName = payload.strictString("display_name")
        // A display name needs 1 to 128 characters and no control characters such as newline or
        // tab.
        require(displayName.length in 1..128 && displayName.none(Char::isISOControl))
        val countryCode = payload.optionalString("country_code")
        if (countryCode != null) require(COUNTRY_CODE.matches(countryCode))
        val sortOrder = payload.strictInt("sort_order")
        require(sortOrder in 1..1024)
        val memberIds = linkedSetOf<String>()
        payload.strictArray("members", 1, 16).forEach { memberValue ->
            val member = memberValue as? JsonObject ?: throw IllegalStateException("manifest member must be an object")
            member.requireExactKeys(
                "member_id",
                "transport",
                "execution_variant",
                "credential_scope",
                "credential_required",
                "capabilities",
            )
            val memberId = member.strictPattern("member_id", MEMBER_ID)
            // The first add catches a repeat within this manifest and the second a repeat in an
            // earlier manifest. Both are needed because memberIds also becomes the manifest's own
            // set.
            require(memberIds.add(memberId) && allMemberIds.add(memberId))
            val transport = member.strictString("transport")
            require(transport in TRANSPORTS)
            validateExecutionVariant(transport, member.strictObject("execution_variant"), executionCapabilities)
            require(member.strictString("credential_scope") == "account_rotated")
            require(member.strictBoolean("credential_required"))
            val capabilities = member.strictObject("capabilities")
            // Every capability key must be present and boolean, and the values are discarded.
            capabilities.requireExactKeys(*PROFILE_CAPABILITY_KEYS.toTypedArray())
            PROFILE_CAPABILITY_KEYS.forEach { capabilities.strictBoolean(it) }
        }
        // put returns the previous value, so a non-null result means two manifests share one
        // connection id.
        require(
            manifests.put(
                connectionId,
                ManifestPreview(
                    connectionId = connectionId,
                    displayName = displayName,
                    countryCode = countryCode,
                    sortOrder = sortOrder,
                    memberIds = memberIds,
                ),
            ) == null,
        )
    }
    return manifests
}

/**
 * Requires the manifest's execution variant to match exactly an entry in
 * executionCapabilities.variants, including transport, graph, node list and a supported credential
 * contract. Both version fields must be 1 on the wire and in the expected entry.
 */
private fun validateExecutionVariant(
    transport: String,
    value: JsonObject,
    executionCapabilities: ExecutionCapabilities,
) {
    value.requireExactKeys(
        "graph_id",
        "graph_version",
        "variant_id",
        "transport_nodes",
        "credential_contract_id",
        "credential_contract_version",
    )
    val graphId = value.strictPattern("graph_id", GRAPH_ID)
    require(value.strictSafeVersion("graph_version") == 1L)
    val variantId = value.strictPattern("variant_id", EXECUTION_VARIANT_ID)
    val credentialContractId = value.strictPattern(
        "credential_contract_id",
        EXECUTION_CONTRACT_ID,
    )
    require(value.strictSafeVersion("credential_contract_version") == 1L)
    val nodes = value.strictArray("transport_nodes", 1, 8).map { nodeValue ->
        val node = nodeValue as? JsonObject
            ?: throw IllegalStateException("execution transport node must be an object")
        node.requireExactKeys("node_id", "transport_id", "contract_version")
        ExecutionTransportNodeContract(
            node.strictPattern("node_id", EXECUTION_NODE_ID),
            node.strictPattern("transport_id", EXECUTION_CONTRACT_ID),
            node.strictSafeVersion("contract_version"),
        )
    }
    // Two identical transport nodes in one variant are rejected; equality is that of
    // ExecutionTransportNodeContract.
    require(nodes.distinct().size == nodes.size)
    // A variant id the client does not list throws IllegalStateException rather than failing a
    // require.
    val expected = executionCapabilities.variants[variantId]
        ?: throw IllegalStateException("unsupported execution variant")
    // contains is used for contract ids because the expected entry can accept several, while the
    // node list must equal the expected nodes as a whole.
    require(
        expected.transport == transport &&
            expected.graphId == graphId &&
            expected.graphVersion == 1L &&
            expected.nodes == nodes &&
            expected.credentialContractIds.contains(credentialContractId) &&
            expected.credentialContractVersion == 1L,
    )
}

/**
 * Validates the routing snapshot and returns, per connection id, its enabled flag and member id
 * set for cross-checking against the manifests. Per-member ordering and retry fields are checked
 * but not returned.
 */
private fun parseRoutingPreview(routing: JsonObject, catalogId: String): Map<String, RoutingPreview> {
    val payload = signedPayload(routing, schemaVersion = 1)
    payload.requireExactKeys(*ROUTING_PAYLOAD_KEYS.toTypedArray())
    require(payload.strictString("schema") == "stop1984.routing-snapshot")
    require(payload.strictInt("schema_version") == 1)
    require(payload.strictString("catalog_id") == catalogId)
    payload.strictSafeVersion("routing_version")
    payload.strictInstant("issued_at")
    payload.strictInstant("expires_at")
    payload.strictInstant("offline_grace_until")
    val connections = linkedMapOf<String, RoutingPreview>()
    payload.strictArray("connections", 1, 32).forEach { value ->
        val connection = value as? JsonObject ?: throw IllegalStateException("routing connection must be an object")
        connection.requireExactKeys("connection_id", "enabled", "max_attempts", "members")
        val connectionId = connection.strictPattern("connection_id", CONNECTION_ID)
        val enabled = connection.strictBoolean("enabled")
        val maxAttempts = connection.strictInt("max_attempts")
        require(maxAttempts in 1..16)
        val memberIds = linkedSetOf<String>()
        val members = connection.strictArray("members", 1, 16)
        // Attempts cannot exceed the member count. For example, three members with max_attempts 4
        // fail, and three with max_attempts 3 pass.
        require(maxAttempts <= members.size)
        members.forEach { memberValue ->
            val member = memberValue as? JsonObject ?: throw IllegalStateException("routing member must be an object")
            member.requireExactKeys(*ROUTING_MEMBER_KEYS.toTypedArray())
            require(memberIds.add(member.strictPattern("member_id", MEMBER_ID)))
            member.strictBoolean("enabled")
            require(member.strictInt("group_order") in 1..64)
            require(member.strictInt("member_order") in 1..64)
            member.strictSafeVersion("required_credential_generation")
            // Up to six distinct known failure kinds are allowed, and an empty list is accepted.
            val failures = member.strictArray("retryable_failures", 0, 6)
                .map { it.strictString() }
            require(
                failures.toSet().size == failures.size &&
                    failures.all { it in RETRYABLE_FAILURES },
            )
        }
        // A repeated connection id in the snapshot is rejected because put returns the earlier
        // entry.
        require(connections.put(connectionId, RoutingPreview(enabled, memberIds)) == null)
    }
    return connections
}

/**
 * Unwraps the common signed wrapper used by manifests and the routing snapshot and returns its
 * payload. Unlike the bundle root, this transcript accepts no delivery_receipt.
 */
private fun signedPayload(value: JsonObject, schemaVersion: Int): JsonObject {
    value.requireExactKeys("schema_version", "signed_transcript", "signature")
    require(value.strictInt("schema_version") == schemaVersion)
    require(ED25519_SIGNATURE.matches(value.strictString("signature")))
    val transcript = value.strictObject("signed_transcript")
    transcript.requireExactKeys("payload", "signature_algorithm", "signing_key_id")
    require(transcript.strictString("signature_algorithm") == "Ed25519")
    require(PROFILE_SIGNING_KEY_ID.matches(transcript.strictString("signing_key_id")))
    return transcript.strictObject("payload")
}

/**
 * Requires every capability field, with a known role, valid timestamps and boolean flags; nothing
 * is returned.
 */
private fun parseCapabilities(value: JsonObject) {
    value.requireExactKeys(*CLIENT_CAPABILITY_KEYS.toTypedArray())
    require(value.strictInt("version") == 1)
    require(value.strictString("role") in setOf("standard", "pro", "admin"))
    value.strictInstant("issued_at")
    value.strictInstant("verified_until")
    value.strictInstant("cache_until")
    CLIENT_CAPABILITY_BOOLEAN_KEYS.forEach { value.strictBoolean(it) }
}

private fun parseSubscription(value: JsonObject) {
    value.requireAllowedKeys(
        required = setOf("state", "managed_access"),
        optional = setOf("expires_at"),
    )
    require(value.strictString("state") in setOf("active", "grace", "inactive", "admin_override"))
    value.strictBoolean("managed_access")
    // expires_at may be absent, but when present it must be a timestamp in the same strict format
    // as elsewhere.
    value.optionalString("expires_at")?.let(::requireTimestamp)
}

/**
 * Maps a server error body to Rejected with its code, retryable flag and recovery hint. Any
 * malformed body becomes InvalidResponse.
 */
internal fun parseManagedProfilesError(response: AccountHttpResponse): ManagedProfilesResult {
    // runCatching catches parse errors, require failures and IllegalStateException alike, so this
    // method never throws for a bad body.
    return runCatching {
        StrictJson.requireUniqueFields(response.body)
        val root = Json.parseToJsonElement(response.body) as? JsonObject
            ?: throw IllegalStateException("error response must be an object")
        root.requireExactKeys("schema_version", "message_type", "error")
        require(root.strictInt("schema_version") == 1)
        require(root.strictString("message_type") == "error")
        val error = root.strictObject("error")
        error.requireExactKeys("code", "message", "retryable", "recovery", "correlation_id")
        val code = error.strictPattern("code", ERROR_CODE)
        val message = error.strictString("message")
        // The message is validated but not returned; only the code, retryable flag and recovery
        // reach the caller.
        require(message.length in 1..240 && message.none(Char::isISOControl))
        val retryable = error.strictBoolean("retryable")
        val recovery = error.strictString("recovery")
        require(recovery in RECOVERY_VALUES)
        error.strictPattern("correlation_id", CORRELATION_ID)
        ManagedProfilesResult.Rejected(code, retryable, recovery)
    }.getOrElse { ManagedProfilesResult.InvalidResponse }
}

/**
 * Matches exact key names only, so profile_keyset passes while a key named profile fails. String
 * values are never inspected.
 */
private fun rejectManagedPlaintextFields(value: JsonElement) {
    when (value) {
        is JsonObject -> value.forEach { (key, child) ->
            require(key !in FORBIDDEN_RESPONSE_FIELDS) { "profiles v2 response contains forbidden plaintext field" }
            rejectManagedPlaintextFields(child)
        }
        is JsonArray -> value.forEach(::rejectManagedPlaintextFields)
        else -> Unit
    }
}

/**
 * Set equality, so key order is irrelevant but a missing key and an extra key both fail.
 */
internal fun JsonObject.requireExactKeys(vararg keys: String) {
    require(this.keys == keys.toSet()) { "profiles v2 fields are invalid" }
}

private fun JsonObject.requireAllowedKeys(
    required: Set<String>,
    optional: Set<String>,
) {
    // Every required key must be present and every key must be required or optional. For example,
    // with required {a} and optional {b}, {a,b} and {a} pass, while {b} or {a,c} fail.
    require(keys.containsAll(required) && keys.all { it in required || it in optional }) {
        "profiles v2 fields are invalid"
    }
}

/**
 * A missing key, a number, a boolean or JSON null all fail; only a quoted JSON string is returned.
 */
internal fun JsonObject.strictString(name: String): String {
    val primitive = this[name] as? JsonPrimitive ?: throw IllegalStateException("profiles v2 string is invalid")
    require(primitive.isString)
    return primitive.contentOrNull ?: throw IllegalStateException("profiles v2 string is invalid")
}

private fun JsonElement.strictString(): String {
    val primitive = this as? JsonPrimitive ?: throw IllegalStateException("profiles v2 string is invalid")
    require(primitive.isString)
    return primitive.contentOrNull ?: throw IllegalStateException("profiles v2 string is invalid")
}

/**
 * Absence yields null, but a present key holding null or a non-string still throws.
 */
internal fun JsonObject.optionalString(name: String): String? = if (containsKey(name)) {
    strictString(name)
} else {
    null
}

internal fun JsonObject.strictPattern(name: String, pattern: Regex): String {
    val value = strictString(name)
    require(pattern.matches(value))
    return value
}

/**
 * A quoted "2" fails the isString check. A fraction such as 1.5, or a value outside the Int range,
 * makes intOrNull null and throws.
 */
internal fun JsonObject.strictInt(name: String): Int {
    val primitive = this[name] as? JsonPrimitive ?: throw IllegalStateException("profiles v2 integer is invalid")
    require(!primitive.isString)
    return primitive.intOrNull ?: throw IllegalStateException("profiles v2 integer is invalid")
}

/**
 * Versions are whole numbers from 1 to MAX_SAFE_VERSION, so 0, negatives and larger values are
 * rejected.
 */
internal fun JsonObject.strictSafeVersion(name: String): Long {
    val primitive = this[name] as? JsonPrimitive ?: throw IllegalStateException("profiles v2 version is invalid")
    require(!primitive.isString)
    val value = primitive.longOrNull ?: throw IllegalStateException("profiles v2 version is invalid")
    require(value in 1..MAX_SAFE_VERSION)
    return value
}

/**
 * Only literal true or false pass; a quoted "true" or a number fails.
 */
internal fun JsonObject.strictBoolean(name: String): Boolean {
    val primitive = this[name] as? JsonPrimitive ?: throw IllegalStateException("profiles v2 boolean is invalid")
    require(!primitive.isString)
    return primitive.booleanOrNull ?: throw IllegalStateException("profiles v2 boolean is invalid")
}

internal fun JsonObject.strictObject(name: String): JsonObject =
    this[name] as? JsonObject ?: throw IllegalStateException("profiles v2 object is invalid")

/**
 * Both bounds are inclusive, so with minimum 1 an empty array fails.
 */
internal fun JsonObject.strictArray(
    name: String,
    minimum: Int,
    maximum: Int,
): JsonArray {
    val values = this[name] as? JsonArray ?: throw IllegalStateException("profiles v2 array is invalid")
    require(values.size in minimum..maximum)
    return values
}

internal fun JsonObject.strictInstant(name: String): Instant =
    requireTimestamp(strictString(name))

/**
 * The pattern allows only whole-second UTC times ending in Z, so fractions and offsets fail.
 * Calendar validity beyond the pattern is left to Instant.parse.
 */
private fun requireTimestamp(value: String): Instant {
    require(TIMESTAMP.matches(value))
    return Instant.parse(value)
}

/**
 * Orders graph contracts by graph id, then graph version, then execution variant id.
 */
internal val GRAPH_CONTRACT_ORDER: Comparator<TargetOnlyPluginGraphContract> = compareBy(
    TargetOnlyPluginGraphContract::graphId,
    TargetOnlyPluginGraphContract::graphVersion,
    TargetOnlyPluginGraphContract::executionVariantId,
)
/**
 * Orders descriptor contracts by transport id, contract version, spec contract id and spec
 * contract version, in that order of priority.
 */
internal val DESCRIPTOR_CONTRACT_ORDER: Comparator<TargetOnlyPluginDescriptorContract> = compareBy(
    TargetOnlyPluginDescriptorContract::transportId,
    TargetOnlyPluginDescriptorContract::contractVersion,
    TargetOnlyPluginDescriptorContract::specContractId,
    TargetOnlyPluginDescriptorContract::specContractVersion,
)

private const val MAX_LOCAL_POLICY_BYTES = 128 * 1024
private const val MAX_SAFE_VERSION = 9_007_199_254_740_991L

internal val DEVICE_ID = Regex("^[A-Za-z0-9._:-]{1,128}$")
internal val ACCOUNT_DEVICE_BINDING_ID = Regex("^adb_[A-Za-z0-9_-]{22}$")
internal val INSTALLATION_LINEAGE_ID = Regex("^ilg_[A-Za-z0-9_-]{22}$")
internal val INSTALLATION_ID = Regex("^ins_[A-Za-z0-9_-]{22}$")
internal val KEY_ID = Regex("^key_[A-Za-z0-9_-]{22}$")
internal val BUNDLE_ID = Regex("^bnd_[A-Za-z0-9_-]{22}$")
private val CATALOG_ID = Regex("^cat_[A-Za-z0-9_-]{22}$")
internal val TRANSITION_ID = Regex("^trs_[A-Za-z0-9_-]{22}$")
private val ENVELOPE_ID = Regex("^env_[A-Za-z0-9_-]{22}$")
internal val CONNECTION_ID = Regex("^con_[A-Za-z0-9_-]{22}$")
private val MEMBER_ID = Regex("^mem_[A-Za-z0-9_-]{22}$")
internal val GRAPH_ID = Regex("^tgr_[A-Za-z0-9_-]{22}$")
/**
 * Unlike the prefixed ids, these start with a lowercase letter and need at least two characters.
 */
internal val EXECUTION_VARIANT_ID = Regex("^[a-z][a-z0-9_.-]+$")
internal val EXECUTION_CONTRACT_ID = Regex("^[a-z][a-z0-9_.-]+$")
/**
 * A single letter is enough for a node id, because the tail uses * instead of +.
 */
internal val EXECUTION_NODE_ID = Regex("^[a-z][a-z0-9_.-]*$")
private val PROFILE_SIGNING_KEY_ID = Regex("^psk_[A-Za-z0-9_-]{22}$")
private val ED25519_SIGNATURE = Regex("^[A-Za-z0-9_-]{86}$")
private val ENCRYPTED_KEY = Regex("^[A-Za-z0-9_-]{512}$")
private val NONCE = Regex("^[A-Za-z0-9_-]{16}$")
private val CIPHERTEXT = Regex("^[A-Za-z0-9_-]{1,87382}$")
private val TAG = Regex("^[A-Za-z0-9_-]{22}$")
private val COUNTRY_CODE = Regex("^[A-Z]{2}$")
private val ERROR_CODE = Regex("^[A-Z][A-Z0-9_]{2,63}$")
private val CORRELATION_ID = Regex("^cor_[A-Za-z0-9_-]{22}$")
internal val PROFILES_DIGEST = Regex("^[A-Za-z0-9_-]{43}$")
private val TIMESTAMP = Regex(
    "^[0-9]{4}-(0[1-9]|1[0-2])-([0-2][0-9]|3[01])T" +
        "([01][0-9]|2[0-3]):[0-5][0-9]:[0-5][0-9]Z$",
)
private val DELIVERY_MODES = setOf("legacy_plaintext", "envelope_prepared", "envelope_enforced")
/**
 * envelope_prepared is a valid delivery mode but never a valid minimum.
 */
private val MINIMUM_DELIVERY_MODES = setOf("legacy_plaintext", "envelope_enforced")
internal val TRANSPORTS = setOf("naive", "trust_tunnel", "stun_tls", "vless")
internal val EXECUTION_PLATFORMS = setOf("android", "windows", "ios", "macos", "linux")
private val RETRYABLE_FAILURES = setOf(
    "connect_timeout",
    "handshake_timeout",
    "network_unreachable",
    "remote_unavailable",
    "engine_start_failed",
    "early_transport_failure",
)
private val RECOVERY_VALUES = setOf(
    "NONE",
    "RETRY",
    "REFRESH_ACCOUNT",
    "REFRESH_PROFILES",
    "REAUTHENTICATE",
    "REENROLL_DEVICE",
    "UPDATE_CLIENT",
    "CONTACT_SUPPORT",
)
/**
 * Keys that must not appear at any depth of a profiles v2 response; rejectManagedPlaintextFields
 * enforces this.
 */
private val FORBIDDEN_RESPONSE_FIELDS = setOf(
    "uri",
    "username",
    "password",
    "uuid",
    "private_key",
    "passphrase",
    "provider_key_name",
    "secret_payload",
    "profile",
)
private val PROFILES_PAYLOAD_REQUIRED_KEYS = setOf(
    "schema", "schema_version", "bundle_id", "bundle_revision", "catalog_id",
    "account_device_binding_id", "installation_lineage_id", "device_id",
    "installation_id", "delivery_mode", "minimum_delivery_mode", "server_time",
    "client_capabilities", "profile_keyset", "credential_envelopes",
    "connection_manifests", "routing_snapshot", "subscription",
)
private val ENVELOPE_PROTECTED_KEYS = setOf(
    "schema", "schema_version", "algorithm", "envelope_id", "recipient_key_id",
    "device_id", "installation_id", "member_id", "transport", "credential_scope",
    "credential_generation", "envelope_revision", "issued_at", "refresh_after",
    "expires_at", "offline_grace_until", "use_constraints",
)
private val MANIFEST_REQUIRED_KEYS = setOf(
    "schema", "schema_version", "catalog_id", "connection_id", "manifest_version",
    "issued_at", "expires_at", "display_name", "sort_order", "members",
)
private val ROUTING_PAYLOAD_KEYS = setOf(
    "schema", "schema_version", "catalog_id", "routing_version",
    "issued_at", "expires_at", "offline_grace_until", "connections",
)
private val ROUTING_MEMBER_KEYS = setOf(
    "member_id", "enabled", "group_order", "member_order",
    "required_credential_generation", "retryable_failures",
)
private val PROFILE_CAPABILITY_KEYS = setOf(
    "select", "edit_dns", "edit_split", "edit_lan_bypass",
    "view_secrets", "edit_connection", "delete", "export",
)
private val CLIENT_CAPABILITY_BOOLEAN_KEYS = setOf(
    "room101", "create_local_profiles", "edit_local_profiles",
    "edit_managed_routing", "view_managed_secrets", "edit_managed_connection",
    "manage_external_subscriptions",
)
/**
 * The full exact key set for client_capabilities is the boolean flags plus these scalar fields.
 */
private val CLIENT_CAPABILITY_KEYS = CLIENT_CAPABILITY_BOOLEAN_KEYS + setOf(
    "version", "role", "issued_at", "verified_until", "cache_until",
)
