package com.ralvitec.fleet

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ralvitec.fleet.data.FleetApiException
import com.ralvitec.fleet.tracking.LocationTrackingService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val app = application as FleetApplication

    private val _state = MutableStateFlow(FleetUiState())
    val state: StateFlow<FleetUiState> = _state.asStateFlow()
    private var lorryCheckRunning = false
    private var ratingLorryCheckPending = true

    init {
        restoreSession()
    }

    fun login(email: String, password: String) = work {
        val value = app.api.login(email, password)
        showBootstrap(value)
    }

    fun verifyActivation(email: String, activationCode: String) = work {
        val value = app.api.verifyActivation(email, activationCode)
        _state.value = _state.value.copy(message = null, checkedActivation = value)
    }

    fun activate(email: String, activationCode: String, password: String) = work {
        app.api.activate(email, activationCode, password)
        // A fresh state on Login drops everything from the activation flow.
        _state.value = FleetUiState(FleetScreen.Login, termsAccepted = true)
    }

    fun changePassword(currentPassword: String, newPassword: String) = work {
        val value = app.api.changePassword(currentPassword, newPassword)
        _state.value = _state.value.copy(message = value.optString("message"))
    }

    fun startWorkTracking() {
        val session = app.tokenStore.read()
        // Only drivers are tracked; other roles return without a message.
        if (session?.role == "driver") {
            val fine = ContextCompat.checkSelfPermission(app, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            val coarse = ContextCompat.checkSelfPermission(app, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
            // Either fine or coarse location is enough to start tracking.
            if (!fine && !coarse) {
                _state.value = _state.value.copy(message = "Allow location access to start work tracking.")
                return
            }
            // If starting the service throws, the error text is shown instead of crashing.
            runCatching { ContextCompat.startForegroundService(app, Intent(app, LocationTrackingService::class.java)) }
                .onFailure { _state.value = _state.value.copy(message = it.message ?: "Work tracking could not be started.") }
        }
    }

    fun endWork() = work {
        app.api.fleetRequest("/api/fleet/mobile/shift", "DELETE")
        unregisterPushToken()
        app.api.releaseDevice()
        // These steps run in order, and a throw stops the rest, so tracking stops and the screen
        // resets only after the earlier calls succeed.
        stopTracking(); app.api.logout(); _state.value = FleetUiState(FleetScreen.Login, message = "Work ended. Drive safely.")
    }

    fun logoutAdmin() = work {
        unregisterPushToken()
        app.api.releaseDevice()
        app.api.logout()
        _state.value = FleetUiState(FleetScreen.Login)
    }

    fun refresh(driverId: String? = null) = work {
        val screen = _state.value.screen
        // Nothing to refresh before sign-in or during activation.
        if (screen == FleetScreen.Login || screen == FleetScreen.Activation) return@work
        val role = app.tokenStore.read()?.role
        val value = if (role == "admin") app.api.actionCenter(driverId) else app.api.bootstrap()
        if (role == "admin") {
            // Keep the admin's tab, margin, unsaved trailer draft and mileage history, because
            // showBootstrap replaces the whole state with server data.
            val current = _state.value
            showBootstrap(value)
            _state.value = _state.value.copy(
                assetTab = current.assetTab,
                expiryMarginDays = current.expiryMarginDays,
                newTrailerReg = current.newTrailerReg,
                newTrailerFleetNumber = current.newTrailerFleetNumber,
                newTrailerType = current.newTrailerType,
                newTrailerMotCutoff = current.newTrailerMotCutoff,
                mileageHistoryLorryId = current.mileageHistoryLorryId,
                mileageHistory = current.mileageHistory
            )
        } else {
            showBootstrap(value)
        }
    }

    fun checkAccess() {
        // A stored access notice wins over everything else and is consumed, so the forced logout
        // it causes happens only once.
        app.tokenStore.consumeAccessNotice()?.let { notice -> showForcedLogout(notice.code); return }
        if (_state.value.screen == FleetScreen.Login || app.tokenStore.read() == null) return
        viewModelScope.launch { try { showBootstrap(app.api.bootstrap()) } catch (error: Exception) {
            // Only the listed codes log the user out; any other failure is ignored here. The !!
            // holds because null is never in the set.
            if (error is FleetApiException && error.errorCode in FORCED_LOGOUT_CODES) forceLogout(error.errorCode!!)
        } }
    }

    companion object {
        // Server error codes that end the current session.
        private val FORCED_LOGOUT_CODES = setOf(
            "ACCOUNT_REMOVED",
            "ACTIVATION_REQUIRED",
            "ACCESS_RESTRICTED",
            "COMPANY_DISSOLVED",
            "COMPANY_RESTRICTED",
            "DRIVER_REMOVED",
            "DRIVER_RESTRICTED",
            "ADMIN_REMOVED",
            "DEVICE_LOGIN_REQUIRED",
            "DEVICE_SESSION_REVOKED"
        )
    }
}
