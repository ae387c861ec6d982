/* Shared declarations of the rumima native core (librumima.so). */
#ifndef RUMIMA_CORE_H
#define RUMIMA_CORE_H

#include <jni.h>
#include <stddef.h>
#include <cjson/cJSON.h>

#define JNI(name) Java_com_selrivan_rumima_Native_##name

/* core.c: the map model; cur is the open map (NULL before newMap/load), used under core_lock. */
typedef struct {
    char *kind, *href, *label;
    int line;
} Link;

typedef struct {
    char *uid, *title, *note;
    char *navi;    /* navi tag, "" when none */
    char *synced;  /* last synced hash (Anki), "" when none */
    jlong anki;    /* Anki note id, 0 when none */
    int folded;
    jlong parent;  /* -1 for the root */
    jlong *kids;
    int nkids;
    char **images; /* image file paths */
    int nimages;
    Link *links;
    int nlinks;
} Node;

/* A node's id is its index in nodes; a removed node would leave a NULL slot. */
typedef struct {
    Node **nodes;
    jlong n, cap;
    jlong root;
    char *path;    /* file it was loaded from / saved to, NULL if none */
    char *password; /* set by setMapPassword: save encrypts; NULL = plain */
    cJSON *blobs;  /* the file's {image path: "<sha1>.<ext>"}, renewed by each save; NULL = none */
} Map;

extern Map *cur;
Node *node_at(Map *m, jlong id);         /* NULL for a bad id */
void set_text(JNIEnv *env, jlong node, jstring text, size_t off); /* a Node string field */
jstring get_text(JNIEnv *env, jlong node, size_t off);
void set_str(char **dst, const char *s);
jstring map_load(JNIEnv *env, jstring jpath, int snapshot); /* "" or "ERR: ..." */
jstring map_save(JNIEnv *env, jstring jpath, int snapshot);

/* util.c: one lock for all core state; strings, files, randomness. */
void core_lock(void);
void core_unlock(void);
void *xmalloc(size_t n);
char *xstrdup(const char *s);
char *jstr(JNIEnv *env, jstring s);       /* Java string -> malloc'd UTF-8 */
jstring jout(JNIEnv *env, const char *s); /* UTF-8 -> Java string ("" for NULL) */
jstring jout_take(JNIEnv *env, char *s, const char *dflt); /* jout(s, or dflt for NULL), frees s */
char *path_join(const char *dir, const char *name);
int mkdirs(const char *path);             /* mkdir -p; 0 on success */
char *read_file(const char *path, size_t *len); /* NUL-terminated; NULL + errno */
int write_atomic(const char *path, const char *data, size_t len); /* temp + rename */
cJSON *read_json(const char *path);
int write_json(const char *path, const cJSON *j);
void random_hex(char *out, int nbytes);   /* out: 2*nbytes hex digits + NUL */
const char *jget(const cJSON *o, const char *key); /* string member or "" */

/* store.c: records a saved map's index row (no-op before configInit); settings (config_get takes
 * the lock itself and returns a new string: the value, its default or ""). */
void index_record(const char *path, const char *title, cJSON *words);
void record_blobs(cJSON *d, const char *map_path, cJSON **known); /* map_save: d["blobs"], *known */
char *config_get(const char *key);

/* core.c, for storage_ops.c and collab.c; all with the lock held. */
int core_replace(const char *text, const char *path, const char **err); /* new open map; 0 or -1 + *err */
char **core_password(void);               /* the open map's password slot; NULL when no map */
cJSON *core_tree(void);                   /* the open map as treeJson's tree (with ids); NULL when none */
jlong core_add_json(jlong parent, const cJSON *node); /* adds node and its children under parent */
void node_add_image(Node *n, const char *path);

/* storage_ops.c: encrypted map files: ENC_MARKER, then salt, IV, AES-256-GCM text and tag. */
#define ENC_MARKER "RUMIMA-ENCRYPTED-MAP v1\n"
char *map_encrypt(const char *plain, size_t len, const char *pw, size_t *out_len); /* NULL on failure */
char *map_decrypt(const char *data, size_t len, const char *pw); /* NULL: wrong password, not encrypted */

#endif
