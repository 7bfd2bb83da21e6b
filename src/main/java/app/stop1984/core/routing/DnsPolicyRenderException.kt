/*
 * Carries a DnsPolicyRenderIssue; the exception message is the issue's enum name.
 */
package app.stop1984.core.routing

class DnsPolicyRenderException(
    val issue: DnsPolicyRenderIssue,
) : IllegalArgumentException(issue.name)
