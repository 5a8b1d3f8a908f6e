/*
 * Stand-in for KplayerTextureRender, the native GL renderer behind
 * com.brilavan.liblivecapture.UnityTextureRender (a renderer is not rebuilt here): it keeps a
 * handle per render, names a texture for the camera's SurfaceTexture, keeps the bound Unity
 * texture and its size, and says on stdout what it would draw each frame.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>

typedef struct {
    int mediaTexture;
    int unityTexture, width, height;
    long frames;
} render;

static int nextTexture = 1;

JNIEXPORT jlong JNICALL Java_com_brilavan_liblivecapture_UnityTextureRender_renderInit(JNIEnv *env, jobject thiz) {
    return (jlong)(intptr_t)calloc(1, sizeof(render));
}

JNIEXPORT void JNICALL Java_com_brilavan_liblivecapture_UnityTextureRender_renderRelease(JNIEnv *env, jobject thiz, jlong handle) {
    free((render *)(intptr_t)handle);
}

JNIEXPORT jint JNICALL Java_com_brilavan_liblivecapture_UnityTextureRender_getMediaTexture(JNIEnv *env, jobject thiz, jlong handle) {
    render *r = (render *)(intptr_t)handle;
    if (r->mediaTexture == 0) r->mediaTexture = __sync_fetch_and_add(&nextTexture, 1);
    return r->mediaTexture;
}

JNIEXPORT void JNICALL Java_com_brilavan_liblivecapture_UnityTextureRender_bindUnityTexture(JNIEnv *env, jobject thiz, jlong handle, jint texture, jint width, jint height) {
    render *r = (render *)(intptr_t)handle;
    r->unityTexture = texture;
    r->width = width;
    r->height = height;
}

JNIEXPORT void JNICALL Java_com_brilavan_liblivecapture_UnityTextureRender_renderUpdate(JNIEnv *env, jobject thiz, jlong handle, jfloatArray matrix) {
    render *r = (render *)(intptr_t)handle;
    r->frames++;
    printf("KplayerTextureRender: frame %ld of texture %d drawn into Unity texture %d (%dx%d)\n",
           r->frames, r->mediaTexture, r->unityTexture, r->width, r->height);
    fflush(stdout);
}
