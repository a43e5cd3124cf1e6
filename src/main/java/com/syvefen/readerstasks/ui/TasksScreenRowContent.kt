package com.syvefen.readerstasks.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.syvefen.readerstasks.App
import com.syvefen.readerstasks.data.TaskRow

/**
 * One task row of the Tasks screen. Completing the task marks it completed in the store;
 * renaming selects it in [renameFor].
 */
internal class TasksScreenRowContent(
    private val tick: () -> Unit,
    private val app: App,
    private val listUrl: String?,
    private val renameFor: MutableState<TaskRow?>,
) {
    @Composable
    operator fun invoke(row: TaskRow, isDragged: Boolean): Unit = TaskLine(
        row,
        false,
        {
            tick()
            // listUrl must be set when a row is completed; if it is null, !! throws after tick()
            // has already run.
            app.store.setCompleted(listUrl!!, row, true)
        },
        { renameFor.value = row },
    )
}
