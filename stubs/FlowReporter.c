/* Stand-in for the maker's libFlowReporter, which can't be had: it does the library's work,
 * but a report goes only to FlowReporter.sendReportInfo, never to the maker's server. */
#define _GNU_SOURCE
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(type, name) JNIEXPORT type JNICALL Java_com_cyvenor_easydatasource_FlowReporter_##name

typedef struct {
    char *vid, *suuid, *url, *encode, *flows; /* flows: pending flow objects, comma-separated */
    int def, width, height;
} Session;

static char *config; /* the global config JSON */
static int https, reportOn;

static char *dup(JNIEnv *env, jstring s) {
    if (!s) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static void set(char **field, char *value) { free(*field); *field = value; }

static jstring give(JNIEnv *env, char *s) { /* frees s */
    jstring j = (*env)->NewStringUTF(env, s);
    free(s);
    return j;
}

static Session *session(JNIEnv *env, jobject obj) { /* NULL for a reporter made before init */
    jlong h = (*env)->GetLongField(env, obj,
        (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), "_nativeReporter", "J"));
    return h == -1 ? NULL : (Session *)h;
}

static void quote(FILE *f, const char *key, const char *s) {
    fprintf(f, ",\"%s\":", key);
    if (!s) { fputs("null", f); return; }
    fputc('"', f);
    for (; *s; s++) {
        if (*s == '"' || *s == '\\') fprintf(f, "\\%c", *s);
        else if ((unsigned char)*s < 0x20) fprintf(f, "\\u%04x", *s);
        else fputc(*s, f);
    }
    fputc('"', f);
}

static void report(JNIEnv *env, jobject obj) {
    Session *s = session(env, obj);
    if (!s) return;
    char *buf;
    size_t n;
    FILE *f = open_memstream(&buf, &n);
    fprintf(f, "{\"def\":%d,\"width\":%d,\"height\":%d", s->def, s->width, s->height);
    quote(f, "vid", s->vid); quote(f, "suuid", s->suuid); quote(f, "url", s->url); quote(f, "encode", s->encode);
    fprintf(f, ",\"https\":%s,\"config\":%s,\"flows\":[%s]}", https ? "true" : "false",
            config ? config : "null", s->flows ? s->flows : "");
    fclose(f);
    set(&s->flows, NULL);
    if (reportOn) {
        jclass cls = (*env)->GetObjectClass(env, obj);
        jmethodID m = (*env)->GetStaticMethodID(env, cls, "sendReportInfo", "(Ljava/lang/String;)V");
        (*env)->CallStaticVoidMethod(env, cls, m, (*env)->NewStringUTF(env, buf));
    }
    free(buf);
}

static jstring pack(JNIEnv *env, jstring url, int layer, jint mode) {
    char *u = dup(env, url), *r;
    asprintf(&r, "%s%clayer=%d&rm=%d", u, strchr(u, '?') ? '&' : '?', layer, mode);
    free(u);
    return give(env, r);
}

FN(jstring, _1getVersion)(JNIEnv *env, jclass cls) { return (*env)->NewStringUTF(env, "0.1.0-stub"); }

FN(void, _1setGlobalConfig)(JNIEnv *env, jclass cls, jstring json) { set(&config, dup(env, json)); }

FN(void, _1enableHttpsReport)(JNIEnv *env, jclass cls, jboolean enable) { https = enable; }

FN(jstring, _1packSecondLayerUrl)(JNIEnv *env, jclass cls, jstring url, jint mode) { return pack(env, url, 2, mode); }

FN(jstring, _1packThirdLayerUrl)(JNIEnv *env, jclass cls, jstring url, jint mode) { return pack(env, url, 3, mode); }

FN(jstring, _1getTsFlowTagWithUrl)(JNIEnv *env, jclass cls, jstring url, jint mode) {
    char *u = dup(env, url), *r;
    u[strcspn(u, "?#")] = 0;
    char *name = strrchr(u, '/');
    asprintf(&r, "%d_%s", mode, name ? name + 1 : u);
    free(u);
    return give(env, r);
}

FN(jlong, _1createReporter)(JNIEnv *env, jobject obj, jstring vid, jint def, jstring suuid) {
    Session *s = calloc(1, sizeof *s);
    s->vid = dup(env, vid);
    s->def = def;
    s->suuid = dup(env, suuid);
    return (jlong)s;
}

FN(void, _1destoryReporter)(JNIEnv *env, jobject obj, jlong handle) {
    Session *s = (Session *)handle;
    if (handle == -1) return;
    free(s->vid); free(s->suuid); free(s->url); free(s->encode); free(s->flows); free(s);
}

FN(void, _1setVideoMetadata)(JNIEnv *env, jobject obj, jint w, jint h, jstring encode) {
    Session *s = session(env, obj);
    if (!s) return;
    s->width = w;
    s->height = h;
    set(&s->encode, dup(env, encode));
}

FN(void, _1start)(JNIEnv *env, jobject obj, jstring url) {
    Session *s = session(env, obj);
    if (s) set(&s->url, dup(env, url));
}

FN(void, _1pushFlowInfo)(JNIEnv *env, jobject obj, jstring json, jint from, jint provider) {
    Session *s = session(env, obj);
    if (!s) return;
    char *info = dup(env, json), *old = s->flows;
    asprintf(&s->flows, "%s%s{\"from\":%d,\"provider\":%d,\"info\":%s}", old ? old : "", old ? "," : "",
             from, provider, info ? info : "null");
    free(old);
    free(info);
}

FN(void, _1forceTrigger)(JNIEnv *env, jobject obj) { report(env, obj); }

FN(void, _1stop)(JNIEnv *env, jobject obj) { report(env, obj); }

FN(void, setReportInfo)(JNIEnv *env, jclass cls, jint state) { reportOn = state; }
