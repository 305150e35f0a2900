/*
 * Holds fixed Compose content for the driver screens, each built once as a property of a singleton
 * object, so every reader gets the same lambda instance rather than a new one on each
 * recomposition. Entries with a RowScope receiver are meant for row-shaped slots such as button
 * content. The single LazyItemScope entry can only be invoked inside a lazy list item. Entries
 * with no receiver suit plain slots, such as dialog titles and messages. The object holds no other
 * state, so its values can be read in any order.
 */
package com.ralvitec.fleet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared button labels and dialog texts for the driver screens.
internal object ComposableSingletonsDriverUiKt {

  internal val StartNewJobLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Start new job",
    )
  }

  /**
   * Because the receiver is LazyItemScope, this cannot be dropped into a row or dialog slot. The
   * message describes pull-down checking and stopping via End work, so it must be kept in step
   * with how the screen behaves.
   */
  internal val TrackingActiveNotice: @Composable LazyItemScope.() -> Unit = {
    Notice(
        message = "Work tracking is active. Pull down to check for assigned jobs. Tracking stops when you tap End work.",
    )
  }

  internal val EndWorkLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "End work",
    )
  }

  internal val OpenNavigationLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Open navigation",
    )
  }

  internal val PauseJobLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Pause job",
    )
  }

  internal val GalleryLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Gallery",
    )
  }

  internal val CameraLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Camera",
    )
  }

  internal val DeletePictureLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Delete",
    )
  }

  internal val CompleteJobLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Complete job and finalise POD",
    )
  }

  /**
   * Same text as `CancelJobConfirmLabel`, but a separate value; editing one label leaves the other
   * unchanged.
   */
  internal val CancelJobLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Cancel job",
    )
  }

  internal val ViewPodLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "View POD",
    )
  }

  internal val SharePodLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Share POD",
    )
  }

  internal val CancelJobConfirmLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Cancel job",
    )
  }

  internal val KeepJobLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Keep job",
    )
  }

  internal val CancelJobTitle: @Composable () -> Unit = {
    Text(
        text = "Cancel this job?",
    )
  }

  /**
   * The message only states consequences; showing it deletes nothing by itself.
   */
  internal val CancelJobMessage: @Composable () -> Unit = {
    Text(
        text = "Uploaded pictures will be deleted and the customer tracking link will stop working.",
    )
  }

  internal val CompleteAndCreatePdfLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Complete and create PDF",
    )
  }

  /**
   * Same wording as `SignatureCancelLabel` but independent of it; change both to keep them alike.
   */
  internal val CompleteJobCancelLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Cancel",
    )
  }

  internal val CompleteJobTitle: @Composable () -> Unit = {
    Text(
        text = "Complete job",
    )
  }

  internal val RemoveSignatureLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Remove signature",
    )
  }

  /**
   * The texts of Clear and Remove signature differ, and which action each one triggers is decided
   * wherever the label is placed.
   */
  internal val ClearSignatureLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Clear",
    )
  }

  internal val SignatureCancelLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Cancel",
    )
  }

  internal val SaveSignatureLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Save",
    )
  }
}
