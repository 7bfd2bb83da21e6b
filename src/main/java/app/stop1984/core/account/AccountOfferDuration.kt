/*
 * Duration option for an offer, holding a code, a label, a month count and stars. All fields are
 * private and appear only through equality and toString.
 */
package app.stop1984.core.account

data class AccountOfferDuration(
    private val code: String,
    private val label: String,
    private val months: Int,
    private val stars: Int
) {
    override fun toString(): String =
        "AccountOfferDuration(code=$code, label=$label, months=$months, stars=$stars)"
}
