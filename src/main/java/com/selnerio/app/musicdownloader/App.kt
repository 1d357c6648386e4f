/*
 * Sets up the Application. Construction loads the native library and records the instance as a
 * singleton. onCreate then installs an OkDownload singleton whose connections use an OkHttp client
 * with long timeouts, and it starts the Audience Network ads SDK. The external functions return
 * server URLs and header values from that native library.
 */
package com.selnerio.app.musicdownloader

import androidx.multidex.MultiDexApplication
import com.facebook.ads.AudienceNetworkAds
import com.liulishuo.okdownload.OkDownload
import com.liulishuo.okdownload.core.connection.DownloadOkHttp3Connection
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

class App : MultiDexApplication() {
    external fun getSecondServerReferrerHeader(): String
    external fun getSecondServerUrl(): String
    external fun getFourthServerUrl(): String

    external fun getFifthServerUrl(): String
    external fun getFifthServerHeader(): String

    external fun getThirdServerImageUrl():String
    external fun getThirdServerUrl(): String
    external fun getThirdServerReferrerHeader(): String
    external fun getThirdServerSongInfoUrl(): String

    external fun getSixthServerUrl(): String

    override fun onCreate() {
        super.onCreate()
        val config = DownloadOkHttp3Connection.Factory()
        val okHttpBuilder = OkHttpClient.Builder()
        okHttpBuilder.connectTimeout(2L, TimeUnit.MINUTES)
        okHttpBuilder.readTimeout(3L, TimeUnit.MINUTES)
        okHttpBuilder.writeTimeout(5L, TimeUnit.MINUTES)
        config.setBuilder(okHttpBuilder)

        OkDownload.Builder(instance.applicationContext).apply {
            connectionFactory(config)
        }.let {
            OkDownload.setSingletonInstance(it.build())
        }

        AudienceNetworkAds.initialize(this)
    }


    companion object {
        lateinit var instance: App

        fun application(): App = instance
    }

    /**
     * Runs at construction, before onCreate, so instance is already set when onCreate reads
     * instance.applicationContext, and the native library is loaded before any external call.
     */
    init {
        System.loadLibrary("native-lib")
        instance = this
    }
}
