/* Helpers: locking, UTF-16 <-> UTF-8, files, random ids. */
#include "core.h"

#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>
#include <openssl/rand.h>

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;

void core_lock(void) { pthread_mutex_lock(&mu); }
void core_unlock(void) { pthread_mutex_unlock(&mu); }

void *xmalloc(size_t n)
{
    void *p = malloc(n ? n : 1);
    if (!p) abort();
    return p;
}

char *xstrdup(const char *s)
{
    size_t n = strlen(s ? s : "") + 1;
    return memcpy(xmalloc(n), s ? s : "", n);
}

static char *put_utf8(char *o, unsigned c)
{
    if (c < 0x80) *o++ = c;
    else if (c < 0x800) { *o++ = 0xC0 | c >> 6; *o++ = 0x80 | (c & 0x3F); }
    else if (c < 0x10000) {
        *o++ = 0xE0 | c >> 12; *o++ = 0x80 | (c >> 6 & 0x3F); *o++ = 0x80 | (c & 0x3F);
    } else {
        *o++ = 0xF0 | c >> 18; *o++ = 0x80 | (c >> 12 & 0x3F);
        *o++ = 0x80 | (c >> 6 & 0x3F); *o++ = 0x80 | (c & 0x3F);
    }
    return o;
}

/* Real UTF-8 (not JNI's modified UTF-8), so emoji survive files and JSON. */
char *jstr(JNIEnv *env, jstring s)
{
    if (!s) return xstrdup("");
    jsize n = (*env)->GetStringLength(env, s);
    const jchar *u = (*env)->GetStringChars(env, s, NULL);
    if (!u) return xstrdup("");
    char *out = xmalloc((size_t)n * 3 + 1), *o = out;
    for (jsize i = 0; i < n; i++) {
        unsigned c = u[i];
        if (c >= 0xD800 && c < 0xDC00 && i + 1 < n && u[i + 1] >= 0xDC00 && u[i + 1] < 0xE000)
            c = 0x10000 + ((c - 0xD800) << 10) + (u[++i] - 0xDC00);
        else if (c >= 0xD800 && c < 0xE000)
            c = 0xFFFD;
        o = put_utf8(o, c);
    }
    *o = 0;
    (*env)->ReleaseStringChars(env, s, u);
    return out;
}

jstring jout(JNIEnv *env, const char *s)
{
    const unsigned char *p = (const unsigned char *)(s ? s : "");
    jchar *u = xmalloc((strlen((const char *)p) + 1) * sizeof(jchar));
    jsize k = 0;
    while (*p) {
        unsigned c = *p++, need = 0, i;
        if (c >= 0x80) {
            if ((c & 0xE0) == 0xC0) { need = 1; c &= 0x1F; }
            else if ((c & 0xF0) == 0xE0) { need = 2; c &= 0x0F; }
            else if ((c & 0xF8) == 0xF0) { need = 3; c &= 0x07; }
            else { u[k++] = 0xFFFD; continue; }
        }
        for (i = 0; i < need && (p[i] & 0xC0) == 0x80; i++) c = c << 6 | (p[i] & 0x3F);
        p += i;
        if (i < need || c > 0x10FFFF) c = 0xFFFD;
        if (c >= 0x10000) {
            c -= 0x10000;
            u[k++] = 0xD800 + (c >> 10);
            u[k++] = 0xDC00 + (c & 0x3FF);
        } else {
            u[k++] = c;
        }
    }
    jstring r = (*env)->NewString(env, u, k);
    free(u);
    return r;
}

char *path_join(const char *dir, const char *name)
{
    size_t a = strlen(dir), b = strlen(name);
    char *p = xmalloc(a + b + 2);
    memcpy(p, dir, a);
    if (a && dir[a - 1] != '/') p[a++] = '/';
    memcpy(p + a, name, b + 1);
    return p;
}

int mkdirs(const char *path)
{
    char *p = xstrdup(path);
    int rc = 0;
    for (char *s = p + 1; ; s++) {
        if (*s == '/' || !*s) {
            char c = *s;
            *s = 0;
            if (mkdir(p, 0755) && errno != EEXIST) rc = -1;
            *s = c;
            if (!c) break;
        }
    }
    free(p);
    return rc;
}

char *read_file(const char *path, size_t *len)
{
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    size_t n = 0, cap = 4096, r;
    char *buf = xmalloc(cap);
    while ((r = fread(buf + n, 1, cap - n - 1, f)) > 0) {
        n += r;
        if (cap - n < 2) {
            char *nb = realloc(buf, cap *= 2);
            if (!nb) abort();
            buf = nb;
        }
    }
    int bad = ferror(f), e = errno;
    fclose(f);
    if (bad) { free(buf); errno = e ? e : EIO; return NULL; }
    buf[n] = 0;
    if (len) *len = n;
    return buf;
}

int write_atomic(const char *path, const char *data, size_t len)
{
    char *tmp = xmalloc(strlen(path) + 32);
    sprintf(tmp, "%s.tmp%ld", path, (long)getpid());
    int fd = open(tmp, O_WRONLY | O_CREAT | O_TRUNC, 0644), e = 0;
    if (fd < 0) { free(tmp); return -1; }
    for (size_t off = 0; off < len && !e; ) {
        ssize_t w = write(fd, data + off, len - off);
        if (w < 0 && errno != EINTR) e = errno;
        else if (w > 0) off += w;
    }
    if (!e && fsync(fd)) e = errno;
    if (close(fd) && !e) e = errno;
    if (!e && rename(tmp, path)) e = errno;
    if (e) unlink(tmp);
    free(tmp);
    errno = e;
    return e ? -1 : 0;
}

cJSON *read_json(const char *path)
{
    char *t = read_file(path, NULL);
    cJSON *j = t ? cJSON_Parse(t) : NULL;
    free(t);
    return j;
}

int write_json(const char *path, const cJSON *j)
{
    char *t = cJSON_PrintUnformatted(j);
    if (!t) return -1;
    int rc = write_atomic(path, t, strlen(t));
    free(t);
    return rc;
}

void random_hex(char *out, int nbytes)
{
    static unsigned counter;
    unsigned char b[64];
    if (nbytes > 64) nbytes = 64;
    if (RAND_bytes(b, nbytes) != 1) /* fallback only; not expected on Linux/Android */
        for (int i = 0; i < nbytes; i++) b[i] = (unsigned char)(rand() ^ counter++);
    for (int i = 0; i < nbytes; i++) sprintf(out + 2 * i, "%02x", b[i]);
    out[2 * nbytes] = 0;
}

const char *jget(const cJSON *o, const char *key)
{
    const char *s = cJSON_GetStringValue(cJSON_GetObjectItemCaseSensitive(o, key));
    return s ? s : "";
}

jstring jout_take(JNIEnv *env, char *s, const char *dflt)
{
    jstring r = jout(env, s ? s : dflt);
    free(s);
    return r;
}
