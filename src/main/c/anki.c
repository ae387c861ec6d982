/* Anki sync state of a node (note id, last synced hash) and its image paths. */
#include "core.h"

#include <stdlib.h>
#include <string.h>

JNIEXPORT jlong JNICALL JNI(ankiId)(JNIEnv *env, jobject thiz, jlong node)
{
    core_lock();
    Node *n = node_at(cur, node);
    jlong r = n ? n->anki : 0;
    core_unlock();
    return r;
}

JNIEXPORT void JNICALL JNI(setAnkiId)(JNIEnv *env, jobject thiz, jlong node, jlong id)
{
    core_lock();
    Node *n = node_at(cur, node);
    if (n) n->anki = id;
    core_unlock();
}

JNIEXPORT jstring JNICALL JNI(syncedHash)(JNIEnv *env, jobject thiz, jlong node)
{
    return get_text(env, node, offsetof(Node, synced));
}

JNIEXPORT void JNICALL JNI(setSyncedHash)(JNIEnv *env, jobject thiz, jlong node, jstring text)
{
    set_text(env, node, text, offsetof(Node, synced));
}
