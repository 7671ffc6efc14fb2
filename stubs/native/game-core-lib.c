/* Stand-in for the native game core libgame-core-lib.so. It implements every native method of
   the Java side and reports each call with its arguments through android.util.Log.i under the
   tag "game-core", e.g. "setupFinished(true)". */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

#define TEXT 4096

static void report(JNIEnv *env, const char *format, ...)
{
  char message[3 * TEXT];
  va_list args;
  va_start(args, format);
  vsnprintf(message, sizeof message, format, args);
  va_end(args);
  jclass log = (*env)->FindClass(env, "android/util/Log");
  jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
  (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "game-core"),
                              (*env)->NewStringUTF(env, message));
}

/* The object's text (a String as it is, anything else through toString()) into buffer. */
static const char *text(JNIEnv *env, jobject object, char *buffer)
{
  if (object == NULL)
    return "null";
  jclass string = (*env)->FindClass(env, "java/lang/String");
  if (!(*env)->IsInstanceOf(env, object, string)) {
    jclass any = (*env)->FindClass(env, "java/lang/Object");
    jmethodID toString = (*env)->GetMethodID(env, any, "toString", "()Ljava/lang/String;");
    object = (*env)->CallObjectMethod(env, object, toString);
  }
  const char *chars = (*env)->GetStringUTFChars(env, object, NULL);
  snprintf(buffer, TEXT, "%s", chars);
  (*env)->ReleaseStringUTFChars(env, object, chars);
  return buffer;
}

/* The text of object.name(), a method that takes nothing and answers a String. */
static const char *call(JNIEnv *env, jobject object, const char *name, char *buffer)
{
  jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, object), name, "()Ljava/lang/String;");
  return text(env, (*env)->CallObjectMethod(env, object, method), buffer);
}

#define BOOL(b) ((b) ? "true" : "false")
#define STRING_CALLBACK(cls, name) \
  JNIEXPORT void JNICALL Java_com_dalbelio_##cls##_##name(JNIEnv *env, jclass c, jstring s) \
  { char b[TEXT]; report(env, #name "(%s)", text(env, s, b)); }

JNIEXPORT void JNICALL Java_com_dalbelio_helpers_JSNativeActivity_onRequestAudioFocus(JNIEnv *env, jclass c)
{ report(env, "onRequestAudioFocus()"); }

JNIEXPORT void JNICALL Java_com_dalbelio_helpers_JSNativeActivity_onAbandonAudioFocus(JNIEnv *env, jclass c)
{ report(env, "onAbandonAudioFocus()"); }

JNIEXPORT void JNICALL Java_com_dalbelio_applovin_AppLovinAdProvider_rewardedAdComplete(JNIEnv *env, jclass c, jlong userdata, jboolean completed)
{ report(env, "rewardedAdComplete(%lld, %s)", (long long) userdata, BOOL(completed)); }

JNIEXPORT void JNICALL Java_com_dalbelio_facebook_FBHelper_loginCB(JNIEnv *env, jclass c)
{ report(env, "loginCB()"); }

STRING_CALLBACK(facebook_FBHelper, sendUserPlayerInfoRequestCB)
STRING_CALLBACK(facebook_FBHelper, getFriendsRequestCB)
STRING_CALLBACK(facebook_FBHelper, getAppRequestsCB)
STRING_CALLBACK(facebook_FBHelper, levelCompletePostCB)
STRING_CALLBACK(facebook_FBHelper, outscoreFriendsPostCB)
STRING_CALLBACK(facebook_FBHelper, postAchievementCB)

JNIEXPORT void JNICALL Java_com_dalbelio_googleplaybilling_GooglePlayBillingHelper_setupFinished(JNIEnv *env, jclass c, jboolean success)
{ report(env, "setupFinished(%s)", BOOL(success)); }

/* Each SkuDetails by its price and currency code: "inventoryUpdated([0.99 USD])". */
JNIEXPORT void JNICALL Java_com_dalbelio_googleplaybilling_GooglePlayBillingHelper_inventoryUpdated(JNIEnv *env, jclass c, jobject details)
{
  if (details == NULL) {
    report(env, "inventoryUpdated(null)");
    return;
  }
  jclass list = (*env)->FindClass(env, "java/util/List");
  jint size = (*env)->CallIntMethod(env, details, (*env)->GetMethodID(env, list, "size", "()I"));
  jmethodID get = (*env)->GetMethodID(env, list, "get", "(I)Ljava/lang/Object;");
  char all[TEXT] = "", price[TEXT], currency[TEXT];
  for (jint i = 0; i < size; i++) {
    jobject detail = (*env)->CallObjectMethod(env, details, get, i);
    size_t used = strlen(all);
    snprintf(all + used, TEXT - used, "%s%s %s", i ? ", " : "", call(env, detail, "getPrice", price),
             call(env, detail, "getPriceCurrencyCode", currency));
  }
  report(env, "inventoryUpdated([%s])", all);
}

JNIEXPORT void JNICALL Java_com_dalbelio_googleplaybilling_GooglePlayBillingHelper_productPurchased(JNIEnv *env, jclass c, jobject purchase)
{
  char json[TEXT];
  report(env, "productPurchased(%s)", purchase ? call(env, purchase, "getOriginalJson", json) : "null");
}

JNIEXPORT void JNICALL Java_com_dalbelio_helpers_HTTPHelper_httpResponseReceived(JNIEnv *env, jclass c, jlong delegate, jint status, jobject headers)
{ char b[TEXT]; report(env, "httpResponseReceived(%lld, %d, %s)", (long long) delegate, status, text(env, headers, b)); }

/* The chunk as text, with its size. */
JNIEXPORT void JNICALL Java_com_dalbelio_helpers_HTTPHelper_httpResponseDataReceived(JNIEnv *env, jclass c, jlong delegate, jbyteArray data, jint size)
{
  char chunk[TEXT];
  jclass string = (*env)->FindClass(env, "java/lang/String");
  jobject body = (*env)->NewObject(env, string, (*env)->GetMethodID(env, string, "<init>", "([BII)V"), data, 0, size);
  report(env, "httpResponseDataReceived(%lld, %s, %d)", (long long) delegate, text(env, body, chunk), size);
}

JNIEXPORT void JNICALL Java_com_dalbelio_helpers_HTTPHelper_httpConnectionFinished(JNIEnv *env, jclass c, jlong delegate)
{ report(env, "httpConnectionFinished(%lld)", (long long) delegate); }
