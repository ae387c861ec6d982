/* Navi: the navi tags of waypoints, hazards, legs and expeditions; the expedition map's legs and
 * marks, its tile layers and charts, and the live GPS line. A node's navi tag is kept as JSON:
 *   {"type":"waypoint","lat":…,"lon":…,"ele":…,"kind":"…"}        (ele optional)
 *   {"type":"hazard","severity":"…","lat":…,"lon":…}               (position optional)
 *   {"type":"leg","status":"…"}
 *   {"type":"expedition","mode":"…","status":"…","charts":[…]}
 * The charts come with the map file: {"id","name","kind":"mbtiles"|"wms","file","package",
 * "bounds":[west,south,east,north],"visible","opacity","notice","attribution"}, and for a WMS
 * "url", "layers", "minZoom", "maxZoom" (default 0…18, the levels the map view asks a WMS for;
 * an MBTiles package carries its own levels). */
#define _GNU_SOURCE
#include "core.h"

#include <locale.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define EARTH_M 6371008.8
#define MERC_HALF 20037508.342789244 /* half the Web Mercator world in metres */

/* Numbers are read and written with a '.', whatever locale the JVM set; returns the old one. */
static locale_t c_numbers(void)
{
    static locale_t c;
    if (!c) c = newlocale(LC_NUMERIC_MASK, "C", (locale_t)0);
    return uselocale(c);
}

/* The node's tag (an empty object when it has none); NULL for a bad id. */
static cJSON *tag_of(jlong id)
{
    Node *n = node_at(cur, id);
    if (!n) return NULL;
    cJSON *t = cJSON_Parse(n->navi);
    if (!cJSON_IsObject(t)) { cJSON_Delete(t); t = cJSON_CreateObject(); }
    return t;
}

static int is_type(const cJSON *tag, const char *type) { return !strcmp(jget(tag, "type"), type); }

/* The expedition's tag, or NULL when the node is none. */
static cJSON *expedition_tag(jlong id)
{
    cJSON *t = tag_of(id);
    if (is_type(t, "expedition")) return t;
    cJSON_Delete(t);
    return NULL;
}

/* Field key of the body as a number within ±lim: 1 and *out; 0 when absent; -1 when no such number. */
static int body_num(const cJSON *kv, const char *key, double lim, double *out)
{
    const char *s = jget(kv, key);
    char *end;
    if (!*s) return 0;
    *out = strtod(s, &end);
    return *end || !(fabs(*out) <= lim) ? -1 : 1;
}

/* A "v1 <type> key=value …" body as a new tag, or NULL and *err. An expedition keeps the charts
 * of the tag it replaces. */
static cJSON *tag_from_body(char *body, const cJSON *old, const char **err)
{
    char *save, *v = strtok_r(body, " \t\n", &save), *type = strtok_r(NULL, " \t\n", &save), *p;
    cJSON *kv = cJSON_CreateObject(), *t = cJSON_CreateObject();
    double lat = 0, lon = 0, ele = 0;
    *err = NULL;
    while ((p = strtok_r(NULL, " \t\n", &save))) {
        char *eq = strchr(p, '=');
        if (eq) { *eq = 0; cJSON_AddStringToObject(kv, p, eq + 1); }
    }
    if (!v || strcmp(v, "v1") || !type) {
        *err = "Not a navi tag (v1 …)";
    } else if (!strcmp(type, "waypoint")) {
        int got_ele = body_num(kv, "ele", 1e5, &ele);
        if (body_num(kv, "lat", 90, &lat) < 1 || body_num(kv, "lon", 180, &lon) < 1)
            *err = "A waypoint needs a latitude (-90…90) and a longitude (-180…180)";
        else if (got_ele < 0)
            *err = "The elevation is not a number";
        cJSON_AddNumberToObject(t, "lat", lat);
        cJSON_AddNumberToObject(t, "lon", lon);
        if (got_ele > 0) cJSON_AddNumberToObject(t, "ele", ele);
        cJSON_AddStringToObject(t, "kind", *jget(kv, "kind") ? jget(kv, "kind") : "waypoint");
    } else if (!strcmp(type, "hazard")) {
        int got_lat = body_num(kv, "lat", 90, &lat), got_lon = body_num(kv, "lon", 180, &lon);
        if (got_lat < 0 || got_lon < 0 || got_lat != got_lon)
            *err = "A hazard position needs both a latitude (-90…90) and a longitude (-180…180)";
        cJSON_AddStringToObject(t, "severity", *jget(kv, "severity") ? jget(kv, "severity") : "caution");
        if (got_lat > 0) { cJSON_AddNumberToObject(t, "lat", lat); cJSON_AddNumberToObject(t, "lon", lon); }
    } else if (!strcmp(type, "leg") || !strcmp(type, "expedition")) {
        int exp = *type == 'e';
        const cJSON *charts = cJSON_GetObjectItemCaseSensitive(old, "charts");
        if (!*jget(kv, "status") || (exp && !*jget(kv, "mode")))
            *err = exp ? "An expedition needs a mode and a status" : "A leg needs a status";
        if (exp) cJSON_AddStringToObject(t, "mode", jget(kv, "mode"));
        cJSON_AddStringToObject(t, "status", jget(kv, "status"));
        if (exp && is_type(old, "expedition") && charts)
            cJSON_AddItemToObject(t, "charts", cJSON_Duplicate(charts, 1));
    } else {
        *err = "Unknown navi tag type";
    }
    cJSON_Delete(kv);
    if (*err) { cJSON_Delete(t); return NULL; }
    cJSON_AddStringToObject(t, "type", type);
    return t;
}

static void set_tag(jlong id, const cJSON *tag)
{
    char *s = cJSON_PrintUnformatted(tag);
    set_str(&node_at(cur, id)->navi, s);
    free(s);
}

/* freshUid is not used: every body tags the given node itself. */
JNIEXPORT jstring JNICALL JNI(naviSetTag)(JNIEnv *env, jobject thiz, jlong node, jstring jtag, jstring jfresh)
{
    char *body = jstr(env, jtag);
    const char *err = "No such node";
    core_lock();
    locale_t old = c_numbers();
    cJSON *was = tag_of(node), *t = was ? tag_from_body(body, was, &err) : NULL;
    if (t) set_tag(node, t);
    cJSON_Delete(t);
    cJSON_Delete(was);
    uselocale(old);
    core_unlock();
    free(body);
    return jout(env, err ? err : "");
}

/* {"node","lat","lon","name"} of a node whose tag has a position, else NULL. */
static cJSON *mark(jlong id, const cJSON *tag)
{
    const cJSON *la = cJSON_GetObjectItemCaseSensitive(tag, "lat");
    const cJSON *lo = cJSON_GetObjectItemCaseSensitive(tag, "lon");
    if (!cJSON_IsNumber(la) || !cJSON_IsNumber(lo)) return NULL;
    cJSON *m = cJSON_CreateObject();
    cJSON_AddNumberToObject(m, "node", (double)id);
    cJSON_AddNumberToObject(m, "lat", la->valuedouble);
    cJSON_AddNumberToObject(m, "lon", lo->valuedouble);
    cJSON_AddStringToObject(m, "name", node_at(cur, id)->title);
    return m;
}

/* A leg child: its waypoints with a position in order (a line from two of them on) and its
 * hazards with a position. No route is computed, so the line joins the waypoints straight. */
static cJSON *leg_json(jlong id, const cJSON *tag)
{
    Node *n = node_at(cur, id);
    cJSON *o = cJSON_CreateObject(), *line, *wps, *hzs;
    char *label;
    if (asprintf(&label, "%s · %s", n->title, jget(tag, "status")) < 0) abort();
    cJSON_AddNumberToObject(o, "node", (double)id);
    cJSON_AddStringToObject(o, "label", label);
    free(label);
    cJSON_AddBoolToObject(o, "routed", 0);
    line = cJSON_AddArrayToObject(o, "line");
    wps = cJSON_AddArrayToObject(o, "waypoints");
    hzs = cJSON_AddArrayToObject(o, "hazards");
    for (int i = 0; i < n->nkids; i++) {
        cJSON *t = tag_of(n->kids[i]), *m = t ? mark(n->kids[i], t) : NULL;
        if (m && is_type(t, "waypoint")) {
            double pt[2] = { cJSON_GetObjectItem(m, "lat")->valuedouble, cJSON_GetObjectItem(m, "lon")->valuedouble };
            cJSON_AddItemToArray(line, cJSON_CreateDoubleArray(pt, 2));
            cJSON_AddItemToArray(wps, m);
        } else if (m && is_type(t, "hazard")) {
            cJSON_AddStringToObject(m, "severity", jget(t, "severity"));
            cJSON_AddItemToArray(hzs, m);
        } else {
            cJSON_Delete(m);
        }
        cJSON_Delete(t);
    }
    if (cJSON_GetArraySize(line) < 2) cJSON_ReplaceItemInObject(o, "line", cJSON_CreateArray());
    return o;
}

/* The expedition's mode, status, name, its leg children and its start: the first waypoint with a
 * position among its own children. */
JNIEXPORT jstring JNICALL JNI(naviMapJson)(JNIEnv *env, jobject thiz, jlong exp)
{
    char *s = NULL;
    core_lock();
    cJSON *e = expedition_tag(exp);
    if (e) {
        Node *n = node_at(cur, exp);
        cJSON *o = cJSON_CreateObject(), *legs;
        cJSON_AddStringToObject(o, "mode", jget(e, "mode"));
        cJSON_AddStringToObject(o, "status", jget(e, "status"));
        cJSON_AddStringToObject(o, "name", n->title);
        legs = cJSON_AddArrayToObject(o, "legs");
        for (int i = 0; i < n->nkids; i++) {
            cJSON *t = tag_of(n->kids[i]), *m;
            if (is_type(t, "leg"))
                cJSON_AddItemToArray(legs, leg_json(n->kids[i], t));
            else if (is_type(t, "waypoint") && !cJSON_HasObjectItem(o, "start") && (m = mark(n->kids[i], t)))
                cJSON_AddItemToObject(o, "start", m);
            cJSON_Delete(t);
        }
        s = cJSON_PrintUnformatted(o);
        cJSON_Delete(o);
        cJSON_Delete(e);
    }
    core_unlock();
    return jout_take(env, s, "ERR: not an expedition — give it a mode and a status in 🧭 Navi");
}

/* One profile with one layer, its URL template from the tile_url setting. */
JNIEXPORT jstring JNICALL JNI(naviTileLayers)(JNIEnv *env, jobject thiz, jstring jmode)
{
    static const char *subs[] = { "a", "b", "c" };
    char *url = config_get("tile_url");
    char *mode = jstr(env, jmode);
    cJSON *o = cJSON_CreateObject(), *p = cJSON_CreateObject(), *l = cJSON_CreateObject();
    cJSON_AddStringToObject(o, "default", "osm");
    cJSON_AddItemToArray(cJSON_AddArrayToObject(o, "profiles"), p);
    cJSON_AddStringToObject(p, "id", "osm");
    cJSON_AddStringToObject(p, "name", "OpenStreetMap");
    cJSON_AddStringToObject(p, "notice", strcmp(mode, "toern") ? "" : "Not for navigation at sea: use official charts");
    cJSON_AddItemToArray(cJSON_AddArrayToObject(p, "layers"), l);
    cJSON_AddStringToObject(l, "id", "osm");
    cJSON_AddStringToObject(l, "url", url);
    cJSON_AddItemToObject(l, "subdomains", cJSON_CreateStringArray(subs, 3));
    cJSON_AddNumberToObject(l, "maxZoom", 19);
    cJSON_AddStringToObject(l, "attribution", "© OpenStreetMap contributors");
    char *s = cJSON_PrintUnformatted(o);
    cJSON_Delete(o); free(url); free(mode);
    return jout_take(env, s, "");
}

static cJSON *chart_in(cJSON *e, const char *id)
{
    cJSON *c;
    cJSON_ArrayForEach(c, cJSON_GetObjectItemCaseSensitive(e, "charts"))
        if (!strcmp(jget(c, "id"), id)) return c;
    return NULL;
}

JNIEXPORT jstring JNICALL JNI(naviChartsJson)(JNIEnv *env, jobject thiz, jlong exp)
{
    core_lock();
    cJSON *e = expedition_tag(exp), *o = cJSON_CreateObject();
    cJSON *charts = cJSON_DetachItemFromObjectCaseSensitive(e, "charts");
    if (!cJSON_IsArray(charts)) { cJSON_Delete(charts); charts = cJSON_CreateArray(); }
    cJSON_AddItemToObject(o, "charts", charts);
    char *s = cJSON_PrintUnformatted(o);
    core_unlock();
    cJSON_Delete(o); cJSON_Delete(e);
    return jout_take(env, s, "");
}

JNIEXPORT jboolean JNICALL JNI(naviChartSetVisible)(JNIEnv *env, jobject thiz, jlong exp, jstring jid, jboolean visible)
{
    char *id = jstr(env, jid);
    core_lock();
    cJSON *e = expedition_tag(exp), *c = chart_in(e, id);
    if (c) {
        cJSON_DeleteItemFromObjectCaseSensitive(c, "visible");
        cJSON_AddBoolToObject(c, "visible", visible);
        set_tag(exp, e);
    }
    core_unlock();
    cJSON_Delete(e);
    free(id);
    return c != NULL;
}

static double tile_lat(double t) { return atan(sinh(M_PI * (1 - 2 * t))) * 180 / M_PI; }

/* A WMS chart's GetMap URL for tile z/x/y (y counted from the north), or "" outside its zoom range
 * or its bounds. */
JNIEXPORT jstring JNICALL JNI(naviChartTileUrl)(JNIEnv *env, jobject thiz, jlong exp, jstring jid, jint z, jint x, jint y)
{
    char *id = jstr(env, jid), *url = NULL;
    core_lock();
    locale_t old = c_numbers();
    cJSON *e = expedition_tag(exp), *c = chart_in(e, id);
    const cJSON *b = cJSON_GetObjectItemCaseSensitive(c, "bounds");
    const cJSON *lo = cJSON_GetObjectItemCaseSensitive(c, "minZoom"), *hi = cJSON_GetObjectItemCaseSensitive(c, "maxZoom");
    if (c && !strcmp(jget(c, "kind"), "wms") && cJSON_GetArraySize(b) == 4 && z >= 0 && z <= 30 &&
        z >= (cJSON_IsNumber(lo) ? lo->valueint : 0) && z <= (cJSON_IsNumber(hi) ? hi->valueint : 18) &&
        x >= 0 && y >= 0 && x < (1 << z) && y < (1 << z)) {
        double n = 1 << z, size = 2 * MERC_HALF / n, bb[4];
        for (int i = 0; i < 4; i++) bb[i] = cJSON_GetArrayItem(b, i)->valuedouble;
        if (x / n * 360 - 180 < bb[2] && (x + 1) / n * 360 - 180 > bb[0] &&
            tile_lat((y + 1) / n) < bb[3] && tile_lat(y / n) > bb[1] &&
            asprintf(&url, "%s%cSERVICE=WMS&VERSION=1.1.1&REQUEST=GetMap&LAYERS=%s&STYLES=&SRS=EPSG:3857"
                "&BBOX=%.3f,%.3f,%.3f,%.3f&WIDTH=256&HEIGHT=256&FORMAT=image/png&TRANSPARENT=true",
                jget(c, "url"), strchr(jget(c, "url"), '?') ? '&' : '?', jget(c, "layers"),
                -MERC_HALF + x * size, MERC_HALF - (y + 1) * size,
                -MERC_HALF + (x + 1) * size, MERC_HALF - y * size) < 0) url = NULL;
    }
    cJSON_Delete(e);
    uselocale(old);
    core_unlock();
    free(id);
    return jout_take(env, url, "");
}

/* The live line: position, accuracy, speed, distance and bearing to the selected mark, and the
 * fix's age once it is over 15 s. Missing accuracy or speed come as -1. */
JNIEXPORT jstring JNICALL JNI(naviLive)(JNIEnv *env, jobject thiz, jlong exp, jdouble lat, jdouble lon,
    jlong timeMs, jdouble accuracyM, jdouble speedMps, jdouble courseDeg, jlong nowMs, jlong selected)
{
    static const char *compass[] = { "N", "NE", "E", "SE", "S", "SW", "W", "NW" };
    char line[1024];
    int k;
    core_lock();
    locale_t old = c_numbers();
    k = snprintf(line, sizeof line, "📡 %.5f, %.5f", lat, lon);
    if (accuracyM >= 0) k += snprintf(line + k, sizeof line - k, " ±%.0f m", accuracyM);
    if (speedMps >= 0) k += snprintf(line + k, sizeof line - k, " · %.1f km/h", speedMps * 3.6);
    cJSON *t = tag_of(selected), *m = t ? mark(selected, t) : NULL;
    if (m) {
        double p1 = lat * M_PI / 180, p2 = cJSON_GetObjectItem(m, "lat")->valuedouble * M_PI / 180;
        double dl = (cJSON_GetObjectItem(m, "lon")->valuedouble - lon) * M_PI / 180;
        double h = pow(sin((p2 - p1) / 2), 2) + cos(p1) * cos(p2) * pow(sin(dl / 2), 2);
        double d = 2 * EARTH_M * asin(sqrt(h));
        double br = fmod(atan2(sin(dl) * cos(p2), cos(p1) * sin(p2) - sin(p1) * cos(p2) * cos(dl)) * 180 / M_PI + 360, 360);
        const char *name = jget(m, "name");
        k += snprintf(line + k, sizeof line - k, d < 1000 ? " · %.0f %s to %.*s, %.0f° %s" : " · %.1f %s to %.*s, %.0f° %s",
            d < 1000 ? d : d / 1000, d < 1000 ? "m" : "km", (int)(strcspn(name, "\n") < 80 ? strcspn(name, "\n") : 80),
            name, br, compass[(int)((br + 22.5) / 45) % 8]);
    }
    if (nowMs - timeMs > 15000)
        snprintf(line + k, sizeof line - k, " · fix %lld s old", (long long)((nowMs - timeMs) / 1000));
    cJSON_Delete(m);
    cJSON_Delete(t);
    uselocale(old);
    core_unlock();
    return jout(env, line);
}
