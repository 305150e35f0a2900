package com.ralvitec.fleet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared button labels and dialog texts for the driver screens.
internal object `ComposableSingletons$DriverUiKt` {

  /**
   * The RowScope receiver means each label can be passed only where row content is expected.
   */
  internal val `lambda$-408577641`: @Composable RowScope.() -> Unit = {
    Text(
        text = "Start new job",
    )
  }

  /**
   * Refers to the "End work" button by its label, so renaming that label means rewording this
   * message. The LazyItemScope receiver lets it be placed only as an item of a lazy list.
   */
  internal val `lambda$196418405`: @Composable LazyItemScope.() -> Unit = {
    Notice(
        message = "Work tracking is active. Pull down to check for assigned jobs. Tracking stops when you tap End work.",
    )
  }

  internal val `lambda$1758051444`: @Composable RowScope.() -> Unit = {
    Text(
        text = "End work",
    )
  }

  internal val `lambda$-1865428365`: @Composable RowScope.() -> Unit = {
    Text(
        text = "Open navigation",
    )
  }

  internal val `lambda$1530185589`: @Composable RowScope.() -> Unit = {
    Text(
        text = "Pause job",
    )
  }

  internal val `lambda$-1468402341`: @Composable RowScope.() -> Unit = {
    Text(
        text = "Gallery",
    )
  }

  internal val `lambda$-2039091054`: @Composable RowScope.() -> Unit = {
    Text(
        text = "Camera",
    )
  }

  internal val `lambda$-1870980182`: @Composable RowScope.() -> Unit = {
    Text(
        text = "Delete",
    )
  }

  internal val `lambda$666713205`: @Composable RowScope.() -> Unit = {
    Text(
        text = "Complete job and finalise POD",
    )
  }

  /**
   * Same text as `lambda$1630213825`, but a separate value; editing one label leaves the other
   * unchanged.
   */
  internal val `lambda$-1813156094`: @Composable RowScope.() -> Unit = {
    Text(
        text = "Cancel job",
    )
  }

  internal val `lambda$-930877154`: @Composable RowScope.() -> Unit = {
    Text(
        text = "View POD",
    )
  }

  internal val `lambda$-1921012320`: @Composable RowScope.() -> Unit = {
    Text(
        text = "Share POD",
    )
  }

  internal val `lambda$1630213825`: @Composable RowScope.() -> Unit = {
    Text(
        text = "Cancel job",
    )
  }

  internal val `lambda$-296531696`: @Composable RowScope.() -> Unit = {
    Text(
        text = "Keep job",
    )
  }

  /**
   * No receiver, unlike the button labels, so this and the next value fit slots taking a plain
   * composable.
   */
  internal val `lambda$-266009643`: @Composable () -> Unit = {
    Text(
        text = "Cancel this job?",
    )
  }

  internal val `lambda$457280790`: @Composable () -> Unit = {
    Text(
        text = "Uploaded pictures will be deleted and the customer tracking link will stop working.",
    )
  }

  internal val `lambda$-666188776`: @Composable RowScope.() -> Unit = {
    Text(
        text = "Complete and create PDF",
    )
  }

  /**
   * Same wording as `lambda$-1164937996` but independent of it; change both to keep them alike.
   */
  internal val `lambda$1641395559`: @Composable RowScope.() -> Unit = {
    Text(
        text = "Cancel",
    )
  }

  internal val `lambda$62719276`: @Composable () -> Unit = {
    Text(
        text = "Complete job",
    )
  }

  internal val `lambda$-1077205445`: @Composable RowScope.() -> Unit = {
    Text(
        text = "Remove signature",
    )
  }

  internal val `lambda$-283049589`: @Composable RowScope.() -> Unit = {
    Text(
        text = "Clear",
    )
  }

  internal val `lambda$-1164937996`: @Composable RowScope.() -> Unit = {
    Text(
        text = "Cancel",
    )
  }

  internal val `lambda$-590886728`: @Composable RowScope.() -> Unit = {
    Text(
        text = "Save",
    )
  }
}
