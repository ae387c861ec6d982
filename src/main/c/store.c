/* Storage under the configInit dir: settings, device id, mirror ledger,
 * index rows; the blob store and map manifests. */
#include "core.h"

#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <openssl/evp.h>

static char *cfg_dir;   /* NULL until configInit */
static char *blob_root; /* NULL until configInit or setBlobRoot */
static char device[33]; /* "" until configInit */

/* Settings with a value even when config.json has none. */
static const char *defaults[][2] = {
    { "tile_url", "https://tile.openstreetmap.org/{z}/{x}/{y}.png" },
};

/* Reads dir/name as JSON; an array when absent or not an array. */
static cJSON *read_array(const char *name)
{
    char *p = path_join(cfg_dir, name);
    cJSON *a = read_json(p);
    free(p);
    if (!cJSON_IsArray(a)) { cJSON_Delete(a); a = cJSON_CreateArray(); }
    return a;
}

static void write_in_dir(const char *name, const cJSON *j)
{
    char *p = path_join(cfg_dir, name);
    write_json(p, j);
    free(p);
}

static int is_hex(const char *s, size_t n)
{
    size_t i;
    for (i = 0; i < n && s[i]; i++)
        if (!((s[i] >= '0' && s[i] <= '9') || (s[i] >= 'a' && s[i] <= 'f') || (s[i] >= 'A' && s[i] <= 'F')))
            return 0;
    return i == n && !s[n];
}

/* ---- config, device id ---- */

JNIEXPORT void JNICALL JNI(configInit)(JNIEnv *env, jobject thiz, jstring jdir)
{
    char *dir = jstr(env, jdir);
    if (!*dir) { free(dir); return; }
    mkdirs(dir);
    core_lock();
    free(cfg_dir);
    cfg_dir = dir;
    if (!blob_root) blob_root = path_join(dir, "blobs");
    /* device id: 32 hex digits in dir/device_id, made once */
    char *p = path_join(dir, "device_id"), *t = read_file(p, NULL);
    if (t && strlen(t) >= 32) t[32] = 0; /* drop a trailing newline */
    if (t && is_hex(t, 32)) {
        strcpy(device, t);
    } else {
        random_hex(device, 16);
        write_atomic(p, device, 32);
    }
    free(t);
    free(p);
    core_unlock();
}

char *config_get(const char *key)
{
    char buf[64] = "";
    const char *v = NULL;
    cJSON *c = NULL;
    core_lock();
    if (cfg_dir) {
        char *p = path_join(cfg_dir, "config.json");
        c = read_json(p);
        free(p);
    }
    const cJSON *it = cJSON_GetObjectItemCaseSensitive(c, key);
    if (cJSON_IsString(it)) v = it->valuestring;
    else if (cJSON_IsBool(it)) v = cJSON_IsTrue(it) ? "true" : "false";
    else if (cJSON_IsNumber(it)) {
        if (it->valuedouble == (double)(long long)it->valuedouble)
            snprintf(buf, sizeof buf, "%lld", (long long)it->valuedouble);
        else
            snprintf(buf, sizeof buf, "%g", it->valuedouble);
        v = buf;
    }
    for (size_t i = 0; !v && i < sizeof defaults / sizeof *defaults; i++)
        if (!strcmp(key, defaults[i][0])) v = defaults[i][1];
    char *r = xstrdup(v ? v : "");
    core_unlock();
    cJSON_Delete(c);
    return r;
}

JNIEXPORT jstring JNICALL JNI(configGet)(JNIEnv *env, jobject thiz, jstring jkey)
{
    char *key = jstr(env, jkey), *v = config_get(key);
    free(key);
    return jout_take(env, v, "");
}

JNIEXPORT jstring JNICALL JNI(deviceId)(JNIEnv *env, jobject thiz)
{
    char d[33];
    core_lock();
    strcpy(d, device);
    core_unlock();
    return jout(env, d);
}

/* ---- mirror ledger: dir/mirror.json, one object per cloud path ---- */

JNIEXPORT jstring JNICALL JNI(mirrorAll)(JNIEnv *env, jobject thiz)
{
    char *t = NULL;
    core_lock();
    if (cfg_dir) {
        cJSON *a = read_array("mirror.json");
        t = cJSON_PrintUnformatted(a);
        cJSON_Delete(a);
    }
    core_unlock();
    return jout_take(env, t, "");
}

static void mirror_drop(cJSON *a, const char *cloud_path)
{
    for (int i = cJSON_GetArraySize(a) - 1; i >= 0; i--)
        if (!strcmp(jget(cJSON_GetArrayItem(a, i), "cloudPath"), cloud_path))
            cJSON_DeleteItemFromArray(a, i);
}

JNIEXPORT void JNICALL JNI(mirrorRecord)(JNIEnv *env, jobject thiz, jstring jcloud, jstring jlocal,
    jlong localMtime, jlong cloudModified, jstring jrev, jstring jnow)
{
    char *cloud = jstr(env, jcloud), *local = jstr(env, jlocal);
    char *rev = jstr(env, jrev), *now = jstr(env, jnow);
    core_lock();
    if (cfg_dir && *cloud) {
        cJSON *a = read_array("mirror.json"), *o = cJSON_CreateObject();
        mirror_drop(a, cloud);
        cJSON_AddStringToObject(o, "cloudPath", cloud);
        cJSON_AddStringToObject(o, "localAbs", local);
        cJSON_AddNumberToObject(o, "localMtime", (double)localMtime);
        cJSON_AddNumberToObject(o, "cloudModified", (double)cloudModified);
        cJSON_AddStringToObject(o, "rev", rev);
        cJSON_AddStringToObject(o, "updated", now);
        cJSON_AddItemToArray(a, o);
        write_in_dir("mirror.json", a);
        cJSON_Delete(a);
    }
    core_unlock();
    free(cloud); free(local); free(rev); free(now);
}

JNIEXPORT void JNICALL JNI(mirrorForget)(JNIEnv *env, jobject thiz, jstring jcloud)
{
    char *cloud = jstr(env, jcloud);
    core_lock();
    if (cfg_dir) {
        cJSON *a = read_array("mirror.json");
        int before = cJSON_GetArraySize(a);
        mirror_drop(a, cloud);
        if (cJSON_GetArraySize(a) != before) write_in_dir("mirror.json", a);
        cJSON_Delete(a);
    }
    core_unlock();
    free(cloud);
}

/* ---- index rows: dir/index.json, [{origin, path, title, words}];
 * origin "" marks this device's rows, else the device they came from ---- */

static void rows_drop(cJSON *a, const char *origin, const char *path)
{
    for (int i = cJSON_GetArraySize(a) - 1; i >= 0; i--) {
        cJSON *r = cJSON_GetArrayItem(a, i);
        if (!strcmp(jget(r, "origin"), origin) && (!path || !strcmp(jget(r, "path"), path)))
            cJSON_DeleteItemFromArray(a, i);
    }
}

static cJSON *row_new(const char *origin, const char *path, const char *title, cJSON *words)
{
    cJSON *r = cJSON_CreateObject();
    if (origin) cJSON_AddStringToObject(r, "origin", origin);
    cJSON_AddStringToObject(r, "path", path);
    cJSON_AddStringToObject(r, "title", title);
    cJSON_AddItemToObject(r, "words", words);
    return r;
}

/* Called by save with the lock held; takes words. */
void index_record(const char *path, const char *title, cJSON *words)
{
    if (!cfg_dir) { cJSON_Delete(words); return; }
    cJSON *a = read_array("index.json");
    rows_drop(a, "", path);
    cJSON_AddItemToArray(a, row_new("", path, title, words));
    write_in_dir("index.json", a);
    cJSON_Delete(a);
}

JNIEXPORT jstring JNICALL JNI(exportIndex)(JNIEnv *env, jobject thiz)
{
    char *t = NULL;
    core_lock();
    if (cfg_dir) {
        cJSON *a = read_array("index.json"), *out = cJSON_CreateObject(), *r;
        cJSON_AddStringToObject(out, "device", device);
        cJSON *rows = cJSON_AddArrayToObject(out, "rows");
        cJSON_ArrayForEach(r, a)
            if (!*jget(r, "origin"))
                cJSON_AddItemToArray(rows, row_new(NULL, jget(r, "path"), jget(r, "title"),
                    cJSON_Duplicate(cJSON_GetObjectItemCaseSensitive(r, "words"), 1)));
        if (cJSON_GetArraySize(rows)) t = cJSON_PrintUnformatted(out);
        cJSON_Delete(out);
        cJSON_Delete(a);
    }
    core_unlock();
    return jout_take(env, t, "");
}

/* Replaces origin's rows with the rows of its exported shard; returns how many. */
JNIEXPORT jlong JNICALL JNI(importIndex)(JNIEnv *env, jobject thiz, jstring jorigin, jstring jjson)
{
    char *origin = jstr(env, jorigin), *json = jstr(env, jjson);
    cJSON *in = cJSON_Parse(json), *r, *w;
    const cJSON *rows = cJSON_GetObjectItemCaseSensitive(in, "rows");
    jlong n = 0;
    core_lock();
    if (cfg_dir && *origin && cJSON_IsArray(rows)) {
        cJSON *a = read_array("index.json");
        rows_drop(a, origin, NULL);
        cJSON_ArrayForEach(r, rows) {
            if (!*jget(r, "path")) continue;
            cJSON *words = cJSON_CreateArray();
            cJSON_ArrayForEach(w, cJSON_GetObjectItemCaseSensitive(r, "words"))
                if (cJSON_IsString(w)) cJSON_AddItemToArray(words, cJSON_CreateString(w->valuestring));
            cJSON_AddItemToArray(a, row_new(origin, jget(r, "path"), jget(r, "title"), words));
            n++;
        }
        write_in_dir("index.json", a);
        cJSON_Delete(a);
    }
    core_unlock();
    cJSON_Delete(in);
    free(origin);
    free(json);
    return n;
}

/* ---- blob store: <root>/<sha1>.<ext> (bare <sha1> when ext is empty) ---- */

static int ext_ok(const char *e)
{
    size_t n = strlen(e);
    for (size_t i = 0; i < n; i++)
        if (!((e[i] >= 'a' && e[i] <= 'z') || (e[i] >= 'A' && e[i] <= 'Z') || (e[i] >= '0' && e[i] <= '9')))
            return 0;
    return n <= 10;
}

/* NULL when there is no root or sha1/ext are not a valid blob name. */
static char *blob_path(const char *root, const char *sha1, const char *ext)
{
    if (!root || !is_hex(sha1, 40) || !ext_ok(ext)) return NULL;
    char name[64];
    snprintf(name, sizeof name, "%s%s%s", sha1, *ext ? "." : "", ext);
    for (char *c = name; *c; c++) if (*c >= 'A' && *c <= 'Z') *c += 32;
    return path_join(root, name);
}

JNIEXPORT void JNICALL JNI(setBlobRoot)(JNIEnv *env, jobject thiz, jstring jpath)
{
    char *p = jstr(env, jpath);
    core_lock();
    free(blob_root);
    blob_root = *p ? p : NULL;
    if (!*p) free(p);
    core_unlock();
}

JNIEXPORT jstring JNICALL JNI(blobDest)(JNIEnv *env, jobject thiz, jstring jsha, jstring jext)
{
    char *sha = jstr(env, jsha), *ext = jstr(env, jext);
    core_lock();
    char *p = blob_path(blob_root, sha, ext);
    if (p) mkdirs(blob_root); /* downloads write straight to this path */
    core_unlock();
    free(sha); free(ext);
    return jout_take(env, p, "");
}

JNIEXPORT jboolean JNICALL JNI(blobHave)(JNIEnv *env, jobject thiz, jstring jsha, jstring jext)
{
    char *sha = jstr(env, jsha), *ext = jstr(env, jext);
    struct stat st;
    core_lock();
    char *p = blob_path(blob_root, sha, ext);
    core_unlock();
    jboolean r = p && !stat(p, &st) && S_ISREG(st.st_mode);
    free(p); free(sha); free(ext);
    return r;
}

/* ---- manifest: the blobs (images) a saved map file references ---- */

static void collect_images(const cJSON *node, cJSON *out)
{
    const cJSON *it;
    cJSON_ArrayForEach(it, cJSON_GetObjectItemCaseSensitive(node, "images"))
        if (cJSON_IsString(it) && *it->valuestring) cJSON_AddItemToArray(out, cJSON_CreateString(it->valuestring));
    cJSON_ArrayForEach(it, cJSON_GetObjectItemCaseSensitive(node, "children"))
        collect_images(it, out);
}

/* Adds one image as {kind, sha1, ext, size}: sha1 of the file's bytes, or, when the
 * file is absent, its blob name as the map file recorded it (known) or the name of a
 * blob-store file (<sha1>.<ext>). A present file is copied into the blob store so that
 * uploads find it at blobDest. With names, adds img's blob name there instead. */
static void manifest_add(cJSON *blobs, const char *map_path, const char *img, const char *root,
    const cJSON *known, cJSON *names)
{
    char *abs, sha[41] = "", ext[16] = "";
    if (*img == '/') {
        abs = xstrdup(img);
    } else { /* relative to the map's folder */
        const char *sl = strrchr(map_path, '/');
        char *dir = sl ? strndup(map_path, sl - map_path + 1) : xstrdup("");
        abs = path_join(dir, img);
        free(dir);
    }
    const char *base = *jget(known, img) ? jget(known, img) : strrchr(img, '/') ? strrchr(img, '/') + 1 : img;
    const char *dot = strrchr(base, '.');
    if (dot && strlen(dot + 1) < sizeof ext && ext_ok(dot + 1))
        for (int i = 0; dot[1 + i]; i++) ext[i] = dot[1 + i] >= 'A' && dot[1 + i] <= 'Z' ? dot[1 + i] + 32 : dot[1 + i];
    size_t len = 0;
    char *data = read_file(abs, &len);
    if (data) {
        unsigned char md[EVP_MAX_MD_SIZE];
        unsigned int mdlen = 0;
        if (EVP_Digest(data, len, md, &mdlen, EVP_sha1(), NULL) && mdlen == 20)
            for (int i = 0; i < 20; i++) sprintf(sha + 2 * i, "%02x", md[i]);
    } else if ((dot ? (size_t)(dot - base) : strlen(base)) == 40) {
        memcpy(sha, base, 40);
        if (!is_hex(sha, 40)) sha[0] = 0;
    }
    for (char *c = sha; *c; c++) if (*c >= 'A' && *c <= 'Z') *c += 32;
    if (names && *sha && !cJSON_GetObjectItemCaseSensitive(names, img)) {
        char name[64];
        snprintf(name, sizeof name, "%s%s%s", sha, *ext ? "." : "", ext);
        cJSON_AddStringToObject(names, img, name);
    }
    const cJSON *b;
    int dup = !*sha || names;
    cJSON_ArrayForEach(b, blobs)
        if (!strcmp(jget(b, "sha1"), sha) && !strcmp(jget(b, "ext"), ext)) dup = 1;
    if (!dup) {
        cJSON *o = cJSON_CreateObject();
        cJSON_AddStringToObject(o, "kind", "images");
        cJSON_AddStringToObject(o, "sha1", sha);
        cJSON_AddStringToObject(o, "ext", ext);
        cJSON_AddNumberToObject(o, "size", (double)len);
        cJSON_AddItemToArray(blobs, o);
        char *dest = data ? blob_path(root, sha, ext) : NULL;
        struct stat st;
        if (dest && stat(dest, &st) && !mkdirs(root)) write_atomic(dest, data, len);
        free(dest);
    }
    free(data);
    free(abs);
}

/* For map_save, lock held: the blob names of d's images become d's "blobs" and *known. */
void record_blobs(cJSON *d, const char *map_path, cJSON **known)
{
    cJSON *imgs = cJSON_CreateArray(), *names = cJSON_CreateObject(), *it;
    collect_images(cJSON_GetObjectItemCaseSensitive(d, "root"), imgs);
    cJSON_ArrayForEach(it, imgs) manifest_add(NULL, map_path, it->valuestring, NULL, *known, names);
    if (cJSON_GetArraySize(names)) cJSON_AddItemToObject(d, "blobs", cJSON_Duplicate(names, 1));
    cJSON_Delete(imgs);
    cJSON_Delete(*known);
    *known = names;
}

JNIEXPORT jstring JNICALL JNI(manifestOf)(JNIEnv *env, jobject thiz, jstring jpath)
{
    char *path = jstr(env, jpath), *t = NULL, msg[4200] = "";
    size_t len = 0;
    char *text = read_file(path, &len);
    core_lock(); /* an encrypted file opens with the open map's password */
    char **pw = core_password(), *plain = text && pw && *pw ? map_decrypt(text, len, *pw) : NULL;
    core_unlock();
    if (plain) { free(text); text = plain; }
    cJSON *d = text ? cJSON_Parse(text) : NULL;
    const cJSON *root = cJSON_GetObjectItemCaseSensitive(d, "root");
    if (!text) {
        snprintf(msg, sizeof msg, "ERR: cannot read %.4000s: %s", path, strerror(errno));
    } else if (!cJSON_IsObject(root)) {
        snprintf(msg, sizeof msg, "ERR: not a map file");
    } else {
        cJSON *imgs = cJSON_CreateArray(), *out = cJSON_CreateObject(), *it;
        cJSON *blobs = cJSON_AddArrayToObject(out, "blobs");
        collect_images(root, imgs);
        core_lock(); /* hashing runs unlocked, on a copy of the root */
        char *broot = blob_root ? xstrdup(blob_root) : NULL;
        core_unlock();
        cJSON_ArrayForEach(it, imgs)
            manifest_add(blobs, path, it->valuestring, broot, cJSON_GetObjectItemCaseSensitive(d, "blobs"), NULL);
        free(broot);
        t = cJSON_PrintUnformatted(out);
        cJSON_Delete(out);
        cJSON_Delete(imgs);
    }
    cJSON_Delete(d);
    free(text);
    free(path);
    return jout_take(env, t, msg);
}
