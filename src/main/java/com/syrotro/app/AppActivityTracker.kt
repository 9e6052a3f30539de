/*
 * Tracks every activity the app creates through lifecycle callbacks registered in init.
 * forceFinishAuthActivities then finishes those whose class name starts with a fixed package
 * prefix and logs how many it finished. Weak references keep the tracker from holding activities
 * alive.
 */
package com.syrotro.app

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.syrotro.app.utils.LogCollector
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

object AppActivityTracker : Application.ActivityLifecycleCallbacks {

    /**
     * Copy-on-write lets forEach walk a snapshot while callbacks add or remove entries.
     */
    private val activities = CopyOnWriteArrayList<WeakReference<Activity>>()

    fun init(application: Application) {
        application.registerActivityLifecycleCallbacks(this)
    }

    fun forceFinishAuthActivities() {
        var count = 0
        activities.forEach { ref ->
            val activity = ref.get() ?: return@forEach
            val name = activity.javaClass.name
            if (name.startsWith("com.mobile.auth.gatewayauth")) {
                runCatching {
                    activity.finish()
                    // The count rises only when finish does not throw.
                    count += 1
                }
            }
        }
        LogCollector.addLog("Login", "强制关闭认证页数量=$count", LogCollector.LogLevel.WARN)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        activities.add(WeakReference(activity))
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Entries whose activity has already been collected are removed along with the destroyed
        // one.
        activities.removeAll { it.get() == null || it.get() === activity }
    }

    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivityResumed(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
}
