/*
 * Stand-in for the host's JNI natives: each native of SCNatives and SPNatives is handed on to
 * the static method of the same name in the Java stand-in host.StorageServer.
 */
#include <jni.h>
#include <stdarg.h>

static jobject call(JNIEnv *env, const char *name, const char *signature, ...)
{
	jclass host = (*env)->FindClass(env, "host/StorageServer");
	if (host == NULL)
		return NULL;
	jmethodID method = (*env)->GetStaticMethodID(env, host, name, signature);
	if (method == NULL)
		return NULL;
	va_list args;
	va_start(args, signature);
	jobject result = (*env)->CallStaticObjectMethodV(env, host, method, args);
	va_end(args);
	return result;
}

static jboolean callBoolean(JNIEnv *env, const char *name, jstring first, jstring second)
{
	jclass host = (*env)->FindClass(env, "host/StorageServer");
	if (host == NULL)
		return JNI_FALSE;
	jmethodID method = (*env)->GetStaticMethodID(env, host, name, "(Ljava/lang/String;Ljava/lang/String;)Z");
	if (method == NULL)
		return JNI_FALSE;
	return (*env)->CallStaticBooleanMethod(env, host, method, first, second);
}

JNIEXPORT jobject JNICALL Java_com_ibm_sp_restservices_natives_SCNatives_tieringNativeRouteCommand(
		JNIEnv *env, jclass natives, jstring user, jint type, jstring command)
{
	return call(env, "tieringNativeRouteCommand",
			"(Ljava/lang/String;ILjava/lang/String;)Lcom/ibm/sp/restservices/tiering/APIResult;",
			user, type, command);
}

JNIEXPORT jstring JNICALL Java_com_ibm_sp_restservices_natives_SCNatives_tieringNativeGetServerName(
		JNIEnv *env, jclass natives)
{
	return call(env, "tieringNativeGetServerName", "()Ljava/lang/String;");
}

JNIEXPORT jobject JNICALL Java_com_ibm_sp_restservices_natives_SCNatives_tieringNativeGetStorageRules(
		JNIEnv *env, jclass natives)
{
	return call(env, "tieringNativeGetStorageRules", "()Ljava/util/List;");
}

JNIEXPORT jboolean JNICALL Java_com_ibm_sp_restservices_natives_SPNatives_cdNativeAuthorizeAdmin(
		JNIEnv *env, jclass natives, jstring admin, jstring authority)
{
	return callBoolean(env, "cdNativeAuthorizeAdmin", admin, authority);
}

JNIEXPORT jboolean JNICALL Java_com_ibm_sp_restservices_natives_SPNatives_cdNativeAuthenticateAdmin(
		JNIEnv *env, jclass natives, jstring admin, jstring password)
{
	return callBoolean(env, "cdNativeAuthenticateAdmin", admin, password);
}
