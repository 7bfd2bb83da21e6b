/*
 * Supplies request ids for enrollment calls through one method.
 */
package app.stop1984.core.credential

fun interface CredentialEnrollmentIdGenerator { fun nextRequestId(): String }
