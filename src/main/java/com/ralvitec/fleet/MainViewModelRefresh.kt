/*
 * Reports presence only when a driver id is known, then always reloads and shows bootstrap data.
 */
package com.ralvitec.fleet

import org.json.JSONObject

internal suspend fun MainViewModel.refreshSession(driverId: String?) {
    if (driverId != null) app.api.fleetRequest(
        "/api/fleet/mobile/presence",
        "POST",
        JSONObject().put("driverId", driverId)
    )
    showBootstrap(app.api.bootstrap())
}
