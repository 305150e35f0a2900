package com.ralvitec.fleet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each value is fixed content with no captured state, so one instance serves every call site and
 * recomposition. Text that depends on screen state cannot be placed here.
 */
internal object ComposableSingletons {
    // Shared, non-capturing composable content used by the company admin screens.
    internal object CompanyAdminUiKt {
        internal val `lambda$-1263946737`: @Composable () -> Unit = {
            Text("Tracking and POD settings")
        }

        /**
         * The RowScope receiver matches the content slot of Material3 buttons such as Button and
         * TextButton. Plain () -> Unit values fit slots like the AlertDialog title and text
         * instead, so the receiver type decides where each value can be passed.
         */
        internal val `lambda$-404403147`: @Composable RowScope.() -> Unit = {
            Text("Remove")
        }

        internal val `lambda$-583584423`: @Composable RowScope.() -> Unit = {
            Text("Revoke customer link")
        }

        /**
         * This warning states what the action keeps and removes, so it has to be changed together
         * with that behaviour.
         */
        internal val `lambda$-1110924237`: @Composable () -> Unit = {
            Text("The driver's current device will lose Fleet access and location tracking. Jobs and PODs will not be deleted. The driver can then log in on a replacement device.")
        }

        internal val `lambda$-1145748174`: @Composable () -> Unit = {
            Text("Log out this device?")
        }

        internal val `lambda$-1420029370`: @Composable RowScope.() -> Unit = {
            Text("Done")
        }

        internal val `lambda$-1420116673`: @Composable RowScope.() -> Unit = {
            Text("Open location")
        }

        internal val `lambda$-1471309144`: @Composable () -> Unit = {
            Text("Delete this POD?")
        }

        internal val `lambda$-1625759669`: @Composable RowScope.() -> Unit = {
            Text("Remove driver")
        }

        /**
         * Several separate values show "Cancel". Editing one changes only the call sites that use
         * that value, not the others.
         */
        internal val `lambda$-2059829843`: @Composable RowScope.() -> Unit = {
            Text("Cancel")
        }

        internal val `lambda$-901919668`: @Composable RowScope.() -> Unit = {
            Text("Remove permanently")
        }

        internal val `lambda$42600054`: @Composable RowScope.() -> Unit = {
            Text("Accurate ETA")
        }

        internal val `lambda$170083370`: @Composable RowScope.() -> Unit = {
            Text("Delete")
        }

        internal val `lambda$244078177`: @Composable RowScope.() -> Unit = {
            Text("Allow one new customer view")
        }

        internal val `lambda$358693201`: @Composable RowScope.() -> Unit = {
            Text("Cancel")
        }

        internal val `lambda$380222027`: @Composable RowScope.() -> Unit = {
            Text("View driver")
        }

        internal val `lambda$441527349`: @Composable RowScope.() -> Unit = {
            Text("Allow one view")
        }

        internal val `lambda$599390557`: @Composable RowScope.() -> Unit = {
            Text("Copy invitation details")
        }

        internal val `lambda$609293671`: @Composable RowScope.() -> Unit = {
            Text("Share customer tracking link")
        }

        internal val `lambda$623665515`: @Composable RowScope.() -> Unit = {
            Text("Mark all read")
        }

        internal val `lambda$842496073`: @Composable () -> Unit = {
            Text("Allow one new customer view?")
        }

        internal val `lambda$1000647039`: @Composable () -> Unit = {
            Text("Fleet activity")
        }

        internal val `lambda$1405664667`: @Composable RowScope.() -> Unit = {
            Text("Keep job")
        }

        /**
         * The LazyItemScope receiver lets this be passed directly as the content of a LazyColumn
         * item. fleetMuted is read each time this composes and is not stored in the value.
         */
        internal val `lambda$2065799088`: @Composable LazyItemScope.() -> Unit = {
            Text("No activity notifications yet.", color = fleetMuted)
        }

        internal val `lambda$1716356770`: @Composable RowScope.() -> Unit = {
            Text("Delete POD")
        }

        internal val `lambda$1790985802`: @Composable () -> Unit = {
            Text("This gives the customer one new opportunity to open this POD. It does not extend the POD expiry time.")
        }

        internal val `lambda$1826948548`: @Composable RowScope.() -> Unit = {
            Text("Cancel")
        }

        internal val `lambda$-2088198720`: @Composable RowScope.() -> Unit = {
            Text("Create and show code")
        }

        internal val `lambda$2116938890`: @Composable RowScope.() -> Unit = {
            Text("Cancel")
        }

        internal val `lambda$1940341428`: @Composable RowScope.() -> Unit = {
            Text("Company settings")
        }

        internal val `lambda$-1968620118`: @Composable RowScope.() -> Unit = {
            Text("Share POD")
        }

        internal val `lambda$2027524819`: @Composable LazyItemScope.() -> Unit = {
            Notice("No drivers yet. Add the first driver above.")
        }

        internal val `lambda$2054951931`: @Composable RowScope.() -> Unit = {
            Text("Save")
        }

        internal val `lambda$-2107218015`: @Composable () -> Unit = {
            Text("This permanently removes the job, tracking links, uploaded pictures, signature, POD and all other data related to it. This cannot be undone.")
        }

        internal val `lambda$-2121816802`: @Composable RowScope.() -> Unit = {
            Text("Log out device")
        }

        internal val `lambda$-2147353468`: @Composable RowScope.() -> Unit = {
            Text("Cancel")
        }

        internal val `lambda$33698270`: @Composable RowScope.() -> Unit = {
            Text("Add driver")
        }

        internal val `lambda$-1358083328`: @Composable RowScope.() -> Unit = {
            Text("Log out registered device")
        }

        internal val `lambda$123986249`: @Composable () -> Unit = {
            Text("Remove driver?")
        }

        internal val `lambda$-1473257688`: @Composable RowScope.() -> Unit = {
            Text("View POD")
        }

        internal val `lambda$-327226782`: @Composable RowScope.() -> Unit = {
            Text("Permanently remove job")
        }

        internal val `lambda$-173011616`: @Composable () -> Unit = {
            Text("Permanently remove this job?")
        }

        internal val `lambda$-522819415`: @Composable () -> Unit = {
            Text("This permanently deletes the generated POD and removes it from the customer page. The job record remains until its normal deletion time.")
        }

        internal val `lambda$-1872277868`: @Composable RowScope.() -> Unit = {
            Text("Delete POD")
        }

        internal val `lambda$-486856669`: @Composable RowScope.() -> Unit = {
            Text("Keep POD")
        }

        internal val `lambda$-274922708`: @Composable () -> Unit = {
            Text("Add driver")
        }

        internal val `lambda$-832096262`: @Composable RowScope.() -> Unit = {
            Text("Close")
        }
    }
}
