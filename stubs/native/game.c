/*
 * Stand-in for the game's native side (C++ on the device), which is not rebuilt here. It
 * implements the native methods the Java module calls and does the host's part: VMInitialize
 * sets a C2SModuleResultDelegateJNI as the common result delegate, and every result that reaches
 * the game is written to the app log (android.util.Log, tag "Game").
 */
#include <jni.h>
#include <stdio.h>

static void logLine(JNIEnv *env, const char *line)
{
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "Game"), (*env)->NewStringUTF(env, line));
}

/* Logs "name: a=..., b=..." for a result that carries a JSON text and a message. */
static void logResult(JNIEnv *env, const char *name, long long ref, int kind, jstring json, int code, jstring message)
{
	const char *j = json ? (*env)->GetStringUTFChars(env, json, NULL) : NULL;
	const char *m = message ? (*env)->GetStringUTFChars(env, message, NULL) : NULL;
	char line[8192];
	snprintf(line, sizeof line, "%s ref=%lld kind=%d json=%s code=%d message=%s",
			name, ref, kind, j ? j : "null", code, m ? m : "null");
	if (j) (*env)->ReleaseStringUTFChars(env, json, j);
	if (m) (*env)->ReleaseStringUTFChars(env, message, m);
	logLine(env, line);
}

/* The game's result sink, as a number the Java side hands back with each result. */
static int resultSink;

JNIEXPORT void JNICALL Java_com_daldavel_module_C2SModule_VMInitialize(JNIEnv *env, jclass cls)
{
	jclass delegateClass = (*env)->FindClass(env, "com/daldavel/module/C2SModuleResultDelegateJNI");
	jmethodID init = (*env)->GetMethodID(env, delegateClass, "<init>", "(J)V");
	jobject delegate = (*env)->NewObject(env, delegateClass, init, (jlong) (size_t) &resultSink);
	jclass social = (*env)->FindClass(env, "com/daldavel/module/C2SModuleSocial");
	jmethodID set = (*env)->GetStaticMethodID(env, social, "SetCommonResultDelegate",
			"(Lcom/daldavel/module/C2SModuleResultDelegate;)V");
	(*env)->CallStaticVoidMethod(env, social, set, delegate);
	logLine(env, "VMInitialize");
}

JNIEXPORT void JNICALL Java_com_daldavel_module_C2SModuleResultDelegateJNI_JNIResultDelegate(JNIEnv *env, jclass cls,
		jlong pointer, jint api, jstring json, jint code, jstring message)
{
	logResult(env, "JNIResultDelegate", pointer == (jlong) (size_t) &resultSink, api, json, code, message);
}

JNIEXPORT void JNICALL Java_com_daldavel_module_C2SModuleCompletionHandlerJNI_JNIComplete(JNIEnv *env, jobject self,
		jlong fp, jstring json, jint code, jstring message)
{
	logResult(env, "JNIComplete", fp, 0, json, code, message);
}

JNIEXPORT void JNICALL Java_com_daldavel_module_socialmedia_SocialMedia_jniResultPostSocialMedia(JNIEnv *env, jclass cls,
		jint target, jint cbReference, jint result, jstring resultMsg, jobject userJson, jobject resultJson, jobject error)
{
	logResult(env, "jniResultPostSocialMedia", target, cbReference,
			(*env)->IsInstanceOf(env, userJson, (*env)->FindClass(env, "java/lang/String")) ? (jstring) userJson : NULL,
			result, resultMsg);
}

JNIEXPORT void JNICALL Java_com_daldavel_module_socialmedia_SocialMedia_jniResultPostImageFromUrl(JNIEnv *env, jclass cls,
		jstring uuid, jint imageXY, jbyteArray image, jint imgType, jint w, jint h)
{
	char line[64];
	snprintf(line, sizeof line, "image=%d bytes %dx%d", image ? (int) (*env)->GetArrayLength(env, image) : 0, w, h);
	logResult(env, "jniResultPostImageFromUrl", imageXY, imgType, uuid, 0, (*env)->NewStringUTF(env, line));
}

JNIEXPORT void JNICALL Java_com_daldavel_module_socialmedia_SocialMedia_jniInitialize(JNIEnv *env, jclass cls, jobject socialMedia)
{
	logLine(env, "jniInitialize");
}

JNIEXPORT void JNICALL Java_com_daldavel_module_socialmedia_SocialMedia_jniUninitialize(JNIEnv *env, jclass cls)
{
	logLine(env, "jniUninitialize");
}
