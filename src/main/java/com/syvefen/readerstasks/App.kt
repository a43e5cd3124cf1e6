package com.syvefen.readerstasks

import android.app.Application
import com.syvefen.readerstasks.data.Prefs
import com.syvefen.readerstasks.data.Store
import java.io.File

class App : Application() {
    val prefs by lazy { Prefs(this) }
    val store by lazy { Store(File(filesDir, "cache.json"), prefs) }

    // Set by an add request; the Tasks page opens the new-task prompt once and clears it.
    var pendingAdd = false
}
