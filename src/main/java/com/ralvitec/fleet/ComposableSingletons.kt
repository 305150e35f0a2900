/*
 * Holds fixed pieces of Compose UI content, mostly single Text calls, that the company admin
 * screens pass into slot parameters instead of writing inline lambdas. None of the lambdas
 * captures outside state, so each is built once when its object is first used and the same
 * instance is handed to every caller, which gives a stable reference across recompositions. The
 * receiver type of each value decides which slots it fits: RowScope values fit Row-scoped content
 * such as Material3 button content, plain () -> Unit values fit title and text slots such as those
 * of AlertDialog, and LazyItemScope values fit item content inside a lazy list. No call order is
 * required.
 */
package com.ralvitec.fleet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The outer object only groups the nested holder; internal visibility keeps both usable within
 * this module and nowhere else.
 */
internal object ComposableSingletons {
    // Shared, non-capturing composable content used by the company admin screens.
    internal object CompanyAdminUiKt {
        /**
         * Has no receiver, so it can go into any () -> Unit slot, for example a dialog title, but
         * not into a slot that expects a RowScope receiver.
         */
        internal val SettingsTitle: @Composable () -> Unit = {
            Text("Tracking and POD settings")
        }

        /**
         * The RowScope receiver is unused by the Text body and is there only so the type matches
         * Row-scoped content slots.
         */
        internal val RemoveDriverConfirmLabel: @Composable RowScope.() -> Unit = {
            Text("Remove")
        }

        internal val RevokeTrackingLinkLabel: @Composable RowScope.() -> Unit = {
            Text("Revoke customer link")
        }

        /**
         * The message is one long Text with default soft wrapping, so it breaks across lines in
         * whatever width the dialog gives it.
         */
        internal val LogoutDeviceMessage: @Composable () -> Unit = {
            Text("The driver's current device will lose Fleet access and location tracking. Jobs and PODs will not be deleted. The driver can then log in on a replacement device.")
        }

        internal val LogoutDeviceTitle: @Composable () -> Unit = {
            Text("Log out this device?")
        }

        internal val DoneLabel: @Composable RowScope.() -> Unit = {
            Text("Done")
        }

        internal val OpenLocationLabel: @Composable RowScope.() -> Unit = {
            Text("Open location")
        }

        internal val DeletePodTitle: @Composable () -> Unit = {
            Text("Delete this POD?")
        }

        internal val RemoveDriverLabel: @Composable RowScope.() -> Unit = {
            Text("Remove driver")
        }

        /**
         * Several values here hold the same "Cancel" text, namely this one and those declared with
         * it further down. Each is still a separate lambda object, so changing one leaves the
         * others as they are.
         */
        internal val AddDriverCancelLabel: @Composable RowScope.() -> Unit = {
            Text("Cancel")
        }

        internal val RemoveJobConfirmLabel: @Composable RowScope.() -> Unit = {
            Text("Remove permanently")
        }

        internal val AccurateEtaLabel: @Composable RowScope.() -> Unit = {
            Text("Accurate ETA")
        }

        internal val DeleteLabel: @Composable RowScope.() -> Unit = {
            Text("Delete")
        }

        internal val AllowCustomerViewLabel: @Composable RowScope.() -> Unit = {
            Text("Allow one new customer view")
        }

        internal val LogoutDeviceCancelLabel: @Composable RowScope.() -> Unit = {
            Text("Cancel")
        }

        internal val ViewDriverLabel: @Composable RowScope.() -> Unit = {
            Text("View driver")
        }

        internal val AllowCustomerViewConfirmLabel: @Composable RowScope.() -> Unit = {
            Text("Allow one view")
        }

        internal val CopyInvitationLabel: @Composable RowScope.() -> Unit = {
            Text("Copy invitation details")
        }

        internal val ShareTrackingLinkLabel: @Composable RowScope.() -> Unit = {
            Text("Share customer tracking link")
        }

        internal val MarkAllReadLabel: @Composable RowScope.() -> Unit = {
            Text("Mark all read")
        }

        internal val AllowCustomerViewTitle: @Composable () -> Unit = {
            Text("Allow one new customer view?")
        }

        internal val FleetActivityTitle: @Composable () -> Unit = {
            Text("Fleet activity")
        }

        internal val KeepJobLabel: @Composable RowScope.() -> Unit = {
            Text("Keep job")
        }

        /**
         * The color comes from fleetMuted, declared elsewhere in this package. That makes this
         * item depend on that value, unlike the plain Text entries.
         */
        internal val NoNotificationsNotice: @Composable LazyItemScope.() -> Unit = {
            Text("No activity notifications yet.", color = fleetMuted)
        }

        /**
         * Shows the same text as DeletePodConfirmLabel below. They are separate values, so editing
         * one does not change the other.
         */
        internal val DeletePodLabel: @Composable RowScope.() -> Unit = {
            Text("Delete POD")
        }

        internal val AllowCustomerViewMessage: @Composable () -> Unit = {
            Text("This gives the customer one new opportunity to open this POD. It does not extend the POD expiry time.")
        }

        internal val RemoveDriverCancelLabel: @Composable RowScope.() -> Unit = {
            Text("Cancel")
        }

        internal val CreateAndShowCodeLabel: @Composable RowScope.() -> Unit = {
            Text("Create and show code")
        }

        internal val AllowCustomerViewCancelLabel: @Composable RowScope.() -> Unit = {
            Text("Cancel")
        }

        internal val CompanySettingsLabel: @Composable RowScope.() -> Unit = {
            Text("Company settings")
        }

        internal val SharePodLabel: @Composable RowScope.() -> Unit = {
            Text("Share POD")
        }

        /**
         * Calls Notice instead of Text, so its look comes from that composable. The LazyItemScope
         * receiver lets it be passed straight to a lazy list's item content.
         */
        internal val NoDriversNotice: @Composable LazyItemScope.() -> Unit = {
            Notice("No drivers yet. Add the first driver above.")
        }

        internal val SaveSettingsLabel: @Composable RowScope.() -> Unit = {
            Text("Save")
        }

        /**
         * A long text with default soft wrapping, given as a () -> Unit so it fits a dialog's text
         * slot.
         */
        internal val RemoveJobMessage: @Composable () -> Unit = {
            Text("This permanently removes the job, tracking links, uploaded pictures, signature, POD and all other data related to it. This cannot be undone.")
        }

        internal val LogoutDeviceConfirmLabel: @Composable RowScope.() -> Unit = {
            Text("Log out device")
        }

        internal val CancelLabel: @Composable RowScope.() -> Unit = {
            Text("Cancel")
        }

        internal val AddDriverLabel: @Composable RowScope.() -> Unit = {
            Text("Add driver")
        }

        internal val LogoutDeviceLabel: @Composable RowScope.() -> Unit = {
            Text("Log out registered device")
        }

        internal val RemoveDriverTitle: @Composable () -> Unit = {
            Text("Remove driver?")
        }

        internal val ViewPodLabel: @Composable RowScope.() -> Unit = {
            Text("View POD")
        }

        internal val RemoveJobLabel: @Composable RowScope.() -> Unit = {
            Text("Permanently remove job")
        }

        internal val RemoveJobTitle: @Composable () -> Unit = {
            Text("Permanently remove this job?")
        }

        /**
         * Like the other message values, it has no receiver, so it cannot be passed where
         * Row-scoped button content is expected.
         */
        internal val DeletePodMessage: @Composable () -> Unit = {
            Text("This permanently deletes the generated POD and removes it from the customer page. The job record remains until its normal deletion time.")
        }

        internal val DeletePodConfirmLabel: @Composable RowScope.() -> Unit = {
            Text("Delete POD")
        }

        internal val KeepPodLabel: @Composable RowScope.() -> Unit = {
            Text("Keep POD")
        }

        internal val AddDriverTitle: @Composable () -> Unit = {
            Text("Add driver")
        }

        /**
         * As with every value in this object, it is created once on first access and reused by
         * each call site.
         */
        internal val CloseSettingsLabel: @Composable RowScope.() -> Unit = {
            Text("Close")
        }
    }
}
