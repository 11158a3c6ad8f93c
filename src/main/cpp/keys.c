/* Native library "keys": getURL() and getKey() for every class that declares them.
 * Both answer Base64 text, which the callers decode. */
#include <jni.h>

/* Setting: the backend's base URL, ending in '/': Base64 of http://localhost:8080/,
 * the address of the backend stand-in (stubs/backend) on this machine. */
#define BACKEND_URL_BASE64 "aHR0cDovL2xvY2FsaG9zdDo4MDgwLw=="

/* The secret shared with the backend, Base64 of konterdigital-secret. */
#define SECRET_KEY_BASE64 "a29udGVyZGlnaXRhbC1zZWNyZXQ="

#define KEYS(cls) \
    JNIEXPORT jstring JNICALL Java_com_altevo_konterdigital_##cls##_getURL(JNIEnv *env, jobject self) { \
        return (*env)->NewStringUTF(env, BACKEND_URL_BASE64); \
    } \
    JNIEXPORT jstring JNICALL Java_com_altevo_konterdigital_##cls##_getKey(JNIEnv *env, jobject self) { \
        return (*env)->NewStringUTF(env, SECRET_KEY_BASE64); \
    }

KEYS(Bpjs)
KEYS(CetakUlang)
KEYS(CustomAdapterFavorit)
KEYS(Dana)
KEYS(Data)
KEYS(Favorit)
KEYS(Gopay)
KEYS(Linkaja)
KEYS(Login)
KEYS(Lupapin_1otp)
KEYS(Ovo)
KEYS(PostpaidPln)
KEYS(PrepaidPln)
KEYS(Register)
KEYS(Register_1otp)
KEYS(Shopeepay)
KEYS(Sms)
KEYS(Struk)
KEYS(Telkom)
KEYS(Topup)
KEYS(pulsa)
KEYS(rekap)
KEYS(status)
KEYS(tvberbayar)
KEYS(ui_gantipin_GantipinFragment)
KEYS(ui_topup_TopupFragment)
