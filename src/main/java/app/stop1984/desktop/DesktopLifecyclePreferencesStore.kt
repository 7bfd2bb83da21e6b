/*
 * Keeps desktop lifecycle preferences as a versioned JSON object in a file beside the repository's
 * default state file. load reads the file. For schema versions 1 and 2 it upgrades the values and
 * writes them back through save, which always writes the current version. Both methods create the
 * parent directory first and pass files through hardenDesktopUserStorageFile. Writes go to a
 * temporary sibling file that is then moved over the target.
 */
package app.stop1984.desktop

import app.stop1984.core.device.ensureDesktopUserStorageDirectory
import app.stop1984.core.device.hardenDesktopUserStorageFile
import app.stop1984.core.profile.SplitTunnelingMode
import app.stop1984.core.routing.ApplicationRule
import app.stop1984.core.routing.DnsPolicy
import app.stop1984.core.routing.DnsRoute
import app.stop1984.core.routing.DnsSource
import app.stop1984.core.routing.DnsUpstream
import app.stop1984.core.routing.DomainRule
import app.stop1984.core.routing.RoutingPolicy
import app.stop1984.core.routing.SplitRuleSet
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.nio.charset.StandardCharsets
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption

internal data class DesktopLifecyclePreferences(
    val closeToTray: Boolean = true,
    val routingPolicy: RoutingPolicy = RoutingPolicy(),
    val routingReconnectRequired: Boolean = false,
    val diagnosticsAutoUpload: Boolean = true,
)

/**
 * The private constructor takes the target path directly; the public constructor works out the
 * standard location.
 */
internal class DesktopLifecyclePreferencesStore private constructor(
    private val stateFile: Path,
) {
    /**
     * Puts the file in the same directory as DesktopFreedomRepository's default state file, so a
     * state file at dir/state.json gives dir/desktop-preferences.json.
     */
    constructor() : this(
        DesktopFreedomRepository.defaultStateFile()
            .resolveSibling(LifecyclePreferenceFileName),
    )

    /**
     * Never throws for a missing, unreadable or malformed file: an exception inside runCatching, a
     * non-object root or an unknown schema version all give default preferences.
     */
    fun load(): DesktopLifecyclePreferences {
        stateFile.parent?.let(::ensureDesktopUserStorageDirectory)
        // A missing path, or one that is not a regular file, means nothing has been saved yet, so
        // defaults are returned without creating a file.
        if (!Files.isRegularFile(stateFile)) return DesktopLifecyclePreferences()
        hardenDesktopUserStorageFile(stateFile)
        return runCatching {
            val root = Json.parseToJsonElement(Files.readString(stateFile, StandardCharsets.UTF_8))
                as? JsonObject ?: return@runCatching DesktopLifecyclePreferences()
            // A missing or non-numeric schema_version gives null, which falls to the else branch
            // and returns defaults.
            when ((root["schema_version"] as? JsonPrimitive)?.intOrNull) {
                1 -> {
                    // Version 1 stored only close_to_tray, so every other field takes the
                    // constructor default; writing the result back as version 3 means later loads
                    // use the current-version branch once that write succeeds.
                    val migrated = DesktopLifecyclePreferences(closeToTray = root.boolean("close_to_tray") ?: true)
                    save(migrated)
                    migrated
                }
                // Version 2 added routing; the reconnect flag and the diagnostics upload setting
                // still take the constructor defaults here.
                2 -> {
                    val migrated = DesktopLifecyclePreferences(
                        closeToTray = root.boolean("close_to_tray") ?: true,
                        routingPolicy = root.objectValue("routing")?.toRoutingPolicy() ?: RoutingPolicy(),
                    )
                    save(migrated)
                    migrated
                }
                // The current format reads every key; missing keys fall back to close_to_tray
                // true, routing_reconnect_required false and diagnostics_auto_upload true.
                PreferenceSchemaVersion -> DesktopLifecyclePreferences(
                    closeToTray = root.boolean("close_to_tray") ?: true,
                    routingPolicy = root.objectValue("routing")?.toRoutingPolicy() ?: RoutingPolicy(),
                    routingReconnectRequired = root.boolean("routing_reconnect_required") ?: false,
                    diagnosticsAutoUpload = root.boolean("diagnostics_auto_upload") ?: true,
                )
                else -> DesktopLifecyclePreferences()
            }
        }.getOrDefault(DesktopLifecyclePreferences())
    }

    /**
     * Any I/O or serialization exception is returned as a failed Result rather than thrown.
     */
    fun save(preferences: DesktopLifecyclePreferences): Result<Unit> = runCatching {
        stateFile.parent?.let(::ensureDesktopUserStorageDirectory)
        // The temporary file is a sibling, for example desktop-preferences.json.tmp, so the move
        // stays inside one directory.
        val temporary = stateFile.resolveSibling("${stateFile.fileName}.tmp")
        val encoded = buildJsonObject {
            put("schema_version", PreferenceSchemaVersion)
            put("diagnostics_auto_upload", preferences.diagnosticsAutoUpload)
            put("close_to_tray", preferences.closeToTray)
            put("routing_reconnect_required", preferences.routingReconnectRequired)
            putJsonObject("routing") {
                val policy = preferences.routingPolicy
                put("split_enabled", policy.splitEnabled)
                put("split_mode", policy.splitMode.value)
                putJsonObject("rules") {
                    putRuleSet("only", policy.onlyRules)
                    putRuleSet("except", policy.exceptRules)
                }
                put("bypass_local_network", policy.bypassLocalNetwork)
                putJsonObject("dns") {
                    put("source", policy.dns.source.value)
                    put("route", policy.dns.route.value)
                    putJsonArray("custom_upstreams") {
                        for (upstream in policy.dns.customUpstreams) {
                            add(JsonPrimitive(upstream.canonicalValue))
                        }
                    }
                }
            }
        }.toString()
        // CREATE with TRUNCATE_EXISTING overwrites any temporary file left behind by an earlier
        // interrupted save.
        Files.writeString(
            temporary,
            encoded,
            StandardCharsets.UTF_8,
            StandardOpenOption.CREATE,
            StandardOpenOption.TRUNCATE_EXISTING,
            StandardOpenOption.WRITE,
        )
        // The file is hardened before the move, so it already has the hardened settings when it
        // appears under the final name.
        hardenDesktopUserStorageFile(temporary)
        try {
            // An atomic replace lets a concurrent load see either the old file or the new one,
            // never a partly written one.
            Files.move(
                temporary,
                stateFile,
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
        } catch (exception: AtomicMoveNotSupportedException) {
            // Fall back to a plain replace where the filesystem cannot move atomically.
            Files.move(temporary, stateFile, StandardCopyOption.REPLACE_EXISTING)
        }
        // Runs after either move path, so the final file is hardened even after the non-atomic
        // fallback.
        hardenDesktopUserStorageFile(stateFile)
    }

    // Reads back what save writes; a missing key gives null.
    private fun JsonObject.boolean(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull

    private fun JsonObject.objectValue(key: String): JsonObject? = this[key] as? JsonObject

    private fun JsonObject?.text(key: String): String = (this?.get(key) as? JsonPrimitive)?.contentOrNull.orEmpty()

    private fun JsonObject?.strings(key: String): List<String> =
        (this?.get(key) as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull }

    private fun JsonObject.toRoutingPolicy(): RoutingPolicy {
        val rules = objectValue("rules")
        val dns = objectValue("dns")
        return RoutingPolicy(
            splitEnabled = boolean("split_enabled") ?: false,
            splitMode = SplitTunnelingMode.fromValue(text("split_mode")),
            onlyRules = rules?.objectValue("only").toRuleSet(),
            exceptRules = rules?.objectValue("except").toRuleSet(),
            bypassLocalNetwork = boolean("bypass_local_network") ?: false,
            dns = DnsPolicy(
                source = DnsSource.fromValue(dns.text("source")) ?: DnsSource.PROFILE,
                route = DnsRoute.fromValue(dns.text("route")) ?: DnsRoute.VPN,
                customUpstreams = dns.strings("custom_upstreams").mapNotNull(DnsUpstream::parse),
            ),
        )
    }

    private fun JsonObject?.toRuleSet(): SplitRuleSet = SplitRuleSet(
        applications = strings("applications").mapNotNull(ApplicationRule::parse).toSet(),
        domains = strings("domains").mapNotNull(DomainRule::parse).toSet(),
    )

    private fun JsonObjectBuilder.putRuleSet(name: String, rules: SplitRuleSet) {
        putJsonObject(name) {
            putJsonArray("applications") { rules.applications.forEach { add(JsonPrimitive(it.path)) } }
            putJsonArray("domains") { rules.domains.forEach { add(JsonPrimitive(it.suffix)) } }
        }
    }

    private companion object {
        const val LifecyclePreferenceFileName = "desktop-preferences.json"
        /**
         * Written by every save; load migrates versions 1 and 2 and treats any value other than
         * these three as unknown.
         */
        const val PreferenceSchemaVersion = 3
    }
}
