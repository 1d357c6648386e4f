package com.selnerio.app.musicdownloader

import a.f.a.d_2
import a.f.a.g.f.b.a_2
import com.facebook.ads.AudienceNetworkAds
import f.r.b
import k.v
import java.util.concurrent.TimeUnit

class App : b() {
    /**
     * Implemented in native-lib, which init loads; calling one before System.loadLibrary runs
     * would throw UnsatisfiedLinkError.
     */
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
        val config = a_2()
        val okHttpBuilder = v.b()
        okHttpBuilder.a(2L, TimeUnit.MINUTES)
        okHttpBuilder.b(3L, TimeUnit.MINUTES)
        okHttpBuilder.c(5L, TimeUnit.MINUTES)
        config.a(okHttpBuilder)

        // Relies on instance, which init assigns before onCreate runs; the config gets its builder
        // before being handed on.
        d_2.a_2(instance.applicationContext).apply {
            a(config)
        }.let {
            d_2.a(it.a())
        }

        AudienceNetworkAds.initialize(this)
    }


    companion object {
        lateinit var instance: App
    }

    /**
     * Runs at construction, ahead of onCreate, so instance and the native library are ready for
     * every later caller.
     */
    init {
        System.loadLibrary("native-lib")
        instance = this
    }
}
