/*
 * Android entry activity that sets the device-server options, registers itself with AndroidHost
 * and shows the Compose App in a black, full-screen, inset-padded Box. Launch links reach
 * LaunchLinks.offer from the starting intent and from later intents sent to the running activity.
 * AndroidHost hears of resume, pause and destruction so its state tracks this activity.
 */
package com.dratetor.gen2.android

import android.content.Intent
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import com.dratetor.gen2.ui.App
import com.dratetor.gen2.ui.DeviceServer
import com.dratetor.gen2.ui.nav.LaunchLinks
import com.dratetor.gen2.ui.platform.AndroidHost

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // Server endpoint built into this variant; offered only in debug builds
        DeviceServer.built = "https://ticktalk.dev.example/"
        // Assigned before setContent, so the first composition already sees these values.
        DeviceServer.offered = BuildConfig.DEBUG

        AndroidHost.attach(this)

        // Forward the launch link to app logic
        // only on fresh starts
        // (savedInstanceState == null)
        if (savedInstanceState == null)
            // A recreated activity keeps its original intent, so offering it again would repeat
            // the same link.
            intent?.dataString
                ?.let(LaunchLinks::offer)

        setContent {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black)
                    .safeDrawingPadding(),
                contentAlignment = Alignment.TopStart
            ) {
                App()
            }
        }
    }

    // Forward links delivered to the already running activity
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intent.dataString?.let(LaunchLinks::offer)
    }

    override fun onResume() {
        super.onResume()
        AndroidHost.onResume()
    }

    override fun onPause() {
        // Host calls sit inside the superclass calls: after super on resume, before it on pause
        // and destroy.
        AndroidHost.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        AndroidHost.detach(this)
        super.onDestroy()
    }
}
