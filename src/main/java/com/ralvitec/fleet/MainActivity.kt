/*
 * Sets up the single activity, with edge-to-edge drawing and the themed content.
 */
package com.ralvitec.fleet

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent so the content is laid out edge to edge.
        enableEdgeToEdge()
        setContent(content = ComposableSingletonsMainActivityKt.ThemedAppContent)
    }
}
