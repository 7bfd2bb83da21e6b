/*
 * The states a pairing can report, with the string the backend and the stored state use for each.
 */
package app.stop1984.core.pairing

enum class PairingStatus(val wireValue: String) {
    Pending("pending"),
    Approved("approved"),
    Denied("denied"),
    Cancelled("cancelled"),
    Expired("expired");

    companion object {
        // Exact match only; an unknown value gives null.
        fun fromWire(value: String): PairingStatus? = entries.firstOrNull { it.wireValue == value }
    }
}
