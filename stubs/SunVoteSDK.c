/* Stand-in for the maker's native SunVoteSDK and the base station and keypads behind it: a plain
 * simulated device, not the real one. It implements ZenveTro's native methods and answers through
 * ZenveTro's private static callbacks, synchronously, before each call returns. Text arrives as
 * GBK bytes ending in a zero byte and is handed back as bytes, never decoded. Every call returns
 * 0 when done and -1 when refused. */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

#define BASES 8
#define MODES 256
#define KEYS 256
#define TEXT 512
#define BASESTATION_IP 4
#define KEYRESULT_INFO 1

static jclass cls;
static jmethodID connectCb, hdParamCb, voteCb, staCb, keyCb, logCb, dataTxCb;

static struct { int mode; char address[TEXT]; char *param[MODES]; } base[BASES + 1]; /* mode 0: free */
static struct { char key[64]; char answer[TEXT]; float time; } kept[KEYS];
static int keptCount, voting, logOn, demoIds[KEYS], demoCount;
static struct timespec voteStartTime;
static char archiveDir[TEXT];

/* Copies the text of a zero-terminated byte array, stopping at the zero. */
static char *text(JNIEnv *env, jbyteArray a, char *out)
{
    jsize n = a ? (*env)->GetArrayLength(env, a) : 0;
    if (n > TEXT - 1) n = TEXT - 1;
    if (n > 0) (*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *)out);
    out[n] = 0;
    return out;
}

static jbyteArray bytes(JNIEnv *env, const char *s)
{
    jsize n = (jsize)strlen(s);
    jbyteArray a = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *)s);
    return a;
}

/* Fires a callback of the form (int, int, byte[]). */
static void fire(JNIEnv *env, jmethodID cb, int baseId, int mode, const char *s)
{
    jbyteArray a = bytes(env, s);
    (*env)->CallStaticVoidMethod(env, cls, cb, baseId, mode, a);
    (*env)->DeleteLocalRef(env, a);
}

static void fireBytes(JNIEnv *env, jmethodID cb, const char *s)
{
    jbyteArray a = bytes(env, s);
    (*env)->CallStaticVoidMethod(env, cls, cb, a);
    (*env)->DeleteLocalRef(env, a);
}

static void fireKey(JNIEnv *env, const char *key, int mode, float time, const char *answer)
{
    jbyteArray k = bytes(env, key), a = bytes(env, answer);
    (*env)->CallStaticVoidMethod(env, cls, keyCb, k, mode, time, a);
    (*env)->DeleteLocalRef(env, k);
    (*env)->DeleteLocalRef(env, a);
}

static void logCall(JNIEnv *env, const char *format, ...)
{
    char line[TEXT * 2];
    va_list args;
    if (!logOn) return;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);
    fireBytes(env, logCb, line);
}

/* A base connected by USB (1) or BLE (3) has its bytes carried by the app. */
static void dataTx(JNIEnv *env, int baseId, const char *call, int mode, const char *s)
{
    char frame[TEXT * 2];
    jbyteArray a;
    if (base[baseId].mode != 1 && base[baseId].mode != 3) return;
    snprintf(frame, sizeof frame, "%s %d %s", call, mode, s);
    a = bytes(env, frame);
    (*env)->CallStaticVoidMethod(env, cls, dataTxCb, a, (jint)strlen(frame));
    (*env)->DeleteLocalRef(env, a);
}

static int connected(int baseId)
{
    return baseId >= 1 && baseId <= BASES && base[baseId].mode;
}

/* The lowest connected base ID, or 0 when none is connected. */
static int firstBase(void)
{
    for (int id = 1; id <= BASES; id++)
        if (base[id].mode) return id;
    return 0;
}

static int find(const char *key)
{
    for (int i = 0; i < keptCount; i++)
        if (strcmp(kept[i].key, key) == 0) return i;
    return -1;
}

/* An answer counts only while a vote runs. */
static int answer(JNIEnv *env, const char *key, const char *value)
{
    struct timespec now;
    int i = find(key);
    if (!voting || (i < 0 && keptCount == KEYS)) return -1;
    if (i < 0) i = keptCount++;
    clock_gettime(CLOCK_MONOTONIC, &now);
    snprintf(kept[i].key, sizeof kept[i].key, "%s", key);
    snprintf(kept[i].answer, sizeof kept[i].answer, "%s", value);
    kept[i].time = (now.tv_sec - voteStartTime.tv_sec) + (now.tv_nsec - voteStartTime.tv_nsec) / 1e9f;
    fireKey(env, key, KEYRESULT_INFO, kept[i].time, value);
    if (archiveDir[0]) {
        char path[TEXT + 16];
        FILE *f;
        snprintf(path, sizeof path, "%s/answers.txt", archiveDir);
        if ((f = fopen(path, "a")) != NULL) {
            fprintf(f, "%s,%s\n", key, value);
            fclose(f);
        }
    }
    return 0;
}

static int report(JNIEnv *env, const char *key, int mode)
{
    int i = find(key);
    if (i < 0) return -1;
    fireKey(env, key, mode, kept[i].time, kept[i].answer);
    return 0;
}

JNIEXPORT jint JNICALL Java_cn_zenvetro_sdk_ZenveTro_init(JNIEnv *env, jclass c)
{
    cls = (*env)->NewGlobalRef(env, c);
    connectCb = (*env)->GetStaticMethodID(env, c, "onConnectEventCallBack", "(II[B)V");
    hdParamCb = (*env)->GetStaticMethodID(env, c, "onHDParamCallBack", "(II[B)V");
    voteCb = (*env)->GetStaticMethodID(env, c, "onVoteEventCallBack", "(II[B)V");
    staCb = (*env)->GetStaticMethodID(env, c, "onStaEventCallBack", "([B)V");
    keyCb = (*env)->GetStaticMethodID(env, c, "onKeyEventCallBack", "([BIF[B)V");
    logCb = (*env)->GetStaticMethodID(env, c, "onLogEventCallBack", "([B)V");
    dataTxCb = (*env)->GetStaticMethodID(env, c, "onDataTxEventCallBack", "([BI)V");
    return 0;
}

JNIEXPORT jint JNICALL Java_cn_zenvetro_sdk_ZenveTro_connect0(JNIEnv *env, jclass c, jint mode, jbyteArray address)
{
    char s[TEXT];
    logCall(env, "connect0 %d %s", mode, text(env, address, s));
    if (mode < 1 || mode > 3) return -1;
    for (int id = 1; id <= BASES; id++) {
        if (!base[id].mode) {
            base[id].mode = mode;
            strcpy(base[id].address, s);
            fire(env, connectCb, id, mode, s);
            return 0;
        }
    }
    return -1;
}

JNIEXPORT jint JNICALL Java_cn_zenvetro_sdk_ZenveTro_disconnect0(JNIEnv *env, jclass c, jint baseId)
{
    logCall(env, "disconnect0 %d", baseId);
    if (!connected(baseId)) return -1;
    base[baseId].mode = 0;
    for (int m = 0; m < MODES; m++) {
        free(base[baseId].param[m]);
        base[baseId].param[m] = NULL;
    }
    fire(env, connectCb, baseId, 0, base[baseId].address);
    return 0;
}

JNIEXPORT jint JNICALL Java_cn_zenvetro_sdk_ZenveTro_writeHDParam0(JNIEnv *env, jclass c, jint baseId, jint mode, jbyteArray setting)
{
    char s[TEXT];
    logCall(env, "writeHDParam0 %d %d %s", baseId, mode, text(env, setting, s));
    if (!connected(baseId) || mode < 0 || mode >= MODES) return -1;
    free(base[baseId].param[mode]);
    base[baseId].param[mode] = strdup(s);
    dataTx(env, baseId, "writeHDParam0", mode, s);
    fire(env, hdParamCb, baseId, mode, s);
    return 0;
}

JNIEXPORT jint JNICALL Java_cn_zenvetro_sdk_ZenveTro_readHDParam0(JNIEnv *env, jclass c, jint baseId, jint mode)
{
    logCall(env, "readHDParam0 %d %d", baseId, mode);
    if (!connected(baseId) || mode < 0 || mode >= MODES) return -1;
    dataTx(env, baseId, "readHDParam0", mode, "");
    fire(env, hdParamCb, baseId, mode, base[baseId].param[mode] ? base[baseId].param[mode] : "");
    return 0;
}

JNIEXPORT jint JNICALL Java_cn_zenvetro_sdk_ZenveTro_voteStart0(JNIEnv *env, jclass c, jint type, jbyteArray setting)
{
    char s[TEXT], key[16], value[2] = "A";
    logCall(env, "voteStart0 %d %s", type, text(env, setting, s));
    if (!firstBase()) return -1;
    voting = 1;
    keptCount = 0;
    clock_gettime(CLOCK_MONOTONIC, &voteStartTime);
    for (int id = 1; id <= BASES; id++) {
        if (!base[id].mode) continue;
        dataTx(env, id, "voteStart0", type, s);
        fire(env, voteCb, id, type, s);
    }
    for (int i = 0; i < demoCount; i++) {
        snprintf(key, sizeof key, "%d", demoIds[i]);
        value[0] = (char)('A' + demoIds[i] % 4);
        answer(env, key, value);
    }
    return 0;
}

static int stop(JNIEnv *env, const char *msg)
{
    if (!voting) return -1;
    voting = 0;
    for (int id = 1; id <= BASES; id++) {
        if (!base[id].mode) continue;
        dataTx(env, id, "voteStop0", -1, msg);
        fire(env, voteCb, id, -1, msg);
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_cn_zenvetro_sdk_ZenveTro_voteStop0(JNIEnv *env, jclass c)
{
    logCall(env, "voteStop0");
    return stop(env, "");
}

JNIEXPORT jint JNICALL Java_cn_zenvetro_sdk_ZenveTro_voteStopByMsg0(JNIEnv *env, jclass c, jbyteArray msg)
{
    char s[TEXT];
    logCall(env, "voteStopByMsg0 %s", text(env, msg, s));
    return stop(env, s);
}

/* One frame from the base station: key:answer */
JNIEXPORT jint JNICALL Java_cn_zenvetro_sdk_ZenveTro_DataRx0(JNIEnv *env, jclass c, jbyteArray data, jint len)
{
    char s[TEXT], *colon;
    jsize n = (*env)->GetArrayLength(env, data);
    if (len < n) n = len < 0 ? 0 : len;
    if (n > TEXT - 1) n = TEXT - 1;
    (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *)s);
    s[n] = 0;
    logCall(env, "DataRx0 %s %d", s, len);
    if ((colon = strchr(s, ':')) == NULL) return -1;
    *colon = 0;
    return answer(env, s, colon + 1);
}

JNIEXPORT jint JNICALL Java_cn_zenvetro_sdk_ZenveTro_getResultByID0(JNIEnv *env, jclass c, jint keyId, jint mode)
{
    char key[16];
    logCall(env, "getResultByID0 %d %d", keyId, mode);
    snprintf(key, sizeof key, "%d", keyId);
    return report(env, key, mode);
}

JNIEXPORT jint JNICALL Java_cn_zenvetro_sdk_ZenveTro_getMultiResultByID0(JNIEnv *env, jclass c, jbyteArray keyIds, jint sendId, jint multiMode)
{
    char s[TEXT];
    int result = -1;
    logCall(env, "getMultiResultByID0 %s %d %d", text(env, keyIds, s), sendId, multiMode);
    for (char *key = strtok(s, ","); key; key = strtok(NULL, ","))
        if (report(env, key, multiMode) == 0) result = 0;
    return result;
}

JNIEXPORT jint JNICALL Java_cn_zenvetro_sdk_ZenveTro_getResultBySN0(JNIEnv *env, jclass c, jbyteArray keySn, jint sendId, jint sendSn)
{
    char s[TEXT];
    logCall(env, "getResultBySN0 %s %d %d", text(env, keySn, s), sendId, sendSn);
    return report(env, s, KEYRESULT_INFO);
}

JNIEXPORT jint JNICALL Java_cn_zenvetro_sdk_ZenveTro_exitGetResult0(JNIEnv *env, jclass c)
{
    logCall(env, "exitGetResult0");
    keptCount = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_cn_zenvetro_sdk_ZenveTro_getStaIP0(JNIEnv *env, jclass c)
{
    int id = firstBase();
    logCall(env, "getStaIP0");
    if (!id) return -1;
    fireBytes(env, staCb, base[id].param[BASESTATION_IP] ? base[id].param[BASESTATION_IP] : base[id].address);
    return 0;
}

JNIEXPORT jint JNICALL Java_cn_zenvetro_sdk_ZenveTro_setDemoMode0(JNIEnv *env, jclass c, jint isEnable, jbyteArray keyIds)
{
    char s[TEXT];
    logCall(env, "setDemoMode0 %d %s", isEnable, text(env, keyIds, s));
    demoCount = 0;
    if (isEnable)
        for (char *key = strtok(s, ","); key && demoCount < KEYS; key = strtok(NULL, ","))
            demoIds[demoCount++] = atoi(key);
    return 0;
}

JNIEXPORT jint JNICALL Java_cn_zenvetro_sdk_ZenveTro_setLogOn0(JNIEnv *env, jclass c, jint value)
{
    logCall(env, "setLogOn0 %d", value);
    logOn = value;
    return 0;
}

JNIEXPORT jint JNICALL Java_cn_zenvetro_sdk_ZenveTro_setArchiveDir0(JNIEnv *env, jclass c, jbyteArray path)
{
    char s[TEXT];
    struct stat st;
    logCall(env, "setArchiveDir0 %s", text(env, path, s));
    if (stat(s, &st) != 0 || !S_ISDIR(st.st_mode)) return -1;
    strcpy(archiveDir, s);
    return 0;
}

/* A licence check that cannot be passed here: always refused, and it unlocks nothing. */
JNIEXPORT jint JNICALL Java_cn_zenvetro_sdk_ZenveTro_license0(JNIEnv *env, jclass c, jint len, jbyteArray info)
{
    char s[TEXT];
    logCall(env, "license0 %d %s", len, text(env, info, s));
    return -1;
}
