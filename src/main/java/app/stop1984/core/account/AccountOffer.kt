/*
 * Offer whose fields are private, so outside code can only compare, copy or print it. Its
 * durations list the terms it is available in, with the nested entries printed through their own
 * toString.
 */
package app.stop1984.core.account

data class AccountOffer(
    private val code: String,
    private val name: String,
    private val description: String,
    private val advanced: Boolean,
    private val badge: String,
    private val durations: List<AccountOfferDuration>
) {
    override fun toString(): String =
        "AccountOffer(code=$code, name=$name, description=$description, " +
            "advanced=$advanced, badge=$badge, durations=$durations)"
}
