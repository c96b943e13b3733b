/*
 * Stand-in for the game's native engine, libOrderUp, which is not here. It implements the
 * natives that the Java side declares (OrderUpJNILib, XSysAudioStreamer.doneHandler) as plain
 * bookkeeping: gold and silver, the disable-ads and permanent double-silver flags, what each
 * playTrack SKU grants, and silence from mix. It prints each call with its arguments through
 * System.out, so that a run shows what the Java side sent (mix only on its first call).
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

static int gold = 0;
static int silver = 0;
static int doubleSilverDays = 0;
static jboolean disabledAds = JNI_FALSE;
static jboolean permanentDoubleSilver = JNI_FALSE;
static long frames = 0;
static int mixing = 0;

static void say(JNIEnv *env, const char *fmt, ...)
{
    char line[1024];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(line, sizeof line, fmt, ap);
    va_end(ap);

    char text[1100];
    snprintf(text, sizeof text, "libOrderUp: %s", line);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, outField);
    jclass printStream = (*env)->GetObjectClass(env, out);
    jmethodID println = (*env)->GetMethodID(env, printStream, "println", "(Ljava/lang/String;)V");
    jstring message = (*env)->NewStringUTF(env, text);
    (*env)->CallVoidMethod(env, out, println, message);
    (*env)->DeleteLocalRef(env, message);
    (*env)->DeleteLocalRef(env, printStream);
    (*env)->DeleteLocalRef(env, out);
    (*env)->DeleteLocalRef(env, system);
}

/* Copies a Java string into buf ("null" for null). */
static const char *text(JNIEnv *env, jstring s, char *buf, size_t size)
{
    if (s == NULL) {
        snprintf(buf, size, "null");
    } else {
        const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
        snprintf(buf, size, "%s", chars);
        (*env)->ReleaseStringUTFChars(env, s, chars);
    }
    return buf;
}

#define JNI(name) JNICALL Java_com_briderex_orderup_OrderUpJNILib_##name

JNIEXPORT void JNI(init)(JNIEnv *env, jclass cls, jobject activity, jfloat density, jint width, jint height,
        jboolean joymoaBuild, jstring language, jstring country, jstring apkPath, jstring expansionPath,
        jstring androidId, jlong mainVersion, jlong patchVersion)
{
    char l[64], c[64], apk[512], exp[512], id[128];
    say(env, "init(density %.2f, %dx%d, joymoa %d, language %s, country %s, apk %s, expansion %s, "
        "android id %s, main expansion %lld, patch expansion %lld)", density, width, height, joymoaBuild,
        text(env, language, l, sizeof l), text(env, country, c, sizeof c), text(env, apkPath, apk, sizeof apk),
        text(env, expansionPath, exp, sizeof exp), text(env, androidId, id, sizeof id),
        (long long) mainVersion, (long long) patchVersion);
}

JNIEXPORT void JNI(pause)(JNIEnv *env, jclass cls) { say(env, "pause()"); }
JNIEXPORT void JNI(resume)(JNIEnv *env, jclass cls) { say(env, "resume()"); }
JNIEXPORT void JNI(reinit)(JNIEnv *env, jclass cls, jint w, jint h) { say(env, "reinit(%dx%d)", w, h); }
JNIEXPORT void JNI(resize)(JNIEnv *env, jclass cls, jint w, jint h) { say(env, "resize(%dx%d)", w, h); }
JNIEXPORT void JNI(step)(JNIEnv *env, jclass cls) { say(env, "step() frame %ld", ++frames); }
JNIEXPORT void JNI(loadLevel)(JNIEnv *env, jclass cls, jint level) { say(env, "loadLevel(%d)", level); }
JNIEXPORT void JNI(landMine)(JNIEnv *env, jclass cls) { say(env, "landMine()"); }
JNIEXPORT void JNI(updateEconomy)(JNIEnv *env, jclass cls) { say(env, "updateEconomy()"); }

JNIEXPORT jboolean JNI(getDisabledAds)(JNIEnv *env, jclass cls)
{
    say(env, "getDisabledAds() = %d", disabledAds);
    return disabledAds;
}

JNIEXPORT jboolean JNI(getPermanentDoubleSilverCoins)(JNIEnv *env, jclass cls)
{
    say(env, "getPermanentDoubleSilverCoins() = %d", permanentDoubleSilver);
    return permanentDoubleSilver;
}

JNIEXPORT void JNI(goldCredit)(JNIEnv *env, jclass cls, jint amount)
{
    gold += amount;
    say(env, "goldCredit(%d): gold %d", amount, gold);
}

JNIEXPORT void JNI(silverCredit)(JNIEnv *env, jclass cls, jint amount)
{
    silver += amount;
    say(env, "silverCredit(%d): silver %d", amount, silver);
}

JNIEXPORT jint JNI(getGoldAmount)(JNIEnv *env, jclass cls)
{
    say(env, "getGoldAmount() = %d", gold);
    return gold;
}

JNIEXPORT void JNI(touch)(JNIEnv *env, jclass cls, jint phase, jint pointerId, jfloat x, jfloat y, jboolean notInPlay)
{
    say(env, "touch(phase %d, pointer %d, %.1f, %.1f, notInPlay %d)", phase, pointerId, x, y, notInPlay);
}

JNIEXPORT void JNI(interstitialAdDone)(JNIEnv *env, jclass cls, jint nextActivity)
{
    say(env, "interstitialAdDone(%d)", nextActivity);
}

/* Silence, paced like the 22050 Hz, 16-bit mono track that plays it. */
JNIEXPORT void JNI(mix)(JNIEnv *env, jclass cls, jbyteArray stream, jint samples)
{
    jsize length = (*env)->GetArrayLength(env, stream);
    jbyte *bytes = (*env)->GetByteArrayElements(env, stream, NULL);
    memset(bytes, 0, length);
    (*env)->ReleaseByteArrayElements(env, stream, bytes, 0);
    if (!mixing) {
        mixing = 1;
        say(env, "mix(%d bytes): silence", samples);
    }
    usleep((useconds_t) ((long long) samples * 1000000 / (2 * 22050)));
}

/* Grants by the SKU's last part: gold_coins_N, disable_ads0, doublesilverN (0 = for ever), mysterygift. */
JNIEXPORT void JNI(playTrack)(JNIEnv *env, jclass cls, jstring track)
{
    char sku[256];
    text(env, track, sku, sizeof sku);
    const char *dot = strrchr(sku, '.');
    const char *item = dot ? dot + 1 : sku;
    int n;
    if (sscanf(item, "gold_coins_%d", &n) == 1) {
        gold += n;
    } else if (strcmp(item, "disable_ads0") == 0) {
        disabledAds = JNI_TRUE;
    } else if (strcmp(item, "doublesilver0") == 0) {
        permanentDoubleSilver = JNI_TRUE;
    } else if (sscanf(item, "doublesilver%d", &n) == 1) {
        doubleSilverDays += n;
    } else if (strcmp(item, "mysterygift") == 0) {
        silver += 100;
    }
    say(env, "playTrack(%s): gold %d, silver %d, ads disabled %d, double silver %s%d days", sku, gold, silver,
        disabledAds, permanentDoubleSilver ? "for ever, " : "", doubleSilverDays);
}

JNIEXPORT void JNICALL Java_com_briderex_sys_XSysAudioStreamer_doneHandler(JNIEnv *env, jclass cls, jobject mp,
        jlong streamPointer)
{
    say(env, "doneHandler(stream %lld)", (long long) streamPointer);
}
