// Stand-in for the host's start of the manifest's content providers, which Robolectric skips.
package com.ralvitec.fleet.stubs

import android.animation.ValueAnimator
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import org.robolectric.DefaultTestLifecycle
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.TestLifecycle
import java.lang.reflect.Method

/**
 * Stand-in for the host's start of the manifest's content providers, which Robolectric skips. Before each test
 * it starts Firebase's FirebaseInitProvider (FirebaseApp from the app's settings) and does the work of
 * androidx.startup's WorkManagerInitializer with WorkManager's test helper, so that queued work can be run. A process
 * holds one Application; Robolectric makes one for each test, so the view-model factory and FileProvider's folder map,
 * which keep the first, are reset.
 * The host runs with system animations off (the developer setting), so timed UI waits only for the test's clock.
 */
class FleetTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun getTestLifecycleClass(): Class<out TestLifecycle> = HostLifecycle::class.java

    class HostLifecycle : DefaultTestLifecycle() {
        override fun beforeTest(method: Method) {
            super.beforeTest(method)
            val app = RuntimeEnvironment.getApplication()
            AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
            (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
            ValueAnimator.setDurationScale(0f)
            FirebaseApp.clearInstancesForTest()
            Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "${app.packageName}.firebaseinitprovider")
            WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        }
    }
}
