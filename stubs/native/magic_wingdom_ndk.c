/*
 * Stand-in for the native game (lib_magic_wingdom_ndk.so), which is not rebuilt here: not the game.
 * It exports every ndk* method that the Java files declare and appends one line per call (method
 * name and arguments) to the file named by the environment variable NDK_LOG. It keeps only plain
 * state: Back is consumed once the game is initialised, and the game then quits (the next render
 * returns false); ndkGameDestroy ends the game. The audio method fills its buffer with a plain tone
 * and is logged on its first call only.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static int game_inited, game_quit, ram_mb, audio_logged, audio_phase;

/* types: 'i' an int, 'o' an object (written by its toString), 'a' an int array (length, first) */
static void ndk_log(JNIEnv *env, const char *name, const char *types, ...)
{
    const char *path = getenv("NDK_LOG");
    FILE *f = path ? fopen(path, "a") : NULL;
    va_list ap;

    if (!f)
        return;
    fputs(name, f);
    va_start(ap, types);
    for (; *types; types++)
    {
        jobject o;
        if (*types == 'i')
        {
            fprintf(f, " %d", va_arg(ap, jint));
            continue;
        }
        o = va_arg(ap, jobject);
        if (!o)
            fputs(" null", f);
        else if (*types == 'a')
        {
            jint first = 0;
            jsize n = (*env)->GetArrayLength(env, o);
            if (n > 0)
                (*env)->GetIntArrayRegion(env, o, 0, 1, &first);
            fprintf(f, " int[%d]:%08x", (int)n, (unsigned)first);
        }
        else
        {
            jclass object = (*env)->FindClass(env, "java/lang/Object");
            jstring s = (*env)->CallObjectMethod(env, o, (*env)->GetMethodID(env, object, "toString", "()Ljava/lang/String;"));
            const char *c = (*env)->GetStringUTFChars(env, s, NULL);
            fprintf(f, " %s", c);
            (*env)->ReleaseStringUTFChars(env, s, c);
        }
    }
    va_end(ap);
    fputc('\n', f);
    fclose(f);
}

#define FN(ret, cls, name, ...) JNIEXPORT ret JNICALL Java_com_torvono_##cls##_##name(JNIEnv *e, jclass c, ##__VA_ARGS__)
#define LOG(...) ndk_log(e, strstr(__func__, "_ndk") + 1, __VA_ARGS__)

/* TorvoNoEngineActivity */
FN(jboolean, TorvoNoEngineActivity, ndkGameOnBackPressed)
{
    LOG("");
    if (!game_inited)
        return JNI_FALSE;
    game_quit = 1;
    return JNI_TRUE;
}
FN(void, TorvoNoEngineActivity, ndkGameSetAppClassLoader, jobject cl) { LOG("o", cl); }
FN(void, TorvoNoEngineActivity, ndkGameSetFreeRAMInMb, jint mb) { ram_mb = mb; LOG("i", mb); }
FN(jint, TorvoNoEngineActivity, ndkGameGetRAMInMb) { LOG(""); return ram_mb; }
FN(void, TorvoNoEngineActivity, ndkOnBillingFinished, jint result, jstring text) { LOG("io", result, text); }
FN(void, TorvoNoEngineActivity, ndkOnAdRecieved, jint recieved) { LOG("i", recieved); }
FN(void, TorvoNoEngineActivity, ndkSetNumTapjoyCoins, jint coins) { LOG("i", coins); }

/* EngineGLRenderer */
FN(void, EngineGLRenderer, ndkGameInit) { game_inited = 1; game_quit = 0; LOG(""); }
FN(void, EngineGLRenderer, ndkGameResize, jint w, jint h) { LOG("ii", w, h); }
FN(jboolean, EngineGLRenderer, ndkGameRender) { LOG(""); return game_quit ? JNI_FALSE : JNI_TRUE; }
FN(void, EngineGLRenderer, ndkGameSetPaused, jint paused) { LOG("i", paused); }

/* EngineGLSurfaceView */
FN(void, EngineGLSurfaceView, ndkGameSetAPKPath, jstring path) { LOG("o", path); }
FN(void, EngineGLSurfaceView, ndkGameSetSaveDirPath, jstring path) { LOG("o", path); }
FN(void, EngineGLSurfaceView, ndkGameDestroy) { game_inited = 0; game_quit = 0; LOG(""); }
FN(void, EngineGLSurfaceView, ndkGameNotifyPointerEvent, jint id, jint x, jint y, jint type) { LOG("iiii", id, x, y, type); }

/* TorvoNoEngineNativeActivity */
FN(void, TorvoNoEngineNativeActivity, ndkGameSetAPKPath, jstring path) { LOG("o", path); }
FN(void, TorvoNoEngineNativeActivity, ndkGameSetAppClassLoader, jobject cl) { LOG("o", cl); }
FN(void, TorvoNoEngineNativeActivity, ndkGameSetSaveDirPath, jstring path) { LOG("o", path); }
FN(void, TorvoNoEngineNativeActivity, ndkGameSetFreeRAMInMb, jint mb) { ram_mb = mb; LOG("i", mb); }
FN(void, TorvoNoEngineNativeActivity, ndkOnBillingFinished, jint result, jstring text) { LOG("io", result, text); }
FN(void, TorvoNoEngineNativeActivity, ndkGameSetPaused, jint paused) { LOG("i", paused); }
FN(void, TorvoNoEngineNativeActivity, ndkGameSetIsXperiaPlay, jint flag) { LOG("i", flag); }
FN(void, TorvoNoEngineNativeActivity, ndkGameSetIsXperiaPlayKeyPadShown, jint flag) { LOG("i", flag); }

/* AudioTrackThread: a plain square tone, 16-bit */
FN(void, AudioTrackThread, ndkGameFillAudioBuffer, jshortArray buffer)
{
    jsize i, n = (*e)->GetArrayLength(e, buffer);
    jshort *pcm = (*e)->GetShortArrayElements(e, buffer, NULL);
    for (i = 0; i < n; i++)
        pcm[i] = ((audio_phase++ / 100) & 1) ? 4000 : -4000;
    (*e)->ReleaseShortArrayElements(e, buffer, pcm, 0);
    if (!audio_logged++)
        LOG("i", (jint)n);
}

/* MagicWingdomActivity */
FN(void, MagicWingdom_MagicWingdomActivity, ndkTapjoyAwardCurrencyToGame, jint coins) { LOG("i", coins); }
FN(void, MagicWingdom_MagicWingdomActivity, ndkFacebookDidLogin, jint ok) { LOG("i", ok); }
FN(void, MagicWingdom_MagicWingdomActivity, ndkFacebookAddFriend, jstring pic_url, jstring name, jint ingame, jint ext, jint req, jintArray pixels)
{
    LOG("ooiiia", pic_url, name, ingame, ext, req, pixels);
}
FN(void, MagicWingdom_MagicWingdomActivity, ndkFacebookAddAcceptRequest, jstring req, jstring id, jstring name) { LOG("ooo", req, id, name); }
FN(void, MagicWingdom_MagicWingdomActivity, ndkFacebookAddAskRequest, jstring req, jstring id, jstring name) { LOG("ooo", req, id, name); }
FN(void, MagicWingdom_MagicWingdomActivity, ndkFacebookAddFriendPic, jstring id, jint w, jint h, jintArray pixels) { LOG("oiia", id, w, h, pixels); }
FN(void, MagicWingdom_MagicWingdomActivity, ndkFacebookAddFriendsDone) { LOG(""); }
FN(void, MagicWingdom_MagicWingdomActivity, ndkFacebookOnAcceptCoinsResult, jint ok) { LOG("i", ok); }
FN(void, MagicWingdom_MagicWingdomActivity, ndkFacebookOnSendCoinsResult, jint ok) { LOG("i", ok); }
FN(void, MagicWingdom_MagicWingdomActivity, ndkFacebookOnAskCoinsResult, jint ok) { LOG("i", ok); }
FN(void, MagicWingdom_MagicWingdomActivity, ndkFacebookOnWallPost, jint ok) { LOG("i", ok); }
