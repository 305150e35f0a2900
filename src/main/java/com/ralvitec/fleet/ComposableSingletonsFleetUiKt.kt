/*
 * Holds one shared composable instance for each fixed text label, and each renders a single
 * Material3 Text with a constant string. Callers can pass the same lambda object as a button or
 * field slot on every recomposition, so no new one is allocated each time. Most entries take a
 * RowScope receiver and are narrowed with uncheckedCast. InvitationCodeFieldLabel and
 * ChangePasswordTitle are plain two-argument slots. Every body runs the same steps: record source
 * information, ask the composer whether to run, wrap the Text call in trace events while tracing
 * is active, and otherwise skip to the group end.
 */
package com.ralvitec.fleet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Each property is initialized once, when the object is first accessed. The setters are private,
 * so only this object could replace an instance, and nothing in it does.
 */
object ComposableSingletonsFleetUiKt {
  /**
   * The first argument to composableLambdaInstance is the group key. The same number is passed to
   * traceEventStart, so the trace event and the group carry one identifier.
   */
  internal var BackLabel: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
        401798241, false,
  fun RowScope.(composer: Composer, changed: Int) {
    // The location string is handed to the composer before the branch below, so it is recorded
    // whether the body runs or is skipped.
    sourceInformation(composer, "C148@6579L14:FleetUi.kt#sd1k8r")
    // The check masks bits 0 and 4 of changed and compares the result with bit 4 alone. For
    // example, changed = 16 gives 16 == 16, so the first argument is false and the composer may
    // skip. With changed = 17, bit 0 is set, 17 != 16, and the body is asked to run.
    if(composer.shouldExecute((changed and 0b0001_0001) != 0b0001_0000, changed and 1)) {
      // Start and end events are each guarded by isTraceInProgress, so nothing is emitted unless a
      // trace is being recorded.
      if(isTraceInProgress()) {
        traceEventStart(
          401798241,
          changed,
          -1,
          "com.ralvitec.fleet.ComposableSingletons\$FleetUiKt.lambda\$401798241.<anonymous> (FleetUi.kt:148)"
        )
      }
      (@Composable { Text(text = "← Back") } as Any as (Composer, Int) -> Unit)(composer, 0)
      // The Text call above goes through a cast to a plain (Composer, Int) function and is passed
      // changed = 0, so it gets no hints that its inputs are unchanged. This check closes the
      // trace event opened before it.
      if(isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      // Keeps the Text from the previous composition in place without running the body again.
      composer.skipToGroupEnd()
    }
  }
      ).uncheckedCast<Function3<RowScope, Composer, Int, Unit>>()
    /**
     * The property is readable across the module but can only be assigned inside this object.
     */
    private set

  /**
   * Same shape as BackLabel, with its own key and source string. Only the label text differs.
   */
  internal var RefreshLabel: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
        914499056, false,
  fun RowScope.(composer: Composer, changed: Int) {
    sourceInformation(composer, "C168@8115L17:FleetUi.kt#sd1k8r")
    if(composer.shouldExecute((changed and 0b0001_0001) != 0b0001_0000, changed and 1)) {
      if(isTraceInProgress()) {
        traceEventStart(
          914499056,
          changed,
          -1,
          "com.ralvitec.fleet.ComposableSingletons\$FleetUiKt.lambda\$914499056.<anonymous> (FleetUi.kt:168)"
        )
      }
      (@Composable { Text(text = "↻ Refresh") } as Any as (Composer, Int) -> Unit)(composer, 0)
      if(isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      // Reached only when shouldExecute returns false. In that case neither trace event is
      // emitted.
      composer.skipToGroupEnd()
    }
  }
      ).uncheckedCast<Function3<RowScope, Composer, Int, Unit>>()
    private set

  /**
   * Content for a Close action. The receiver type is RowScope, so it only fits slots that declare
   * that receiver.
   */
  internal var CloseLabel: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
        1836698781, false,
  fun RowScope.(composer: Composer, changed: Int) {
    sourceInformation(composer, "C193@9608L13:FleetUi.kt#sd1k8r")
    if(composer.shouldExecute((changed and 0b0001_0001) != 0b0001_0000, changed and 1)) {
      if(isTraceInProgress()) {
        traceEventStart(
          1836698781,
          changed,
          -1,
          "com.ralvitec.fleet.ComposableSingletons\$FleetUiKt.lambda\$1836698781.<anonymous> (FleetUi.kt:193)"
        )
      }
      (@Composable { Text(text = "Close") } as Any as (Composer, Int) -> Unit)(composer, 0)
      if(isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }
      ).uncheckedCast<Function3<RowScope, Composer, Int, Unit>>()
    private set

  /**
   * The longest label here, still rendered as one Text with no wrapping or style set in this body.
   */
  internal var UploadLogoLabel: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
        -2134748932, false,
  fun RowScope.(composer: Composer, changed: Int) {
    sourceInformation(composer, "C230@12619L38:FleetUi.kt#sd1k8r")
    if(composer.shouldExecute((changed and 0b0001_0001) != 0b0001_0000, changed and 1)) {
      if(isTraceInProgress()) {
        traceEventStart(
          -2134748932,
          changed,
          -1,
          "com.ralvitec.fleet.ComposableSingletons\$FleetUiKt.lambda\$-2134748932.<anonymous> (FleetUi.kt:230)"
        )
      }
      (@Composable { Text(text = "Upload or replace company logo") } as Any as (Composer, Int) -> Unit)(composer, 0)
      if(isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }
      ).uncheckedCast<Function3<RowScope, Composer, Int, Unit>>()
    private set

  /**
   * Like UploadLogoLabel but with a separate key. The two label groups never share an instance
   * even when shown side by side.
   */
  internal var RemoveLogoLabel: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
        1534107796, false,
  fun RowScope.(composer: Composer, changed: Int) {
    sourceInformation(composer, "C231@12821L27:FleetUi.kt#sd1k8r")
    if(composer.shouldExecute((changed and 0b0001_0001) != 0b0001_0000, changed and 1)) {
      if(isTraceInProgress()) {
        traceEventStart(
          1534107796,
          changed,
          -1,
          "com.ralvitec.fleet.ComposableSingletons\$FleetUiKt.lambda\$1534107796.<anonymous> (FleetUi.kt:231)"
        )
      }
      (@Composable { Text(text = "Remove company logo") } as Any as (Composer, Int) -> Unit)(composer, 0)
      if(isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }
      ).uncheckedCast<Function3<RowScope, Composer, Int, Unit>>()
    private set

  /**
   * Uses the RowScope form with a distinct key from both ChangePassword entries further down. So
   * three password-related labels each keep their own group.
   */
  internal var ChangeMyPasswordLabel: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
        -1051432935, false,
  fun RowScope.(composer: Composer, changed: Int) {
    sourceInformation(composer, "C238@13614L26:FleetUi.kt#sd1k8r")
    if(composer.shouldExecute((changed and 0b0001_0001) != 0b0001_0000, changed and 1)) {
      if(isTraceInProgress()) {
        traceEventStart(
          -1051432935,
          changed,
          -1,
          "com.ralvitec.fleet.ComposableSingletons\$FleetUiKt.lambda\$-1051432935.<anonymous> (FleetUi.kt:238)"
        )
      }
      (@Composable { Text(text = "Change my password") } as Any as (Composer, Int) -> Unit)(composer, 0)
      if(isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }
      ).uncheckedCast<Function3<RowScope, Composer, Int, Unit>>()
    private set

  /**
   * Two-argument slot with no receiver. Its skip mask therefore differs from the RowScope entries.
   */
  internal var InvitationCodeFieldLabel: Function2<Composer, Int, Unit> =
      composableLambdaInstance(
        -954188300, false,
  fun(composer: Composer, changed: Int) {
    sourceInformation(composer, "C287@16255L33:FleetUi.kt#sd1k8r")
    // Here only bits 0 and 1 are masked and compared with 0b0010. For example, changed = 2 gives 2
    // == 2, which is false, and the composer may skip. changed = 0 gives 0 != 2, so the body runs.
    // changed = 3 also runs, because bit 0 is set.
    if(composer.shouldExecute((changed and 0b0011) != 0b0010, changed and 1)) {
      if(isTraceInProgress()) {
        traceEventStart(
          -954188300,
          changed,
          -1,
          "com.ralvitec.fleet.ComposableSingletons\$FleetUiKt.lambda\$-954188300.<anonymous> (FleetUi.kt:287)"
        )
      }
      (@Composable { Text(text = "Six-digit invitation code") } as Any as (Composer, Int) -> Unit)(composer, 0)
      if(isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }
      ) as Function2<Composer, Int, Unit>
    /**
     * Narrowed with a direct as cast instead of uncheckedCast, matching its Function2 declared
     * type.
     */
    private set

  /**
   * Shares the RowScope pattern. Whatever the text suggests about navigation, this body only draws
   * the string, and any click handling belongs to the slot's owner.
   */
  internal var AlreadyMemberLabel: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
        1484955783, false,
  fun RowScope.(composer: Composer, changed: Int) {
    sourceInformation(composer, "C297@17484L32:FleetUi.kt#sd1k8r")
    if(composer.shouldExecute((changed and 0b0001_0001) != 0b0001_0000, changed and 1)) {
      if(isTraceInProgress()) {
        traceEventStart(
          1484955783,
          changed,
          -1,
          "com.ralvitec.fleet.ComposableSingletons\$FleetUiKt.lambda\$1484955783.<anonymous> (FleetUi.kt:297)"
        )
      }
      (@Composable { Text(text = "Already a member? Log in") } as Any as (Composer, Int) -> Unit)(composer, 0)
      if(isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }
      ).uncheckedCast<Function3<RowScope, Composer, Int, Unit>>()
    private set

  /**
   * A separate instance from AlreadyMemberLabel even though both relate to logging in. Each keeps
   * its own key and trace name.
   */
  internal var LogInNowLabel: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
        -87274917, false,
  fun RowScope.(composer: Composer, changed: Int) {
    sourceInformation(composer, "C313@19048L18:FleetUi.kt#sd1k8r")
    if(composer.shouldExecute((changed and 0b0001_0001) != 0b0001_0000, changed and 1)) {
      if(isTraceInProgress()) {
        traceEventStart(
          -87274917,
          changed,
          -1,
          "com.ralvitec.fleet.ComposableSingletons\$FleetUiKt.lambda\$-87274917.<anonymous> (FleetUi.kt:313)"
        )
      }
      (@Composable { Text(text = "Log in now") } as Any as (Composer, Int) -> Unit)(composer, 0)
      if(isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }
      ).uncheckedCast<Function3<RowScope, Composer, Int, Unit>>()
    private set

  /**
   * Another RowScope label. The trace name passed below embeds the same key, so it can be matched
   * to this group.
   */
  internal var ActivateAccountLabel: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
        1840669320, false,
  fun RowScope.(composer: Composer, changed: Int) {
    sourceInformation(composer, "C323@20115L29:FleetUi.kt#sd1k8r")
    if(composer.shouldExecute((changed and 0b0001_0001) != 0b0001_0000, changed and 1)) {
      if(isTraceInProgress()) {
        traceEventStart(
          1840669320,
          changed,
          -1,
          "com.ralvitec.fleet.ComposableSingletons\$FleetUiKt.lambda\$1840669320.<anonymous> (FleetUi.kt:323)"
        )
      }
      (@Composable { Text(text = "Activate your account") } as Any as (Composer, Int) -> Unit)(composer, 0)
      if(isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }
      ).uncheckedCast<Function3<RowScope, Composer, Int, Unit>>()
    private set

  /**
   * This "Change password" label is a plain two-argument slot. ChangePasswordLabel needs a RowScope
   * receiver, so the two cannot be merged into one instance.
   */
  internal var ChangePasswordTitle: Function2<Composer, Int, Unit> =
      composableLambdaInstance(
        1931574440, false,
  fun(composer: Composer, changed: Int) {
    // The source string differs from ChangePasswordLabel's, which keeps the two identical-text
    // labels apart in tooling output.
    sourceInformation(composer, "C361@22185L23:FleetUi.kt#sd1k8r")
    // Same two-bit mask as InvitationCodeFieldLabel, since this slot also has no receiver
    // parameter.
    if(composer.shouldExecute((changed and 0b0011) != 0b0010, changed and 1)) {
      if(isTraceInProgress()) {
        traceEventStart(
          1931574440,
          changed,
          -1,
          "com.ralvitec.fleet.ComposableSingletons\$FleetUiKt.lambda\$1931574440.<anonymous> (FleetUi.kt:361)"
        )
      }
      (@Composable { Text(text = "Change password") } as Any as (Composer, Int) -> Unit)(composer, 0)
      if(isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }
      ) as Function2<Composer, Int, Unit>
    private set

  /**
   * Same text as ChangePasswordTitle but a different key and receiver. Replacing one with the
   * other would change the group identity and the slot type it fits.
   */
  internal var ChangePasswordLabel: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
        -2137347012, false,
  fun RowScope.(composer: Composer, changed: Int) {
    sourceInformation(composer, "C368@22904L23:FleetUi.kt#sd1k8r")
    // Uses the RowScope mask again. changed = 16 may skip, while changed = 0 runs, because 0 !=
    // 16.
    if(composer.shouldExecute((changed and 0b0001_0001) != 0b0001_0000, changed and 1)) {
      if(isTraceInProgress()) {
        traceEventStart(
          -2137347012,
          changed,
          -1,
          "com.ralvitec.fleet.ComposableSingletons\$FleetUiKt.lambda\$-2137347012.<anonymous> (FleetUi.kt:368)"
        )
      }
      (@Composable { Text(text = "Change password") } as Any as (Composer, Int) -> Unit)(composer, 0)
      if(isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }
      ).uncheckedCast<Function3<RowScope, Composer, Int, Unit>>()
    private set

  /**
   * The Cancel label for the same password group. Its key is distinct, so reordering these entries
   * does not make groups collide.
   */
  internal var ChangePasswordCancelLabel: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
        274135053, false,
  fun RowScope.(composer: Composer, changed: Int) {
    // Records its own location before deciding whether to run, like every other entry here.
    sourceInformation(composer, "C369@23008L14:FleetUi.kt#sd1k8r")
    if(composer.shouldExecute((changed and 0b0001_0001) != 0b0001_0000, changed and 1)) {
      if(isTraceInProgress()) {
        traceEventStart(
          274135053,
          changed,
          -1,
          "com.ralvitec.fleet.ComposableSingletons\$FleetUiKt.lambda\$274135053.<anonymous> (FleetUi.kt:369)"
        )
      }
      (@Composable { Text(text = "Cancel") } as Any as (Composer, Int) -> Unit)(composer, 0)
      if(isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      // When skipped, the previously composed Cancel text is reused as is.
      composer.skipToGroupEnd()
    }
  }
      ).uncheckedCast<Function3<RowScope, Composer, Int, Unit>>()
    /**
     * Last of the labels. Nothing in this object reassigns it after initialization.
     */
    private set
}

/** A generic cast checks only the class, not the function arity that `as Function3<…>` checks. */
@Suppress("UNCHECKED_CAST")
internal fun <T> Any.uncheckedCast(): T = this as T
