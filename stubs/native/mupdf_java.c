/*
 * Stand-in for MuPDFCore's native library (libmupdf_java, loaded by
 * com.artifex.mupdf.fitz.Context.init()): only the native the app reaches, setObfKey.
 * Key 0 is the plain guide: it answers without a date and the file opens as it is.
 * Any other key is the book licence check, which this stand-in cannot perform: it always
 * refuses it (throws SecurityException), so no protected book opens.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_artifex_mupdf_fitz_MuPDFCore_setObfKey(JNIEnv *env, jobject self, jstring filename, jlong key)
{
    (void) self;
    (void) filename;
    if (key == 0)
        return (*env)->NewStringUTF(env, "");
    jclass refused = (*env)->FindClass(env, "java/lang/SecurityException");
    if (refused != NULL)
        (*env)->ThrowNew(env, refused, "book licence check refused: not available in this stand-in");
    return NULL;
}
