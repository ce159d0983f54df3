/*
 * Stand-in for the game's native engine (libgame), which is not in this repository. It holds
 * the one native method the Java side calls, PlatformAndroid.nativeInit, and only reports the
 * call to the Android log (tag "engine").
 */
#include <jni.h>

JNIEXPORT void JNICALL
Java_com_solsatra_android_ANMP_GloftTOHM_PlatformAndroid_nativeInit(JNIEnv *env, jclass cls)
{
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i",
			"(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "engine"),
			(*env)->NewStringUTF(env, "nativeInit called"));
}
