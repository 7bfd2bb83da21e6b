/*
 * Checks whether an authority status names exactly the bundle id and payload digest that a prepare
 * receipt recorded; both must match.
 */
package app.stop1984.core.credential

import app.stop1984.core.ipc.IpcV3ResponseData

internal fun IpcV3ResponseData.ManagedTargetAuthorityStatus.matchesPreparedReceipt(
    receipt: TargetOnlyPrepareReceipt,
): Boolean =
    bundleId == receipt.preparedBundleId &&
        bundlePayloadDigest == receipt.preparedBundleDigest
