/*
 * Holds composable lambdas in one object so each is created once rather than on every
 * recomposition. They cover the themed app root, which obtains the view model and hands it to
 * FleetApp, plus the fixed texts of an end-work dialog and several button labels.
 */
package com.ralvitec.fleet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel

internal object ComposableSingletonsMainActivityKt {
    /**
     * viewModel() returns the MainViewModel held by the nearest ViewModelStoreOwner, so
     * recomposition reuses the same instance instead of creating a new one.
     */
    internal val AppContent: @Composable () -> Unit = {
        val viewModel: MainViewModel = viewModel()
        FleetApp(viewModel = viewModel)
    }
    internal val ThemedAppContent: @Composable () -> Unit = {
        FleetTheme(content = AppContent)
    }
    internal val EndWorkTitle: @Composable () -> Unit = {
        Text(text = "End work?")
    }
    internal val EndWorkMessage: @Composable () -> Unit = {
        Text(text = "This logs you out and stops location tracking. If you are still driving during working hours, tap Cancel. Any active job must be paused or completed first.")
    }
    /**
     * The RowScope receiver lets these labels be passed straight into the content slot of
     * Material3 buttons, whose content lambdas run in a RowScope.
     */
    internal val EndWorkButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "End work")
    }
    internal val CancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }
    internal val OkButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "OK")
    }
    internal val CloseButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Close")
    }
    internal val ContactSupportLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Contact support")
    }
    internal val UpdateNowLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Update now")
    }
}
