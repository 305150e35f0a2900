/*
 * Draws the app's Compose screens from the MainViewModel's state and turns user actions into calls
 * on that model. FleetApp collects the state and picks the screen from its FleetScreen value. Only
 * while a driver or company-admin screen is shown does it run two background loops and a broadcast
 * receiver tied to the model. It also reacts to one-off state fields by starting outside
 * activities: viewing or sharing a fetched PDF, and sharing a text URL. Login, activation, the
 * header, and the small cards and fields hold no state of their own beyond the text a user types,
 * which is kept in remembered state.
 */
package com.ralvitec.fleet

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.ralvitec.fleet.ComposableSingletons.CompanyAdminUiKt as AdminLabels
import com.ralvitec.fleet.ComposableSingletonsFleetUiKt as FleetLabels
import com.ralvitec.fleet.ComposableSingletonsMainActivityKt as MainLabels
import com.ralvitec.fleet.tracking.LocationTrackingService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

internal val fleetMuted = Color(0xFF5C6670)
private val fleetBlue = Color(0xFF1F4E8C)
private val fleetError = Color(0xFFB3261E)

/**
 * Wraps content in a light Material color scheme with fleetBlue as primary and a fixed secondary;
 * every other color comes from the scheme's defaults.
 */
@Composable
fun FleetTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = lightColorScheme(primary = fleetBlue, secondary = Color(0xFFF5A623)), content = content)
}

/**
 * A tinted full-width strip in which the message takes the spare width. The Dismiss button appears
 * only when onDismiss is given, so a null callback gives a notice the user cannot close.
 */
@Composable
fun Notice(message: String, onDismiss: (() -> Unit)? = null) {
    Surface(color = Color(0xFFFFF4DE), shape = MaterialTheme.shapes.medium, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(message, Modifier.weight(1f))
            if (onDismiss != null) TextButton(onClick = onDismiss) { Text("Dismiss") }
        }
    }
}

/**
 * One job row. optString returns an empty string for a missing key, so a job without a postcode
 * still renders, with an empty gap between the dots. The Accurate ETA button appears only when
 * onRefresh is passed.
 */
@Composable
fun CompactJobCard(job: JSONObject, staffName: String, onRefresh: (() -> Unit)? = null, onClick: () -> Unit) {
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Column(Modifier.padding(12.dp)) {
            // Falls back to company_label when job_reference is blank or absent. For example, a
            // job with job_reference "" and company_label "Depot" shows "Depot".
            Text(job.optString("job_reference").ifBlank { job.optString("company_label") }, fontWeight = FontWeight.Bold)
            Text("$staffName · ${job.optString("destination_postcode")} · ${job.optString("status")}", color = fleetMuted)
            if (onRefresh != null) TextButton(onClick = onRefresh, content = AdminLabels.AccurateEtaLabel)
        }
    }
}

/**
 * Driver row with the name in bold, then registration and status on the muted line; absent keys
 * show as empty text.
 */
@Composable
fun CompactDriverCard(driver: JSONObject, onClick: () -> Unit) {
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Column(Modifier.padding(12.dp)) {
            Text(driver.optString("full_name"), fontWeight = FontWeight.Bold)
            Text("${driver.optString("vehicle_registration")} · ${driver.optString("status")}", color = fleetMuted)
        }
    }
}

/** Opens a fetched file (a POD) with a view intent, or shares it with a chooser, through the FileProvider. */
internal fun openFile(context: Context, file: File, share: Boolean) {
    // The authority must equal the one the app's FileProvider is declared with, and the file must
    // lie under a path that provider exposes, or getUriForFile throws IllegalArgumentException.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    // Sharing wraps an ACTION_SEND carrying the file as EXTRA_STREAM in a chooser; viewing sends
    // ACTION_VIEW with the content URI as data. Both declare the type application/pdf whatever the
    // file holds.
    val intent = if (share) Intent.createChooser(Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, uri), null)
    else Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf")
    // The read grant lets the receiving app open the content URI. NEW_TASK is needed because
    // context may not be an Activity.
    context.startActivity(intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK))
}

/**
 * Null gives an empty list. Each element is read with getJSONObject, which throws JSONException if
 * an entry is not an object.
 */
internal fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else List(length()) { getJSONObject(it) }

/**
 * Any URI that Uri.parse accepts goes to ACTION_VIEW; if no app handles it, startActivity throws
 * ActivityNotFoundException.
 */
internal fun openLink(context: Context, url: String) {
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

@Composable
fun FleetApp(viewModel: MainViewModel) {
    val state by viewModel.state.collectAsState()
    val context = LocalContext.current
    val screen = state.screen
    // Only these two screens carry a bootstrap object and count as a session. Loading, Login,
    // Activation and UpdateRequired run none of the effects below.
    val signedIn = screen is FleetScreen.Driver || screen is FleetScreen.CompanyAdmin
    if (signedIn) {
        // rememberUpdatedState hands the loops a State that always reads the latest busy flag, so
        // they see changes without restarting the viewModel-keyed effects.
        val busy = rememberUpdatedState(state.busy)
        // Both effects are keyed on viewModel only. They start once the user is signed in and are
        // cancelled when signedIn turns false and this branch leaves composition.
        LaunchedEffect(viewModel) { watchAccess(viewModel, busy) }
        LaunchedEffect(viewModel) { refreshWhileIdle(viewModel, busy) }
        // The receiver is registered non-exported, so only broadcasts sent inside the app reach
        // it. These are the DATA_CHANGED action that FleetMessagingService sends on a push and the
        // ACCESS_CHANGED action that LocationTrackingService sends after a forced logout. The
        // returned ReceiverDisposable is what runs when this branch leaves composition.
        DisposableEffect(viewModel) {
            val receiver = FleetReceiver(viewModel)
            val filter = IntentFilter("com.ralvitec.fleet.DATA_CHANGED").apply { addAction(LocationTrackingService.ACCESS_CHANGED_ACTION) }
            ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
            ReceiverDisposable(this, context, receiver)
        }
    }
    // Each fetch rewrites the same file, so its time tells a new fetch apart.
    LaunchedEffect(state.viewFile, state.viewFile?.lastModified()) { state.viewFile?.let { openFile(context, it, share = false) } }
    LaunchedEffect(state.shareFile, state.shareFile?.lastModified()) { state.shareFile?.let { openFile(context, it, share = true) } }
    // Keyed on the URL alone, so a new non-null URL opens a text chooser, but setting the same URL
    // again does not reopen it.
    LaunchedEffect(state.shareUrl) {
        state.shareUrl?.let { context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, it), null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }
    Box(Modifier.fillMaxSize().safeDrawingPadding()) {
        Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            // The bar sits above all content while any model call is busy.
            if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            // signedIn means the screen is Driver or CompanyAdmin, so when the Driver cast yields
            // null the CompanyAdmin cast holds.
            if (signedIn) FleetHeader(viewModel, (screen as? FleetScreen.Driver)?.bootstrap ?: (screen as FleetScreen.CompanyAdmin).bootstrap)
            // Dismissing calls clearMessage; the notice stays on screen as long as state.message
            // is non-null.
            state.message?.let { Notice(it, viewModel::clearMessage) }
            when (screen) {
                FleetScreen.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                FleetScreen.Login -> LoginScreen(viewModel, state)
                FleetScreen.Activation -> ActivationScreen(viewModel, state)
                is FleetScreen.UpdateRequired -> Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("Update required", style = MaterialTheme.typography.headlineSmall)
                    // The policy's message and updateUrl are read with optString. A missing
                    // message falls back to the default text, while a missing updateUrl passes an
                    // empty string to openLink.
                    Text(screen.policy.optString("message", "Install the latest version of the app to continue."))
                    Button(onClick = { openLink(context, screen.policy.optString("updateUrl")) }, content = MainLabels.UpdateNowLabel)
                }
                is FleetScreen.Driver -> DriverScreen(viewModel, state, screen.bootstrap)
                is FleetScreen.CompanyAdmin -> CompanyAdminScreen(viewModel, state, screen.bootstrap)
            }
        }
        // Drawn after the Column inside the Box, so the overlay lies on top of the screen content
        // at the bottom edge.
        if (signedIn) FleetLorryOverlay(state.lorry, viewModel, Modifier.align(Alignment.BottomCenter))
    }
    // Shown over any screen whenever state.forcedLogout is set. Tapping outside and OK both call
    // DismissForcedLogoutAction, and the second button opens a fixed contact page.
    state.forcedLogout?.let { notice ->
        AlertDialog(
            onDismissRequest = DismissForcedLogoutAction(viewModel),
            title = { Text(notice.title) },
            text = { Text(notice.message) },
            confirmButton = { TextButton(onClick = DismissForcedLogoutAction(viewModel), content = MainLabels.OkButtonLabel) },
            dismissButton = { TextButton(onClick = { openLink(context, "https://vendor.example/contact") }, content = MainLabels.ContactSupportLabel) },
        )
    }
    // Error dialog for state.errorDialog; tapping outside and Close both call
    // ClearErrorDialogAction.
    state.errorDialog?.let { dialog ->
        AlertDialog(
            onDismissRequest = ClearErrorDialogAction(viewModel),
            title = { Text(dialog.title) },
            text = { Text(dialog.message) },
            confirmButton = { TextButton(onClick = ClearErrorDialogAction(viewModel)) { FleetLabels.CloseLabel(this, currentComposer, 0) } },
        )
    }
}

/**
 * Header for the signed-in screens: the logo and name from bootstrap.company, a sounds switch, and
 * refresh and change-password buttons.
 */
@Composable
private fun FleetHeader(model: MainViewModel, bootstrap: JSONObject) {
    val context = LocalContext.current
    val company = bootstrap.optJSONObject("company")
    val logoUrl = company?.optString("logoUrl").orEmpty()
    // Reloads only when logoUrl changes. The value starts null and stays null for a blank URL, so
    // no image shows until companyLogoBitmap returns on the IO dispatcher.
    val logo by produceState<androidx.compose.ui.graphics.ImageBitmap?>(null, logoUrl) {
        value = if (logoUrl.isBlank()) null else withContext(Dispatchers.IO) { companyLogoBitmap(logoUrl) }
    }
    // Read from the stored preference once, when the header first composes. The switch then
    // updates the local state and the preference together, keeping the two in step.
    var sounds by remember { mutableStateOf(FleetExperiencePreferences.soundsEnabled(context)) }
    var changingPassword by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        logo?.let { Image(it, contentDescription = "Company logo", modifier = Modifier.height(40.dp).padding(end = 8.dp)) }
        Text(company?.optString("name").orEmpty(), Modifier.weight(1f), fontWeight = FontWeight.Bold)
        Text("Sounds", color = fleetMuted)
        Switch(checked = sounds, onCheckedChange = { sounds = it; FleetExperiencePreferences.setSoundsEnabled(context, it) })
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = { model.refresh() }) { FleetLabels.RefreshLabel(this, currentComposer, 0) }
        OutlinedButton(onClick = { changingPassword = true }) { FleetLabels.ChangeMyPasswordLabel(this, currentComposer, 0) }
    }
    // current and next are remembered inside this branch, so closing the dialog discards them and
    // each opening starts with empty fields.
    if (changingPassword) {
        var current by remember { mutableStateOf("") }
        var next by remember { mutableStateOf("") }
        // The confirm button closes the dialog before calling changePassword with the typed
        // values. Turning off the platform default width lets the dialog use more of the screen
        // width.
        AlertDialog(
            onDismissRequest = { changingPassword = false },
            title = { FleetLabels.ChangePasswordTitle(currentComposer, 0) },
            text = {
                Column {
                    Field("Current password", current, password = true) { current = it }
                    Field("New password", next, password = true) { next = it }
                }
            },
            confirmButton = { Button(onClick = { changingPassword = false; model.changePassword(current, next) }) { FleetLabels.ChangePasswordLabel(this, currentComposer, 0) } },
            dismissButton = { TextButton(onClick = { changingPassword = false }) { FleetLabels.ChangePasswordCancelLabel(this, currentComposer, 0) } },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        )
    }
}

/**
 * Single-line, full-width text field. With password set, the text is masked and a password
 * keyboard is requested; otherwise no transformation applies.
 */
@Composable
internal fun Field(label: String, value: String, password: Boolean = false, onChange: (String) -> Unit) =
    OutlinedTextField(value, onChange, label = { Text(label) }, singleLine = true, modifier = Modifier.fillMaxWidth(),
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (password) KeyboardType.Password else KeyboardType.Unspecified))

/**
 * Shows state.error in the error color, and nothing when it is null.
 */
@Composable
private fun ErrorText(state: FleetUiState) {
    state.error?.let { Text(it, color = fleetError) }
}

@Composable
private fun LoginScreen(model: MainViewModel, state: FleetUiState) {
    // rememberSaveable keeps the typed email and password across configuration changes such as
    // rotation.
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Fleet", style = MaterialTheme.typography.headlineMedium, color = fleetBlue)
        // After a successful activation the login screen carries this notice, and Log in now calls
        // showActivation(false).
        if (state.activationSuccess) {
            Notice("Your account is active. Log in with your email and new password.")
            TextButton(onClick = { model.showActivation(false) }) { FleetLabels.LogInNowLabel(this, currentComposer, 0) }
        }
        Field("Email", email) { email = it }
        Field("Password", password, password = true) { password = it }
        ErrorText(state)
        // Disabled while busy, so a second tap cannot start a parallel login.
        Button(onClick = { model.login(email, password) }, enabled = !state.busy, modifier = Modifier.fillMaxWidth()) { Text("Log in") }
        TextButton(onClick = { model.showActivation(true) }) { FleetLabels.ActivateAccountLabel(this, currentComposer, 0) }
    }
}

@Composable
private fun ActivationScreen(model: MainViewModel, state: FleetUiState) {
    var email by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    // verified is null until verifyActivation succeeds. That null-or-not split drives the two
    // stages below: first email and code, then the chosen password.
    val verified = state.activationVerification
    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Activate your account", style = MaterialTheme.typography.headlineSmall)
        OutlinedTextField(email, { email = it }, label = { Text("Email") }, singleLine = true, enabled = verified == null, modifier = Modifier.fillMaxWidth())
        // Keeps digits only, and at most six of them; for example, pasting "12-34 5678" leaves
        // "123456". Both fields lock once the code is verified, so activate later sends the
        // checked pair.
        OutlinedTextField(code, { code = it.filter(Char::isDigit).take(6) }, singleLine = true, enabled = verified == null, modifier = Modifier.fillMaxWidth(),
            label = { FleetLabels.InvitationCodeFieldLabel(currentComposer, 0) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
        if (verified == null) {
            Button(onClick = { model.verifyActivation(email, code) }, enabled = !state.busy, modifier = Modifier.fillMaxWidth()) { Text("Check code") }
        } else {
            // Lists the non-blank values of fullName, email and companyName, one per line. A
            // missing key is dropped rather than shown as an empty line.
            Notice(listOf("fullName", "email", "companyName").mapNotNull { verified.optString(it).ifBlank { null } }.joinToString("\n"))
            Field("Choose a password", password, password = true) { password = it }
            // Sends the same email and code that were verified, which the disabled fields keep
            // unchanged.
            Button(onClick = { model.activate(email, code, password) }, enabled = !state.busy, modifier = Modifier.fillMaxWidth()) { Text("Activate") }
        }
        ErrorText(state)
        // Clears the verification first, so returning to activation starts again from the code
        // stage, then shows login.
        TextButton(onClick = { model.clearActivationVerification(); model.showActivation(false) }) { FleetLabels.AlreadyMemberLabel(this, currentComposer, 0) }
    }
}
