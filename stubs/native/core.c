/*
 * Stand-in for the native core (not the core itself, which is not part of this repository). It is
 * built as lib.so, the file that CoreHost's first System.loadLibrary asks for. It keeps whether a
 * core runs (startAlone marks it running, stopAlone clears it), writes an empty CPU profile for
 * CoreProfile.sample, and reports each call that carries a result as one line
 * "core: NAME ARGS" through dev.invar.Host.log. The app's own calls into the core (AdbCore) are
 * answered plainly: every named call with an empty JSON object, and no direct read is served,
 * so the app reads those itself.
 */
#include <stdio.h>

#include "report.h"

#define CORE "core: "

static volatile int running;

JNIEXPORT void JNICALL Java_dev_gallanor_CoreHost_complete(JNIEnv *e, jclass c, jlong handle,
                                                           jlong call, jstring json,
                                                           jstring error, jbyteArray bytes) {
  char a[1024], b[512];
  jsize n = bytes ? (*e)->GetArrayLength(e, bytes) : -1;
  report(e, CORE "complete %lld %s %s %d", (long long) call, utf(e, json, a, sizeof a),
         utf(e, error, b, sizeof b), (int) n);
}

JNIEXPORT jboolean JNICALL Java_dev_gallanor_CoreHost_running(JNIEnv *e, jclass c) {
  return running ? JNI_TRUE : JNI_FALSE;
}

/* Called with the cloud's address and the beta flag. */
JNIEXPORT jboolean JNICALL Java_dev_gallanor_CoreHost_startAlone(JNIEnv *e, jclass c,
                                                                 jstring cloud, jboolean beta) {
  char buf[512];
  running = 1;
  report(e, CORE "startAlone %s %d", utf(e, cloud, buf, sizeof buf), beta);
  return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_dev_gallanor_CoreHost_stopAlone(JNIEnv *e, jclass c) {
  running = 0;
  report(e, CORE "stopAlone");
}

JNIEXPORT void JNICALL Java_dev_gallanor_CoreProfile_sample(JNIEnv *e, jclass c, jint seconds,
                                                            jstring out) {
  char path[1024];
  utf(e, out, path, sizeof path);
  FILE *f = fopen(path, "w");
  if (f) {
    fputs("{\"nodes\":[],\"samples\":[],\"timeDeltas\":[]}\n", f);
    fclose(f);
  }
  report(e, CORE "sample %d %s", seconds, path);
}

JNIEXPORT jstring JNICALL Java_dev_gallanor_CoreProfile_shellStats(JNIEnv *e, jclass c) {
  return (*e)->NewStringUTF(e, "");
}

JNIEXPORT jstring JNICALL Java_dev_gallanor_AdbCore_ask(JNIEnv *e, jclass c, jstring name,
                                                      jstring params) {
  char a[256], b[1024];
  report(e, CORE "call %s %s", utf(e, name, a, sizeof a), utf(e, params, b, sizeof b));
  return (*e)->NewStringUTF(e, "{}");
}

JNIEXPORT jlong JNICALL Java_dev_gallanor_AdbCore_open(JNIEnv *e, jclass c, jstring file,
                                                     jlong offset, jint length) {
  char a[512];
  report(e, CORE "read %s %lld %d", utf(e, file, a, sizeof a), (long long) offset, length);
  return 0;
}

JNIEXPORT jbyteArray JNICALL Java_dev_gallanor_AdbCore_take(JNIEnv *e, jclass c, jlong read) {
  return NULL;
}

JNIEXPORT jlong JNICALL Java_dev_gallanor_AdbCore_total(JNIEnv *e, jclass c, jlong read) {
  return -1;
}

JNIEXPORT void JNICALL Java_dev_gallanor_AdbCore_drop(JNIEnv *e, jclass c, jlong read) {}
