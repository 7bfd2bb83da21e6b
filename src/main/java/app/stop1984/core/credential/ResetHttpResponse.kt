/*
 * Wraps each reset HTTP result in a typed variant: a prepared approval, its status, or a raw JSON
 * receipt.
 */
package app.stop1984.core.credential

import kotlinx.serialization.json.JsonObject

sealed interface ResetHttpResponse {
    data class Prepared(val value: OwnerApprovalPrepare) : ResetHttpResponse
    data class Status(val value: OwnerApprovalStatus) : ResetHttpResponse
    data class Receipt(val value: JsonObject) : ResetHttpResponse
}
