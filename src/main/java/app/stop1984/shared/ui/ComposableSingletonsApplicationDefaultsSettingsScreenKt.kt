/*
 * Holds fixed pieces of Compose UI for the application-defaults settings screen, each kept as a
 * lambda in a top-level val so it is built once and every caller gets the same instance. The plain
 * () -> Unit values fit title or icon slots, and the RowScope ones fit button content, where the
 * icon, spacer and text sit side by side. None of them read state, so they draw the same thing
 * every time.
 */
package app.stop1984.shared.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val appDefaultsDnsServersText: @Composable () -> Unit = {
    Text("DNS-серверы")
}

/**
 * The content description here is what accessibility services announce, since the icon has no
 * visible label of its own.
 */
internal val appDefaultsRefreshIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Refresh,
    "Обновить список приложений")
}

internal val appDefaultsSearchText: @Composable () -> Unit = {
    Text("Поиск")
}

/**
 * A null content description marks the icon as decorative, so accessibility services skip it and
 * read only the search text next to it.
 */
internal val appDefaultsSearchIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Search,
    null
    )
}

/**
 * The icon is shrunk from Icon's default size to 18.dp and followed by an 8.dp gap so it sits
 * snugly before the label.
 */
internal val appDefaultsPickExeButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.FolderOpen,
        null,
        Modifier.size(18.dp),
    )
    Spacer(Modifier.width(8.dp))
    Text("Выбрать .exe")
}

internal val appDefaultsSaveButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Save,
        null,
        Modifier.size(18.dp),
    )
    Spacer(Modifier.width(8.dp))
    Text("Сохранить")
}

internal val appDefaultsBackIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack,
    "Назад")
}
