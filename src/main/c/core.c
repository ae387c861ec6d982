/* The map: nodes in a table indexed by id, JSON file format, map JNI calls. */
#include "core.h"

#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

Map *cur;

#define FILE_VERSION 1

Node *node_at(Map *m, jlong id)
{
    return m && id >= 0 && id < m->n ? m->nodes[id] : NULL;
}

static jlong node_new(Map *m, jlong parent)
{
    if (m->n == m->cap) {
        m->cap = m->cap ? m->cap * 2 : 64;
        Node **nn = realloc(m->nodes, m->cap * sizeof *nn);
        if (!nn) abort();
        m->nodes = nn;
    }
    Node *n = calloc(1, sizeof *n);
    if (!n) abort();
    n->uid = xstrdup(""); n->title = xstrdup(""); n->note = xstrdup("");
    n->navi = xstrdup(""); n->synced = xstrdup("");
    n->parent = parent;
    m->nodes[m->n] = n;
    Node *p = node_at(m, parent);
    if (p) {
        jlong *k = realloc(p->kids, (p->nkids + 1) * sizeof *k);
        if (!k) abort();
        p->kids = k;
        p->kids[p->nkids++] = m->n;
    }
    return m->n++;
}

static void node_free(Node *n)
{
    if (!n) return;
    free(n->uid); free(n->title); free(n->note); free(n->navi); free(n->synced);
    free(n->kids);
    for (int i = 0; i < n->nimages; i++) free(n->images[i]);
    free(n->images);
    for (int i = 0; i < n->nlinks; i++) {
        free(n->links[i].kind); free(n->links[i].href); free(n->links[i].label);
    }
    free(n->links);
    free(n);
}

static void map_free(Map *m)
{
    if (!m) return;
    for (jlong i = 0; i < m->n; i++) node_free(m->nodes[i]);
    free(m->nodes);
    free(m->path);
    free(m->password);
    cJSON_Delete(m->blobs);
    free(m);
}

static jlong uid_find(Map *m, const char *uid, jlong below)
{
    for (jlong i = 0; m && i < m->n && i < below; i++)
        if (m->nodes[i] && !strcmp(m->nodes[i]->uid, uid)) return i;
    return -1;
}

void set_str(char **dst, const char *s)
{
    free(*dst);
    *dst = xstrdup(s);
}

/* Gives node id a random uid that no other node of m has. */
static void fresh_uid(Map *m, jlong id)
{
    char u[17];
    do random_hex(u, 8); while (uid_find(m, u, m->n) >= 0);
    set_str(&m->nodes[id]->uid, u);
}

/* ---- JSON: one serializer for the file and for treeJson (ids only there) ---- */

static cJSON *node_to_json(Map *m, jlong id, int with_ids)
{
    Node *n = m->nodes[id];
    cJSON *o = cJSON_CreateObject();
    if (with_ids) cJSON_AddNumberToObject(o, "id", (double)id);
    cJSON_AddStringToObject(o, "uid", n->uid);
    cJSON_AddStringToObject(o, "title", n->title);
    cJSON_AddStringToObject(o, "note", n->note);
    cJSON_AddBoolToObject(o, "folded", n->folded);
    cJSON *kids = cJSON_AddArrayToObject(o, "children");
    for (int i = 0; i < n->nkids; i++)
        if (node_at(m, n->kids[i])) cJSON_AddItemToArray(kids, node_to_json(m, n->kids[i], with_ids));
    if (n->nlinks) {
        cJSON *a = cJSON_AddArrayToObject(o, "links");
        for (int i = 0; i < n->nlinks; i++) {
            cJSON *l = cJSON_CreateObject();
            cJSON_AddStringToObject(l, "kind", n->links[i].kind);
            cJSON_AddStringToObject(l, "href", n->links[i].href);
            cJSON_AddStringToObject(l, "label", n->links[i].label);
            cJSON_AddNumberToObject(l, "line", n->links[i].line);
            cJSON_AddItemToArray(a, l);
        }
    }
    if (n->nimages) {
        cJSON *a = cJSON_AddArrayToObject(o, "images");
        for (int i = 0; i < n->nimages; i++) cJSON_AddItemToArray(a, cJSON_CreateString(n->images[i]));
    }
    if (*n->navi) cJSON_AddStringToObject(o, "navi", n->navi);
    if (n->anki) cJSON_AddNumberToObject(o, "anki", (double)n->anki);
    if (*n->synced) cJSON_AddStringToObject(o, "synced", n->synced);
    return o;
}

/* The file document: {"rumima":1,"root":{node}}. Later snapshots reuse it. */
static cJSON *map_to_json(Map *m)
{
    cJSON *d = cJSON_CreateObject();
    cJSON_AddNumberToObject(d, "rumima", FILE_VERSION);
    cJSON_AddItemToObject(d, "root", node_to_json(m, m->root, 0));
    return d;
}

void node_add_image(Node *n, const char *path)
{
    char **v = realloc(n->images, (n->nimages + 1) * sizeof *v);
    if (!v) abort();
    n->images = v;
    n->images[n->nimages++] = xstrdup(path);
}

static void node_add_link(Node *n, const char *kind, const char *href, const char *label, int line)
{
    Link *v = realloc(n->links, (n->nlinks + 1) * sizeof *v);
    if (!v) abort();
    n->links = v;
    n->links[n->nlinks++] = (Link){ xstrdup(kind), xstrdup(href), xstrdup(label), line };
}

static jlong node_from_json(Map *m, const cJSON *o, jlong parent)
{
    jlong id = node_new(m, parent);
    Node *n = m->nodes[id];
    set_str(&n->uid, jget(o, "uid"));
    /* uids must be present and unique: a missing one, or one an earlier node has, is new */
    if (!*n->uid || uid_find(m, n->uid, id) >= 0) fresh_uid(m, id);
    set_str(&n->title, jget(o, "title"));
    set_str(&n->note, jget(o, "note"));
    set_str(&n->navi, jget(o, "navi"));
    set_str(&n->synced, jget(o, "synced"));
    n->folded = cJSON_IsTrue(cJSON_GetObjectItemCaseSensitive(o, "folded"));
    const cJSON *a = cJSON_GetObjectItemCaseSensitive(o, "anki");
    if (cJSON_IsNumber(a)) n->anki = (jlong)a->valuedouble;
    const cJSON *it;
    cJSON_ArrayForEach(it, cJSON_GetObjectItemCaseSensitive(o, "images"))
        if (cJSON_IsString(it)) node_add_image(n, it->valuestring);
    cJSON_ArrayForEach(it, cJSON_GetObjectItemCaseSensitive(o, "links")) {
        if (!cJSON_IsObject(it)) continue;
        const cJSON *line = cJSON_GetObjectItemCaseSensitive(it, "line");
        node_add_link(n, jget(it, "kind"), jget(it, "href"), jget(it, "label"), cJSON_IsNumber(line) ? line->valueint : 0);
    }
    cJSON_ArrayForEach(it, cJSON_GetObjectItemCaseSensitive(o, "children"))
        if (cJSON_IsObject(it)) node_from_json(m, it, id);
    return id;
}

/* Parses map JSON text; NULL and *err on failure. Encrypted maps go through loadWithPassword. */
static Map *map_from_text(const char *text, const char **err)
{
    if (!strncmp(text, ENC_MARKER, strlen(ENC_MARKER))) {
        *err = "the map is encrypted: open it with its password";
        return NULL;
    }
    cJSON *d = cJSON_Parse(text);
    const cJSON *r = cJSON_GetObjectItemCaseSensitive(d, "root");
    if (!d || !cJSON_IsObject(r)) {
        *err = d ? "not a map file (no root node)" : "not a map file (bad JSON)";
        cJSON_Delete(d);
        return NULL;
    }
    Map *m = calloc(1, sizeof *m);
    if (!m) abort();
    m->root = node_from_json(m, r, -1);
    m->blobs = cJSON_DetachItemFromObjectCaseSensitive(d, "blobs");
    cJSON_Delete(d);
    return m;
}

/* ---- index words: distinct lowercase words of all titles and notes ---- */

typedef struct { char **v; int n, cap; } Words;

static void words_add(Words *w, const char *s)
{
    while (*s) {
        const char *b = s;
        /* word characters: ASCII letters/digits and any non-ASCII byte */
        while (*s && ((unsigned char)*s >= 0x80 || (*s >= '0' && *s <= '9') ||
                      (*s >= 'a' && *s <= 'z') || (*s >= 'A' && *s <= 'Z'))) s++;
        if (s - b >= 2) {
            if (w->n == w->cap) {
                w->cap = w->cap ? w->cap * 2 : 256;
                char **nv = realloc(w->v, w->cap * sizeof *nv);
                if (!nv) abort();
                w->v = nv;
            }
            char *t = xmalloc(s - b + 1);
            for (int i = 0; i < s - b; i++)
                t[i] = b[i] >= 'A' && b[i] <= 'Z' ? b[i] + 32 : b[i];
            t[s - b] = 0;
            w->v[w->n++] = t;
        }
        if (*s) s++;
    }
}

static int cmp_str(const void *a, const void *b)
{
    return strcmp(*(char *const *)a, *(char *const *)b);
}

static cJSON *map_words(Map *m)
{
    Words w = { 0 };
    for (jlong i = 0; i < m->n; i++)
        if (m->nodes[i]) { words_add(&w, m->nodes[i]->title); words_add(&w, m->nodes[i]->note); }
    if (w.n) qsort(w.v, w.n, sizeof *w.v, cmp_str);
    cJSON *a = cJSON_CreateArray();
    for (int i = 0; i < w.n; i++) {
        if (!i || strcmp(w.v[i], w.v[i - 1])) cJSON_AddItemToArray(a, cJSON_CreateString(w.v[i]));
    }
    for (int i = 0; i < w.n; i++) free(w.v[i]);
    free(w.v);
    return a;
}

/* ---- JNI ---- */

JNIEXPORT jlong JNICALL JNI(newMap)(JNIEnv *env, jobject thiz, jstring ts)
{
    Map *m = calloc(1, sizeof *m);
    if (!m) abort();
    core_lock();
    m->root = node_new(m, -1);
    set_str(&m->nodes[m->root]->title, "New map");
    fresh_uid(m, m->root);
    map_free(cur);
    cur = m;
    jlong r = m->root;
    core_unlock();
    return r;
}

JNIEXPORT jlong JNICALL JNI(root)(JNIEnv *env, jobject thiz)
{
    core_lock();
    jlong r = cur ? cur->root : -1;
    core_unlock();
    return r;
}

JNIEXPORT jstring JNICALL JNI(treeJson)(JNIEnv *env, jobject thiz)
{
    char *t = NULL;
    core_lock();
    if (cur) {
        cJSON *o = node_to_json(cur, cur->root, 1);
        t = cJSON_PrintUnformatted(o);
        cJSON_Delete(o);
    }
    core_unlock();
    return jout_take(env, t, "");
}

/* Reads a map file into cur; a snapshot keeps the file path the open map had. */
jstring map_load(JNIEnv *env, jstring jpath, int snapshot)
{
    char *path = jstr(env, jpath), msg[4200] = "";
    const char *err = NULL;
    char *text = read_file(path, NULL);
    if (!text) {
        snprintf(msg, sizeof msg, "ERR: cannot read %.4000s: %s", path, strerror(errno));
    } else {
        Map *m = map_from_text(text, &err);
        if (!m) {
            snprintf(msg, sizeof msg, "ERR: %s", err);
        } else {
            core_lock();
            m->path = !snapshot ? xstrdup(path) : cur && cur->path ? xstrdup(cur->path) : NULL;
            map_free(cur);
            cur = m;
            core_unlock();
        }
    }
    free(text);
    free(path);
    return jout(env, msg);
}

JNIEXPORT jstring JNICALL JNI(load)(JNIEnv *env, jobject thiz, jstring jpath)
{
    return map_load(env, jpath, 0);
}

/* Writes cur to a map file; a snapshot neither becomes the map's path nor an index row. */
jstring map_save(JNIEnv *env, jstring jpath, int snapshot)
{
    char *path = jstr(env, jpath), msg[4200] = "";
    core_lock();
    if (!cur) {
        snprintf(msg, sizeof msg, "ERR: no map open");
    } else if (!*path) {
        snprintf(msg, sizeof msg, "ERR: no file path");
    } else {
        cJSON *d = map_to_json(cur);
        record_blobs(d, path, &cur->blobs);
        char *t = cJSON_PrintUnformatted(d);
        size_t n = t ? strlen(t) : 0;
        cJSON_Delete(d);
        if (t && cur->password) {
            char *e = map_encrypt(t, n, cur->password, &n);
            free(t);
            t = e;
        }
        if (!t || write_atomic(path, t, n)) {
            snprintf(msg, sizeof msg, "ERR: cannot write %.4000s: %s", path, strerror(errno));
        } else if (!snapshot) {
            set_str(&cur->path, path);
            index_record(path, cur->nodes[cur->root]->title, map_words(cur));
        }
        free(t);
    }
    core_unlock();
    free(path);
    return jout(env, msg);
}

JNIEXPORT jstring JNICALL JNI(save)(JNIEnv *env, jobject thiz, jstring jpath)
{
    return map_save(env, jpath, 0);
}

/* The text field at offset `off` of a node; "" for a bad id. */
jstring get_text(JNIEnv *env, jlong node, size_t off)
{
    core_lock();
    Node *n = node_at(cur, node);
    char *u = xstrdup(n ? *(char **)((char *)n + off) : "");
    core_unlock();
    return jout_take(env, u, "");
}

JNIEXPORT jstring JNICALL JNI(nodeUid)(JNIEnv *env, jobject thiz, jlong node)
{
    return get_text(env, node, offsetof(Node, uid));
}

JNIEXPORT jlong JNICALL JNI(nodeByUid)(JNIEnv *env, jobject thiz, jstring juid)
{
    char *uid = jstr(env, juid);
    core_lock();
    jlong r = *uid && cur ? uid_find(cur, uid, cur->n) : -1;
    core_unlock();
    free(uid);
    return r;
}

/* Sets the text field at offset `off` of a node; a bad id changes nothing. */
void set_text(JNIEnv *env, jlong node, jstring text, size_t off)
{
    char *s = jstr(env, text);
    core_lock();
    Node *n = node_at(cur, node);
    if (n) set_str((char **)((char *)n + off), s);
    core_unlock();
    free(s);
}

JNIEXPORT void JNICALL JNI(setTitle)(JNIEnv *env, jobject thiz, jlong node, jstring text)
{
    set_text(env, node, text, offsetof(Node, title));
}

JNIEXPORT void JNICALL JNI(setNote)(JNIEnv *env, jobject thiz, jlong node, jstring text)
{
    set_text(env, node, text, offsetof(Node, note));
}

JNIEXPORT jlong JNICALL JNI(addChild)(JNIEnv *env, jobject thiz, jlong parent)
{
    jlong id = -1;
    core_lock();
    if (node_at(cur, parent)) {
        id = node_new(cur, parent);
        fresh_uid(cur, id);
    }
    core_unlock();
    return id;
}

/* A node may move under target unless target is the node itself or lies below it. */
JNIEXPORT jboolean JNICALL JNI(canReparent)(JNIEnv *env, jobject thiz, jlong node, jlong target)
{
    jboolean ok = JNI_FALSE;
    core_lock();
    if (node_at(cur, node) && node_at(cur, target)) {
        jlong t = target;
        while (t >= 0 && t != node) t = node_at(cur, t)->parent;
        ok = t != node;
    }
    core_unlock();
    return ok;
}

/* ---- for storage_ops.c, lock held ---- */

int core_replace(const char *text, const char *path, const char **err)
{
    Map *m = map_from_text(text, err);
    if (!m) return -1;
    m->path = xstrdup(path);
    map_free(cur);
    cur = m;
    return 0;
}

char **core_password(void) { return cur ? &cur->password : NULL; }

cJSON *core_tree(void) { return cur ? node_to_json(cur, cur->root, 1) : NULL; }

jlong core_add_json(jlong parent, const cJSON *node)
{
    return node_at(cur, parent) ? node_from_json(cur, node, parent) : -1;
}

/* ---- links between maps ---- */

JNIEXPORT void JNICALL JNI(addLink)(JNIEnv *env, jobject thiz, jlong node, jstring kind, jstring href,
                                    jstring label, jint line)
{
    char *k = jstr(env, kind), *h = jstr(env, href), *l = jstr(env, label);
    core_lock();
    Node *n = node_at(cur, node);
    if (n) node_add_link(n, k, h, l, line);
    core_unlock();
    free(k); free(h); free(l);
}

static void add_unique(cJSON *a, const char *s)
{
    const cJSON *e;
    cJSON_ArrayForEach(e, a) if (!strcmp(e->valuestring, s)) return;
    cJSON_AddItemToArray(a, cJSON_CreateString(s));
}

/* The hrefs of every map link, once each, in tree order: a JSON array. */
static void map_refs(Map *m, jlong id, cJSON *out)
{
    Node *n = node_at(m, id);
    if (!n) return;
    for (int i = 0; i < n->nlinks; i++)
        if (!strcmp(n->links[i].kind, "map") && *n->links[i].href) add_unique(out, n->links[i].href);
    for (int i = 0; i < n->nkids; i++) map_refs(m, n->kids[i], out);
}

JNIEXPORT jstring JNICALL JNI(linkedMapRefs)(JNIEnv *env, jobject thiz)
{
    cJSON *a = cJSON_CreateArray();
    core_lock();
    if (cur) map_refs(cur, cur->root, a);
    core_unlock();
    char *t = cJSON_PrintUnformatted(a);
    cJSON_Delete(a);
    return jout_take(env, t, "");
}

/* dir + "/" + rel with "." and ".." segments resolved; rel is taken as relative. */
static char *cloud_join(const char *dir, const char *rel)
{
    size_t cap = strlen(dir) + strlen(rel) + 3, len = 0;
    char *out = xmalloc(cap), *buf = xmalloc(cap), *save = NULL;
    snprintf(buf, cap, "%s/%s", dir, rel);
    for (char *seg = strtok_r(buf, "/", &save); seg; seg = strtok_r(NULL, "/", &save)) {
        if (!strcmp(seg, ".")) continue;
        if (!strcmp(seg, "..")) { while (len > 0 && out[--len] != '/') {} continue; }
        len += sprintf(out + len, "/%s", seg);
    }
    out[len] = 0;
    free(buf);
    return out;
}

/* Where a linked map may sit in the cloud, in the order to look: an absolute cloud path as it is;
 * else beside the linking map, then from the root, then its bare name in those two places. A
 * path under the local map folder counts from that folder. */
JNIEXPORT jstring JNICALL JNI(cloudCandidates)(JNIEnv *env, jobject thiz, jstring jhref, jstring jdir,
                                               jstring jroot)
{
    char *href = jstr(env, jhref), *dir = jstr(env, jdir), *root = jstr(env, jroot);
    size_t rl = strlen(root);
    const char *rel = href;
    int local = rl && !strncmp(href, root, rl) && href[rl] == '/';
    if (local) rel = href + rl + 1;
    const char *base = strrchr(rel, '/') ? strrchr(rel, '/') + 1 : rel;
    cJSON *a = cJSON_CreateArray();
    if (*rel) {
        char *c[5] = { NULL, NULL, NULL, NULL, NULL };
        if (*href == '/' && !local) c[0] = cloud_join("", href);
        else {
            c[1] = cloud_join(dir, rel); c[2] = cloud_join("", rel);
            c[3] = cloud_join(dir, base); c[4] = cloud_join("", base);
        }
        for (int i = 0; i < 5; i++) if (c[i]) { add_unique(a, c[i]); free(c[i]); }
    }
    char *t = cJSON_PrintUnformatted(a);
    cJSON_Delete(a); free(href); free(dir); free(root);
    return jout_take(env, t, "");
}
