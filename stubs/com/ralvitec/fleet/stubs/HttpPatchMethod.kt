// Stand-in for Android's HttpURLConnection, which accepts PATCH; the JDK's one on the host refuses it.
package com.ralvitec.fleet.stubs

import java.net.HttpURLConnection
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Stands in for Android's HttpURLConnection, which accepts PATCH (FleetApiClient sends it); the JDK's one that the
 * app gets under Robolectric refuses it. PATCH takes the place of TRACE, which the app never sends, in the JDK's list
 * of allowed methods (needs --add-opens=java.base/java.net=ALL-UNNAMED). Registered through
 * META-INF/services/org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin.
 */
class HttpPatchMethod : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        @Suppress("UNCHECKED_CAST")
        val methods = HttpURLConnection::class.java.getDeclaredField("methods").apply { isAccessible = true }.get(null) as Array<String>
        methods[methods.indexOf("TRACE").takeIf { it >= 0 } ?: return] = "PATCH"
    }
}
