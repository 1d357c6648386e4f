/*
 * Wraps one private SharedPreferences file behind a typed get/put pair, shared through a lazily
 * created singleton. Strings and primitives map to native preference types. Any other type is
 * stored as Gson JSON under the key and parsed back on read.
 */
package app.util

import com.google.gson.Gson
import android.content.Context
import android.content.SharedPreferences
import com.selnerio.app.musicdownloader.App

class AppPrefs private constructor() {

    val prefs: SharedPreferences = App.application().getSharedPreferences("app_pref", Context.MODE_PRIVATE)

    val gson = Gson()

    @Suppress("UNCHECKED_CAST")
    fun <T> get(key: String, c: Class<T>): T {
        // Branches compare Class objects, so callers must pass primitive classes such as
        // Long::class.javaPrimitiveType; a boxed class like java.lang.Long falls through to the
        // JSON branch.
        return when (c) {
            String::class.java -> prefs.getString(key, "") as T
            Boolean::class.javaPrimitiveType -> prefs.getBoolean(key, false) as T
            Float::class.javaPrimitiveType -> prefs.getFloat(key, 0f) as T
            Int::class.javaPrimitiveType -> prefs.getInt(key, 0) as T
            Long::class.javaPrimitiveType -> prefs.getLong(key, 0) as T
            else -> {
                val json = prefs.getString(key, "")
                gson.fromJson(json, c)
            }
        }
    }

    fun <T> put(key: String, value: T) {
        val edit = prefs.edit()
        when (value) {
            is String -> edit.putString(key, value)
            is Boolean -> edit.putBoolean(key, value)
            is Float -> edit.putFloat(key, value)
            is Int -> edit.putInt(key, value)
            is Long -> edit.putLong(key, value)
            else -> edit.putString(key, gson.toJson(value))
        }
        // apply writes to disk in the background, but the in-memory value is updated at once, so
        // an immediate get sees it.
        edit.apply()
    }

    companion object {
        private var instance: AppPrefs? = null

        fun getInstance(): AppPrefs {
            if (instance == null) instance = AppPrefs()

            return instance!!
        }
    }
}
