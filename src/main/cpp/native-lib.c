/*
 * native-lib: the music servers' addresses for App's external functions. SERVERS_URL comes from
 * the build setting servers.url (pom.xml), which points at the stand-in servers of stubs/.
 */
#include <jni.h>

#ifndef SERVERS_URL
#define SERVERS_URL "http://127.0.0.1:8089"
#endif

#define STRING_FUNCTION(name, value) \
    JNIEXPORT jstring JNICALL Java_com_selnerio_app_musicdownloader_App_##name(JNIEnv *env, jobject thiz) { \
        return (*env)->NewStringUTF(env, value); \
    }

STRING_FUNCTION(getSecondServerUrl, SERVERS_URL "/second/search")
STRING_FUNCTION(getSecondServerReferrerHeader, SERVERS_URL "/second/")
STRING_FUNCTION(getThirdServerUrl, SERVERS_URL "/third/search")
STRING_FUNCTION(getThirdServerReferrerHeader, SERVERS_URL "/third/")
STRING_FUNCTION(getThirdServerImageUrl, SERVERS_URL "/third/cover/")
STRING_FUNCTION(getThirdServerSongInfoUrl, SERVERS_URL "/third/songinfo")
STRING_FUNCTION(getFourthServerUrl, SERVERS_URL "/fourth/search")
STRING_FUNCTION(getFifthServerUrl, SERVERS_URL "/fifth/search")
STRING_FUNCTION(getFifthServerHeader, "musicdownloader-fifth")
STRING_FUNCTION(getSixthServerUrl, SERVERS_URL "/sixth/search")
