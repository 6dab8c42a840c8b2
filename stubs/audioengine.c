/* Stand-in for the native audio engine's library: it only holds the AssetManager that
 * FMODAudioDevice.init hands it, until close lets it go. */
#include <jni.h>

static jobject gAssetManager = NULL;

JNIEXPORT jint JNICALL Java_org_fmod_FMODAudioDevice_fmodAssetManagerInit(JNIEnv *env, jclass cls, jobject assetManager)
{
    if (gAssetManager != NULL)
    {
        (*env)->DeleteGlobalRef(env, gAssetManager);
    }
    gAssetManager = (*env)->NewGlobalRef(env, assetManager);
    return 0;
}

JNIEXPORT jint JNICALL Java_org_fmod_FMODAudioDevice_fmodAssetManagerClose(JNIEnv *env, jclass cls)
{
    if (gAssetManager != NULL)
    {
        (*env)->DeleteGlobalRef(env, gAssetManager);
        gAssetManager = NULL;
    }
    return 0;
}
