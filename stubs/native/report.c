/*
 * Stand-in support shared by the engine and core stand-ins (not the real engine): one line per
 * reported call, through dev.invar.Host.log.
 */
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

#include "report.h"

void report(JNIEnv *env, const char *fmt, ...) {
  char line[2048];
  va_list ap;
  va_start(ap, fmt);
  vsnprintf(line, sizeof line, fmt, ap);
  va_end(ap);
  jclass host = (*env)->FindClass(env, "dev/invar/Host");
  jmethodID log = host ? (*env)->GetStaticMethodID(env, host, "log", "(Ljava/lang/String;)V") : NULL;
  if (log == NULL) {
    (*env)->ExceptionClear(env);
    fprintf(stderr, "%s\n", line);
    return;
  }
  jstring s = (*env)->NewStringUTF(env, line);
  (*env)->CallStaticVoidMethod(env, host, log, s);
  (*env)->ExceptionClear(env);
  (*env)->DeleteLocalRef(env, s);
  (*env)->DeleteLocalRef(env, host);
}

const char *utf(JNIEnv *env, jstring s, char *buf, int n) {
  if (s == NULL) return "null";
  const char *c = (*env)->GetStringUTFChars(env, s, NULL);
  snprintf(buf, n, "%s", c);
  (*env)->ReleaseStringUTFChars(env, s, c);
  return buf;
}
