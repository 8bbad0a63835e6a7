/*
 * Stand-in for the game's native library libgame.so (the Cocos2d-x game's C++ side, not rebuilt).
 * It takes the login and logout results that org.cocos2dx.qdhssg.game hands to the native side
 * and writes each call as one line to standard error, through java.lang.System.err, where the
 * test run collects it (standard output would corrupt surefire's channel).
 */
#include <jni.h>
#include <stdio.h>

static void printLine(JNIEnv *env, const char *line)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID errField = (*env)->GetStaticFieldID(env, system, "err", "Ljava/io/PrintStream;");
    jobject err = (*env)->GetStaticObjectField(env, system, errField);
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, err), "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, err, println, (*env)->NewStringUTF(env, line));
}

JNIEXPORT void JNICALL Java_org_cocos2dx_qdhssg_game_nativeLoginRet(JNIEnv *env, jclass cls,
        jstring uid, jstring code, jstring sign, jstring timestamp)
{
    jstring args[4] = { uid, code, sign, timestamp };
    const char *text[4];
    char line[4096];
    int i;
    for (i = 0; i < 4; i++)
        text[i] = (*env)->GetStringUTFChars(env, args[i], NULL);
    snprintf(line, sizeof line, "nativeLoginRet(%s, %s, %s, %s)", text[0], text[1], text[2], text[3]);
    for (i = 0; i < 4; i++)
        (*env)->ReleaseStringUTFChars(env, args[i], text[i]);
    printLine(env, line);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_qdhssg_game_nativeLogoutRet(JNIEnv *env, jclass cls)
{
    printLine(env, "nativeLogoutRet()");
}
