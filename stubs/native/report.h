/*
 * Stand-in support: the engine and core stand-ins report each call that carries a result
 * as one line through dev.invar.Host.log, so a run or a test can read what reached them.
 */
#ifndef STANDIN_REPORT_H
#define STANDIN_REPORT_H

#include <jni.h>

/* Formats one line (printf style) and hands it to Host.log; stderr when Host is not there. */
void report(JNIEnv *env, const char *fmt, ...);

/* The UTF-8 of a Java string into buf (size n), "null" for null. */
const char *utf(JNIEnv *env, jstring s, char *buf, int n);

#endif
