/*
 * Implements the account API over HTTP by turning each request object into a JSON POST body and
 * mapping the HTTP outcome onto a sealed result type. Every public call checks its required fields
 * first, then goes through postJson, which builds the transport request, applies byte limits and
 * turns network exceptions into a single failure value. Status codes are mapped in a fixed order:
 * session and binding cases, then server errors, then other non-2xx codes, and only then body
 * parsing. Any exception thrown while parsing a 2xx body is caught and reported as an
 * invalid-response failure instead of reaching the caller.
 */
package app.stop1984.core.account

import app.stop1984.core.access.AccountRole
import app.stop1984.core.access.ClientCapabilities
import app.stop1984.core.access.ClientCapabilitiesPayload
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Holds no mutable state, so calls can run concurrently; the tunnel route is the only input read
 * again on each request.
 */
class HttpAccountApi(
    activationApiBaseUrl: String,
    private val httpTransport: AccountHttpTransport,
    private val tunnelRouteProvider: BackendRouteProvider,
    private val telegramBotUsername: String,
) : AccountApi {
    /**
     * Trailing slashes are stripped so the fixed paths join with exactly one slash; a base ending
     * in "/api/" becomes "/api", giving "/api/account".
     */
    private val baseUrl = activationApiBaseUrl.trimEnd('/')
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Sends no request when the device id is blank. User id and token are optional here, and the
     * server decides the outcome from the status code.
     */
    override suspend fun fetchAccount(request: AccountRequest): AccountFetchResult {
        if (request.deviceId.isBlank()) return AccountFetchResult.Failed("device_id is required")
        return when (val result = postJson(
            "$baseUrl/account",
            buildJsonObject {
                // Ids of zero or below are left out of the body rather than sent.
                request.userId?.takeIf { it > 0 }?.let { put("user_id", it) }
                request.token?.takeIf { it.isNotBlank() }?.let { put("token", it) }
                put("device_id", request.deviceId)
                sessionFields(this, request.deviceSessionVersion, request.deviceSessionToken)
            },
            connectTimeoutMillis = 6_000,
            readTimeoutMillis = 6_000,
        )) {
            // Oversized bodies and transport exceptions both arrive as NetworkFailure, so the
            // caller sees them as Unreachable.
            HttpCallResult.NetworkFailure -> AccountFetchResult.Unreachable
            is HttpCallResult.Response -> mapAccountResponse(result.response)
        }
    }

    /**
     * Needs a device id plus either a user id or a non-blank token before anything is sent.
     */
    override suspend fun syncProfiles(request: ProfilesSyncRequest): ProfilesSyncResult {
        if (request.deviceId.isBlank()) return ProfilesSyncResult.Failed("device_id is required")
        if (request.userId == null && request.token.isNullOrBlank()) return ProfilesSyncResult.Failed("user_id or token is required")
        return when (val result = postJson(
            "$baseUrl/profiles",
            buildJsonObject {
                put("device_id", request.deviceId)
                request.userId?.takeIf { it > 0 }?.let { put("user_id", it) }
                request.token?.takeIf { it.isNotBlank() }?.let { put("token", it) }
                sessionFields(this, request.deviceSessionVersion, request.deviceSessionToken)
                // Only when the flag is set does the body ask for contract version 2 and
                // credential-free profiles. The same flag is later passed to the response mapper
                // to decide the credential source.
                if (request.credentialFreeProfiles) {
                    put("credential_target_contract_version", 2)
                    put("credential_free_profiles", true)
                }
            },
            connectTimeoutMillis = 8_000,
            readTimeoutMillis = 10_000,
        )) {
            HttpCallResult.NetworkFailure -> ProfilesSyncResult.Unreachable
            is HttpCallResult.Response -> mapProfilesResponse(result.response, request.credentialFreeProfiles)
        }
    }

    /**
     * Asks the server for a one-time link code and turns it into a deep link to the bot.
     */
    override suspend fun startDeviceLink(request: DeviceLinkStartRequest): DeviceLinkStartResult {
        if (request.deviceId.isBlank()) return DeviceLinkStartResult.Failed("device_id is required")
        return when (val result = postJson(
            "$baseUrl/account/device/link/start",
            buildJsonObject {
                put("device_id", request.deviceId)
                put("device_type", request.deviceType)
                put("device_model", request.deviceModel)
                sessionFields(this, request.deviceSessionVersion, request.deviceSessionToken)
            },
            connectTimeoutMillis = 6_000,
            readTimeoutMillis = 6_000,
        )) {
            HttpCallResult.NetworkFailure -> DeviceLinkStartResult.Unreachable
            is HttpCallResult.Response -> {
                // Unlike logout, a 5xx status here counts as Failed, not Unreachable.
                if (result.response.statusCode !in 200..299) {
                    return DeviceLinkStartResult.Failed("HTTP ${result.response.statusCode}")
                }
                val body = objectOrNull(result.response.body)
                val code = body?.string("code").orEmpty()
                // A body that is missing, unparseable or has a blank code all give the same
                // failure. The bot username is stripped of a leading "@", so "@mybot" and "mybot"
                // produce the same link, and the code follows the "link_" prefix.
                if (code.isBlank()) DeviceLinkStartResult.Failed("device link response missing code")
                else DeviceLinkStartResult.Success(code, "https://t.me/${telegramBotUsername.trimStart('@')}?start=link_$code")
            }
        }
    }

    /**
     * Has the same preconditions as syncProfiles and reports only success or failure, with no body
     * parsing.
     */
    override suspend fun logout(request: AccountDeviceRequest): AccountMutationResult {
        if (request.deviceId.isBlank()) return AccountMutationResult.Failed("device_id is required")
        if (request.userId == null && request.token.isNullOrBlank()) return AccountMutationResult.Failed("user_id or token is required")
        return when (val result = postJson(
            "$baseUrl/account/logout",
            buildJsonObject {
                put("device_id", request.deviceId)
                request.userId?.takeIf { it > 0 }?.let { put("user_id", it) }
                request.token?.takeIf { it.isNotBlank() }?.let { put("token", it) }
                sessionFields(this, request.deviceSessionVersion, request.deviceSessionToken)
            },
            connectTimeoutMillis = 6_000,
            readTimeoutMillis = 6_000,
        )) {
            HttpCallResult.NetworkFailure -> AccountMutationResult.Unreachable
            is HttpCallResult.Response -> when {
                result.response.statusCode in 200..299 -> AccountMutationResult.Success
                // Server errors count as Unreachable, so callers can treat them like a network
                // failure and retry.
                result.response.statusCode in 500..599 -> AccountMutationResult.Unreachable
                else -> AccountMutationResult.Failed("HTTP ${result.response.statusCode}")
            }
        }
    }

    /**
     * Funnels every call through one place. It builds the transport request, checks the outgoing
     * size, executes the request and checks the incoming size.
     */
    private suspend fun postJson(
        url: String,
        body: JsonObject,
        connectTimeoutMillis: Int,
        readTimeoutMillis: Int,
    ): HttpCallResult {
        // Reads the tunnel route at call time, so a route change applies from the next request on.
        val request = AccountHttpRequest(
            method = "POST",
            url = url,
            body = body.toString(),
            headers = mapOf("Content-Type" to "application/json", "Accept" to "application/json"),
            connectTimeoutMillis = connectTimeoutMillis,
            readTimeoutMillis = readTimeoutMillis,
            route = tunnelRouteProvider.currentRoute(),
        )
        // Sizes are measured in UTF-8 bytes, not characters. A body over the limit is never sent
        // and comes back as NetworkFailure.
        if (request.body.orEmpty().encodeToByteArray().size > request.maxRequestBytes) {
            return HttpCallResult.NetworkFailure
        }
        return try {
            val response = httpTransport.execute(request)
            // An over-limit response is treated like a lost connection instead of being handed to
            // the parsers.
            if (response.body.encodeToByteArray().size > request.maxResponseBytes) {
                HttpCallResult.NetworkFailure
            } else {
                HttpCallResult.Response(response)
            }
        } catch (_: AccountHttpNetworkException) {
            HttpCallResult.NetworkFailure
        }
    }

    /**
     * Order matters. 401 and 404 are checked before the general ranges, so a 404 can still mean
     * Unbound. A 2xx body that is missing, is not an object or fails parsing is caught and
     * returned as Failed("invalid account response").
     */
    private fun mapAccountResponse(response: AccountHttpResponse): AccountFetchResult = when {
        response.statusCode == 401 -> AccountFetchResult.InvalidSession
        response.statusCode == 404 -> {
            val body = objectOrNull(response.body)
            // A 404 counts as Unbound only if the body has unbound set to true; an empty or other
            // 404 body gives Failed("HTTP 404").
            if (body?.boolean("unbound") == true) AccountFetchResult.Unbound
            else AccountFetchResult.Failed("HTTP 404")
        }
        response.statusCode in 500..599 -> AccountFetchResult.Unreachable
        response.statusCode !in 200..299 -> AccountFetchResult.Failed("HTTP ${response.statusCode}")
        else -> runCatching { AccountFetchResult.Success(parseAccountSummary(requireNotNull(objectOrNull(response.body)))) }
            .getOrDefault(AccountFetchResult.Failed("invalid account response"))
    }

    /**
     * Has no 401 case, unlike the account mapper, so a 401 here falls into the generic Failed
     * branch.
     */
    private fun mapProfilesResponse(
        response: AccountHttpResponse,
        credentialFreeProfiles: Boolean,
    ): ProfilesSyncResult = when {
        response.statusCode == 404 -> {
            val body = objectOrNull(response.body)
            if (body?.boolean("unbound") == true) ProfilesSyncResult.Unbound
            else ProfilesSyncResult.Failed("HTTP 404")
        }
        response.statusCode in 500..599 -> ProfilesSyncResult.Unreachable
        response.statusCode !in 200..299 -> ProfilesSyncResult.Failed("HTTP ${response.statusCode}")
        else -> runCatching {
            val body = requireNotNull(objectOrNull(response.body))
            val subscription = body.obj("subscription")
            val credentialSource = body.profileCredentialSource(credentialFreeProfiles)
            // Reads at most 64 entries. Every entry must be a JSON object; a non-object entry
            // fails the whole sync.
            val profiles = body.boundedArray("profiles", 64).map { item ->
                val profile = item.objectOrNull() ?: error("profile must be an object")
                // A blank label becomes "profile". A label longer than 128 characters, for example
                // 129, fails the sync.
                val label = profile.string("label").ifBlank { "profile" }
                require(label.length <= 128) { "profile label exceeds maximum size" }
                SyncedProfile(
                    label = label,
                    uri = profile.requiredBoundedString("uri", 65536, allowBlank = true),
                    issuedAt = profile.string("issued_at"),
                    credentialSource = credentialSource,
                    managedLabel = if (
                        credentialSource == ProfileCredentialSource.MANAGED_ENVELOPE ||
                        profile.containsKey("managed_label")
                    ) {
                        profile.requiredBoundedString("managed_label", 128)
                    } else {
                        null
                    },
                )
            }
            // Compares the list size with the set size. For example, labels a, b, a give sizes 3
            // and 2, so the require fails and the sync returns Failed.
            require(profiles.mapNotNull(SyncedProfile::managedLabel).let { labels -> labels.size == labels.toSet().size }) {
                "managed labels must be unique"
            }
            ProfilesSyncResult.Success(
                profiles = profiles,
                subscription = SubscriptionSummary(
                    status = subscription?.string("status").orEmpty().ifBlank { "unknown" },
                    message = subscription?.string("message").orEmpty(),
                ),
                minAppVersion = body.string("min_app_version").ifBlank { null },
                credentialSource = credentialSource,
            )
        }.getOrDefault(ProfilesSyncResult.Failed("invalid profiles response"))
    }

    /**
     * Callers must pass a parsed object. Exceptions from the field helpers propagate to the
     * runCatching in mapAccountResponse.
     */
    private fun parseAccountSummary(body: JsonObject): AccountSummary {
        val subscription = body.obj("subscription")
        // Each check leaves the run block early through return@run. The capabilities are therefore
        // Missing only when the key is absent, Invalid on the first failed check, and Known only
        // when every check passes.
        val capabilities = run {
            val element = body["client_capabilities"] ?: return@run ClientCapabilitiesPayload.Missing
            val capabilitiesObject = element as? JsonObject ?: return@run ClientCapabilitiesPayload.Invalid
            // The key set must match exactly, so one extra key or one missing key makes the whole
            // payload Invalid.
            if (capabilitiesObject.keys != CLIENT_CAPABILITY_KEYS) return@run ClientCapabilitiesPayload.Invalid
            val version = capabilitiesObject.strictInt("version") ?: return@run ClientCapabilitiesPayload.Invalid
            // Role strings must match exactly in lowercase; any other value, such as "Pro", makes
            // the payload Invalid.
            val role = when (capabilitiesObject.string("role")) {
                "standard" -> AccountRole.STANDARD
                "pro" -> AccountRole.PRO
                "admin" -> AccountRole.ADMIN
                else -> return@run ClientCapabilitiesPayload.Invalid
            }
            val issuedAt = capabilitiesObject.capabilityInstant("issued_at") ?: return@run ClientCapabilitiesPayload.Invalid
            val verifiedUntil = capabilitiesObject.capabilityInstant("verified_until") ?: return@run ClientCapabilitiesPayload.Invalid
            val cacheUntil = capabilitiesObject.capabilityInstant("cache_until") ?: return@run ClientCapabilitiesPayload.Invalid
            // associateWith is inline, so the return@run inside the lambda exits the whole
            // capabilities block on the first flag that is not a strict boolean.
            val booleans = CLIENT_CAPABILITY_BOOLEAN_KEYS.associateWith { key ->
                capabilitiesObject.strictBoolean(key) ?: return@run ClientCapabilitiesPayload.Invalid
            }
            ClientCapabilitiesPayload.Known(
                ClientCapabilities(
                    version = version,
                    role = role,
                    issuedAt = issuedAt,
                    verifiedUntil = verifiedUntil,
                    cacheUntil = cacheUntil,
                    room101 = booleans.getValue("room101"),
                    createLocalProfiles = booleans.getValue("create_local_profiles"),
                    editLocalProfiles = booleans.getValue("edit_local_profiles"),
                    editManagedRouting = booleans.getValue("edit_managed_routing"),
                    viewManagedSecrets = booleans.getValue("view_managed_secrets"),
                    editManagedConnection = booleans.getValue("edit_managed_connection"),
                    manageExternalSubscriptions = booleans.getValue("manage_external_subscriptions"),
                ),
            )
        }
        return AccountSummary(
            telegramUserId = body.long("telegram_user_id"),
            displayName = body.string("display_name"),
            handle = body.string("handle"),
            subscription = SubscriptionSummary(
                status = subscription?.string("status").orEmpty().ifBlank { "none" },
                planCode = subscription?.string("plan_code").orEmpty(),
                planName = subscription?.string("plan_name").orEmpty(),
                isVip = subscription?.boolean("is_vip") ?: false,
                startsAt = subscription?.string("starts_at").orEmpty(),
                expiresAt = subscription?.string("expires_at").orEmpty(),
                autoRenew = subscription?.boolean("auto_renew") ?: false,
                advanced = subscription?.boolean("advanced") ?: false,
                message = subscription?.string("message").orEmpty(),
            ),
            devices = body.boundedArray("devices", 32).mapNotNull { item ->
                val obj = item.objectOrNull() ?: return@mapNotNull null
                AccountDevice(
                    deviceId = obj.string("device_id"),
                    deviceIdMasked = obj.string("device_id_masked"),
                    label = obj.string("label"),
                    deviceType = obj.string("device_type"),
                    lastSeenAt = obj.string("last_seen_at"),
                    isCurrent = obj.boolean("is_current"),
                )
            },
            profilesCount = body.int("profiles_count"),
            renewUrl = body.string("renew_url"),
            initials = body.string("initials").ifBlank { "U" },
            tiers = body.boundedArray("tiers", 16).mapNotNull { item ->
                val obj = item.objectOrNull() ?: return@mapNotNull null
                AccountTier(
                    code = obj.string("code"),
                    name = obj.string("name"),
                    description = obj.string("description"),
                    priceStars = obj.int("price_stars"),
                    advanced = obj.boolean("advanced"),
                    badge = obj.string("badge"),
                )
            },
            offers = body.boundedArray("offers", 32).mapNotNull { item ->
                val obj = item.objectOrNull() ?: return@mapNotNull null
                AccountOffer(
                    code = obj.string("code"),
                    name = obj.string("name"),
                    description = obj.string("description"),
                    advanced = obj.boolean("advanced"),
                    badge = obj.string("badge"),
                    durations = obj.boundedArray("durations", 16).mapNotNull { duration ->
                        val durationObj = duration.objectOrNull() ?: return@mapNotNull null
                        AccountOfferDuration(
                            code = durationObj.string("code"),
                            label = durationObj.string("label"),
                            months = durationObj.int("months"),
                            stars = durationObj.int("stars"),
                        )
                    },
                )
            },
            androidCount = body.int("android_count"),
            androidLimit = body.int("android_limit"),
            tvCount = body.int("tv_count"),
            tvLimit = body.int("tv_limit"),
            windowsCount = body.int("windows_count"),
            windowsLimit = body.int("windows_limit"),
            deviceLimit = body.int("device_limit"),
            isAdmin = body.boolean("is_admin"),
            deviceSessionEnrolled = (body["device_session_enrolled"] as? JsonPrimitive)?.booleanOrNull ?: true,
            freedomScreenEnabled = body.boolean("freedom_screen_enabled"),
            selectedLocation = body.string("selected_location"),
            locations = parseLocations(body.boundedArray("locations", 32)),
            clientCapabilities = capabilities,
        )
    }

    /**
     * Skips non-object entries and entries with a blank code. The label falls back to the code, so
     * an entry with code "de" and no label gets the label "de".
     */
    private fun parseLocations(items: List<JsonElement>): List<AccountLocation> =
        items.mapNotNull { item ->
            val obj = item.objectOrNull() ?: return@mapNotNull null
            val code = obj.string("code").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            AccountLocation(
                code = code,
                label = obj.string("label").ifBlank { code },
                isDefault = obj.boolean("default"),
            )
        }

    /**
     * Writes directly into the caller's builder inside buildJsonObject. A version of 0 is still
     * sent, but a null version is not. A blank token is left out.
     */
    private fun sessionFields(builder: JsonObjectBuilder, version: Int?, token: String?) {
        if (version != null) builder.put("device_session_version", version)
        token?.takeIf(String::isNotBlank)?.let { builder.put("device_session_token", it) }
    }

    /**
     * Malformed JSON gives null instead of throwing, so callers can treat a bad body and a missing
     * body the same way.
     */
    private fun objectOrNull(text: String): JsonObject? = runCatching {
        json.parseToJsonElement(text).objectOrNull()
    }.getOrNull()
}
