/*
 * Stand-in for the native engine (libinvar_android.so), not the engine itself: the real engine
 * and its renderer are not part of this repository. Every native declared under dev.invar is
 * here, with plain answers that let the Java side run: surfaceCreated, publish, take and
 * imageDone true; frame and adaptiveSettling false; a fixed atlas side with one page; the rest
 * neutral. Each call that carries a result to the engine (all but the per-frame ones) is
 * reported as one line "engine: NAME ARGS" through dev.invar.Host.log.
 */
#include "report.h"

#define N(name) JNICALL Java_dev_invar_Native_##name
#define ENGINE "engine: "

/* The side of each glyph atlas page, in pixels. */
#define ATLAS_SIDE 1024

JNIEXPORT jboolean N(frame)(JNIEnv *e, jclass c, jfloat w, jfloat h, jfloat d, jdouble now,
                            jdouble late) {
  return JNI_FALSE;
}

JNIEXPORT void N(touch)(JNIEnv *e, jclass c, jint phase, jint id, jfloat x, jfloat y, jdouble t) {
  report(e, ENGINE "touch %d %d %.1f %.1f %.0f", phase, id, x, y, t);
}

JNIEXPORT void N(posted)(JNIEnv *e, jclass c) { report(e, ENGINE "posted"); }

JNIEXPORT void N(redraw)(JNIEnv *e, jclass c) { report(e, ENGINE "redraw"); }

JNIEXPORT jboolean N(surfaceCreated)(JNIEnv *e, jclass c) {
  report(e, ENGINE "surfaceCreated");
  return JNI_TRUE;
}

JNIEXPORT void N(surfaceGone)(JNIEnv *e, jclass c) { report(e, ENGINE "surfaceGone"); }

JNIEXPORT void N(appState)(JNIEnv *e, jclass c, jint state) {
  report(e, ENGINE "appState %d", state);
}

JNIEXPORT jint N(atlasSide)(JNIEnv *e, jclass c, jboolean colour) { return ATLAS_SIDE; }

JNIEXPORT jint N(atlasPagesHave)(JNIEnv *e, jclass c, jboolean colour) { return 1; }

JNIEXPORT jboolean N(atlasPages)(JNIEnv *e, jclass c, jboolean colour, jint pages) {
  report(e, ENGINE "atlasPages %d %d", colour, pages);
  return JNI_TRUE;
}

JNIEXPORT void N(atlasReset)(JNIEnv *e, jclass c) { report(e, ENGINE "atlasReset"); }

JNIEXPORT jint N(atlasTexture)(JNIEnv *e, jclass c) { return 0; }

JNIEXPORT jint N(colourAtlasTexture)(JNIEnv *e, jclass c) { return 0; }

JNIEXPORT void N(back)(JNIEnv *e, jclass c, jint kind, jfloat x, jfloat y, jint id) {
  report(e, ENGINE "back %d %.1f %.1f %d", kind, x, y, id);
}

JNIEXPORT void N(text)(JNIEnv *e, jclass c, jint kind, jstring text, jint a, jint b) {
  char buf[1024];
  report(e, ENGINE "text %d %s %d %d", kind, utf(e, text, buf, sizeof buf), a, b);
}

JNIEXPORT void N(imageGone)(JNIEnv *e, jclass c, jint req) {
  report(e, ENGINE "imageGone %d", req);
}

JNIEXPORT void N(imageTold)(JNIEnv *e, jclass c, jint req, jboolean dropped, jint outcome,
                            jint w, jint h, jint bytes) {
  report(e, ENGINE "imageTold %d %d %d %d %d %d", req, dropped, outcome, w, h, bytes);
}

JNIEXPORT void N(imagesUntold)(JNIEnv *e, jclass c) { report(e, ENGINE "imagesUntold"); }

JNIEXPORT void N(pointer)(JNIEnv *e, jclass c, jint action, jfloat x, jfloat y, jdouble t) {
  report(e, ENGINE "pointer %d %.1f %.1f", action, x, y);
}

JNIEXPORT void N(key)(JNIEnv *e, jclass c, jint code, jint mods) {
  report(e, ENGINE "key %d %d", code, mods);
}

JNIEXPORT void N(trim)(JNIEnv *e, jclass c) { report(e, ENGINE "trim"); }

JNIEXPORT void N(micPcm)(JNIEnv *e, jclass c, jshortArray samples, jint count, jint rate,
                         jint gen) {
  report(e, ENGINE "micPcm %d %d %d", count, rate, gen);
}

JNIEXPORT void N(micState)(JNIEnv *e, jclass c, jint state, jint gen) {
  report(e, ENGINE "micState %d %d", state, gen);
}

JNIEXPORT void N(overOther)(JNIEnv *e, jclass c, jboolean open) {
  report(e, ENGINE "overOther %d", open);
}

JNIEXPORT void N(outside)(JNIEnv *e, jclass c, jint kind, jint id, jint detail) {
  report(e, ENGINE "outside %d %d %d", kind, id, detail);
}

JNIEXPORT void N(ownClock)(JNIEnv *e, jclass c) { report(e, ENGINE "ownClock"); }

JNIEXPORT void N(webAuthBack)(JNIEnv *e, jclass c, jstring url, jstring error) {
  char a[1024], b[1024];
  report(e, ENGINE "webAuthBack %s %s", utf(e, url, a, sizeof a), utf(e, error, b, sizeof b));
}

JNIEXPORT void N(a11yEnabled)(JNIEnv *e, jclass c, jboolean on) {
  report(e, ENGINE "a11yEnabled %d", on);
}

JNIEXPORT jboolean N(adaptiveSettling)(JNIEnv *e, jclass c) { return JNI_FALSE; }

JNIEXPORT jlong N(latencyFrame)(JNIEnv *e, jclass c) { return 0; }

JNIEXPORT jint N(latencyTimes)(JNIEnv *e, jclass c, jlong frame, jlongArray out) { return 0; }

JNIEXPORT jint N(awaiting)(JNIEnv *e, jclass c) { return 0; }

JNIEXPORT void N(dropPending)(JNIEnv *e, jclass c) { report(e, ENGINE "dropPending"); }

JNIEXPORT void N(draw)(JNIEnv *e, jclass c) {}

JNIEXPORT void N(glSync)(JNIEnv *e, jclass c) {}

JNIEXPORT jboolean N(publish)(JNIEnv *e, jclass c) { return JNI_TRUE; }

JNIEXPORT jboolean N(imageDone)(JNIEnv *e, jclass c, jint id, jint texture) {
  report(e, ENGINE "imageDone %d %d", id, texture);
  return JNI_TRUE;
}

JNIEXPORT jboolean N(snapshot)(JNIEnv *e, jclass c, jstring file) {
  char buf[1024];
  report(e, ENGINE "snapshot %s", utf(e, file, buf, sizeof buf));
  return JNI_FALSE;
}

JNIEXPORT void N(tiltSample)(JNIEnv *e, jclass c, jdouble x, jdouble y, jdouble z, jint gen) {
  report(e, ENGINE "tiltSample %.3f %.3f %.3f %d", x, y, z, gen);
}

JNIEXPORT void N(tiltState)(JNIEnv *e, jclass c, jint state, jint gen) {
  report(e, ENGINE "tiltState %d %d", state, gen);
}

JNIEXPORT void N(setShaderCacheDir)(JNIEnv *e, jclass c, jstring dir) {
  char buf[1024];
  report(e, ENGINE "setShaderCacheDir %s", utf(e, dir, buf, sizeof buf));
}

JNIEXPORT void N(resize)(JNIEnv *e, jclass c, jint w, jint h) {
  report(e, ENGINE "resize %d %d", w, h);
}

JNIEXPORT void N(start)(JNIEnv *e, jclass c) { report(e, ENGINE "start"); }

JNIEXPORT void N(thermal)(JNIEnv *e, jclass c, jboolean level) {
  report(e, ENGINE "thermal %d", level);
}

JNIEXPORT void N(twoThreads)(JNIEnv *e, jclass c) { report(e, ENGINE "twoThreads"); }

JNIEXPORT jboolean N(take)(JNIEnv *e, jclass c, jboolean in) { return JNI_TRUE; }

JNIEXPORT void N(postBytes)(JNIEnv *e, jclass c, jstring tail, jbyteArray args) {
  char t[256], a[1024] = "";
  jsize n = args ? (*e)->GetArrayLength(e, args) : 0;
  if (n >= (jsize) sizeof a) n = sizeof a - 1;
  if (args) (*e)->GetByteArrayRegion(e, args, 0, n, (jbyte *) a);
  a[n] = 0;
  report(e, ENGINE "postBytes %s %s", utf(e, tail, t, sizeof t), a);
}

/* Per frame: the GL timing of a drawn frame. */
JNIEXPORT void JNICALL Java_dev_invar_MBView_glDrawn(JNIEnv *e, jclass c, jdouble work,
                                                     jdouble wall, jboolean paced,
                                                     jboolean drained, jint slices) {}

JNIEXPORT void JNICALL Java_dev_invar_StreamLayer_under(JNIEnv *e, jclass c, jint view,
                                                        jboolean on) {
  report(e, ENGINE "under %d %d", view, on);
}

JNIEXPORT void JNICALL Java_dev_invar_NativeViews_part(JNIEnv *e, jclass c, jint id, jfloat x,
                                                       jfloat y) {
  report(e, ENGINE "part %d %.1f %.1f", id, x, y);
}

JNIEXPORT void JNICALL Java_dev_invar_NativeViews_texture(JNIEnv *e, jclass c, jint id,
                                                          jint texture) {
  report(e, ENGINE "texture %d %d", id, texture);
}
