/*
 * Renders the StopShield state in three forms: a clickable chip, a dialog that explains the state
 * and offers actions, and a details section with key and verification data. The chip and the
 * dialog share two private mappings, color() by the state's tone and icon() by the state itself,
 * so the same state always gets the same tint and glyph in both. The chip only reports clicks
 * through onClick, and the caller shows the dialog and runs its action callbacks. The details
 * section accepts a null state and null details and shows placeholder text for each.
 */
package app.stop1984.shared.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GppGood
import androidx.compose.material.icons.filled.GppMaybe
import androidx.compose.material.icons.filled.RemoveModerator
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.stop1984.shared.stopshield.StopShieldDetails
import app.stop1984.shared.stopshield.StopShieldState
import app.stop1984.shared.stopshield.StopShieldTone
import app.stop1984.shared.stopshield.explanation
import app.stop1984.shared.stopshield.title

import kotlin.time.Instant

/** Цвет по тону состояния. */
@Composable
private fun StopShieldState.color(): Color = when (tone) {
    // Only the GRAY branch reads the theme, which is why this mapping is composable while icon()
    // is not.
    StopShieldTone.GREEN -> connectedGreen
    StopShieldTone.RED -> disconnectedRed
    StopShieldTone.GRAY -> MaterialTheme.colorScheme.onSurfaceVariant
}

/**
 * The when has no else branch, so a new StopShieldState subtype stops compilation here and in the
 * chip's label until both get a branch.
 */
private fun StopShieldState.icon(): ImageVector = when (this) {
    StopShieldState.Active -> Icons.Filled.GppGood
    StopShieldState.Foreign -> Icons.Filled.RemoveModerator
    is StopShieldState.Broken -> Icons.Filled.GppMaybe
    // These states share the outlined shield, so in the chip they are told apart only by the label
    // text and the tone color.
    StopShieldState.NotYet,
    StopShieldState.AwaitingOwner,
    StopShieldState.Checking,
    StopShieldState.Temporary -> Icons.Outlined.Shield
}

/** Компактный чип: иконка + короткое состояние. */
@Composable
fun StopShieldChip(
    state: StopShieldState,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Computed once and reused for the background, the icon tint and the text, so all three follow
    // the same tone.
    val color = state.color()
    // The background is the tone color at 10% alpha, which puts a light tinted pill behind the
    // full-strength icon and text.
    Surface(
        modifier = modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(8.dp),
        color = color.copy(alpha = 0.1f),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no content description because the text beside it already names the
            // state.
            Icon(
                imageVector = state.icon(),
                contentDescription = null,
                modifier = Modifier.size(15.dp),
                tint = color,
            )
            Spacer(Modifier.width(6.dp))
            // The label is "StopShield · " plus a short phrase for each state. The Broken payload
            // is ignored here, so every Broken value reads the same.
            Text(
                text = "StopShield · " + when (state) {
                    StopShieldState.Active -> "активна"
                    StopShieldState.NotYet -> "ещё не подключена"
                    StopShieldState.AwaitingOwner -> "подтвердите устройство"
                    StopShieldState.Checking -> "проверяется"
                    StopShieldState.Temporary -> "временный доступ"
                    StopShieldState.Foreign -> "не действует"
                    is StopShieldState.Broken -> "проверка не пройдена"
                },
                color = color,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

/**
 * Диалог с объяснением состояния и кнопками действий, доступными для него.
 * Кнопка отката показывается, только если передан [onRollback].
 */
@Composable
fun StopShieldDialog(
    state: StopShieldState,
    onDismiss: () -> Unit,
    onOpenOwnerApproval: () -> Unit,
    onRefreshProfile: () -> Unit,
    onSendLogs: () -> Unit,
    onRollback: (() -> Unit)? = null,
) {
    // This is the same tone color the chip uses, applied here to the dialog's icon and title.
    val color = state.color()
    // The confirm button and a dismiss request both call onDismiss. The action buttons below never
    // call it, so the caller decides whether an action also closes the dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Понятно") }
        },
        icon = {
            Icon(
                imageVector = state.icon(),
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = color,
            )
        },
        title = {
            Text(state.title(), color = color, fontWeight = FontWeight.SemiBold)
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    state.explanation(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Each action button has its own condition, so more than one can appear. For
                // example, AwaitingOwner with a caller-supplied onRollback shows the approval
                // button followed by the rollback button.
                if (state == StopShieldState.AwaitingOwner) {
                    OutlinedButton(
                        onClick = onOpenOwnerApproval,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("Подтвердить устройство")
                    }
                }
                if (state is StopShieldState.Broken) {
                    OutlinedButton(
                        onClick = onRefreshProfile,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("Обновить профиль")
                    }
                }
                // The logs button depends on the tone, not on a specific state, so any state whose
                // tone is RED gets it.
                if (state.tone == StopShieldTone.RED) {
                    OutlinedButton(
                        onClick = onSendLogs,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("Отправить логи")
                    }
                }
                // Rollback is offered for any state as long as a callback is passed. With the
                // default null the button is hidden.
                if (onRollback != null) {
                    OutlinedButton(
                        onClick = onRollback,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("Откатиться к предыдущему профилю")
                    }
                }
            }
        },
    )
}

/** Раздел StopShield с подробностями о ключах и проверке выбранного профиля. */
@Composable
fun StopShieldRoom101Details(
    state: StopShieldState?,
    details: StopShieldDetails?,
) {
    // The heading, spacer and card are emitted directly into the caller's layout with no wrapping
    // container, so the caller decides how they stack.
    Text(
        "StopShield",
        style = MaterialTheme.typography.titleSmall,
        fontWeight = FontWeight.SemiBold,
    )
    Spacer(Modifier.size(6.dp))
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The state row is always shown, and a null state is displayed as having no selected
            // profile.
            StopShieldDetailRow("Состояние", state?.title() ?: "нет выбранного профиля")
            // Details are checked separately from the state, so a non-null state with null details
            // shows the state's title followed by the placeholder hint.
            if (details == null) {
                Text(
                    "Подробности появятся, когда StopShield будет активна для этого профиля.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                // The keyset version gets a "v" prefix, so 3 becomes "v3".
                StopShieldDetailRow("Версия ключей", "v" + details.keysetVersion)
                StopShieldDetailRow("Подписант", details.signerId)
                // validUntil is in epoch seconds, while lastVerifiedAt below is in epoch
                // milliseconds, and each uses the matching Instant factory. toString gives
                // ISO-8601 UTC text, so 0 seconds becomes 1970-01-01T00:00:00Z.
                StopShieldDetailRow(
                    "Действует до",
                    Instant.fromEpochSeconds(details.validUntilEpochSeconds).toString(),
                )
                StopShieldDetailRow(
                    "Последняя проверка",
                    Instant.fromEpochMilliseconds(details.lastVerifiedAtEpochMillis).toString(),
                )
                StopShieldDetailRow(
                    "Ключ устройства",
                    if (details.deviceKeyPresent) "есть" else "нет",
                )
            }
        }
    }
}

/**
 * Draws one label and value line of the details card. The label takes the remaining width through
 * weight, which pushes every value to the right edge.
 */
@Composable
private fun StopShieldDetailRow(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth()) {
        Text(
            label,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // Keeps at least 12 dp between a long label and its value.
        Spacer(Modifier.width(12.dp))
        Text(
            value,
            style = MaterialTheme.typography.bodySmall,
            fontWeight = FontWeight.Medium,
        )
    }
}
