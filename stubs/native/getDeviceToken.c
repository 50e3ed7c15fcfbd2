/*
 * Stand-in for the native library libgetDeviceToken of com.android.drmmanager.MainActivity:
 * getDeviceToken(deviceInfo) gives a stable token computed from the device info string,
 * the 64-bit FNV-1a hash of its UTF-8 bytes as 16 lower-case hex digits (null counts as "").
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>

JNIEXPORT jstring JNICALL
Java_com_android_drmmanager_MainActivity_getDeviceToken(JNIEnv *env, jobject self, jstring deviceInfo)
{
    (void) self;
    uint64_t hash = 0xcbf29ce484222325ULL;
    if (deviceInfo != NULL) {
        const char *info = (*env)->GetStringUTFChars(env, deviceInfo, NULL);
        if (info == NULL)
            return NULL; /* OutOfMemoryError pending */
        for (const unsigned char *p = (const unsigned char *) info; *p; p++) {
            hash ^= *p;
            hash *= 0x100000001b3ULL;
        }
        (*env)->ReleaseStringUTFChars(env, deviceInfo, info);
    }
    char token[17];
    snprintf(token, sizeof token, "%016llx", (unsigned long long) hash);
    return (*env)->NewStringUTF(env, token);
}
