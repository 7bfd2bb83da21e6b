/*
 * Checked network failure for account HTTP calls, keeping the cause.
 */
package app.stop1984.core.account

class AccountHttpNetworkException(message: String, cause: Throwable?) : Exception(message, cause)
