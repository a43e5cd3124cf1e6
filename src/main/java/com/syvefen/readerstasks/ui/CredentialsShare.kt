package com.syvefen.readerstasks.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import java.io.File

/** One export: the file's name, and whether it was just saved (which offers to share it). */
class CredentialsExport(val fileName: String) {
    var saved by mutableStateOf(false)
}

/** Writes an export where the user chose, keeps a copy to share through the app's FileProvider. */
object CredentialsShare {
    private fun copy(context: Context, fileName: String) = File(context.cacheDir, "credentials/$fileName")

    fun save(context: Context, uri: Uri, fileName: String, bytes: ByteArray): Boolean = runCatching {
        context.contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
        copy(context, fileName).apply { parentFile!!.mkdirs() }.writeBytes(bytes)
    }.isSuccess

    fun share(context: Context, fileName: String, mime: String, title: String) {
        val uri = FileProvider.getUriForFile(context, context.packageName + ".files", copy(context, fileName))
        val send = Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(Intent.createChooser(send, title))
    }
}
