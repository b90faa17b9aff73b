/*
 * Stand-in for the app's Qt/C++ native library (libairlink_tv): implements the native methods
 * that the Java side calls, and writes each call with its arguments to Android's log under the
 * tag "Qt" (for a frame: width, height, byte count and the sum of the bytes).
 */
#include <jni.h>
#include <stdio.h>

static void qtLog(JNIEnv *env, const char *msg)
{
  jclass log = (*env)->FindClass(env, "android/util/Log");
  jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
  (*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "Qt"), (*env)->NewStringUTF(env, msg));
}

JNIEXPORT void JNICALL Java_com_evmevia_airlink_1tv_TransToQtPixmap_callNativeQtCreateFile(
    JNIEnv *env, jclass cls, jint width, jint height, jbyteArray buffer)
{
  jsize n = (*env)->GetArrayLength(env, buffer);
  jbyte *bytes = (*env)->GetByteArrayElements(env, buffer, NULL);
  unsigned long sum = 0;
  for (jsize k = 0; k < n; k++)
    sum += (unsigned char) bytes[k];
  (*env)->ReleaseByteArrayElements(env, buffer, bytes, JNI_ABORT);
  char msg[128];
  snprintf(msg, sizeof msg, "callNativeQtCreateFile %d %d %d %lu", (int) width, (int) height, (int) n, sum);
  qtLog(env, msg);
}

JNIEXPORT void JNICALL Java_com_evmevia_airlink_1tv_TransToQtPixmap_callNativeGotScreenShotPermission(
    JNIEnv *env, jclass cls)
{
  qtLog(env, "callNativeGotScreenShotPermission");
}

JNIEXPORT void JNICALL Java_com_evmevia_airlink_1tv_TransToQtPixmap_callNativeFailedGotScreenShotPermission(
    JNIEnv *env, jclass cls)
{
  qtLog(env, "callNativeFailedGotScreenShotPermission");
}

JNIEXPORT void JNICALL Java_com_evmevia_airlink_1tv_UpdateManager_updateMsgNo(
    JNIEnv *env, jclass cls, jint msgNo)
{
  char msg[32];
  snprintf(msg, sizeof msg, "updateMsgNo %d", (int) msgNo);
  qtLog(env, msg);
}
