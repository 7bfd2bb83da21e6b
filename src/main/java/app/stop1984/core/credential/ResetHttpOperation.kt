/*
 * Names the three reset HTTP calls: prepare, status and finalize.
 */
package app.stop1984.core.credential

enum class ResetHttpOperation {
    PREPARE,
    STATUS,
    FINALIZE,
}
