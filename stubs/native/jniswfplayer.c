/*
 * Stand-in for the native SWF player library "jniswfplayer" that
 * com.welrerio.flash.SwfPlayerController loads. It implements exactly the
 * native methods declared there and keeps their state: the file and sound
 * path, the play mode, the display size, the wallpaper offset, whether a
 * file is playing or paused, the last touch and key, and the frames drawn.
 * It draws and plays nothing; nativeRunAudioThread returns at once.
 */
#include <jni.h>
#include <string.h>

static char swf_path[1024];
static char mp3_path[1024];
static int mode;
static int width, height;
static float offset;
static int started, paused;
static long frames;
static int touch_action, touch_pointer;
static float touch_x, touch_y;
static int key_char, key_code;

static void copy_string(JNIEnv *env, jstring s, char *out, size_t size)
{
    out[0] = 0;
    if (s != NULL) {
        const char *c = (*env)->GetStringUTFChars(env, s, NULL);
        strncpy(out, c, size - 1);
        out[size - 1] = 0;
        (*env)->ReleaseStringUTFChars(env, s, c);
    }
}

JNIEXPORT void JNICALL Java_com_welrerio_flash_SwfPlayerController_nativeChangeMode(JNIEnv *env, jclass c, jint m)
{
    mode = m;
}

JNIEXPORT void JNICALL Java_com_welrerio_flash_SwfPlayerController_nativeSDLAudioInit(JNIEnv *env, jclass c)
{
}

JNIEXPORT void JNICALL Java_com_welrerio_flash_SwfPlayerController_nativeSetWallpaperOffset(JNIEnv *env, jclass c, jfloat percent)
{
    offset = percent;
}

JNIEXPORT void JNICALL Java_com_welrerio_flash_SwfPlayerController_nativeStart(JNIEnv *env, jclass c, jobject sw, jstring swf, jstring mp3)
{
    copy_string(env, swf, swf_path, sizeof(swf_path));
    copy_string(env, mp3, mp3_path, sizeof(mp3_path));
    started = swf_path[0] != 0;
    paused = 0;
    frames = 0;
}

JNIEXPORT void JNICALL Java_com_welrerio_flash_SwfPlayerController_nativeOnKeyEvent(JNIEnv *env, jclass c, jint unicodeChar, jint keyCode)
{
    key_char = unicodeChar;
    key_code = keyCode;
}

JNIEXPORT void JNICALL Java_com_welrerio_flash_SwfPlayerController_nativeOnTouchEvent(JNIEnv *env, jclass c, jint action, jint pointerId, jfloat x, jfloat y)
{
    touch_action = action;
    touch_pointer = pointerId;
    touch_x = x;
    touch_y = y;
}

/* A frame counts only while a file is started; isAnimation false redraws a still frame. */
JNIEXPORT jboolean JNICALL Java_com_welrerio_flash_SwfPlayerController_nativeDrawFrame(JNIEnv *env, jclass c, jboolean isAnimation, jboolean isIdle)
{
    if (!started) {
        return JNI_FALSE;
    }
    if (isAnimation && !isIdle) {
        frames++;
    }
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_welrerio_flash_SwfPlayerController_nativeDestroy(JNIEnv *env, jclass c)
{
    swf_path[0] = 0;
    started = 0;
    paused = 0;
    frames = 0;
}

JNIEXPORT void JNICALL Java_com_welrerio_flash_SwfPlayerController_nativeSetDisplay(JNIEnv *env, jclass c, jint w, jint h)
{
    width = w;
    height = h;
}

JNIEXPORT void JNICALL Java_com_welrerio_flash_SwfPlayerController_nativePause(JNIEnv *env, jclass c)
{
    paused = started;
}

JNIEXPORT void JNICALL Java_com_welrerio_flash_SwfPlayerController_nativeResume(JNIEnv *env, jclass c)
{
    paused = 0;
}

JNIEXPORT void JNICALL Java_com_welrerio_flash_SwfPlayerController_nativeRunAudioThread(JNIEnv *env, jclass c)
{
}
