/*
 * Builds, encodes and checks the JSON messages of version 3 of the request/response protocol
 * spoken with the VPN service. Each builder checks its arguments with `require`, then wraps a
 * command name and a payload object in an IpcV3Request. encodeRequest turns that request into
 * bounded UTF-8 bytes. decodeResponse checks the reply's size, envelope and matching request id,
 * then sends the `data` object to parseData or the `error` object to parseError. Those hand nested
 * objects to further parsers, which enforce the allowed key sets and field combinations and return
 * typed IpcV3ResponseData values. The only shared state is the immutable `json` configuration, so
 * callers must pass the id they sent into decodeResponse.
 */
package app.stop1984.core.ipc

import app.stop1984.core.json.StrictJson
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlin.time.ExperimentalTime
import kotlin.time.Instant

/**
 * Stateless holder of the builders and parsers; every failed check throws, from `require` as
 * IllegalArgumentException or from `error` as IllegalStateException, instead of returning a
 * partial value.
 */
object VpnServiceIpcV3 {
    /**
     * Sends the `version` command with an empty payload; the reply is parsed by the "version"
     * branch of parseData.
     */
    fun versionRequest(requestId: String): IpcV3Request = emptyRequest(requestId, "version")
    fun statusRequest(requestId: String): IpcV3Request = emptyRequest(requestId, "status")
    /**
     * Negative sequence numbers are rejected before any payload is built; zero and any positive
     * value pass through unchanged as `after_sequence`.
     */
    fun diagnosticEventsRequest(requestId: String, afterSequence: Long): IpcV3Request {
        require(afterSequence >= 0)
        return IpcV3Request(requestId = requestId.requireRequestId(), command = "diagnostic_events",
            payload = buildJsonObject { put("after_sequence", afterSequence) })
    }
    fun disconnectRequest(requestId: String): IpcV3Request = emptyRequest(requestId, "disconnect")
    /**
     * The command takes no arguments, so it goes through emptyRequest like the other argument-free
     * commands.
     */
    fun managedTargetExecutionCapabilitiesRequest(requestId: String): IpcV3Request = emptyRequest(
        requestId,
        "managed_target_execution_capabilities"
    )
    fun credentialKeyStatusRequest(requestId: String): IpcV3Request = emptyRequest(requestId, "credential_key_status")
    /**
     * Overload of the argument-free status request that adds an account id hash, which must match
     * BASE64URL_256 before it is sent.
     */
    fun credentialKeyStatusRequest(requestId: String, expectedAccountIdHash: String): IpcV3Request {
        require(expectedAccountIdHash.matches(BASE64URL_256))
        return IpcV3Request(requestId = requestId.requireRequestId(), command = "credential_key_status",
            payload = buildJsonObject { put("expected_account_id_hash", expectedAccountIdHash) })
    }
    /**
     * Both the kind and the hash are checked before the request id, so a bad kind fails with its
     * own message even when the id is also bad.
     */
    fun rolloutAdmissionChallengeRequest(
        requestId: String,
        requestedKind: String,
        deviceId: String,
        expectedAccountIdHash: String
    ): IpcV3Request {
        require(requestedKind in ROLLOUT_ADMISSION_KINDS) { "Rollout admission kind is invalid" }
        require(expectedAccountIdHash.matches(BASE64URL_256))
        return IpcV3Request(requestId = requestId.requireRequestId(), command = "rollout_admission_challenge",
            payload = buildJsonObject { put("requested_kind", requestedKind)
                // requireDeviceId runs while the payload is being built and returns the id it
                // checked, which is then stored as `device_id`.
                put("device_id", deviceId.requireDeviceId())
                put("expected_account_id_hash", expectedAccountIdHash) })
    }
    /**
     * Wraps the peer's response object unchanged and adds the hash it is expected to bind to.
     */
    fun rolloutAdmissionVerifyRequest(
        requestId: String,
        response: JsonObject,
        expectedAccountIdHash: String
    ): IpcV3Request {
        require(expectedAccountIdHash.matches(BASE64URL_256))
        // The limit is measured on the UTF-8 bytes of the object's compact JSON text, not on
        // characters: a 70,000-character value of two-byte characters serializes to over 140,000
        // bytes and fails the 131,072-byte cap.
        val responseBytes = response.toString().toByteArray(Charsets.UTF_8).size
        require(responseBytes in 1..131_072) {
            "Rollout admission response size is invalid"
        }
        return IpcV3Request(requestId = requestId.requireRequestId(), command = "rollout_admission_verify",
            payload = buildJsonObject { put("response", response)
                put("expected_account_id_hash", expectedAccountIdHash) })
    }
    /**
     * The device id and handoff id checks run inside the payload builder, so an invalid handoff id
     * throws before any request object exists.
     */
    fun credentialKeyBeginEnrollmentRequest(
        requestId: String, deviceId: String, enrollmentHandoffId: String
    ): IpcV3Request {
        return IpcV3Request(requestId = requestId.requireRequestId(), command = "credential_key_begin_enrollment",
            payload = buildJsonObject { put("device_id", deviceId.requireDeviceId())
                require(enrollmentHandoffId.matches(ENROLLMENT_HANDOFF_ID)) {
                    "VPN service enrollment handoff identifier is invalid"
                }
                put("enrollment_handoff_id", enrollmentHandoffId) })
    }
    /**
     * The checks run in field order: device id first, then pending key handle, then handoff id.
     * The first invalid value decides which exception is raised.
     */
    fun credentialKeyRefreshEnrollmentCapabilityRequest(
        requestId: String,
        deviceId: String,
        pendingKeyHandle: String,
        enrollmentHandoffId: String
    ): IpcV3Request = IpcV3Request(
        requestId = requestId.requireRequestId(),
        command = "credential_key_refresh_enrollment_capability",
        payload = buildJsonObject {
            put("device_id", deviceId.requireDeviceId())
            require(pendingKeyHandle.matches(PENDING_KEY_HANDLE))
            put("pending_key_handle", pendingKeyHandle)
            require(enrollmentHandoffId.matches(ENROLLMENT_HANDOFF_ID))
            put("enrollment_handoff_id", enrollmentHandoffId)
        }
    )
    /**
     * The keyset and challenge objects are forwarded without any local shape check; only the
     * request id is checked here.
     */
    fun credentialKeyCompleteProofRequest(
        requestId: String, profileKeyset: JsonObject, challenge: JsonObject
    ): IpcV3Request = IpcV3Request(requestId = requestId.requireRequestId(), command = "credential_key_complete_proof",
        payload = buildJsonObject { put("profile_keyset", profileKeyset); put("challenge", challenge) })
    fun credentialKeyFinalizeRequest(
        requestId: String, profileKeyset: JsonObject, receipt: JsonObject
    ): IpcV3Request = IpcV3Request(requestId = requestId.requireRequestId(), command = "credential_key_finalize",
        payload = buildJsonObject { put("profile_keyset", profileKeyset); put("receipt", receipt) })
    /**
     * Sends a reset receipt object unchanged under `receipt`.
     */
    fun credentialInstallationResetRequest(requestId: String, receipt: JsonObject): IpcV3Request =
        IpcV3Request(requestId = requestId.requireRequestId(), command = "credential_installation_reset",
            payload = buildJsonObject { put("receipt", receipt) })
    /**
     * Reuses the `credential_key_status` command name and only adds `reset_readiness: true`, so
     * the service tells it apart from credentialKeyStatusRequest by payload alone.
     */
    fun credentialResetReadinessRequest(requestId: String): IpcV3Request =
        IpcV3Request(requestId = requestId.requireRequestId(), command = "credential_key_status",
            payload = buildJsonObject { put("reset_readiness", true) })
    /**
     * Builds the user-local connect command. `origin` is always the fixed string "user_local", and
     * the transport is sent as its wire value.
     */
    fun connectUserLocalRequest(
        requestId: String,
        transport: IpcV3Transport,
        profile: JsonObject,
        localPolicy: JsonObject,
        trafficLimitBytes: Long? = null,
    ): IpcV3Request = IpcV3Request(
        requestId = requestId.requireRequestId(),
        command = "connect_user_local",
        payload = buildJsonObject {
            put("origin", "user_local")
            put("transport", transport.wireValue)
            put("profile", profile)
            put("local_policy", localPolicy)
            // A null limit leaves `traffic_limit_bytes` out of the payload entirely. A non-null
            // limit must be at least 1, so 0 or -5 throws rather than meaning "unlimited".
            if (trafficLimitBytes != null) {
                require(trafficLimitBytes > 0) { "VPN service traffic limit is invalid" }
                put("traffic_limit_bytes", trafficLimitBytes)
            }
        },
    )
    /**
     * Builds the `online_response` form of managed_target_bundle_accept. Every identifier and
     * digest is pattern-checked before the request id is checked.
     */
    fun managedTargetBundleAcceptOnlineRequest(
        requestId: String,
        operation: String,
        scope: ManagedTargetScope,
        accountSubject: String?,
        expectedSourceAuthorityDigest: String,
        freshnessRequestId: String,
        freshnessRequestNonce: String,
        freshnessRequestAuthorityDigest: String,
        responseJcs: String,
    ): IpcV3Request {
        // The operation must be one of MANAGED_TARGET_ONLINE_OPERATIONS before the subject rule
        // below is applied.
        require(operation in MANAGED_TARGET_ONLINE_OPERATIONS)
        // `in` binds tighter than `==`, so this compares two booleans. "recovered" and
        // "reconciled" need a null subject, and any other allowed operation needs a non-null one.
        // With operation "recovered" and subject "abc", the left side is true and the right side
        // is false, so the call throws.
        require(operation in setOf("recovered", "reconciled") == (accountSubject == null))
        // The pattern is checked only when a subject is given; a null subject was already settled
        // by the previous rule.
        accountSubject?.let { require(it.matches(ACCOUNT_SUBJECT)) }
        require(expectedSourceAuthorityDigest.matches(BASE64URL_256))
        require(freshnessRequestId.matches(PROFILES_REQUEST_ID))
        require(freshnessRequestNonce.matches(BASE64URL_256))
        require(freshnessRequestAuthorityDigest.matches(BASE64URL_256))
        // The canonical response text must be between 2 and 1,048,576 UTF-8 bytes. The 2-byte
        // lower bound admits "{}" but rejects an empty string or a single character.
        require(responseJcs.toByteArray(Charsets.UTF_8).size in 2..1_048_576)
        return IpcV3Request(
            requestId = requestId.requireRequestId(),
            command = "managed_target_bundle_accept",
            payload = buildJsonObject {
                put("accept_kind", "online_response")
                put("operation", operation)
                put("scope", scope.toJsonObject())
                // The credential target subject key appears only when a subject was passed,
                // matching the null rule enforced above.
                accountSubject?.let { put("credential_target_account_subject", it) }
                put("expected_source_authority_digest", expectedSourceAuthorityDigest)
                // The three freshness values are nested under `request_context` rather than placed
                // at the top of the payload.
                put("request_context", buildJsonObject {
                    put("request_id", freshnessRequestId)
                    put("request_nonce", freshnessRequestNonce)
                    put("request_authority_digest", freshnessRequestAuthorityDigest)
                })
                put("response_jcs", responseJcs)
            },
        )
    }
    /**
     * Rollback form of the same accept command. Unlike the online form, the account subject is
     * mandatory here and is always written.
     */
    fun managedTargetBundleAcceptRollbackRequest(
        requestId: String,
        scope: ManagedTargetScope,
        accountSubject: String,
        expectedSourceAuthorityDigest: String,
        profileKeyset: JsonObject,
        rollbackReceipt: JsonObject,
    ): IpcV3Request {
        require(accountSubject.matches(ACCOUNT_SUBJECT))
        require(expectedSourceAuthorityDigest.matches(BASE64URL_256))
        return IpcV3Request(
            requestId = requestId.requireRequestId(),
            command = "managed_target_bundle_accept",
            payload = buildJsonObject {
                put("accept_kind", "rollback")
                put("scope", scope.toJsonObject())
                put("credential_target_account_subject", accountSubject)
                put("expected_source_authority_digest", expectedSourceAuthorityDigest)
                put("profile_keyset", profileKeyset)
                put("rollback_receipt", rollbackReceipt)
            },
        )
    }
    /**
     * Only the scope is sent; the reply is parsed by the "managed_target_authority_status" branch
     * through parseManagedTargetAuthorityStatus.
     */
    fun managedTargetAuthorityStatusRequest(
        requestId: String,
        scope: ManagedTargetScope,
    ): IpcV3Request = IpcV3Request(
        requestId = requestId.requireRequestId(),
        command = "managed_target_authority_status",
        payload = buildJsonObject { put("scope", scope.toJsonObject()) },
    )
    /**
     * Selects one managed profile by id under a scope and authority digest that must match the
     * caller's expectation.
     */
    fun connectManagedTargetRequest(
        requestId: String,
        scope: ManagedTargetScope,
        expectedSourceAuthorityDigest: String,
        profileId: String,
        localPolicy: JsonObject,
    ): IpcV3Request {
        require(expectedSourceAuthorityDigest.matches(BASE64URL_256))
        require(profileId.matches(MANAGED_TARGET_PROFILE_ID))
        // The policy's compact JSON must be between 2 and 131,072 UTF-8 bytes, so an empty object
        // "{}" (2 bytes) is accepted.
        require(localPolicy.toString().toByteArray(Charsets.UTF_8).size in 2..131_072)
        return IpcV3Request(
            requestId = requestId.requireRequestId(),
            command = "connect_managed_target",
            payload = buildJsonObject {
                put("scope", scope.toJsonObject())
                put("expected_source_authority_digest", expectedSourceAuthorityDigest)
                put("profile_id", profileId)
                put("local_policy", localPolicy)
            },
        )
    }
    /**
     * Connects the enforced managed bundle under the given connection id; the bundle and local
     * policy are sent as given.
     */
    fun connectManagedRequest(
        requestId: String,
        connectionId: String,
        bundle: JsonObject,
        localPolicy: JsonObject,
    ): IpcV3Request {
        require(connectionId.matches(CONNECTION_ID)) { "VPN service connection identifier is invalid" }
        return IpcV3Request(
            requestId = requestId.requireRequestId(),
            command = "connect_managed",
            payload = buildJsonObject {
                put("connection_id", connectionId)
                put("bundle", bundle)
                put("local_policy", localPolicy)
            },
        )
    }
    /**
     * Finishes a server rollback to legacy delivery with the rollback receipt, sent as given.
     */
    fun managedDeliveryFinalizeRollbackRequest(
        requestId: String, profileKeyset: JsonObject, rollbackReceipt: JsonObject
    ): IpcV3Request = IpcV3Request(requestId = requestId.requireRequestId(), command = "managed_delivery_finalize_rollback",
        payload = buildJsonObject { put("profile_keyset", profileKeyset); put("rollback_receipt", rollbackReceipt) })
    /**
     * Re-checks the request id because an IpcV3Request can also be constructed directly, bypassing
     * the builders above.
     */
    fun encodeRequest(request: IpcV3Request): ByteArray {
        request.requestId.requireRequestId()
        // The envelope must carry schema 3 and message type "request". With encodeDefaults enabled
        // these properties are written even when they hold their declared defaults.
        require(request.schemaVersion == 3 && request.messageType == "request") {
            "VPN service request envelope is invalid"
        }
        // Serializes with the shared `json` configuration, so null properties are left out rather
        // than written as null.
        val encoded = json.encodeToString(IpcV3Request.serializer(), request).toByteArray(Charsets.UTF_8)
        // The size cap is applied after encoding, on the actual byte count: a request of 1,048,577
        // bytes throws, and one of exactly 1,048,576 bytes is returned.
        require(encoded.size in 1..1_048_576) { "VPN service request is too large" }
        return encoded
    }
    /**
     * Callers pass the id of the request they sent; a reply carrying any other id throws, even
     * when the reply is otherwise well formed.
     */
    fun decodeResponse(text: String, expectedRequestId: String): IpcV3Response {
        expectedRequestId.requireRequestId()
        // Size is taken in UTF-8 bytes before any parsing, so an oversized reply is rejected
        // without being parsed. Both an empty string and anything over 65,536 bytes throw.
        val byteLength = text.toByteArray(Charsets.UTF_8).size
        require(byteLength in 1..65_536) { "VPN service response size is invalid" }
        // The duplicate-field check runs on the raw text before parseToJsonElement builds a map
        // from it.
        StrictJson.requireUniqueFields(text)
        // A top-level array, string or number parses fine as JSON but fails this cast and throws.
        val root = json.parseToJsonElement(text) as? JsonObject
            ?: error("VPN service response must be an object")
        // The four envelope fields are mandatory; `data` and `error` are passed as the optional
        // set.
        root.requireKeys(setOf("schema_version", "message_type", "request_id", "ok"), setOf("data", "error"))
        require(root.requiredInt("schema_version") == 3 &&
            root.requiredString("message_type") == "response")
        val requestId = root.requiredString("request_id").requireRequestId()
        // The id is pattern-checked first and then compared, so a malformed id and a mismatched id
        // fail with different messages.
        require(requestId == expectedRequestId) { "VPN service response identifier is invalid" }
        val ok = root.requiredBoolean("ok")
        // A success reply must hold `data` and no `error`. A failure reply must hold `error` and
        // no `data`. A reply carrying both fields fails whichever way `ok` is set.
        if (ok) {
            require(!root.containsKey("error"))
            return IpcV3Response(requestId, true, root.requiredObject("data").parseData(), null)
        }
        require(!root.containsKey("data"))
        return IpcV3Response(requestId, false, null, root.requiredObject("error").parseError())
    }
    /**
     * Shared by the argument-free commands; the payload is an empty JSON object rather than null.
     */
    private fun emptyRequest(requestId: String, command: String): IpcV3Request = IpcV3Request(
        requestId = requestId.requireRequestId(),
        command = command,
        payload = buildJsonObject { },
    )
    /**
     * Dispatches on the `kind` string of the data object. Each branch passes its own key sets to
     * requireKeys and builds one IpcV3ResponseData subtype, and an unknown kind throws.
     */
    private fun JsonObject.parseData(): IpcV3ResponseData = when (requiredString("kind")) {
        "version" -> {
            requireKeys(setOf("kind", "service_version", "ipc_schema_version"))
            val serviceVersion = requiredString("service_version")
            // The version string must be 1 to 64 characters with no ISO control characters; a
            // 65-character version, or one containing a tab, is rejected.
            require(
                serviceVersion.length in 1..64 &&
                    !serviceVersion.any(Char::isISOControl)
            )
            // The service must report schema 3 inside the data as well as in the envelope.
            require(requiredInt("ipc_schema_version") == 3)
            IpcV3ResponseData.Version(serviceVersion)
        }
        "status" -> {
            // Counters, state and traffic_available are mandatory; the connection, member,
            // transport, error-code and session fields may be left out.
            requireKeys(
                setOf(
                    "kind",
                    "state",
                    "rx_bytes",
                    "tx_bytes",
                    "traffic_available",
                ),
                setOf(
                    "active_connection_id",
                    "active_member_id",
                    "active_transport",
                    "safe_error_code",
                    "traffic_session_id",
                ),
            )
            // Only the five listed state strings map to ServiceState; any other value, including a
            // different letter case such as "Idle", throws.
            IpcV3ResponseData.Status(
                state = when (requiredString("state")) {
                    "idle" -> ServiceState.IDLE
                    "connecting" -> ServiceState.CONNECTING
                    "connected" -> ServiceState.CONNECTED
                    "disconnecting" -> ServiceState.DISCONNECTING
                    "error" -> ServiceState.ERROR
                    else -> error("VPN service response state is invalid")
                },
                activeTransport = optionalString("active_transport")?.let { transport ->
                    IpcV3Transport.entries.firstOrNull { it.wireValue == transport }
                        ?: error("VPN service transport is invalid")
                },
                activeConnectionId = optionalString("active_connection_id")?.also {
                    // Optional identifiers are pattern-checked only when present; absent ones stay
                    // null.
                    require(it.matches(CONNECTION_ID)) {
                        "VPN service connection identifier is invalid"
                    }
                },
                activeMemberId = optionalString("active_member_id")?.also {
                    require(it.matches(MEMBER_ID)) { "VPN service member identifier is invalid" }
                },
                safeErrorCode = optionalString("safe_error_code")?.also {
                    require(it.matches(ERROR_CODE)) { "VPN service error code is invalid" }
                },
                trafficSessionId = optionalPositiveLongString("traffic_session_id"),
                rxBytes = requiredUnsignedLong("rx_bytes"),
                txBytes = requiredUnsignedLong("tx_bytes"),
                trafficAvailable = requiredBoolean("traffic_available"),
            )
        }
        "diagnostic_events" -> IpcV3ResponseData.DiagnosticEvents(parseRuntimeDiagnostics(this))
        "credential_key_inventory" -> parseCredentialKeyInventory()
        "rollout_admission_challenge" -> {
            requireKeys(setOf("kind", "challenge"))
            IpcV3ResponseData.RolloutAdmissionChallenge(requiredObject("challenge"))
        }
        "rollout_admission_verification" -> {
            requireKeys(setOf("kind", "verification"))
            IpcV3ResponseData.RolloutAdmissionVerification(requiredObject("verification"))
        }
        "credential_key_proof" -> {
            // `previous_key_id` is the only optional key in a proof response.
            requireKeys(setOf(
                "kind", "purpose", "account_device_binding_id", "installation_lineage_id",
                "pending_key_handle", "challenge_id", "key_id", "method", "proof",
            ), setOf("previous_key_id"))
            require(requiredString("kind") == "credential_key_proof")
            val purpose = requiredString("purpose")
            // Only "register" and "recover" proofs are accepted here, even though pending keys
            // also allow "rotate".
            require(purpose == "register" || purpose == "recover")
            val previousKeyId = optionalPattern("previous_key_id", KEY_ID)
            // previous_key_id must be present exactly for "recover": a "register" proof with a
            // previous key id, or a "recover" proof without one, throws.
            require((purpose == "recover") == (previousKeyId != null))
            // The proof method is pinned to a single literal value.
            require(requiredString("method") == "decrypt-and-mac-v1")
            IpcV3ResponseData.CredentialKeyProof(
                purpose = purpose,
                accountDeviceBindingId = requiredPattern(
                    "account_device_binding_id", ACCOUNT_DEVICE_BINDING_ID
                ),
                installationLineageId = requiredPattern(
                    "installation_lineage_id", INSTALLATION_LINEAGE_ID
                ),
                pendingKeyHandle = requiredPattern("pending_key_handle", PENDING_KEY_HANDLE),
                challengeId = requiredPattern("challenge_id", CHALLENGE_ID),
                keyId = requiredPattern("key_id", KEY_ID),
                previousKeyId = previousKeyId,
                proof = requiredPattern("proof", BASE64URL_256),
            )
        }
        "credential_key_operation" -> {
            requireKeys(setOf(
                "kind", "operation", "device_id", "account_device_binding_id",
                "installation_lineage_id", "installation_id", "key_id", "state",
            ), setOf("replacement_installation_id"))
            require(requiredString("kind") == "credential_key_operation")
            val operation = requiredString("operation")
            // Only these four operation names are accepted.
            require(operation in setOf("finalize", "revoke", "finalize_delete", "reset_installation"))
            val replacementInstallationId = optionalPattern(
                "replacement_installation_id", INSTALLATION_ID
            )
            // A replacement installation id appears exactly when the operation is
            // "reset_installation". For example, "finalize" with a replacement id throws.
            require((operation == "reset_installation") == (replacementInstallationId != null))
            val state = requiredString("state")
            require(state in setOf("active", "retiring", "retired", "revoked", "deleted"))
            // Implication written as a disjunction: a reset_installation result must report state
            // "deleted", while other operations may report any allowed state.
            require(operation != "reset_installation" || state == "deleted")
            IpcV3ResponseData.CredentialKeyOperation(
                operation = operation,
                deviceId = requiredString("device_id").requireDeviceId(),
                accountDeviceBindingId = requiredPattern(
                    "account_device_binding_id", ACCOUNT_DEVICE_BINDING_ID
                ),
                installationLineageId = requiredPattern(
                    "installation_lineage_id", INSTALLATION_LINEAGE_ID
                ),
                installationId = requiredPattern("installation_id", INSTALLATION_ID),
                replacementInstallationId = replacementInstallationId,
                keyId = requiredPattern("key_id", KEY_ID),
                state = state,
            )
        }
        "managed_target_execution_capabilities" -> {
            requireKeys(setOf("kind", "execution_capabilities"))
            IpcV3ResponseData.ManagedTargetExecutionCapabilities(
                requiredObject("execution_capabilities")
            )
        }
        "managed_target_bundle_acceptance" -> {
            // The result object has twelve mandatory keys. Digests listed there may still hold
            // null, which requiredNullablePattern accepts.
            requireKeys(setOf("kind", "result"))
            val result = requiredObject("result")
            result.requireKeys(setOf(
                "operation",
                "authority_state",
                "delivery_mode",
                "minimum_delivery_mode",
                "source_authority_digest",
                "target_authority_digest",
                "bundle_id",
                "bundle_revision",
                "bundle_digest",
                "credential_target_plan_digest",
                "credential_target_envelope_digest",
                "journal_sequence",
            ))
            val operation = result.requiredString("operation")
            require(operation in MANAGED_TARGET_RESULT_OPERATIONS)
            val credentialTargetPlanDigest = result.requiredNullablePattern(
                "credential_target_plan_digest",
                BASE64URL_256,
            )
            // A "reconciled" result describes an absent authority: the plan and envelope digests
            // must be null and both delivery modes must be "legacy_plaintext". Every other
            // operation must carry a plan digest and a non-absent authority.
            if (operation == "reconciled") {
                require(credentialTargetPlanDigest == null)
                require(result.requiredAuthorityState() == "absent")
                require(result.requiredDeliveryMode("delivery_mode") == "legacy_plaintext")
                require(result.requiredDeliveryMode("minimum_delivery_mode") == "legacy_plaintext")
                require(result.requiredNullablePattern(
                    "credential_target_envelope_digest",
                    BASE64URL_256,
                ) == null)
            } else {
                // Throws IllegalArgumentException when the plan digest is null for a
                // non-reconciled operation.
                requireNotNull(credentialTargetPlanDigest)
                require(result.requiredAuthorityState() != "absent")
            }
            // The state and delivery modes are read again here. They were already constrained
            // above for reconciled results and are otherwise checked only by their readers.
            IpcV3ResponseData.ManagedTargetBundleAcceptance(
                ManagedTargetAuthorityResult(
                    operation = operation,
                    authorityState = result.requiredAuthorityState(),
                    deliveryMode = result.requiredDeliveryMode("delivery_mode"),
                    minimumDeliveryMode = result.requiredDeliveryMode("minimum_delivery_mode"),
                    sourceAuthorityDigest = result.requiredPattern(
                        "source_authority_digest",
                        BASE64URL_256,
                    ),
                    targetAuthorityDigest = result.requiredPattern(
                        "target_authority_digest",
                        BASE64URL_256,
                    ),
                    bundleId = result.requiredPattern("bundle_id", BUNDLE_ID),
                    bundleRevision = result.requiredPositiveLong("bundle_revision"),
                    bundleDigest = result.requiredPattern("bundle_digest", BASE64URL_256),
                    credentialTargetPlanDigest = credentialTargetPlanDigest,
                    credentialTargetEnvelopeDigest = result.requiredNullablePattern(
                        "credential_target_envelope_digest",
                        BASE64URL_256,
                    ),
                    journalSequence = result.requiredPositiveLong("journal_sequence"),
                )
            )
        }
        "credential_key_pending" -> parsePendingCredentialKey()
        "credential_installation_reset_readiness" -> {
            // Every reset-readiness field is mandatory; no optional set is passed.
            requireKeys(setOf(
                "kind", "device_id", "account_device_binding_id", "installation_lineage_id",
                "installation_id", "key_id", "key_state", "public_key_sha256",
                "journal_sequence", "source_digest", "profile_keyset_digest",
            ))
            IpcV3ResponseData.CredentialResetReadiness(
                deviceId = requiredString("device_id").requireDeviceId(),
                accountDeviceBindingId = requiredPattern(
                    "account_device_binding_id",
                    ACCOUNT_DEVICE_BINDING_ID,
                ),
                installationLineageId = requiredPattern(
                    "installation_lineage_id",
                    INSTALLATION_LINEAGE_ID,
                ),
                installationId = requiredPattern("installation_id", INSTALLATION_ID),
                keyId = requiredPattern("key_id", KEY_ID),
                keyState = requiredString("key_state")
                    .also { require(it in setOf("active", "recovery_required")) },
                publicKeySha256 = requiredPattern("public_key_sha256", BASE64URL_256),
                journalSequence = requiredPositiveLong("journal_sequence"),
                sourceDigest = requiredPattern("source_digest", BASE64URL_256),
                profileKeysetDigest = requiredPattern("profile_keyset_digest", BASE64URL_256),
            )
        }
        "managed_delivery_operation" -> {
            // The operation and delivery mode are fixed literals, so this kind describes only a
            // rollback to legacy plaintext delivery; only the transition id varies.
            requireKeys(setOf("kind", "operation", "transition_id", "delivery_mode"))
            require(requiredString("kind") == "managed_delivery_operation")
            require(requiredString("operation") == "rollback")
            require(requiredString("delivery_mode") == "legacy_plaintext")
            IpcV3ResponseData.ManagedDeliveryOperation(
                transitionId = requiredPattern("transition_id", TRANSITION_ID),
            )
        }
        "managed_target_authority_status" -> {
            requireKeys(setOf("kind", "status"))
            requiredObject("status").parseManagedTargetAuthorityStatus()
        }
        "managed_target_connection" -> {
            requireKeys(setOf("kind", "status"))
            IpcV3ResponseData.ManagedTargetConnection(
                requiredObject("status").parseManagedTargetAuthorityStatus()
            )
        }
        else -> error("VPN service response data kind is invalid")
    }
    /**
     * The opt-in is needed because kotlin.time.Instant is experimental; Instant is used here only
     * to check timestamp strings.
     */
    @OptIn(ExperimentalTime::class)
    private fun JsonObject.parseManagedTargetAuthorityStatus(): IpcV3ResponseData.ManagedTargetAuthorityStatus {
        // All sixteen keys are mandatory, so fields that do not apply must still be present with a
        // null value.
        requireKeys(
            setOf(
                "authority_state",
                "delivery_mode",
                "minimum_delivery_mode",
                "authority_digest",
                "bundle_id",
                "bundle_revision",
                "bundle_digest",
                "bundle_payload_digest",
                "credential_target_plan_digest",
                "credential_target_envelope_digest",
                "client_capabilities_cache_until",
                "journal_sequence",
                "profile_keyset_version",
                "profile_signing_key_id",
                "last_verified_at",
                "profiles",
            ),
        )
        val authorityState = requiredAuthorityState()
        val clientCapabilitiesCacheUntil =
            requiredNullableString("client_capabilities_cache_until")
        // The parsed Instant is discarded and the original string is kept. The call serves as a
        // format check, because Instant.parse throws on text that is not an ISO-8601 instant.
        clientCapabilitiesCacheUntil?.let { Instant.parse(it) }
        // Each profile entry must be a JSON object; a string or number entry makes the cast fail
        // and is reported with a fixed message.
        val profiles = requiredArray("profiles").map {
            val profile = runCatching { it.jsonObject }.getOrElse {
                error("VPN service managed target profile is invalid")
            }
            profile.requireKeys(setOf("profile_id", "managed_label"))
            val profileId = profile.requiredPattern("profile_id", MANAGED_TARGET_PROFILE_ID)
            val managedLabel = profile.requiredString("managed_label")
            // The label must be 1 to 128 characters with no leading or trailing whitespace; "
            // Work" fails because trimming changes it.
            require(managedLabel.length in 1..128 &&
                managedLabel == managedLabel.trim())
            IpcV3ResponseData.ManagedTargetProfileAuthority(profileId, managedLabel)
        }
        // The count limit is applied after every entry has been parsed, so a list of 129 valid
        // profiles is fully parsed and then rejected.
        require(profiles.size <= 128)
        // Duplicate detection compares set sizes: two profiles both labelled "Home" give a label
        // set of size 1 against a list of size 2 and throw. Ids and labels are each required to be
        // unique.
        require(profiles.map { it.profileId }.toSet().size == profiles.size)
        require(profiles.map { it.managedLabel }.toSet().size == profiles.size)
        val bundleId = requiredNullablePattern("bundle_id", BUNDLE_ID)
        val bundleRevision = requiredNullableNonNegativeLong("bundle_revision")
        val bundleDigest = requiredNullablePattern("bundle_digest", BASE64URL_256)
        val bundlePayloadDigest = requiredNullablePattern("bundle_payload_digest", BASE64URL_256)
        val credentialTargetPlanDigest = requiredNullablePattern(
            "credential_target_plan_digest",
            BASE64URL_256,
        )
        val profileKeysetVersion = requiredNullableNonNegativeLong("profile_keyset_version")
        val profileSigningKeyId = requiredNullablePattern(
            "profile_signing_key_id",
            PROFILE_SIGNING_KEY_ID,
        )
        val lastVerifiedAt = requiredNullableString("last_verified_at")
        lastVerifiedAt?.let { Instant.parse(it) }
        // An "absent" authority must have every bundle, keyset and timestamp field null and no
        // profiles. The envelope digest is compared with JsonNull directly because it is read only
        // later.
        if (authorityState == "absent") {
            require(bundleId == null && bundleRevision == null && bundleDigest == null &&
                bundlePayloadDigest == null && credentialTargetPlanDigest == null &&
                get("credential_target_envelope_digest") == JsonNull &&
                clientCapabilitiesCacheUntil == null && profileKeysetVersion == null &&
                profileSigningKeyId == null && lastVerifiedAt == null && profiles.isEmpty())
        } else {
            // Any non-absent state needs the bundle id, revision, digest, payload digest and plan
            // digest.
            require(bundleId != null && bundleRevision != null && bundleDigest != null &&
                credentialTargetPlanDigest != null)
            require(bundlePayloadDigest != null)
            // Only "prepared" and "enforced" carry keyset version, signing key id and
            // last-verified time; any other non-absent state must have all three null.
            if (authorityState in setOf("prepared", "enforced")) {
                require(profileKeysetVersion != null && profileSigningKeyId != null &&
                    lastVerifiedAt != null)
            } else {
                require(profileKeysetVersion == null && profileSigningKeyId == null &&
                    lastVerifiedAt == null)
            }
        }
        // The authority digest and journal sequence are mandatory in every state, including
        // "absent".
        return IpcV3ResponseData.ManagedTargetAuthorityStatus(
            authorityState = authorityState,
            deliveryMode = requiredDeliveryMode("delivery_mode"),
            minimumDeliveryMode = requiredDeliveryMode("minimum_delivery_mode"),
            authorityDigest = requiredPattern("authority_digest", BASE64URL_256),
            bundleId = bundleId,
            bundleRevision = bundleRevision,
            bundleDigest = bundleDigest,
            bundlePayloadDigest = bundlePayloadDigest,
            credentialTargetPlanDigest = credentialTargetPlanDigest,
            credentialTargetEnvelopeDigest = requiredNullablePattern(
                "credential_target_envelope_digest",
                BASE64URL_256,
            ),
            clientCapabilitiesCacheUntil = clientCapabilitiesCacheUntil,
            profileKeysetVersion = profileKeysetVersion,
            profileSigningKeyId = profileSigningKeyId,
            lastVerifiedAt = lastVerifiedAt,
            journalSequence = requiredPositiveLong("journal_sequence"),
            profiles = profiles,
        )
    }
    /**
     * Parses a pending key both as a top-level reply and as the `pending_key` of an inventory. The
     * purpose decides which state and identifier combinations are legal.
     */
    private fun JsonObject.parsePendingCredentialKey(): IpcV3ResponseData.PendingCredentialKey {
        requireKeys(setOf(
            "kind", "device_id", "installation_id", "pending_key_handle", "purpose", "state",
            "algorithm", "public_key_format", "public_key", "public_key_sha256",
        ), setOf(
            "account_device_binding_id", "installation_lineage_id", "key_id",
            "previous_key_id", "enrollment_capability",
        ))
        require(requiredString("kind") == "credential_key_pending")
        val purpose = requiredString("purpose")
        require(purpose in setOf("register", "rotate", "recover"))
        val state = requiredString("state")
        require(state in setOf("pending_owner_approval", "pending_rotation_request", "pending_proof"))
        val accountBindingId = optionalPattern("account_device_binding_id", ACCOUNT_DEVICE_BINDING_ID)
        val lineageId = optionalPattern("installation_lineage_id", INSTALLATION_LINEAGE_ID)
        val keyId = optionalPattern("key_id", KEY_ID)
        val previousKeyId = optionalPattern("previous_key_id", KEY_ID)
        // A value that is present but not a JSON object is treated here the same as an absent one.
        val enrollmentCapability = this["enrollment_capability"] as? JsonObject
        // Each purpose allows only certain states and identifier combinations.
        when (purpose) {
            "rotate" -> require(state != "pending_owner_approval" && accountBindingId != null &&
                lineageId != null && previousKeyId != null && ((state == "pending_proof") ==
                (keyId != null)) && enrollmentCapability == null)
            "register" -> {
                // A "register" key never has a previous key and cannot be in
                // "pending_rotation_request".
                require(state != "pending_rotation_request" && previousKeyId == null)
                require((state == "pending_proof") == (keyId != null))
                // In pending_proof both the binding and lineage ids must be present. In
                // pending_owner_approval this equality only demands that at least one of them be
                // absent, so binding present with lineage absent passes.
                require((state == "pending_proof") == (accountBindingId != null && lineageId != null))
                // Registration is the only purpose that must carry an enrollment capability
                // object.
                require(enrollmentCapability != null)
            }
            "recover" -> require(state != "pending_rotation_request" && accountBindingId != null &&
                lineageId != null && previousKeyId != null && ((state == "pending_proof") ==
                (keyId != null)) && enrollmentCapability == null)
        }
        // Algorithm and key format are pinned literals; any other value throws rather than being
        // passed on.
        require(requiredString("algorithm") == "rsa-oaep-3072-sha256-mgf1-sha256+a256gcm")
        require(requiredString("public_key_format") == "SPKI-DER")
        val publicKey = requiredString("public_key")
        // The encoded public key must be 400 to 1024 characters and match BASE64URL.
        require(publicKey.length in 400..1024 && publicKey.matches(BASE64URL))
        return IpcV3ResponseData.PendingCredentialKey(
            deviceId = requiredString("device_id").requireDeviceId(),
            accountDeviceBindingId = accountBindingId,
            installationLineageId = lineageId,
            installationId = requiredPattern("installation_id", INSTALLATION_ID),
            pendingKeyHandle = requiredPattern("pending_key_handle", PENDING_KEY_HANDLE),
            purpose = purpose,
            state = state,
            keyId = keyId,
            previousKeyId = previousKeyId,
            publicKey = publicKey,
            publicKeySha256 = requiredPattern("public_key_sha256", BASE64URL_256),
            enrollmentCapability = enrollmentCapability,
        )
    }
    /**
     * installation_id is read before the state is known, so a missing or malformed id fails before
     * the inventory state is checked.
     */
    private fun JsonObject.parseCredentialKeyInventory(): IpcV3ResponseData.CredentialKeyInventory {
        val installationId = requiredPattern(
            "installation_id",
            INSTALLATION_ID,
        )
        return when (requiredString("inventory_state")) {
            "absent" -> {
                requireKeys(setOf("kind", "installation_id", "inventory_state"))
                IpcV3ResponseData.CredentialKeyInventory.Absent(installationId)
            }
            "pending_only" -> {
                // Each inventory state has its own exact key set, so a "pending_only" reply that
                // also carries `active_key` is rejected.
                requireKeys(setOf(
                    "kind", "device_id", "installation_id", "inventory_state", "pending_key",
                ))
                val deviceId = requiredString("device_id").requireDeviceId()
                val pending = requiredObject("pending_key").parsePendingCredentialKey()
                // The nested key must name the same device and installation as the inventory
                // around it.
                require(pending.deviceId == deviceId && pending.installationId == installationId)
                IpcV3ResponseData.CredentialKeyInventory.PendingOnly(
                    deviceId, installationId, pending,
                )
            }
            "active_only" -> {
                requireKeys(setOf(
                    "kind", "device_id", "installation_id", "inventory_state", "active_key",
                ))
                val deviceId = requiredString("device_id").requireDeviceId()
                val active = requiredObject("active_key").parseActiveCredentialKey()
                require(active.deviceId == deviceId && active.installationId == installationId)
                IpcV3ResponseData.CredentialKeyInventory.ActiveOnly(
                    deviceId, installationId, active,
                )
            }
            "active_and_pending" -> {
                requireKeys(setOf(
                    "kind", "device_id", "installation_id", "inventory_state",
                    "active_key", "pending_key",
                ))
                val deviceId = requiredString("device_id").requireDeviceId()
                val active = requiredObject("active_key").parseActiveCredentialKey()
                val pending = requiredObject("pending_key").parsePendingCredentialKey()
                // In the combined state, both nested keys must agree with the outer device and
                // installation ids, and therefore with each other.
                require(
                    active.deviceId == deviceId &&
                        pending.deviceId == deviceId &&
                        active.installationId == installationId &&
                        pending.installationId == installationId,
                )
                IpcV3ResponseData.CredentialKeyInventory.ActiveAndPending(
                    deviceId = deviceId,
                    installationId = installationId,
                    activeKey = active,
                    pendingKey = pending,
                )
            }
            else -> error("VPN service credential inventory state is invalid")
        }
    }
    /**
     * Parses the `active_key` of an inventory. Every field is mandatory, and the kind literal
     * "credential_key" differs from the pending key's "credential_key_pending".
     */
    private fun JsonObject.parseActiveCredentialKey(): IpcV3ResponseData.ActiveCredentialKey {
        requireKeys(setOf(
            "kind", "device_id", "account_device_binding_id", "installation_lineage_id",
            "installation_id", "key_id", "state", "algorithm", "public_key_format",
            "public_key", "public_key_sha256",
        ))
        require(requiredString("kind") == "credential_key")
        val state = requiredString("state")
        // Only the "active" and "recovery_required" states are valid for an installed key.
        require(state == "active" || state == "recovery_required")
        require(requiredString("algorithm") == "rsa-oaep-3072-sha256-mgf1-sha256+a256gcm")
        require(requiredString("public_key_format") == "SPKI-DER")
        val publicKey = requiredString("public_key")
        require(publicKey.length in 400..1024 && publicKey.matches(BASE64URL))
        return IpcV3ResponseData.ActiveCredentialKey(
            deviceId = requiredString("device_id").requireDeviceId(),
            accountDeviceBindingId = requiredPattern(
                "account_device_binding_id",
                ACCOUNT_DEVICE_BINDING_ID,
            ),
            installationLineageId = requiredPattern(
                "installation_lineage_id",
                INSTALLATION_LINEAGE_ID,
            ),
            installationId = requiredPattern("installation_id", INSTALLATION_ID),
            keyId = requiredPattern("key_id", KEY_ID),
            state = state,
            publicKey = publicKey,
            publicKeySha256 = requiredPattern("public_key_sha256", BASE64URL_256),
        )
    }
    /**
     * Parses the error object of a failure reply; all five keys are mandatory.
     */
    private fun JsonObject.parseError(): IpcV3Error {
        requireKeys(setOf("code", "message", "retryable", "recovery", "correlation_id"))
        val code = requiredString("code")
        val message = requiredString("message")
        val correlationId = requiredString("correlation_id")
        require(code.matches(ERROR_CODE)) { "VPN service error code is invalid" }
        // The message must be 1 to 240 characters with no NUL, CR or LF, so "line1\nline2" throws.
        require(message.length in 1..240 &&
            message.none { it == '\u0000' || it == '\r' || it == '\n' })
        require(correlationId.matches(CORRELATION_ID)) {
            "VPN service diagnostic identifier is invalid"
        }
        return IpcV3Error(
            code = code,
            retryable = requiredBoolean("retryable"),
            recovery = IpcV3Recovery.fromWireValue(requiredString("recovery")),
            correlationId = correlationId,
        )
    }
    /**
     * Shared configuration for encoding requests and parsing responses.
     */
    private val json = Json {
        // Properties left at their declared defaults are still written into encoded requests.
        encodeDefaults = true
        // Null properties are left out of encoded output instead of being written as JSON null.
        explicitNulls = false
        // Decoding into a serializer fails on keys it does not declare rather than skipping them.
        ignoreUnknownKeys = false
    }
}

/*
 * Checks fields of JSON objects read from the VPN service IPC, version 3, for type and shape
 * before they are used. Precompiled regexes fix each identifier's shape, and string sets fix the
 * allowed enum values. Each JsonObject extension reads one field and throws through require or
 * error when the field is missing, has the wrong JSON type, or does not match. Nullable readers
 * need the key to be present but accept an explicit JSON null. Optional readers accept a missing
 * key but still reject null. requireKeys checks an object's whole key set.
 */
private val REQUEST_ID_V3 = Regex("^[A-Za-z0-9._:-]+$")
private val DEVICE_ID = Regex("^[A-Za-z0-9._:-]+$")
/**
 * Prefixed identifiers like this one need exactly 22 base64url characters after the prefix, so
 * "con_" plus 22 characters always gives 26 characters in total.
 */
private val CONNECTION_ID = Regex("^con_[A-Za-z0-9_-]{22}$")
private val MEMBER_ID = Regex("^mem_[A-Za-z0-9_-]{22}$")
internal val INSTALLATION_ID = Regex("^ins_[A-Za-z0-9_-]{22}$")
private val MANAGED_TARGET_PROFILE_ID = Regex("^[A-Za-z0-9_.:#-]{1,128}$")
private val INSTALLATION_LINEAGE_ID = Regex("^ilg_[A-Za-z0-9_-]{22}$")
private val PENDING_KEY_HANDLE = Regex("^pkh_[A-Za-z0-9_-]{22}$")
private val ENROLLMENT_HANDOFF_ID = Regex("^reh_[A-Za-z0-9_-]{22}$")
private val KEY_ID = Regex("^key_[A-Za-z0-9_-]{22}$")
private val CHALLENGE_ID = Regex("^chl_[A-Za-z0-9_-]{22}$")
private val TRANSITION_ID = Regex("^trs_[A-Za-z0-9_-]{22}$")
private val BUNDLE_ID = Regex("^bnd_[A-Za-z0-9_-]{22}$")
internal val ACCOUNT_DEVICE_BINDING_ID = Regex("^adb_[A-Za-z0-9_-]{22}$")
private val PROFILES_REQUEST_ID = Regex("^pfr_[A-Za-z0-9_-]{22}$")
private val ACCOUNT_SUBJECT = Regex("^[A-Za-z0-9._:-]{1,64}$")
private val PROFILE_SIGNING_KEY_ID = Regex("^psk_[A-Za-z0-9_-]{22}$")
/**
 * A 32-byte value in unpadded base64url is exactly 43 characters long.
 */
private val BASE64URL_256 = Regex("^[A-Za-z0-9_-]{43}$")
private val BASE64URL = Regex("^[A-Za-z0-9_-]+$")
private val ERROR_CODE = Regex("^[A-Z][A-Z0-9_]{2,63}$")
private val CORRELATION_ID = Regex("^cor_[A-Za-z0-9_-]{22}$")
/**
 * Allows "0" or up to 20 digits with no leading zero, which is enough for the largest ULong.
 * requiredUnsignedLong turns down 20-digit values above that limit when toULongOrNull fails.
 */
private val UNSIGNED_DECIMAL = Regex("^(0|[1-9][0-9]{0,19})$")
/**
 * Allows up to 19 digits. A 19-digit value above Long.MAX_VALUE still matches, so
 * optionalPositiveLongString rejects it when toLongOrNull returns null.
 */
private val POSITIVE_DECIMAL = Regex("^[1-9][0-9]{0,18}$")
private val ROLLOUT_ADMISSION_KINDS = setOf("enrollment", "prepare", "enforce")
private val MANAGED_TARGET_ONLINE_OPERATIONS = setOf(
    "prepared",
    "enforced",
    "repackaged",
    "refreshed",
    "recovered",
    "reconciled",
)
/**
 * Result operations are every online operation plus "idempotent" and "rolled_back".
 */
private val MANAGED_TARGET_RESULT_OPERATIONS =
    MANAGED_TARGET_ONLINE_OPERATIONS + setOf("idempotent", "rolled_back")
private val MANAGED_TARGET_AUTHORITY_STATES = setOf(
    "absent",
    "prepared",
    "enforced",
    "rolled_back",
    "recovered",
)
private val MANAGED_TARGET_DELIVERY_MODES = setOf(
    "legacy_plaintext",
    "envelope_prepared",
    "envelope_enforced",
)

/**
 * The regex has no upper bound, so the explicit length check limits identifiers to 64 characters.
 */
private fun String.requireRequestId(): String {
    require(isNotEmpty() && length <= 64 && REQUEST_ID_V3.matches(this)) {
        "VPN service request identifier is invalid"
    }
    return this
}

internal fun String.requireDeviceId(): String {
    require(isNotEmpty() && length <= 128 && DEVICE_ID.matches(this)) {
        "VPN service device identifier is invalid"
    }
    return this
}

/**
 * Every required key must be present, and no key may fall outside required ∪ optional. With
 * required {a} and optional {b}: {a,b} passes, {b} fails, and {a,c} fails.
 */
private fun JsonObject.requireKeys(required: Set<String>, optional: Set<String> = emptySet()) {
    require(keys.containsAll(required) && keys.all { it in required || it in optional }) {
        "VPN service response fields are invalid"
    }
}

private fun JsonObject.requiredObject(name: String): JsonObject =
    this[name]?.let { element -> runCatching { element.jsonObject }.getOrNull() }
        ?: error("VPN service response object is invalid")

private fun JsonObject.requiredArray(name: String): JsonArray =
    this[name] as? JsonArray ?: error("VPN service response array is invalid")

private fun JsonObject.requiredString(name: String): String {
    val primitive = this[name] as? JsonPrimitive ?: error("VPN service response string is invalid")
    // isString tells a quoted "5" from a bare 5, so JSON numbers and booleans are rejected.
    // JsonNull is a primitive with isString false, so it fails here too.
    require(primitive.isString) { "VPN service response string is invalid" }
    return primitive.content
}

private fun JsonObject.requiredNullableString(name: String): String? {
    val element = this[name] ?: error("VPN service response field is missing")
    // The identity check works because JsonNull is a singleton object.
    if (element === JsonNull) return null
    return requiredString(name)
}

private fun JsonObject.requiredPattern(name: String, pattern: Regex): String =
    requiredString(name).also { require(pattern.matches(it)) { "VPN service response identifier is invalid" } }

private fun JsonObject.requiredNullablePattern(name: String, pattern: Regex): String? {
    val element = this[name] ?: error("VPN service response field is missing")
    if (element === JsonNull) return null
    return requiredPattern(name, pattern)
}

private fun JsonObject.requiredAuthorityState(): String =
    requiredString("authority_state").also { require(it in MANAGED_TARGET_AUTHORITY_STATES) }

private fun JsonObject.requiredDeliveryMode(name: String): String =
    requiredString(name).also { require(it in MANAGED_TARGET_DELIVERY_MODES) }

private fun JsonObject.requiredNonNegativeLong(name: String): Long {
    val primitive = this[name] as? JsonPrimitive ?: error("VPN service response integer is invalid")
    // Rejects quoted numbers. longOrNull then returns null for fractions or out-of-range values,
    // and takeIf rejects negatives.
    require(!primitive.isString) { "VPN service response integer is invalid" }
    return primitive.longOrNull?.takeIf { it >= 0 } ?: error("VPN service response integer is invalid")
}

private fun JsonObject.requiredNullableNonNegativeLong(name: String): Long? {
    val element = this[name] ?: error("VPN service response field is missing")
    if (element === JsonNull) return null
    return requiredNonNegativeLong(name)
}

private fun JsonObject.requiredPositiveLong(name: String): Long =
    requiredNonNegativeLong(name).takeIf { it > 0 } ?: error("VPN service response integer is invalid")

/**
 * A missing key gives null. A present key must hold a string of digits: "42" gives 42, while "0"
 * and "042" fail the regex.
 */
private fun JsonObject.optionalPositiveLongString(name: String): Long? {
    if (name !in this) return null
    val text = requiredString(name)
    require(POSITIVE_DECIMAL.matches(text)) { "VPN service traffic session is invalid" }
    return text.toLongOrNull()?.takeIf { it > 0 } ?: error("VPN service traffic session is invalid")
}

// Counters above Long.MAX_VALUE are clamped rather than rejected.
private fun JsonObject.requiredUnsignedLong(name: String): Long {
    val text = requiredString(name)
    require(UNSIGNED_DECIMAL.matches(text)) { "VPN service traffic counter is invalid" }
    val value = text.toULongOrNull() ?: error("VPN service traffic counter is invalid")
    // "18446744073709551615" passes the regex and toULongOrNull, then is clamped to
    // 9223372036854775807.
    return value.coerceAtMost(Long.MAX_VALUE.toULong()).toLong()
}

private fun JsonObject.requiredInt(name: String): Int {
    val primitive = this[name] as? JsonPrimitive ?: error("VPN service response integer is invalid")
    require(!primitive.isString) { "VPN service response integer is invalid" }
    // intOrNull returns null for values outside the Int range, and these raise the error.
    return primitive.intOrNull ?: error("VPN service response integer is invalid")
}

private fun JsonObject.requiredBoolean(name: String): Boolean {
    val primitive = this[name] as? JsonPrimitive ?: error("VPN service response boolean is invalid")
    require(!primitive.isString) { "VPN service response boolean is invalid" }
    return primitive.booleanOrNull ?: error("VPN service response boolean is invalid")
}

/**
 * Unlike requiredNullableString, a missing key gives null here, but a present JSON null still
 * fails in requiredString.
 */
private fun JsonObject.optionalString(name: String): String? =
    if (name in this) requiredString(name) else null

private fun JsonObject.optionalPattern(name: String, pattern: Regex): String? =
    if (name in this) requiredPattern(name, pattern) else null
