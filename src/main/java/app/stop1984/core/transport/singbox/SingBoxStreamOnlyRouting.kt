/*
 * Rewrites a sing-box route rule list so that UDP which would leave through the VPN outbound is
 * rejected. `streamOnlyUdpRules` keeps every input rule in order and inserts reject rules around
 * them. It uses `logicalMatch` to nest matchers and `rejectUdp` to turn a matcher into a reject
 * rule.
 */
package app.stop1984.core.transport.singbox

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

internal fun streamOnlyUdpRules(
    rules: JsonArray,
    vpnOutboundTag: String,
    finalUsesVpn: Boolean,
    domainRouting: Boolean,
): JsonArray {
    val output = mutableListOf<JsonObject>()

    // 未启用域名路由时，把每条 VPN 规则与其之前所有规则的反转做 AND，
    // 得到真正会走 VPN 的流量，再与 UDP/443 做 AND 匹配后拒绝。
    if (!domainRouting) {
        val preceding = mutableListOf<JsonObject>()
        val branches = mutableListOf<JsonObject>()
        rules.forEach { element ->
            val rule = element.jsonObject
            // Rules with no outbound field are left out of the negation chain and never become
            // branches.
            val outbound = rule["outbound"]?.jsonPrimitive?.content ?: return@forEach
            // Dropping action and outbound leaves only the rule's match fields.
            val matcher = JsonObject(rule - "action" - "outbound")
            if (outbound == vpnOutboundTag) branches += logicalMatch("and", preceding + matcher)
            // A later rule fires only if no earlier one matched, so each matcher is also kept
            // inverted; for example, A to direct then B to VPN gives the branch and(not A, B).
            preceding += JsonObject(matcher + ("invert" to JsonPrimitive(true)))
        }
        if (finalUsesVpn) {
            // With no outbound rules at all, all UDP reaches the final outbound.
            branches += if (preceding.isEmpty()) buildJsonObject { put("network", "udp") }
            else logicalMatch("and", preceding)
        }
        if (branches.isNotEmpty()) {
            output += rejectUdp(logicalMatch("and", listOf(
                buildJsonObject { put("network", "udp"); put("port", 443) },
                logicalMatch("or", branches),
            )))
        }
    }

    rules.forEach { element ->
        val rule = element.jsonObject
        if (rule["outbound"]?.jsonPrimitive?.content == vpnOutboundTag) {
            // Adding network udp overwrites any network the rule already had, because the
            // right-hand map wins on a shared key.
            output += rejectUdp(JsonObject(rule - "action" - "outbound" + ("network" to JsonPrimitive("udp"))))
        }
        output += rule
    }
    // This runs after every rule, so it catches only UDP that matched none of them and falls
    // through to a final outbound that is the VPN.
    if (finalUsesVpn) output += rejectUdp(buildJsonObject { put("network", "udp") })
    return JsonArray(output)
}

private fun logicalMatch(mode: String, rules: List<JsonObject>): JsonObject = buildJsonObject {
    put("type", "logical")
    put("mode", mode)
    put("rules", JsonArray(rules))
}

/**
 * The reject fields are merged last, so they replace any action or method key already in the
 * matcher.
 */
private fun rejectUdp(matchFields: JsonObject): JsonObject = JsonObject(matchFields + mapOf(
    "action" to JsonPrimitive("reject"),
    "method" to JsonPrimitive("default"),
    "no_drop" to JsonPrimitive(true),
))
