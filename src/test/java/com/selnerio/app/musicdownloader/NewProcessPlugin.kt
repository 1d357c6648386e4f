package com.selnerio.app.musicdownloader

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * The host's part: on a device each start of the app is a new process, while Robolectric runs
 * every test in one JVM. Before each test's application is created, the process-wide singletons
 * of the app and its libraries are dropped, as a new process starts without them.
 */
class NewProcessPlugin : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        // Each pair names a class and the static field holding its instance. A missing class or
        // field throws here and stops the setup of every test.
        listOf(
            "com.liulishuo.okdownload.OkDownload" to "singleton",
            "app.util.AppPrefs" to "instance",
            "app.data.AppRequestQueue" to "instance",
            "com.selnerio.app.musicdownloader.database.AppDatabase" to "INSTANCE",
            "app.media.session.MediaSessionConnection" to "instance"
        ).forEach { (name, field) ->
            Class.forName(name).getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
    }
}
