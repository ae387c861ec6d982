/* Live collaboration: the map as a snapshot for the hub, node images, ops from peers. */
#include "core.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>

JNIEXPORT jstring JNICALL JNI(saveSnapshot)(JNIEnv *env, jobject thiz, jstring jpath)
{
    return map_save(env, jpath, 1);
}

JNIEXPORT jstring JNICALL JNI(loadSnapshot)(JNIEnv *env, jobject thiz, jstring jpath)
{
    return map_load(env, jpath, 1);
}

/* The node's image paths, one a line; "" for none or a bad id. */
JNIEXPORT jstring JNICALL JNI(imagePaths)(JNIEnv *env, jobject thiz, jlong node)
{
    core_lock();
    Node *n = node_at(cur, node);
    size_t len = 1;
    for (int i = 0; n && i < n->nimages; i++) len += strlen(n->images[i]) + 1;
    char *s = xmalloc(len), *o = s;
    *o = 0;
    for (int i = 0; n && i < n->nimages; i++) o += sprintf(o, "%s%s", i ? "\n" : "", n->images[i]);
    core_unlock();
    return jout_take(env, s, "");
}

/* A peer's op on the open map. "/node/image" {"nid","path"}: the node shows the image. */
JNIEXPORT jboolean JNICALL JNI(applyOp)(JNIEnv *env, jobject thiz, jstring jpath, jstring jbody)
{
    char *path = jstr(env, jpath), *body = jstr(env, jbody);
    cJSON *b = cJSON_Parse(body);
    const cJSON *nid = cJSON_GetObjectItemCaseSensitive(b, "nid");
    const char *img = jget(b, "path");
    jboolean done = JNI_FALSE;
    core_lock();
    Node *n = cJSON_IsNumber(nid) ? node_at(cur, (jlong)nid->valuedouble) : NULL;
    if (!strcmp(path, "/node/image") && n && *img) {
        node_add_image(n, img);
        done = JNI_TRUE;
    }
    core_unlock();
    cJSON_Delete(b);
    free(path);
    free(body);
    return done;
}
