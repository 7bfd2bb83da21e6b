/*
 * Abstraction for checking sing-box config JSON, which a lambda can implement. Noop accepts every
 * input without inspecting it.
 */
package app.stop1984.core.transport.singbox

import java.io.IOException

fun interface SingBoxConfigValidator {
    @Throws(IOException::class)
    fun validate(configJson: String): SingBoxConfigValidation

    object Noop : SingBoxConfigValidator {
        override fun validate(configJson: String): SingBoxConfigValidation = SingBoxConfigValidation(ok = true)
    }
}
