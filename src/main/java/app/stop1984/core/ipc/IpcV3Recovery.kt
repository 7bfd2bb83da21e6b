/*
 * What the client should do after a service error; the wire value is the constant's name.
 */
package app.stop1984.core.ipc

enum class IpcV3Recovery {
    NONE,
    RETRY,
    REFRESH_ACCOUNT,
    REFRESH_PROFILES,
    REAUTHENTICATE,
    REENROLL_DEVICE,
    UPDATE_CLIENT,
    CONTACT_SUPPORT;

    companion object {
        // Exact, case-sensitive match; an unknown value throws.
        fun fromWireValue(value: String): IpcV3Recovery =
            entries.firstOrNull { it.name == value } ?: throw IllegalArgumentException("unknown recovery")
    }
}
