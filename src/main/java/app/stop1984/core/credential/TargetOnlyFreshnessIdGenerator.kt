/*
 * Declares the single-method source of fresh request ID and nonce pairs.
 */
package app.stop1984.core.credential

fun interface TargetOnlyFreshnessIdGenerator {
    fun next(): TargetOnlyFreshnessIds
}
