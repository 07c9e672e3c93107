/*
 * drivinglicensepreprocess-1.0: finds the driving licence inside the centred framing rectangle of a
 * preview frame, cuts out the holder's photo of the front page, and makes the request headers that
 * CameraCaptureActivity.sign() returns. Plain C through JNI, so the NDK builds it as well.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define MIN_CONTRAST 48   /* luminance difference below which the rectangle holds no card */
#define NO_CARD 1         /* no card edge against the background */
#define TOO_SMALL 2       /* the card covers less than half of the rectangle */
#define OUT_OF_RECT 3     /* the card reaches over the rectangle's border */
#define NO_PORTRAIT 4     /* the page holds no photo */

static int last_error = NO_CARD;
static jint *card = NULL;             /* the card's ARGB pixels */
static int card_width, card_height;
static int threshold;                 /* luminance between background and card */
static int side = 1;                  /* 0 front page, 1 back page */
static int portrait_x, portrait_y, portrait_width, portrait_height;

static long time_offset = 0;          /* server time less local time, from auth() */
static char server_signature[128] = "";

static int luma(jint p) {
    return (((p >> 16) & 0xff) * 299 + ((p >> 8) & 0xff) * 587 + (p & 0xff) * 114) / 1000;
}

/* The photo of a front page: a dark block in the card's right half. */
static void find_portrait(void) {
    int x, y, count, x0 = -1, x1 = -1, y0 = -1, y1 = -1;
    side = 1;
    for (x = card_width / 2; x < card_width; x++) {
        for (y = 0, count = 0; y < card_height; y++) {
            count += luma(card[y * card_width + x]) < threshold;
        }
        if (count >= card_height / 4) {
            if (x0 < 0) x0 = x;
            x1 = x;
        }
    }
    if (x0 < 0 || x1 - x0 + 1 < card_width / 8) {
        return;
    }
    for (y = 0; y < card_height; y++) {
        for (x = x0, count = 0; x <= x1; x++) {
            count += luma(card[y * card_width + x]) < threshold;
        }
        if (count >= (x1 - x0 + 1) / 2) {
            if (y0 < 0) y0 = y;
            y1 = y;
        }
    }
    if (y0 < 0 || y1 - y0 + 1 < card_height / 4) {
        return;
    }
    side = 0;
    portrait_x = x0;
    portrait_y = y0;
    portrait_width = x1 - x0 + 1;
    portrait_height = y1 - y0 + 1;
}

JNIEXPORT jintArray JNICALL
Java_com_welsaro_ocrdrivinglicense_DrivingLicensePreprocess_findContour(JNIEnv *env, jclass clazz, jintArray data,
        jint width, jint height, jint rect_width, jint rect_height) {
    int rx = (width - rect_width) / 2, ry = (height - rect_height) / 2;
    int x, y, count, min = 255, max = 0, top = -1, bottom = -1, left = -1, right = -1;
    int *columns;
    jint *pix;
    jintArray result;

    last_error = NO_CARD;
    side = 1;
    if (rect_width <= 2 || rect_height <= 2 || rx < 0 || ry < 0) {
        return NULL;
    }
    pix = (*env)->GetIntArrayElements(env, data, NULL);
    for (y = ry; y < ry + rect_height; y++) {
        for (x = rx; x < rx + rect_width; x++) {
            int l = luma(pix[y * width + x]);
            if (l < min) min = l;
            if (l > max) max = l;
        }
    }
    threshold = (min + max) / 2;
    columns = calloc(rect_width, sizeof(int));
    for (y = 0; y < rect_height && max - min >= MIN_CONTRAST; y++) {
        for (x = 0, count = 0; x < rect_width; x++) {
            int bright = luma(pix[(ry + y) * width + rx + x]) >= threshold;
            count += bright;
            columns[x] += bright;
        }
        if (count >= rect_width / 4) {
            if (top < 0) top = y;
            bottom = y;
        }
    }
    for (x = 0; x < rect_width; x++) {
        if (columns[x] >= rect_height / 4) {
            if (left < 0) left = x;
            right = x;
        }
    }
    free(columns);
    if (top < 0 || left < 0) {
        last_error = NO_CARD;
    } else if (bottom - top + 1 < rect_height / 2 || right - left + 1 < rect_width / 2) {
        last_error = TOO_SMALL;
    } else if (top == 0 || left == 0 || bottom == rect_height - 1 || right == rect_width - 1) {
        last_error = OUT_OF_RECT;
    } else {
        last_error = 0;
        card_width = right - left + 1;
        card_height = bottom - top + 1;
        free(card);
        card = malloc(sizeof(jint) * card_width * card_height);
        for (y = 0; y < card_height; y++) {
            memcpy(card + y * card_width, pix + (ry + top + y) * width + rx + left, sizeof(jint) * card_width);
        }
        find_portrait();
    }
    (*env)->ReleaseIntArrayElements(env, data, pix, JNI_ABORT);
    if (last_error != 0) {
        return NULL;
    }
    result = (*env)->NewIntArray(env, card_width * card_height);
    (*env)->SetIntArrayRegion(env, result, 0, card_width * card_height, card);
    return result;
}

JNIEXPORT jint JNICALL
Java_com_welsaro_ocrdrivinglicense_DrivingLicensePreprocess_getLastError(JNIEnv *env, jclass clazz) {
    return last_error;
}

JNIEXPORT jint JNICALL
Java_com_welsaro_ocrdrivinglicense_DrivingLicensePreprocess_getWidth(JNIEnv *env, jclass clazz) {
    return card_width;
}

JNIEXPORT jint JNICALL
Java_com_welsaro_ocrdrivinglicense_DrivingLicensePreprocess_getHeight(JNIEnv *env, jclass clazz) {
    return card_height;
}

JNIEXPORT jint JNICALL
Java_com_welsaro_ocrdrivinglicense_DrivingLicensePreprocess_getSide(JNIEnv *env, jclass clazz) {
    return side;
}

JNIEXPORT jintArray JNICALL
Java_com_welsaro_ocrdrivinglicense_DrivingLicensePreprocess_getPortrait(JNIEnv *env, jclass clazz) {
    int y;
    jintArray result;
    if (card == NULL || side != 0) {
        last_error = NO_PORTRAIT;
        return NULL;
    }
    last_error = 0;
    result = (*env)->NewIntArray(env, portrait_width * portrait_height);
    for (y = 0; y < portrait_height; y++) {
        (*env)->SetIntArrayRegion(env, result, y * portrait_width, portrait_width,
                card + (portrait_y + y) * card_width + portrait_x);
    }
    return result;
}

JNIEXPORT jint JNICALL
Java_com_welsaro_ocrdrivinglicense_DrivingLicensePreprocess_getPortraitWidth(JNIEnv *env, jclass clazz) {
    return portrait_width;
}

JNIEXPORT jint JNICALL
Java_com_welsaro_ocrdrivinglicense_DrivingLicensePreprocess_getPortraitHeight(JNIEnv *env, jclass clazz) {
    return portrait_height;
}

static void copy_string(JNIEnv *env, jstring string, char *buffer, size_t size) {
    const char *chars;
    buffer[0] = '\0';
    if (string != NULL) {
        chars = (*env)->GetStringUTFChars(env, string, NULL);
        snprintf(buffer, size, "%s", chars);
        (*env)->ReleaseStringUTFChars(env, string, chars);
    }
}

/* Keeps the server's time and signature for the next sign() calls. */
JNIEXPORT void JNICALL
Java_com_welsaro_ocrdrivinglicense_CameraCaptureActivity_auth(JNIEnv *env, jclass clazz, jint timestamp,
        jstring signature) {
    time_offset = (long) timestamp - (long) time(NULL);
    copy_string(env, signature, server_signature, sizeof(server_signature));
}

/* FNV-1a, 64 bits: the digest of the other header fields. */
static unsigned long long digest(const char *text) {
    unsigned long long hash = 14695981039346656037ULL;
    for (; *text; text++) {
        hash = (hash ^ (unsigned char) *text) * 1099511628211ULL;
    }
    return hash;
}

/* bundle_id|device_id|timestamp|nonce|signature */
JNIEXPORT jstring JNICALL
Java_com_welsaro_ocrdrivinglicense_CameraCaptureActivity_sign(JNIEnv *env, jobject activity) {
    static int seeded = 0;
    char bundle_id[256], device_id[128], text[640], result[640];
    jclass clazz = (*env)->GetObjectClass(env, activity);
    jclass secure = (*env)->FindClass(env, "android/provider/Settings$Secure");
    jobject resolver = (*env)->CallObjectMethod(env, activity,
            (*env)->GetMethodID(env, clazz, "getContentResolver", "()Landroid/content/ContentResolver;"));
    jmethodID get_string = (*env)->GetStaticMethodID(env, secure, "getString",
            "(Landroid/content/ContentResolver;Ljava/lang/String;)Ljava/lang/String;");
    unsigned int nonce;
    long timestamp = (long) time(NULL) + time_offset;

    copy_string(env, (*env)->CallObjectMethod(env, activity,
            (*env)->GetMethodID(env, clazz, "getPackageName", "()Ljava/lang/String;")), bundle_id, sizeof(bundle_id));
    copy_string(env, (*env)->CallStaticObjectMethod(env, secure, get_string, resolver,
            (*env)->NewStringUTF(env, "android_id")), device_id, sizeof(device_id));
    if (!seeded) {
        srand((unsigned int) time(NULL) ^ (unsigned int) getpid());
        seeded = 1;
    }
    nonce = ((unsigned int) rand() << 16) ^ (unsigned int) rand();
    snprintf(text, sizeof(text), "%s|%s|%ld|%08x|%s", bundle_id, device_id, timestamp, nonce, server_signature);
    snprintf(result, sizeof(result), "%s|%s|%ld|%08x|%016llx", bundle_id, device_id, timestamp, nonce, digest(text));
    return (*env)->NewStringUTF(env, result);
}
