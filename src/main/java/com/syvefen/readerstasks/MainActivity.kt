package com.syvefen.readerstasks

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import com.syvefen.readerstasks.ui.AppNav
import com.syvefen.readerstasks.ui.ReadersTheme

class MainActivity : ComponentActivity() {
    // Changes with each add request, so the Tasks page looks at App.pendingAdd again.
    var addRequests by mutableIntStateOf(0)
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as App
        // A recreated activity keeps its intent; its add request was handled the first time.
        if (savedInstanceState == null) handle(intent)
        setContent {
            val s by app.prefs.settings.collectAsState()
            ReadersTheme(s) { AppNav(app) }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handle(intent)
    }

    private fun handle(intent: Intent?) {
        if (intent?.action != ACTION_ADD) return
        (application as App).pendingAdd = true
        addRequests++
    }

    companion object {
        const val ACTION_ADD = "com.syvefen.readerstasks.ADD_TASK"
    }
}
