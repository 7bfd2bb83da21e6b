/*
 * An exception carrying the stage and code of a failure, plus a retryable flag.
 */
package app.stop1984.desktop

internal class DiagnosticsFailure(val stage: String, val code: String, val retryable: Boolean) : Exception()
