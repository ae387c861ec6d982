/* Storage operations on maps: passwords (encrypted .rmmx files), keeping a foreign
 * version beside a map, merging a cloud copy into the open map. */
#include "core.h"

#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <openssl/crypto.h>
#include <openssl/evp.h>
#include <openssl/rand.h>

#define SALT_LEN 16
#define IV_LEN 12
#define TAG_LEN 16
#define KDF_ITER 100000

static int derive(const char *pw, const unsigned char *salt, unsigned char key[32])
{
    return PKCS5_PBKDF2_HMAC(pw, (int)strlen(pw), salt, SALT_LEN, KDF_ITER, EVP_sha256(), 32, key) == 1;
}

char *map_encrypt(const char *plain, size_t len, const char *pw, size_t *out_len)
{
    size_t mk = strlen(ENC_MARKER);
    unsigned char key[32], *out = xmalloc(mk + SALT_LEN + IV_LEN + len + TAG_LEN);
    unsigned char *salt = out + mk, *iv = salt + SALT_LEN, *ct = iv + IV_LEN;
    memcpy(out, ENC_MARKER, mk);
    EVP_CIPHER_CTX *c = EVP_CIPHER_CTX_new();
    int n = 0, f = 0;
    int ok = c && RAND_bytes(salt, SALT_LEN) == 1 && RAND_bytes(iv, IV_LEN) == 1 && derive(pw, salt, key)
        && EVP_EncryptInit_ex(c, EVP_aes_256_gcm(), NULL, NULL, NULL)
        && EVP_CIPHER_CTX_ctrl(c, EVP_CTRL_GCM_SET_IVLEN, IV_LEN, NULL)
        && EVP_EncryptInit_ex(c, NULL, NULL, key, iv)
        && EVP_EncryptUpdate(c, ct, &n, (const unsigned char *)plain, (int)len)
        && EVP_EncryptFinal_ex(c, ct + n, &f)
        && EVP_CIPHER_CTX_ctrl(c, EVP_CTRL_GCM_GET_TAG, TAG_LEN, ct + n + f);
    EVP_CIPHER_CTX_free(c);
    OPENSSL_cleanse(key, sizeof key);
    if (!ok) { free(out); return NULL; }
    *out_len = mk + SALT_LEN + IV_LEN + n + f + TAG_LEN;
    return (char *)out;
}

/* The map text of an encrypted file's bytes; NULL for a wrong password or a damaged file. */
char *map_decrypt(const char *data, size_t len, const char *pw)
{
    size_t mk = strlen(ENC_MARKER);
    if (len < mk + SALT_LEN + IV_LEN + TAG_LEN || memcmp(data, ENC_MARKER, mk)) return NULL;
    const unsigned char *salt = (const unsigned char *)data + mk, *iv = salt + SALT_LEN, *ct = iv + IV_LEN;
    int clen = (int)(len - mk - SALT_LEN - IV_LEN - TAG_LEN), n = 0, f = 0;
    unsigned char key[32], *out = xmalloc(clen + 1);
    EVP_CIPHER_CTX *c = EVP_CIPHER_CTX_new();
    int ok = c && derive(pw, salt, key)
        && EVP_DecryptInit_ex(c, EVP_aes_256_gcm(), NULL, NULL, NULL)
        && EVP_CIPHER_CTX_ctrl(c, EVP_CTRL_GCM_SET_IVLEN, IV_LEN, NULL)
        && EVP_DecryptInit_ex(c, NULL, NULL, key, iv)
        && EVP_DecryptUpdate(c, out, &n, ct, clen)
        && EVP_CIPHER_CTX_ctrl(c, EVP_CTRL_GCM_SET_TAG, TAG_LEN, (void *)(ct + clen))
        && EVP_DecryptFinal_ex(c, out + n, &f) > 0;
    EVP_CIPHER_CTX_free(c);
    OPENSSL_cleanse(key, sizeof key);
    if (!ok) { free(out); return NULL; }
    out[n + f] = 0;
    return (char *)out;
}

static int is_encrypted(const char *data, size_t len)
{
    return len >= strlen(ENC_MARKER) && !memcmp(data, ENC_MARKER, strlen(ENC_MARKER));
}

JNIEXPORT jboolean JNICALL JNI(isEncrypted)(JNIEnv *env, jobject thiz, jstring jpath)
{
    char *path = jstr(env, jpath), head[64];
    FILE *f = fopen(path, "rb");
    size_t n = f ? fread(head, 1, strlen(ENC_MARKER), f) : 0;
    if (f) fclose(f);
    free(path);
    return is_encrypted(head, n);
}

JNIEXPORT jstring JNICALL JNI(loadWithPassword)(JNIEnv *env, jobject thiz, jstring jpath, jstring jpw)
{
    char *path = jstr(env, jpath), *pw = jstr(env, jpw), *plain = NULL, msg[4200] = "";
    const char *err = NULL;
    size_t len = 0;
    char *data = read_file(path, &len);
    if (!data)
        snprintf(msg, sizeof msg, "ERR: cannot read %.4000s: %s", path, strerror(errno));
    else if (!(plain = map_decrypt(data, len, pw)))
        snprintf(msg, sizeof msg, "ERR: wrong password or damaged file");
    else {
        core_lock();
        if (core_replace(plain, path, &err)) snprintf(msg, sizeof msg, "ERR: %s", err);
        else *core_password() = xstrdup(pw); /* its saves stay encrypted */
        core_unlock();
    }
    free(plain); free(data); free(path);
    OPENSSL_cleanse(pw, strlen(pw));
    free(pw);
    return jout(env, msg);
}

/* The open map's password; "" makes later saves plain again. */
JNIEXPORT void JNICALL JNI(setMapPassword)(JNIEnv *env, jobject thiz, jstring jpw)
{
    char *pw = jstr(env, jpw);
    core_lock();
    char **slot = core_password();
    if (slot) {
        if (*slot) OPENSSL_cleanse(*slot, strlen(*slot));
        free(*slot);
        *slot = *pw ? xstrdup(pw) : NULL;
    }
    core_unlock();
    OPENSSL_cleanse(pw, strlen(pw));
    free(pw);
}

/* Copies srcPath beside mapPath as "<map>.<reason>-<time>[-n].rmmx"; its path, "" on failure. */
JNIEXPORT jstring JNICALL JNI(keepForeignVersion)(JNIEnv *env, jobject thiz, jstring jmap, jstring jsrc,
    jstring jreason)
{
    char *map = jstr(env, jmap), *src = jstr(env, jsrc), *reason = jstr(env, jreason), *out = NULL, ts[32];
    size_t len = 0, stem = strlen(map);
    char *data = *map ? read_file(src, &len) : NULL;
    if (stem > 5 && !strcmp(map + stem - 5, ".rmmx")) stem -= 5;
    time_t now = time(NULL);
    struct tm tm;
    strftime(ts, sizeof ts, "%Y%m%d-%H%M%S", localtime_r(&now, &tm));
    char *p = xmalloc(stem + strlen(reason) + 64);
    struct stat st;
    for (int i = 1; data && i < 100; i++) {
        char n[16] = "";
        if (i > 1) snprintf(n, sizeof n, "-%d", i);
        sprintf(p, "%.*s.%s-%s%s.rmmx", (int)stem, map, *reason ? reason : "kept", ts, n);
        if (!stat(p, &st)) continue;
        if (!write_atomic(p, data, len)) out = p;
        break;
    }
    jstring r = jout(env, out ? out : "");
    free(p); free(data); free(map); free(src); free(reason);
    return r;
}

/* The node with uid in a tree, NULL when none. */
static cJSON *find_uid(cJSON *o, const char *uid)
{
    if (!strcmp(jget(o, "uid"), uid)) return o;
    cJSON *k, *r;
    cJSON_ArrayForEach(k, cJSON_GetObjectItemCaseSensitive(o, "children"))
        if ((r = find_uid(k, uid))) return r;
    return NULL;
}

/* Merges their node t into our node o of tree ours: different text is a conflict and ours
 * stays; their children that ours lacks (by uid) are added to the open map and to ours. */
static void merge_into(cJSON *ours, cJSON *o, const cJSON *t, int *added, int *conflicts)
{
    if (strcmp(jget(o, "title"), jget(t, "title")) || strcmp(jget(o, "note"), jget(t, "note"))) (*conflicts)++;
    jlong id = (jlong)cJSON_GetNumberValue(cJSON_GetObjectItemCaseSensitive(o, "id"));
    const cJSON *k;
    cJSON_ArrayForEach(k, cJSON_GetObjectItemCaseSensitive(t, "children")) {
        cJSON *mine = *jget(k, "uid") ? find_uid(ours, jget(k, "uid")) : NULL;
        if (!mine) {
            mine = cJSON_Duplicate(k, 1);
            cJSON_DeleteItemFromObjectCaseSensitive(mine, "children");
            cJSON_AddArrayToObject(mine, "children");
            cJSON_AddNumberToObject(mine, "id", (double)core_add_json(id, mine));
            cJSON_AddItemToArray(cJSON_GetObjectItemCaseSensitive(o, "children"), mine);
            (*added)++;
        }
        merge_into(ours, mine, k, added, conflicts);
    }
}

JNIEXPORT jstring JNICALL JNI(mergeCloudCopy)(JNIEnv *env, jobject thiz, jstring jpath)
{
    char *path = jstr(env, jpath), *plain = NULL, msg[4200];
    size_t len = 0;
    char *data = read_file(path, &len);
    core_lock();
    char **pw = core_password();
    cJSON *ours = core_tree(), *d = NULL;
    if (!data) {
        snprintf(msg, sizeof msg, "ERR:cannot read their copy: %s", strerror(errno));
    } else if (!ours) {
        snprintf(msg, sizeof msg, "ERR:no map open");
    } else if (is_encrypted(data, len) && !(pw && *pw && (plain = map_decrypt(data, len, *pw)))) {
        snprintf(msg, sizeof msg, "ERR:their copy is encrypted with another password");
    } else if (!cJSON_IsObject(cJSON_GetObjectItemCaseSensitive(d = cJSON_Parse(plain ? plain : data), "root"))) {
        snprintf(msg, sizeof msg, "ERR:their copy is not a map file");
    } else {
        int added = 0, conflicts = 0;
        merge_into(ours, ours, cJSON_GetObjectItemCaseSensitive(d, "root"), &added, &conflicts);
        if (conflicts)
            snprintf(msg, sizeof msg, "ok:%d node(s) added from theirs, %d conflict(s) kept as ours", added, conflicts);
        else
            snprintf(msg, sizeof msg, "ok:%d node(s) added from theirs", added);
    }
    core_unlock();
    cJSON_Delete(d);
    cJSON_Delete(ours);
    free(plain); free(data); free(path);
    return jout(env, msg);
}
