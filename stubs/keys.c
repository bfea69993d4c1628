/*
 * Stand-in for the native library "keys" that CardActivity loads (System.loadLibrary("keys")).
 * The real library is not part of the sources and hides a key; this one holds no key:
 * getNativeKey() returns an empty string.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_dorvedex_java_1conf_gr_jp_flashcard_CardActivity_getNativeKey(JNIEnv *env, jclass clazz)
{
    (void) clazz;
    return (*env)->NewStringUTF(env, "");
}
