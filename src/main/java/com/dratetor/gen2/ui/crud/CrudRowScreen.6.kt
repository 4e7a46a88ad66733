package com.dratetor.gen2.ui.crud

import androidx.compose.runtime.Composable
import com.dratetor.gen2.ui.common.LocalNotices
import com.dratetor.gen2.ui.common.MoreItem
import com.dratetor.gen2.ui.data.ExportScreen
import com.dratetor.gen2.ui.data.LocalDataAccess
import com.dratetor.gen2.ui.data.RecordFile
import com.dratetor.gen2.ui.data.TransferApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * Composable because it reads composition locals and injects dependencies; Export always comes
 * first.
 */
@Composable
private fun recordMore(
    spec: EntitySpec,
    pid: String,
    busy: Boolean,
    openHistory: () -> Unit,
): List<MoreItem> {
    val api: TransferApi = koinInject()
    val appScope: CoroutineScope = koinInject()
    val notices = LocalNotices.current
    // May be null; the History check then compares null with true and omits the item.
    val access = LocalDataAccess.current
    val screen = ExportScreen.table(spec.name, spec.label)

    // Disabled while busy and for unsaved rows (empty pid); one submenu entry per RecordFile
    // constant, in declaration order.
    val export = MoreItem(
        label = "Export",
        disabled = busy || pid.isEmpty(),
        submenu = RecordFile.entries.map { file ->
            MoreItem(
                label = file.label,
                // Launched in the injected app scope rather than a composition scope.
                onClick = { appScope.launch { exportRecordFile(api, screen, pid, file, notices) } },
            )
        },
    )
    // History is offered only for saved rows whose entity supports it.
    return if (access?.offersHistory(spec.name) == true && pid.isNotEmpty())
        listOf(export, MoreItem("History", onClick = openHistory))
    else
        listOf(export)
}
