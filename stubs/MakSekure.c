/*
 * Stand-in for the app's native library libMakSekure (used by
 * bc.gn.app.pill.tracker.MitUtils.LoadMakSekure). MitAdsService() returns the
 * base address of the local stand-in ads service: the Java system property
 * maksekure.url, else the environment variable MAKSEKURE_URL, else
 * http://127.0.0.1:8089/. A missing trailing "/" is added.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define DEFAULT_URL "http://127.0.0.1:8089/"

/* Returns a malloc'd copy of s that ends in "/", or NULL if s is NULL or empty. */
static char *with_slash(const char *s) {
    if (s == NULL || s[0] == '\0') {
        return NULL;
    }
    size_t len = strlen(s);
    char *copy = malloc(len + 2);
    if (copy != NULL) {
        memcpy(copy, s, len + 1);
        if (copy[len - 1] != '/') {
            copy[len] = '/';
            copy[len + 1] = '\0';
        }
    }
    return copy;
}

/* Returns System.getProperty(name) as with_slash() does, or NULL. */
static char *system_property(JNIEnv *env, const char *name) {
    jclass cls = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = cls == NULL ? NULL : (*env)->GetStaticMethodID(env, cls, "getProperty",
            "(Ljava/lang/String;)Ljava/lang/String;");
    jstring key = get == NULL ? NULL : (*env)->NewStringUTF(env, name);
    jstring value = key == NULL ? NULL
            : (jstring) (*env)->CallStaticObjectMethod(env, cls, get, key);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    if (value == NULL) {
        return NULL;
    }
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    if (chars == NULL) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    char *result = with_slash(chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return result;
}

JNIEXPORT jstring JNICALL Java_bc_gn_app_pill_tracker_MitUtils_LoadMakSekure_MitAdsService(
        JNIEnv *env, jobject self) {
    (void) self;
    char *url = system_property(env, "maksekure.url");
    if (url == NULL) {
        url = with_slash(getenv("MAKSEKURE_URL"));
    }
    if (url == NULL) {
        url = with_slash(DEFAULT_URL);
    }
    if (url == NULL) {
        return NULL;
    }
    jstring result = (*env)->NewStringUTF(env, url);
    free(url);
    return result;
}
