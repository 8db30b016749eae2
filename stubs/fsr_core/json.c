/*
 * Stand-in for the reader's native core (libfsr_core), written from the callers of
 * core/Core.kt: the JSON reader and writer behind the config file and the stores.
 */
#define _GNU_SOURCE
#include "json.h"

#include <stdlib.h>
#include <string.h>
#include <stdio.h>

void sb_put(Sb *b, const char *s, size_t n) {
    if (b->n + n + 1 > b->cap) {
        size_t c = b->cap ? b->cap : 256;
        while (c < b->n + n + 1) c *= 2;
        b->p = realloc(b->p, c);
        b->cap = c;
    }
    memcpy(b->p + b->n, s, n);
    b->n += n;
    b->p[b->n] = 0;
}
void sb_str(Sb *b, const char *s) { sb_put(b, s, strlen(s)); }
void sb_chr(Sb *b, char c) { sb_put(b, &c, 1); }

J *j_new(int t) { J *j = calloc(1, sizeof(J)); j->t = t; return j; }
J *j_str(const char *s) { J *j = j_new(J_STR); j->s = strdup(s ? s : ""); return j; }

void j_free(J *j) {
    if (!j) return;
    for (int i = 0; i < j->n; i++) { j_free(j->v[i]); if (j->k) free(j->k[i]); }
    free(j->v); free(j->k); free(j->s); free(j);
}

static void grow(J *j) {
    if (j->n < j->cap) return;
    j->cap = j->cap ? j->cap * 2 : 8;
    j->v = realloc(j->v, j->cap * sizeof(J *));
    if (j->t == J_OBJ) j->k = realloc(j->k, j->cap * sizeof(char *));
}

void j_push(J *a, J *val) { grow(a); a->v[a->n++] = val; }

void j_remove(J *a, int i) {
    if (i < 0 || i >= a->n) return;
    j_free(a->v[i]);
    if (a->k) free(a->k[i]);
    memmove(a->v + i, a->v + i + 1, (a->n - i - 1) * sizeof(J *));
    if (a->k) memmove(a->k + i, a->k + i + 1, (a->n - i - 1) * sizeof(char *));
    a->n--;
}

static int find(const J *o, const char *key) {
    if (!o || o->t != J_OBJ) return -1;
    for (int i = 0; i < o->n; i++) if (!strcmp(o->k[i], key)) return i;
    return -1;
}
J *j_get(const J *o, const char *key) { int i = find(o, key); return i < 0 ? NULL : o->v[i]; }
const char *j_gets(const J *o, const char *key) {
    J *v = j_get(o, key);
    return v && v->s ? v->s : NULL;
}
void j_set(J *o, const char *key, J *val) {
    int i = find(o, key);
    if (i >= 0) { j_free(o->v[i]); o->v[i] = val; return; }
    grow(o);
    o->k[o->n] = strdup(key);
    o->v[o->n++] = val;
}
void j_del(J *o, const char *key) { j_remove(o, find(o, key)); }

J *j_copy(const J *j) {
    if (!j) return NULL;
    J *c = j_new(j->t);
    if (j->s) c->s = strdup(j->s);
    for (int i = 0; i < j->n; i++) {
        if (j->t == J_OBJ) j_set(c, j->k[i], j_copy(j->v[i]));
        else j_push(c, j_copy(j->v[i]));
    }
    return c;
}

int j_truthy(const J *j) {
    if (!j) return 0;
    if (j->t == J_BOOL) return !strcmp(j->s, "true");
    if (j->t == J_STR) return !strcmp(j->s, "1") || !strcmp(j->s, "true");
    if (j->t == J_NUM) return atof(j->s) != 0;
    return j->t == J_ARR || j->t == J_OBJ;
}

/* ---- reader ---- */

typedef struct { const char *p; } Rd;

static void ws(Rd *r) { while (*r->p == ' ' || *r->p == '\t' || *r->p == '\n' || *r->p == '\r') r->p++; }

/* One UTF-16 unit as modified UTF-8 (surrogates stay separate, NUL is C0 80). */
static void put_unit(Sb *b, unsigned u) {
    char o[3];
    if (u > 0 && u < 0x80) { o[0] = (char)u; sb_put(b, o, 1); }
    else if (u < 0x800) { o[0] = (char)(0xC0 | (u >> 6)); o[1] = (char)(0x80 | (u & 0x3F)); sb_put(b, o, 2); }
    else { o[0] = (char)(0xE0 | (u >> 12)); o[1] = (char)(0x80 | ((u >> 6) & 0x3F)); o[2] = (char)(0x80 | (u & 0x3F)); sb_put(b, o, 3); }
}

static char *rd_string(Rd *r) {
    if (*r->p != '"') return NULL;
    r->p++;
    Sb b = {0};
    sb_put(&b, "", 0);
    while (*r->p && *r->p != '"') {
        char c = *r->p++;
        if (c != '\\') { sb_chr(&b, c); continue; }
        c = *r->p++;
        switch (c) {
            case 'n': sb_chr(&b, '\n'); break;
            case 't': sb_chr(&b, '\t'); break;
            case 'r': sb_chr(&b, '\r'); break;
            case 'b': sb_chr(&b, '\b'); break;
            case 'f': sb_chr(&b, '\f'); break;
            case 'u': {
                unsigned u = 0;
                for (int i = 0; i < 4; i++) {
                    char h = *r->p++;
                    u = u * 16 + (h >= '0' && h <= '9' ? h - '0' : h >= 'a' && h <= 'f' ? h - 'a' + 10 : h >= 'A' && h <= 'F' ? h - 'A' + 10 : 0);
                    if (!h) { free(b.p); return NULL; }
                }
                put_unit(&b, u);
                break;
            }
            case 0: free(b.p); return NULL;
            default: sb_chr(&b, c);
        }
    }
    if (*r->p != '"') { free(b.p); return NULL; }
    r->p++;
    return b.p;
}

static J *rd_value(Rd *r, int depth) {
    ws(r);
    if (depth > 64) return NULL;
    const char *p = r->p;
    if (*p == '{' || *p == '[') {
        int obj = *p == '{';
        J *j = j_new(obj ? J_OBJ : J_ARR);
        r->p++; ws(r);
        if (*r->p == (obj ? '}' : ']')) { r->p++; return j; }
        for (;;) {
            ws(r);
            char *key = NULL;
            if (obj) {
                key = rd_string(r);
                ws(r);
                if (!key || *r->p != ':') { free(key); j_free(j); return NULL; }
                r->p++;
            }
            J *v = rd_value(r, depth + 1);
            if (!v) { free(key); j_free(j); return NULL; }
            if (obj) { j_set(j, key, v); free(key); } else j_push(j, v);
            ws(r);
            if (*r->p == ',') { r->p++; continue; }
            if (*r->p == (obj ? '}' : ']')) { r->p++; return j; }
            j_free(j);
            return NULL;
        }
    }
    if (*p == '"') {
        char *s = rd_string(r);
        if (!s) return NULL;
        J *j = j_new(J_STR); j->s = s; return j;
    }
    if (!strncmp(p, "true", 4) || !strncmp(p, "false", 5)) {
        J *j = j_new(J_BOOL); j->s = strdup(*p == 't' ? "true" : "false");
        r->p += *p == 't' ? 4 : 5;
        return j;
    }
    if (!strncmp(p, "null", 4)) { r->p += 4; return j_new(J_NULL); }
    if (*p == '-' || (*p >= '0' && *p <= '9')) {
        char *end;
        strtod(p, &end);
        if (end == p) return NULL;
        J *j = j_new(J_NUM); j->s = strndup(p, end - p);
        r->p = end;
        return j;
    }
    return NULL;
}

J *j_parse(const char *s) {
    if (!s) return NULL;
    Rd r = { s };
    J *j = rd_value(&r, 0);
    ws(&r);
    if (j && *r.p) { j_free(j); return NULL; }
    return j;
}

/* ---- writer ---- */

static void dump_str(const char *s, Sb *b) {
    sb_chr(b, '"');
    for (const unsigned char *p = (const unsigned char *)s; *p; p++) {
        if (*p == '"' || *p == '\\') { sb_chr(b, '\\'); sb_chr(b, (char)*p); }
        else if (*p == '\n') sb_str(b, "\\n");
        else if (*p < 0x20) { char e[8]; snprintf(e, sizeof e, "\\u%04x", *p); sb_str(b, e); }
        else sb_chr(b, (char)*p);
    }
    sb_chr(b, '"');
}

void j_dump(const J *j, Sb *b) {
    if (!j) { sb_str(b, "null"); return; }
    switch (j->t) {
        case J_NULL: sb_str(b, "null"); break;
        case J_BOOL: case J_NUM: sb_str(b, j->s); break;
        case J_STR: dump_str(j->s, b); break;
        default:
            sb_chr(b, j->t == J_OBJ ? '{' : '[');
            for (int i = 0; i < j->n; i++) {
                if (i) sb_chr(b, ',');
                if (j->t == J_OBJ) { dump_str(j->k[i], b); sb_chr(b, ':'); }
                j_dump(j->v[i], b);
            }
            sb_chr(b, j->t == J_OBJ ? '}' : ']');
    }
}

char *j_text(const J *j) {
    Sb b = {0};
    j_dump(j, &b);
    return b.p;
}
