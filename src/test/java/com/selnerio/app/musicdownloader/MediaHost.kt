/*
 * Fakes the device's side of media playback for Robolectric tests. A created MusicService's
 * browser binder is registered, so a MediaBrowser binding finds it. MediaPlayer data sources are
 * given lengths through the shadow. The session service is a dynamic proxy whose createSession
 * builds a per-session state map and controller-callback list. The session proxy stores metadata,
 * playback state and extras and pushes them to those callbacks. The controller proxy turns its
 * command calls into the matching ISessionCallback methods. DeviceMediaSessionManager installs
 * that one service in every MediaSessionManager it constructs. bindMusicService must run before
 * anything binds to MusicService.
 */
package com.selnerio.app.musicdownloader

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.session.ISession
import android.media.session.ISessionCallback
import android.media.session.ISessionController
import android.media.session.ISessionControllerCallback
import android.media.session.ISessionManager
import android.media.session.MediaController
import android.os.Binder
import android.os.IInterface
import android.os.Process
import androidx.media.MediaBrowserServiceCompat
import com.selnerio.app.musicdownloader.media.MusicService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaSessionManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import android.media.session.MediaSessionManager
import org.robolectric.shadows.util.DataSource
import java.lang.reflect.Method
import java.lang.reflect.Proxy

/**
 * The device's part in playing: a MediaBrowser binding to MusicService reaches a real, created
 * service; the system's media session service passes a controller's commands to its session and
 * the session's state to its controllers; the MediaPlayer shadow is told each data source's length.
 */
object MediaHost {
    /** Destroy the returned service after the test. */
    fun bindMusicService(): ServiceController<MusicService> {
        val app = RuntimeEnvironment.getApplication()
        // create() runs the service's onCreate only; the caller owns the returned controller and
        // destroys it.
        val service = Robolectric.buildService(MusicService::class.java).create()
        // The binder is taken from onBind with the browser-service action, so a binding by this
        // component name receives the MediaBrowserServiceCompat binder.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MusicService::class.java),
            service.get().onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)))
        return service
    }

    /** The system's media session service. */
    val sessionService = proxy(ISessionManager::class.java) { m, a ->
        if (m.name == "createSession") session(a[0] as String, a[1] as ISessionCallback, a[2] as String) else null
    }

    fun addMedia(url: String, durationMs: Int) {
        // The shadow looks media up by DataSource, so the app must later set the very same string
        // (a song's path or link) for this length to apply.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(durationMs, 50))
    }

    /** A session as the system keeps it: its state, its controllers' callbacks and its commands. */
    private fun session(pkg: String, callback: ISessionCallback, tag: String): ISession {
        // Keys are method names without their get/set prefix: setPlaybackState stores under
        // "PlaybackState", which getPlaybackState then reads back.
        val state = HashMap<String, Any?>()
        val callbacks = ArrayList<ISessionControllerCallback>()
        // Delivers to a copy of the list, so a callback that registers or unregisters meanwhile
        // doesn't disturb the loop; methods are matched by name only, first match.
        fun tell(name: String, vararg args: Any?) = callbacks.toList().forEach { cb ->
            ISessionControllerCallback::class.java.methods.first { it.name == name }.invoke(cb, *args)
        }
        val controller = proxy(ISessionController::class.java) { m, a ->
            when (m.name) {
                "registerCallback" -> callbacks.add(a[1] as ISessionControllerCallback).let { null }
                "unregisterCallback" -> callbacks.removeAll { it.asBinder() == (a[0] as IInterface).asBinder() }.let { null }
                "getMetadata", "getPlaybackState", "getExtras" -> state[m.name.removePrefix("get")]
                "getPackageName" -> pkg
                "getTag" -> tag
                else -> {
                    // play(pkg, ..) reaches onPlay(pkg, pid, uid, ..), sendCommand onCommand, and so on.
                    val name = "on" + m.name.removePrefix("send").replaceFirstChar { it.uppercase() }
                    // A command with no on-method of that name is dropped, and the proxy returns
                    // the return type's default.
                    ISessionCallback::class.java.methods.firstOrNull { it.name == name }
                        ?.invoke(callback, a[0], Process.myPid(), Process.myUid(), *a.drop(1).toTypedArray())
                }
            }
        }
        // The session returns the one controller made above, so every controller of this session
        // shares its state and callback list.
        return proxy(ISession::class.java) { m, a ->
            when (m.name) {
                "getController" -> controller
                "setMetadata", "setPlaybackState", "setExtras" -> {
                    // Stored before telling, so a callback that reads the value back through the
                    // controller sees the new one.
                    state[m.name.removePrefix("set")] = a[0]
                    tell("on" + m.name.removePrefix("set") + "Changed", a[0])
                }
                "sendEvent" -> tell("onEvent", a[0], a[1])
                "destroySession" -> tell("onSessionDestroyed")
                else -> null
            }
        }
    }

    /**
     * Each proxy owns one Binder that asBinder always returns; this is what lets
     * unregisterCallback match a callback by binder.
     */
    private fun <T : IInterface> proxy(type: Class<T>, handle: (Method, Array<Any?>) -> Any?): T {
        val binder = Binder()
        return type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { self, m, a ->
            val args = a ?: emptyArray()
            when {
                m.name == "asBinder" -> binder
                // Object methods are answered here: equals by identity, hashCode by identity hash,
                // toString with the interface name.
                m.declaringClass == Any::class.java ->
                    if (m.name == "equals") self === args[0] else if (m.name == "hashCode") System.identityHashCode(self) else type.name
                else -> handle(m, args) ?: when (m.returnType) {
                    java.lang.Boolean.TYPE -> false
                    java.lang.Long.TYPE -> 0L
                    java.lang.Integer.TYPE -> 0
                    else -> null
                }
            }
        })
    }
}

/** The device's MediaSessionManager, with the session service above. */
@Implements(MediaSessionManager::class)
class DeviceMediaSessionManager : ShadowMediaSessionManager() {
    /**
     * Robolectric injects the MediaSessionManager this shadow stands behind.
     */
    @RealObject
    private lateinit var manager: MediaSessionManager

    @Implementation
    override fun __constructor__(context: Context) {
        super.__constructor__(context)
        // Swapped in after the shadow's own constructor, so the manager's calls through mService
        // reach the shared sessionService.
        ReflectionHelpers.setField(manager, "mService", MediaHost.sessionService)
    }
}

/** The device's MediaController: the framework's own, talking to the session service above. */
@Implements(MediaController::class)
class DeviceMediaController
