/*
 * Exception that carries a TrafficPolicyRenderIssue and uses the issue's name as its message.
 */
package app.stop1984.core.routing

class TrafficPolicyRenderException(
    val issue: TrafficPolicyRenderIssue,
) : IllegalArgumentException(issue.name)
