/*
 * Stand-in for libperftest, the native profiler that com.milevo.perftest.PerfLib loads. It keeps
 * the names of the loaded sources, counts the profiling runs and remembers the extra data of the
 * last run, so that PerfLib's calls do real work here.
 */
#include <jni.h>
#include <string.h>

#define MAX_SOURCES 16
#define NAME_LEN 256

static char sources[MAX_SOURCES][NAME_LEN];
static int source_count = 0;
static int runs = 0;
static jlong last_extra = 0;

static int find_source(const char *name) {
    for (int i = 0; i < source_count; i++)
        if (strcmp(sources[i], name) == 0) return i;
    return -1;
}

static int with_source(JNIEnv *env, jstring source, int load) {
    if (source == NULL) return -1;
    const char *name = (*env)->GetStringUTFChars(env, source, NULL);
    int at = find_source(name);
    if (load && at < 0 && source_count < MAX_SOURCES) {
        strncpy(sources[source_count], name, NAME_LEN - 1);
        at = source_count++;
    } else if (!load && at >= 0) {
        memmove(sources[at], sources[at + 1], (size_t)(source_count - at - 1) * NAME_LEN);
        source_count--;
    }
    (*env)->ReleaseStringUTFChars(env, source, name);
    return at;
}

JNIEXPORT jint JNICALL Java_com_milevo_perftest_PerfLib_perfLoad(JNIEnv *env, jclass c, jstring key, jstring source, jboolean option) {
    return with_source(env, source, 1) < 0 ? -1 : source_count;
}

JNIEXPORT void JNICALL Java_com_milevo_perftest_PerfLib_perfUnload(JNIEnv *env, jclass c, jstring key, jstring source, jboolean option) {
    with_source(env, source, 0);
}

/* The number of loaded sources. */
JNIEXPORT jint JNICALL Java_com_milevo_perftest_PerfLib_perfCheck(JNIEnv *env, jclass c) {
    return source_count;
}

/* A run needs its source loaded; it records the extra data it was given. */
JNIEXPORT jint JNICALL Java_com_milevo_perftest_PerfLib_perfStart(JNIEnv *env, jclass c, jstring category, jstring catid,
        jlong timeout, jstring zoneid, jint say, jstring token, jstring uuid, jint retry, jobject tparam, jstring loadsource) {
    if (loadsource == NULL) return -1;
    const char *name = (*env)->GetStringUTFChars(env, loadsource, NULL);
    int at = find_source(name);
    (*env)->ReleaseStringUTFChars(env, loadsource, name);
    if (at < 0) return -1;
    runs++;
    last_extra = retry;
    return 0;
}

/* The extra data of the last run. */
JNIEXPORT jlong JNICALL Java_com_milevo_perftest_PerfLib_perfEtc(JNIEnv *env, jclass c) {
    return last_extra;
}

/* The number of runs so far. */
JNIEXPORT jint JNICALL Java_com_milevo_perftest_PerfLib_perfTest(JNIEnv *env, jclass c) {
    return runs;
}

JNIEXPORT jint JNICALL Java_com_milevo_perftest_PerfLib_perfQuery(JNIEnv *env, jclass c) {
    return source_count > 0 ? 0 : -1;
}

/* Where target stands in str1 followed by str2, or -1. */
JNIEXPORT jint JNICALL Java_com_milevo_perftest_PerfLib_perfValue(JNIEnv *env, jclass c, jstring str1, jstring target, jstring str2) {
    if (str1 == NULL || target == NULL) return -1;
    const char *a = (*env)->GetStringUTFChars(env, str1, NULL);
    const char *t = (*env)->GetStringUTFChars(env, target, NULL);
    const char *found = strstr(a, t);
    jint at = found ? (jint)(found - a) : -1;
    (*env)->ReleaseStringUTFChars(env, str1, a);
    (*env)->ReleaseStringUTFChars(env, target, t);
    return at;
}
