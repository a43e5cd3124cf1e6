/*
 * Provides Compose rows for exporting a section's credentials to a JSON document and importing
 * them back. The export row opens a create-document picker. Its callback builds the bytes with
 * Credentials.build and writes them with CredentialsShare.save. The import row opens a document
 * picker, reads the file as UTF-8 and passes the map from Credentials.read to onImport. Every
 * outcome goes into one note state shown below the rows. CredentialsExportMenu watches the same
 * CredentialsExport's saved flag to offer sharing.
 */
package com.syvefen.readerstasks.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.syvefen.readerstasks.R
import com.syvefen.readerstasks.data.Credentials

/**
 * Rows that export a section's credentials to a JSON file and import them back from one.
 */
@Composable
fun rememberCredentialsExport(shortName: String): CredentialsExport =
    remember(shortName) { CredentialsExport(Credentials.fileName(shortName)) }

@Composable
fun CredentialsRows(
    section: String,
    export: CredentialsExport,
    keys: Set<String>,
    hint: String,
    current: () -> Map<String, String>,
    onImport: (Map<String, String>) -> Unit,
) {
    val context = LocalContext.current
    val t = LocalTypo.current
    // Holds the single status line under the rows; null hides it, and a new outcome replaces the
    // old one.
    val note = remember { mutableStateOf<String?>(null) }
    val done = stringResource(R.string.credentials_imported)
    val wrong = stringResource(R.string.credentials_not_file)
    val missing = stringResource(R.string.credentials_nothing, stringResource(R.string.app_name))
    val empty = stringResource(R.string.credentials_empty)

    // Blank values stay out of the file.
    fun set() = current().filterValues { it.isNotBlank() }

    val save = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Values are read again when the picker returns, so edits made while it was open are
        // included.
        val sources = set()
        val bytes = Credentials.build(section, sources)
        if (CredentialsShare.save(context, uri, export.fileName, bytes)) export.saved = true
        else note.value = context.getString(R.string.credentials_export_failed, export.fileName)
    }
    val open = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        try {
            // A provider that gives no stream is reported the same way as a file that is not
            // credentials.
            val text = context.contentResolver.openInputStream(uri)?.use {
                String(it.readBytes(), Charsets.UTF_8)
            } ?: throw Credentials.NotCredentials()
            onImport(Credentials.read(text, section, keys))
            note.value = done
        } catch (e: Credentials.NotCredentials) {
            note.value = wrong
        } catch (e: Credentials.NothingFor) {
            note.value = missing
        } catch (e: Exception) {
            // An exception without a message falls back to the not-a-file text.
            note.value = e.message
                ?.let { context.getString(R.string.credentials_unreadable, it) }
                ?: wrong
        }
    }

    TextRow(
        stringResource(R.string.export_credentials),
        sub = hint,
        labelStyle = t.title,
        onClick = {
            if (set().isEmpty()) note.value = empty
            else runCatching { save.launch(export.fileName); note.value = null }
                .onFailure {
                    note.value = context.getString(
                        R.string.credentials_export_failed, it.message ?: it.javaClass.simpleName
                    )
                }
        },
    )
    TextRow(
        stringResource(R.string.import_credentials),
        labelStyle = t.title,
        onClick = {
            open.launch(arrayOf("application/json", "text/plain", "application/octet-stream", "*/*"))
        },
    )
    note.value?.let {
        Small(it, Modifier.padding(horizontal = rowPadH).padding(bottom = 10.dp), maxLines = 3)
    }
}

/**
 * Once the credentials have been saved, offers to share the saved file.
 */
@Composable
fun CredentialsExportMenu(export: CredentialsExport) {
    if (!export.saved) return
    val context = LocalContext.current
    val share = stringResource(R.string.share_export)
    TextMenu(
        stringResource(R.string.export_saved, export.fileName),
        listOf(MenuItem(share) {
            CredentialsShare.share(context, export.fileName, "application/json", share)
        })
    ) { export.saved = false }
}
