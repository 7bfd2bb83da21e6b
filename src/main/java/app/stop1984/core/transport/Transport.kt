/*
 * Contract for a tunnel mechanism: start takes a profile and returns a handle or a failure reason,
 * and stop reports whether shutdown succeeded.
 */
package app.stop1984.core.transport

import app.stop1984.core.profile.Profile
import app.stop1984.core.profile.TunMode
import app.stop1984.core.profile.TunnelType

import java.io.IOException

/**
 * One tunnel mechanism that is started for a [Profile] and stopped again.
 */
interface Transport {
    val tunnelType: TunnelType
    val tunMode: TunMode

    @Throws(IOException::class)
    fun start(profile: Profile): TransportStartResult

    fun stop(): TransportStopResult
}
