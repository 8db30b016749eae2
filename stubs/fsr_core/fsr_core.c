/*
 * Stand-in for the reader's native core (libfsr_core), which is not in the first commit and
 * which no package serves. Written from core/Core.kt and its callers (App.kt, the service's
 * ReaderService*.kt, Walker, OwnGestures, Speech, Sounds, FullBackup and the More pages), it
 * gives every `external fun` of Core a plain working body:
 *
 *  - the config, gesture tables, pronunciation dictionary, labels, per-app profiles and the
 *    notification history live in one JSON file, the path init() gets, and are written back on
 *    each change;
 *  - speech, focus, clicks, scrolls and actions go back to the Kotlin side through the static
 *    Core.onEffect(code, p1, p2, p3, text), with the effect codes Core declares;
 *  - the node records of Walker, the event records of the batch pump and the touch records of
 *    OwnGestures are read in the byte layouts those classes write.
 *
 * It is deliberately small: navigation walks the node list of the active window in order, and
 * a gesture runs the actions assigned to it.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <pthread.h>
#include <regex.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <ctype.h>

#include "json.h"

#define FN(name) Java_com_bralavan_screenreader_core_Core_##name

/* Effect codes, as in Core.kt. */
enum { SPEAK = 1, STOP = 2, EARCON = 3, FOCUS = 4, CLICK = 5, LONG_CLICK = 6, SCROLL = 7,
       REFRESH = 8, WINDOWS = 9, ACTION = 10, COPY = 11, OCR = 12, APPLY = 15, ASK = 17 };

static pthread_mutex_t mu;
static jclass coreCls;
static jmethodID onEffectId;
static char *cfgPath;
static J *root;          /* {"cfg":{}, "gestures":{}, "dict":[], "labels":[], "profiles":{}, "notifs":[], "next_id":n} */

#define LOCK pthread_mutex_lock(&mu)
#define UNLOCK pthread_mutex_unlock(&mu)

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void)vm; (void)reserved;
    pthread_mutexattr_t a;
    pthread_mutexattr_init(&a);
    /* Effects can call back into the core on the same thread (Core.speechDone). */
    pthread_mutexattr_settype(&a, PTHREAD_MUTEX_RECURSIVE);
    pthread_mutex_init(&mu, &a);
    return JNI_VERSION_1_6;
}

/* ---------------------------------------------------------------- helpers */

static char *jdup(JNIEnv *env, jstring s) {
    if (!s) return strdup("");
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(c ? c : "");
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static jstring jout(JNIEnv *env, const char *s) { return (*env)->NewStringUTF(env, s ? s : ""); }

static jstring jtake(JNIEnv *env, char *s) { jstring r = jout(env, s); free(s); return r; }

/* UTF-16 units as modified UTF-8, the form NewStringUTF takes. */
static void u16(Sb *b, const unsigned short *p, int n) {
    for (int i = 0; i < n; i++) {
        unsigned u = p[i];
        char o[3];
        if (u > 0 && u < 0x80) { o[0] = (char)u; sb_put(b, o, 1); }
        else if (u < 0x800) { o[0] = (char)(0xC0 | (u >> 6)); o[1] = (char)(0x80 | (u & 0x3F)); sb_put(b, o, 2); }
        else { o[0] = (char)(0xE0 | (u >> 12)); o[1] = (char)(0x80 | ((u >> 6) & 0x3F)); o[2] = (char)(0x80 | (u & 0x3F)); sb_put(b, o, 3); }
    }
    sb_put(b, "", 0);
}

static char *fmt_long(long long v) { char b[32]; snprintf(b, sizeof b, "%lld", v); return strdup(b); }

static J *sec(const char *name, int t) {
    J *v = j_get(root, name);
    if (!v || v->t != t) { v = j_new(t); j_set(root, name, v); }
    return v;
}
#define CFG sec("cfg", J_OBJ)

static void save(void) {
    if (!cfgPath) return;
    char *text = j_text(root);
    size_t n = strlen(cfgPath) + 5;
    char *tmp = malloc(n);
    snprintf(tmp, n, "%s.tmp", cfgPath);
    FILE *f = fopen(tmp, "w");
    if (f) {
        fputs(text, f);
        if (fclose(f) == 0) rename(tmp, cfgPath);
    }
    free(tmp);
    free(text);
}

static void effect(JNIEnv *env, int code, long long p1, int p2, int p3, const char *text) {
    if (!coreCls || (*env)->ExceptionCheck(env)) return;
    jstring t = text ? jout(env, text) : NULL;
    (*env)->CallStaticVoidMethod(env, coreCls, onEffectId, code, (jlong)p1, p2, p3, t);
    if (t) (*env)->DeleteLocalRef(env, t);
}

/* ---------------------------------------------------------------- strings */

/* The strings the core speaks, asked for by name (App.pushStrings) and sent back in this order. */
static const char *STRING_KEYS[] = {
    "rd_role_button", "rd_role_checkbox", "rd_role_switch", "rd_role_edit", "rd_role_image",
    "rd_role_slider", "rd_role_heading", "rd_role_link", "rd_checked", "rd_not_checked",
    "rd_selected", "rd_disabled", "rd_no_more", "rd_no_scroll", "rd_not_found", "rd_no_notif",
    "rd_hint_activate", "rd_hint_edit", "rd_deleted", "rd_rate_now", "rd_on", "rd_off",
    /* granularity names, in the order of More.G_NAMES */
    "rd_gran_default", "rd_gran_heading", "rd_gran_control", "rd_gran_word", "rd_gran_char",
    "rd_gran_line", "rd_gran_para", "rd_gran_link", "rd_gran_button", "rd_gran_list",
    "rd_gran_table", "rd_gran_row", "rd_gran_col", "rd_gran_landmark", "rd_gran_rate",
    "rd_gran_punct",
};
enum { S_BUTTON, S_CHECKBOX, S_SWITCH, S_EDIT, S_IMAGE, S_SLIDER, S_HEADING, S_LINK, S_CHECKED,
       S_NOT_CHECKED, S_SELECTED, S_DISABLED, S_NO_MORE, S_NO_SCROLL, S_NOT_FOUND, S_NO_NOTIF,
       S_HINT_ACTIVATE, S_HINT_EDIT, S_DELETED, S_RATE_NOW, S_ON, S_OFF, S_GRAN0 };
#define NKEYS (int)(sizeof STRING_KEYS / sizeof *STRING_KEYS)
static char *strs[NKEYS];

static const char *S(int i) { return strs[i] ? strs[i] : ""; }

/* ---------------------------------------------------------------- config */

/* Values the callers expect when a key was never written (Core.hot(HOT_TTS_EARCONS, true), the
 * notification pages that show reading on). */
static const char *DEFAULTS[][2] = {
    { "sounds_on", "1" }, { "notifications", "1" }, { "notif_read", "full" },
    { "tts_earcons", "1" }, { "key_echo", "chars" },
};

static char curPkg[256];

static const char *cfg_get(const char *key) {
    /* A per-app profile's settings win while its app is in front. */
    J *p = j_get(j_get(sec("profiles", J_OBJ), curPkg), "settings");
    const char *v = j_gets(p, key);
    if (!v) v = j_gets(CFG, key);
    if (v) return v;
    for (size_t i = 0; i < sizeof DEFAULTS / sizeof *DEFAULTS; i++)
        if (!strcmp(DEFAULTS[i][0], key)) return DEFAULTS[i][1];
    return "";
}
static int cfg_flag(const char *key) { return !strcmp(cfg_get(key), "1"); }
static int cfg_int(const char *key, int def) {
    const char *v = cfg_get(key); char *end;
    long n = strtol(v, &end, 10);
    return *v && !*end ? (int)n : def;
}
static void cfg_put(const char *key, const char *value) { j_set(CFG, key, j_str(value)); save(); }

/* ---------------------------------------------------------------- state */

enum { ST_LOCKED = 1, ST_SECURE = 2, ST_DEVICE_LOCKED = 3, ST_CHARGING = 6, ST_MINUTE = 7,
       ST_PKG = 8, ST_HINGE = 10 };
static int state[16];
static float grav[3];
static int screenW, screenH;
static float density = 1;
static int paused, curtain;
static long long speechStart, speechComplete, speechCallback;
static int lastStarted, lastDone, spokenCount, gestureCount;
static char *lastSpoken, *lastQuery, *lastOcr;
static int gran;

/* ---------------------------------------------------------------- speech */

static int is_word(unsigned char c) { return isalnum(c) || c >= 0x80 || c == '_'; }

/* The pronunciation dictionary as the More page writes it: from, the replacement (under "to",
 * or the key the page writes it under), word (default on), case and regex. */
static char *pronounce(const char *text) {
    char *s = strdup(text);
    J *dict = sec("dict", J_ARR);
    for (int i = 0; i < dict->n; i++) {
        J *e = dict->v[i];
        const char *from = j_gets(e, "from");
        const char *to = j_gets(e, "to");
        if (!to) to = j_gets(e, "");
        if (!from || !*from || !to) continue;
        J *w = j_get(e, "word");
        int word = w ? j_truthy(w) : 1, cs = j_truthy(j_get(e, "case"));
        Sb out = {0};
        sb_put(&out, "", 0);
        if (j_truthy(j_get(e, "regex"))) {
            regex_t re;
            if (regcomp(&re, from, REG_EXTENDED | (cs ? 0 : REG_ICASE))) continue;
            const char *p = s;
            regmatch_t m;
            while (*p && !regexec(&re, p, 1, &m, p == s ? 0 : REG_NOTBOL) && m.rm_eo > 0) {
                sb_put(&out, p, m.rm_so);
                sb_str(&out, to);
                p += m.rm_eo;
            }
            sb_str(&out, p);
            regfree(&re);
        } else {
            size_t fl = strlen(from);
            const char *p = s;
            while (*p) {
                int hit = (cs ? !strncmp(p, from, fl) : !strncasecmp(p, from, fl))
                    && (!word || ((p == s || !is_word((unsigned char)p[-1])) && !is_word((unsigned char)p[fl])));
                if (hit) { sb_str(&out, to); p += fl; } else sb_chr(&out, *p++);
            }
        }
        free(s);
        s = out.p;
    }
    return s;
}

static void say(JNIEnv *env, const char *text, int flush) {
    if (!text || !*text) return;
    char *t = pronounce(text);
    free(lastSpoken);
    lastSpoken = strdup(text);
    spokenCount++;
    /* p2 0 flushes, anything else queues (ReaderService.onEffect). */
    effect(env, SPEAK, 0, flush ? 0 : 1, 0, t);
    free(t);
}

/* ---------------------------------------------------------------- nodes */

/* Flag bits as Walker writes them. */
#define F_VISIBLE 1
#define F_CLICK (1 << 1)
#define F_LONG (1 << 2)
#define F_FOCUSABLE (1 << 3)
#define F_CHECKABLE (1 << 4)
#define F_CHECKED (1 << 5)
#define F_SELECTED (1 << 6)
#define F_ENABLED (1 << 7)
#define F_EDITABLE (1 << 8)
#define F_SCROLLABLE (1 << 9)
#define F_HEADING (1 << 10)
#define F_PASSWORD (1 << 11)
#define F_COLLECTION (1 << 17)
#define F_LINK (1 << 27)
#define F_ACTIONABLE (F_CLICK | F_LONG | F_CHECKABLE | F_EDITABLE)

/* Text fields in Walker's order. */
enum { T_CLASS, T_TEXT, T_DESC, T_HINT, T_STATE, T_PANE, T_ROLE, T_ID, NT };

typedef struct {
    int hash, depth, flags, l, t, r, b, row, col, pct, rows, cols;
    char *f[NT];
    int inAction;   /* has an actionable ancestor */
} Node;

typedef struct { int id, n, cap; Node *v; } Win;

#define MAXW 16
static Win wins[MAXW];
static int activeWin = -1;
static long long focusId;
static char *focusDesc;

static long long node_id(int win, int hash) { return ((long long)win << 32) | (unsigned)hash; }

static void win_clear(Win *w);

static Win *win_of(int id, int make) {
    for (int i = 0; i < MAXW; i++) if (wins[i].n && wins[i].id == id) return &wins[i];
    if (!make) return NULL;
    for (int i = 0; i < MAXW; i++) if (!wins[i].n) { wins[i].id = id; return &wins[i]; }
    /* all slots hold windows: the first one gives way */
    win_clear(&wins[0]);
    wins[0].id = id;
    return &wins[0];
}

static void node_free(Node *n) { for (int i = 0; i < NT; i++) free(n->f[i]); }

static void win_clear(Win *w) {
    for (int i = 0; i < w->n; i++) node_free(&w->v[i]);
    w->n = 0;
}

static Node *find(Win *w, int hash, int *at) {
    if (!w) return NULL;
    for (int i = 0; i < w->n; i++) if (w->v[i].hash == hash) { if (at) *at = i; return &w->v[i]; }
    return NULL;
}

/* Reads n records of 12 ints and their text, whose records end in U+001E and fields in U+001F. */
static Node *read_nodes(const int *nb, int n, const unsigned short *ib, int m) {
    Node *v = calloc(n ? n : 1, sizeof(Node));
    int c = 0;
    for (int i = 0; i < n; i++) {
        const int *r = nb + i * 12;
        Node *x = &v[i];
        x->hash = r[0]; x->depth = r[1]; x->flags = r[2];
        x->l = r[3]; x->t = r[4]; x->r = r[5]; x->b = r[6];
        x->row = r[7]; x->col = r[8]; x->pct = r[9]; x->rows = r[10]; x->cols = r[11];
        for (int f = 0; f < NT; f++) {
            int s = c;
            while (c < m && ib[c] != 0x1f && ib[c] != 0x1e) c++;
            Sb b = {0};
            u16(&b, ib + s, c - s);
            x->f[f] = b.p;
            int end = c < m && ib[c] == 0x1e;
            if (c < m) c++;
            if (end) { for (f++; f < NT; f++) x->f[f] = strdup(""); break; }
        }
    }
    return v;
}

static void mark_ancestors(Win *w) {
    int stack[128], sp = 0;   /* depths of actionable ancestors */
    for (int i = 0; i < w->n; i++) {
        Node *x = &w->v[i];
        while (sp && stack[sp - 1] >= x->depth) sp--;
        x->inAction = sp > 0;
        if ((x->flags & F_ACTIONABLE) && sp < 128) stack[sp++] = x->depth;
    }
}

static void put_node(Win *w, Node *x) {
    Node *old = find(w, x->hash, NULL);
    if (old) { node_free(old); *old = *x; return; }
    if (w->n == w->cap) { w->cap = w->cap ? w->cap * 2 : 256; w->v = realloc(w->v, w->cap * sizeof(Node)); }
    w->v[w->n++] = *x;
}

static const char *label_for(Win *w, int i);

static int has_text(const Node *x) { return *x->f[T_TEXT] || *x->f[T_DESC]; }

/* A stop for navigation: visible, and either something to act on or text nothing else says. */
static int is_stop(Win *w, int i) {
    const Node *x = &w->v[i];
    if (!(x->flags & F_VISIBLE)) return 0;
    if (x->flags & F_ACTIONABLE) return 1;
    if ((x->flags & F_FOCUSABLE) && !(x->flags & F_SCROLLABLE)) return 1;
    return (has_text(x) || *label_for(w, i)) && !x->inAction;
}

static int ends_with(const char *s, const char *t) {
    size_t a = strlen(s), b = strlen(t);
    return a >= b && !strcmp(s + a - b, t);
}

static void join(Sb *b, const char *s) {
    if (!s || !*s) return;
    if (b->n) sb_str(b, ", ");
    sb_str(b, s);
}

static char *describe(Win *w, int i) {
    Node *x = &w->v[i];
    Sb b = {0};
    sb_put(&b, "", 0);
    const char *name = label_for(w, i);
    if (!*name) name = *x->f[T_DESC] ? x->f[T_DESC] : x->f[T_TEXT];
    if ((x->flags & F_PASSWORD) && !*x->f[T_DESC]) name = "";
    join(&b, name);
    if (!*name && (x->flags & F_ACTIONABLE)) {
        /* An actionable container is named by the text inside it. */
        for (int k = i + 1, said = 0; k < w->n && w->v[k].depth > x->depth && said < 10; k++) {
            const char *t = *w->v[k].f[T_DESC] ? w->v[k].f[T_DESC] : w->v[k].f[T_TEXT];
            if (*t) { join(&b, t); said++; }
        }
    }
    if (!b.n) join(&b, x->f[T_HINT]);
    const char *c = x->f[T_CLASS];
    if (x->flags & F_HEADING) join(&b, S(S_HEADING));
    if (ends_with(c, "Switch") || ends_with(c, "SwitchCompat")) join(&b, S(S_SWITCH));
    else if (ends_with(c, "CheckBox")) join(&b, S(S_CHECKBOX));
    else if (ends_with(c, "Button")) join(&b, S(S_BUTTON));
    else if (x->flags & F_EDITABLE) join(&b, S(S_EDIT));
    else if (ends_with(c, "SeekBar")) join(&b, S(S_SLIDER));
    else if (ends_with(c, "ImageView") && (x->flags & F_CLICK)) join(&b, S(S_BUTTON));
    else if (ends_with(c, "ImageView")) join(&b, S(S_IMAGE));
    if (x->flags & F_LINK) join(&b, S(S_LINK));
    if (*x->f[T_STATE]) join(&b, x->f[T_STATE]);
    else if (x->flags & F_CHECKABLE) join(&b, S((x->flags & F_CHECKED) ? S_CHECKED : S_NOT_CHECKED));
    if (x->pct >= 0 && !*x->f[T_STATE]) { char p[16]; snprintf(p, sizeof p, "%d%%", x->pct); join(&b, p); }
    if (x->flags & F_SELECTED) join(&b, S(S_SELECTED));
    if (!(x->flags & F_ENABLED)) join(&b, S(S_DISABLED));
    if (cfg_flag("hints")) {
        if (x->flags & F_EDITABLE) join(&b, S(S_HINT_EDIT));
        else if (x->flags & F_CLICK) join(&b, S(S_HINT_ACTIVATE));
    }
    return b.p;
}

/* Focuses node i of window w and says it, unless it is the node already focused. */
static void focus_node(JNIEnv *env, Win *w, int i, int move, int flush) {
    long long id = node_id(w->id, w->v[i].hash);
    char *d = describe(w, i);
    int same = id == focusId && focusDesc && !strcmp(d, focusDesc);
    focusId = id;
    free(focusDesc);
    focusDesc = d;
    activeWin = w->id;
    /* A new item gets its earcon first: focus_action (1) when it can be acted on, else focus (0);
     * p1 0 is the sound channel, not speech. */
    if (!same && cfg_flag("sounds_on"))
        effect(env, EARCON, 0, (w->v[i].flags & F_ACTIONABLE) ? 1 : 0, 0, NULL);
    if (move) effect(env, FOCUS, id, 1, 0, NULL);
    if (!same) say(env, d, flush);
}

static Win *active(void) {
    Win *w = win_of(activeWin, 0);
    if (w) return w;
    for (int i = 0; i < MAXW; i++) if (wins[i].n) return &wins[i];
    return NULL;
}

static int focus_index(Win *w) {
    if (!w || (int)(focusId >> 32) != w->id) return -1;
    int at = -1;
    find(w, (int)focusId, &at);
    return at;
}

/* ---------------------------------------------------------------- labels */

/* A node's key for the label store: its view id, or the nearest ancestor's id and the offset
 * from it ("|#" key form that LabelPlace reads). */
static char *label_key(Win *w, int i) {
    Node *x = &w->v[i];
    if (*x->f[T_ID]) return strdup(x->f[T_ID]);
    int d = x->depth;
    for (int k = i - 1; k >= 0; k--) {
        if (w->v[k].depth >= d) continue;
        d = w->v[k].depth;
        if (*w->v[k].f[T_ID]) {
            char buf[512];
            snprintf(buf, sizeof buf, "%s|#%s/%d", x->f[T_CLASS], w->v[k].f[T_ID], i - k);
            return strdup(buf);
        }
    }
    char buf[512];
    snprintf(buf, sizeof buf, "%s|#/%d", x->f[T_CLASS], i);
    return strdup(buf);
}

static const char *label_for(Win *w, int i) {
    J *labels = sec("labels", J_ARR);
    if (!labels->n) return "";
    char *key = label_key(w, i);
    const char *found = "";
    for (int k = 0; k < labels->n; k++) {
        const char *kk = j_gets(labels->v[k], "key"), *pkg = j_gets(labels->v[k], "pkg");
        if (kk && !strcmp(kk, key) && (!pkg || !*pkg || !strcmp(pkg, curPkg))) {
            const char *l = j_gets(labels->v[k], "label");
            found = l ? l : "";
            break;
        }
    }
    free(key);
    return found;
}

static const char *set_label(long long id, const char *text) {
    Win *w = win_of((int)(id >> 32), 0);
    int at = -1;
    if (!find(w, (int)id, &at)) return "0";
    char *key = label_key(w, at);
    J *labels = sec("labels", J_ARR);
    for (int k = labels->n - 1; k >= 0; k--) {
        const char *kk = j_gets(labels->v[k], "key"), *pkg = j_gets(labels->v[k], "pkg");
        if (kk && !strcmp(kk, key) && pkg && !strcmp(pkg, curPkg)) j_remove(labels, k);
    }
    if (*text) {
        J *e = j_new(J_OBJ);
        j_set(e, "pkg", j_str(curPkg));
        j_set(e, "key", j_str(key));
        j_set(e, "label", j_str(text));
        j_push(labels, e);
    }
    free(key);
    save();
    return "1";
}

/* ---------------------------------------------------------------- navigation */

/* Granularities in More.G_NAMES order; those that pick nodes filter the stops. */
enum { G_DEFAULT, G_HEADING, G_CONTROL, G_WORD, G_CHAR, G_LINE, G_PARA, G_LINK, G_BUTTON,
       G_LIST, G_TABLE, G_ROW, G_COLUMN, G_LANDMARK, G_RATE, G_PUNCT, G_COUNT };

static int matches(const Node *x, int g) {
    switch (g) {
        case G_HEADING: return (x->flags & F_HEADING) != 0;
        case G_CONTROL: return (x->flags & F_ACTIONABLE) != 0;
        case G_LINK: return (x->flags & F_LINK) != 0;
        case G_BUTTON: return ends_with(x->f[T_CLASS], "Button");
        case G_LIST: return (x->flags & F_COLLECTION) != 0;
        case G_TABLE: return (x->flags & F_COLLECTION) && x->cols > 1;
        case G_ROW: return x->col == 0 && x->row >= 0;
        case G_COLUMN: return x->row == 0 && x->col >= 0;
        case G_LANDMARK: return *x->f[T_PANE] != 0;
        default: return 1;
    }
}

static int move_in_text(JNIEnv *env, int dir, int g);

/* Moves dir (+1/-1) from the focus, or from an edge when edge is set, to the next stop. */
static int nav(JNIEnv *env, int dir, int g, int edge) {
    Win *w = active();
    if (!w || !w->n) { say(env, S(S_NO_MORE), 1); return 0; }
    if (g == G_WORD || g == G_CHAR) return move_in_text(env, dir, g);
    int start = edge ? (dir > 0 ? -1 : w->n) : focus_index(w);
    if (start < 0 && !edge && dir < 0) start = w->n;
    for (int pass = 0; pass < 2; pass++) {
        for (int i = start + dir; i >= 0 && i < w->n; i += dir) {
            Node *x = &w->v[i];
            if ((g == G_DEFAULT || g == G_LINE || g == G_PARA || g == G_PUNCT ? is_stop(w, i) : matches(x, g) && (x->flags & F_VISIBLE))) {
                focus_node(env, w, i, 1, 1);
                return 1;
            }
        }
        if (!cfg_flag("nav_wrap")) break;
        start = dir > 0 ? -1 : w->n;
    }
    say(env, S(S_NO_MORE), 1);
    return 0;
}

/* Word and character moves within the focused node's text. */
static int textPos = -1;
static long long textFor;

static int move_in_text(JNIEnv *env, int dir, int g) {
    Win *w = active();
    int at = focus_index(w);
    if (at < 0) return nav(env, dir, G_DEFAULT, 0);
    Node *x = &w->v[at];
    const char *s = *x->f[T_TEXT] ? x->f[T_TEXT] : x->f[T_DESC];
    int n = (int)strlen(s);
    if (textFor != focusId) { textFor = focusId; textPos = dir > 0 ? -1 : n; }
    int p = textPos;
    if (g == G_CHAR) {
        p += dir;
        while (p >= 0 && p < n && ((unsigned char)s[p] & 0xC0) == 0x80) p += dir;   /* UTF-8 continuation */
        if (p < 0 || p >= n) { textFor = 0; return nav(env, dir, G_DEFAULT, 0); }
        int e = p + 1;
        while (e < n && ((unsigned char)s[e] & 0xC0) == 0x80) e++;
        char *c = strndup(s + p, e - p);
        say(env, c, 1);
        free(c);
    } else {
        if (dir > 0) {
            p = p < 0 ? 0 : p;
            while (p < n && is_word((unsigned char)s[p])) p++;
            while (p < n && !is_word((unsigned char)s[p])) p++;
            if (textPos < 0) { p = 0; while (p < n && !is_word((unsigned char)s[p])) p++; }
        } else {
            p = p > n ? n : p;
            while (p > 0 && !is_word((unsigned char)s[p - 1])) p--;
            while (p > 0 && is_word((unsigned char)s[p - 1])) p--;
            if (p == textPos) {
                while (p > 0 && !is_word((unsigned char)s[p - 1])) p--;
                while (p > 0 && is_word((unsigned char)s[p - 1])) p--;
            }
        }
        if (p >= n || (dir < 0 && p == textPos)) { textFor = 0; return nav(env, dir, G_DEFAULT, 0); }
        int e = p;
        while (e < n && is_word((unsigned char)s[e])) e++;
        char *wd = strndup(s + p, e - p);
        say(env, wd, 1);
        free(wd);
    }
    textPos = p;
    return 1;
}

static int gran_enabled(int g) {
    const char *d = cfg_get("rc_disabled");
    while (*d) {
        if (atoi(d) == g) return 0;
        d = strchr(d, ',');
        if (!d) break;
        d++;
    }
    return 1;
}

static void gran_step(JNIEnv *env, int dir) {
    for (int k = 0; k < G_COUNT; k++) {
        gran = (gran + dir + G_COUNT) % G_COUNT;
        if (gran == G_DEFAULT || gran_enabled(gran)) break;
    }
    say(env, S(S_GRAN0 + gran), 1);
}

static void rate_step(JNIEnv *env, int d) {
    int r = cfg_int("speech_rate", 100) + d;
    r = r < 20 ? 20 : r > 400 ? 400 : r;
    char v[16];
    snprintf(v, sizeof v, "%d", r);
    cfg_put("speech_rate", v);
    effect(env, APPLY, 0, 1, 0, NULL);
    char t[128];
    snprintf(t, sizeof t, "%s %d", S(S_RATE_NOW), r);
    say(env, t, 1);
}

static void search(JNIEnv *env, int dir) {
    Win *w = active();
    if (!w || !lastQuery || !*lastQuery) { say(env, S(S_NOT_FOUND), 1); return; }
    int start = focus_index(w);
    if (start < 0) start = dir > 0 ? -1 : w->n;
    for (int i = start + dir; i >= 0 && i < w->n; i += dir) {
        Node *x = &w->v[i];
        if ((x->flags & F_VISIBLE) && (strcasestr(x->f[T_TEXT], lastQuery) || strcasestr(x->f[T_DESC], lastQuery))) {
            focus_node(env, w, i, 1, 1);
            return;
        }
    }
    say(env, S(S_NOT_FOUND), 1);
}

/* ---------------------------------------------------------------- gestures */

/* Index i is the gesture id i + 1 that AccessibilityService reports (1..45), so the first four
 * are the swipes OwnGestures reports as 0..3; the names after 45 have no system id. */
static const char *GESTURES[] = {
    "SR_1_SWIPE_UP", "SR_1_SWIPE_DOWN", "SR_1_SWIPE_LEFT", "SR_1_SWIPE_RIGHT",
    "SR_1_LEFT_RIGHT", "SR_1_RIGHT_LEFT", "SR_1_UP_DOWN", "SR_1_DOWN_UP",
    "SR_1_LEFT_UP", "SR_1_LEFT_DOWN", "SR_1_RIGHT_UP", "SR_1_RIGHT_DOWN",
    "SR_1_UP_LEFT", "SR_1_UP_RIGHT", "SR_1_DOWN_LEFT", "SR_1_DOWN_RIGHT",
    "SR_1_DOUBLE_TAP", "SR_1_DOUBLE_TAP_HOLD",
    "SR_2_TAP", "SR_2_DOUBLE_TAP", "SR_2_TRIPLE_TAP",
    "SR_3_TAP", "SR_3_DOUBLE_TAP", "SR_3_TRIPLE_TAP",
    "SR_2_SWIPE_UP", "SR_2_SWIPE_DOWN", "SR_2_SWIPE_LEFT", "SR_2_SWIPE_RIGHT",
    "SR_3_SWIPE_UP", "SR_3_SWIPE_DOWN", "SR_3_SWIPE_LEFT", "SR_3_SWIPE_RIGHT",
    "SR_4_SWIPE_UP", "SR_4_SWIPE_DOWN", "SR_4_SWIPE_LEFT", "SR_4_SWIPE_RIGHT",
    "SR_4_TAP", "SR_4_DOUBLE_TAP", "SR_4_TRIPLE_TAP",
    "SR_2_DOUBLE_TAP_HOLD", "SR_3_DOUBLE_TAP_HOLD", "SR_4_DOUBLE_TAP_HOLD",
    "SR_2_TRIPLE_TAP_HOLD", "SR_3_TAP_HOLD", "SR_3_TRIPLE_TAP_HOLD",
    "SR_1_TRIPLE_TAP", "SR_1_TRIPLE_TAP_HOLD", "SR_2_TAP_HOLD", "SR_4_TAP_HOLD",
    "SR_4_TRIPLE_TAP_HOLD",
    "SR_1_QUADRUPLE_TAP", "SR_2_QUADRUPLE_TAP", "SR_3_QUADRUPLE_TAP", "SR_4_QUADRUPLE_TAP",
    "SR_1_QUADRUPLE_TAP_HOLD", "SR_2_QUADRUPLE_TAP_HOLD", "SR_3_QUADRUPLE_TAP_HOLD",
    "SR_4_QUADRUPLE_TAP_HOLD",
    /* swipe-and-hold, ids 1001..1016 in the order of ReaderService.HOLD_NAMES */
    "SR_1_SWIPE_UP_HOLD", "SR_1_SWIPE_DOWN_HOLD", "SR_1_SWIPE_LEFT_HOLD", "SR_1_SWIPE_RIGHT_HOLD",
    "SR_1_LEFT_RIGHT_HOLD", "SR_1_RIGHT_LEFT_HOLD", "SR_1_UP_DOWN_HOLD", "SR_1_DOWN_UP_HOLD",
    "SR_1_LEFT_UP_HOLD", "SR_1_LEFT_DOWN_HOLD", "SR_1_RIGHT_UP_HOLD", "SR_1_RIGHT_DOWN_HOLD",
    "SR_1_UP_LEFT_HOLD", "SR_1_UP_RIGHT_HOLD", "SR_1_DOWN_LEFT_HOLD", "SR_1_DOWN_RIGHT_HOLD",
};
#define NG (int)(sizeof GESTURES / sizeof *GESTURES)
#define HOLD0 (NG - 16)

/* Actions a gesture has until the user assigns others, in the catalog's names. */
static const char *DEFAULT_ACTIONS[][2] = {
    { "SR_1_SWIPE_RIGHT", "READER_NEXT" }, { "SR_1_SWIPE_LEFT", "READER_PREV" },
    { "SR_1_SWIPE_DOWN", "READER_GRAN_NEXT" }, { "SR_1_SWIPE_UP", "READER_GRAN_PREV" },
    { "SR_1_DOUBLE_TAP", "READER_ACTIVATE" }, { "SR_1_DOUBLE_TAP_HOLD", "READER_LONG_PRESS" },
    { "SR_1_UP_DOWN", "READER_FIRST" }, { "SR_1_DOWN_UP", "READER_LAST" },
    { "SR_1_DOWN_LEFT", "UI_BACK" }, { "SR_1_UP_LEFT", "UI_HOME" },
    { "SR_1_LEFT_UP", "UI_RECENTS" }, { "SR_1_RIGHT_DOWN", "UI_NOTIFS" },
    { "SR_1_RIGHT_UP", "READER_LOCAL_MENU" }, { "SR_1_LEFT_DOWN", "READER_GLOBAL_MENU" },
    { "SR_2_TAP", "READER_STOP_SPEECH" }, { "SR_2_DOUBLE_TAP", "MEDIA_PLAY_PAUSE" },
    { "SR_3_TAP", "READER_REPEAT" },
};

static int gesture_index(const char *name) {
    for (int i = 0; i < NG; i++) if (!strcmp(GESTURES[i], name)) return i;
    return -1;
}

static const char *gesture_name(int id) {
    if (id >= 1001 && id <= 1016) return GESTURES[HOLD0 + id - 1001];
    return id >= 1 && id <= 45 ? GESTURES[id - 1] : NULL;
}

/* The actions of a gesture: the front app's profile, then the user's, then the default. */
static J *actions_of(const char *name, int withProfile) {
    if (withProfile) {
        J *pg = j_get(j_get(j_get(sec("profiles", J_OBJ), curPkg), "gestures"), name);
        if (pg && pg->t == J_ARR) return j_copy(pg);
    }
    J *g = j_get(sec("gestures", J_OBJ), name);
    if (g && g->t == J_ARR) return j_copy(g);
    J *a = j_new(J_ARR);
    for (size_t i = 0; i < sizeof DEFAULT_ACTIONS / sizeof *DEFAULT_ACTIONS; i++)
        if (!strcmp(DEFAULT_ACTIONS[i][0], name)) {
            J *o = j_new(J_OBJ);
            j_set(o, "type", j_str(DEFAULT_ACTIONS[i][1]));
            j_push(a, o);
        }
    return a;
}

/* ---------------------------------------------------------------- conditions */

static int orientation_is(const char *o) {
    float x = grav[0], y = grav[1], z = grav[2];
    int flat = fabsf(z) > 7.5f;
    if (!strcmp(o, "FLAT_FACE_UP")) return flat && z > 0;
    if (!strcmp(o, "FLAT_FACE_DOWN")) return flat && z < 0;
    if (flat) return 0;
    int portrait = fabsf(y) >= fabsf(x);
    if (!strcmp(o, "PORTRAIT")) return portrait && y > 0;
    if (!strcmp(o, "UPSIDE_DOWN")) return portrait && y < 0;
    if (!strcmp(o, "LANDSCAPE")) return !portrait;
    if (!strcmp(o, "LANDSCAPE_LEFT")) return !portrait && x > 0;
    if (!strcmp(o, "LANDSCAPE_RIGHT")) return !portrait && x < 0;
    return 0;
}

static int cond_holds(const J *c) {
    const char *t = j_gets(c, "type"), *p = j_gets(c, "param");
    if (!t) return 1;
    if (!strcmp(t, "SCREEN_LOCKED")) return state[ST_LOCKED];
    if (!strcmp(t, "SCREEN_UNLOCKED")) return !state[ST_LOCKED];
    if (!strcmp(t, "KEYGUARD_SECURE")) return state[ST_SECURE];
    if (!strcmp(t, "DEVICE_LOCKED")) return state[ST_DEVICE_LOCKED];
    if (!strcmp(t, "CHARGING")) return state[ST_CHARGING];
    if (!strcmp(t, "FOLD_OPEN_FLAT")) return state[ST_HINGE] >= 150;
    if (!strcmp(t, "FOLD_HALF_OPEN")) return state[ST_HINGE] >= 30 && state[ST_HINGE] < 150;
    if (!strcmp(t, "FOLD_CLOSED")) return state[ST_HINGE] < 30;
    if (!strncmp(t, "ORIENTATION_", 12)) return orientation_is(t + 12);
    if (!strcmp(t, "FOREGROUND_APP")) return p && !strcmp(p, curPkg);
    if (!strcmp(t, "TIME_RANGE") && p) {
        int h1, m1, h2, m2;
        if (sscanf(p, "%d:%d-%d:%d", &h1, &m1, &h2, &m2) != 4) return 1;
        int a = h1 * 60 + m1, b = h2 * 60 + m2, now = state[ST_MINUTE];
        return a <= b ? now >= a && now < b : now >= a || now < b;
    }
    return 1;
}

/* An action's "conds", all of which must hold, or any one when "logic" is OR. */
static int conds_hold(const J *a) {
    const J *conds = a && a->t == J_ARR ? a : j_get(a, "conds");
    if (!conds || conds->t != J_ARR || !conds->n) return 1;
    const char *logic = a->t == J_OBJ ? j_gets(a, "logic") : NULL;
    int any = logic && !strcasecmp(logic, "OR");
    for (int i = 0; i < conds->n; i++) {
        int h = cond_holds(conds->v[i]);
        if (any && h) return 1;
        if (!any && !h) return 0;
    }
    return !any;
}

/* ---------------------------------------------------------------- actions */

static void notif_say(JNIEnv *env, const J *e, int full);

static char *menu_items(int local) {
    Sb b = {0};
    sb_put(&b, "", 0);
    if (local) {
        for (int g = 0; g < G_COUNT; g++) if (g == G_DEFAULT || gran_enabled(g)) {
            char t[16]; snprintf(t, sizeof t, "GRAN:%d\n", g); sb_str(&b, t);
        }
        sb_str(&b, "READER_ACTIVATE\nREADER_LONG_PRESS\nREADER_LABEL\nREADER_COPY_FOCUSED\nREADER_SPELL");
    } else {
        sb_str(&b, "READER_SEARCH\nNOTIF_HISTORY\nREADER_READ_TOP\nREADER_SCREEN_SUMMARY\nREADER_OPEN_SETTINGS");
    }
    return b.p;
}

static void read_from(JNIEnv *env, int top) {
    Win *w = active();
    if (!w) return;
    int start = top ? 0 : focus_index(w) + 1, first = 1;
    for (int i = start; i < w->n; i++) if (is_stop(w, i)) {
        if (first) { focus_node(env, w, i, 1, 1); first = 0; continue; }
        char *d = describe(w, i);
        say(env, d, 0);
        free(d);
    }
}

/* Runs one action; the core's own ones here, the rest as an ACTION effect for Actions.run. */
static int run_action(JNIEnv *env, J *a) {
    const char *t = j_gets(a, "type");
    if (!t || !conds_hold(a)) return 0;
    Win *w = active();
    int at = focus_index(w);
    const char *mode = j_gets(a, "mode");
    if (!strcmp(t, "READER_NEXT")) return nav(env, 1, gran, 0);
    if (!strcmp(t, "READER_PREV")) return nav(env, -1, gran, 0);
    if (!strcmp(t, "READER_FIRST")) return nav(env, 1, G_DEFAULT, 1);
    if (!strcmp(t, "READER_LAST")) return nav(env, -1, G_DEFAULT, 1);
    if (!strcmp(t, "READER_NAV")) {
        const char *v = j_gets(a, "value");
        return nav(env, mode && !strcasecmp(mode, "PREV") ? -1 : 1, v ? atoi(v) : G_DEFAULT, 0);
    }
    if (!strcmp(t, "READER_GRAN_NEXT")) { if (gran == G_RATE) rate_step(env, -10); else gran_step(env, 1); return 1; }
    if (!strcmp(t, "READER_GRAN_PREV")) { if (gran == G_RATE) rate_step(env, 10); else gran_step(env, -1); return 1; }
    if (!strcmp(t, "READER_ACTIVATE") || !strcmp(t, "READER_LONG_PRESS")) {
        if (at < 0) return 0;
        effect(env, t[7] == 'A' ? CLICK : LONG_CLICK, focusId, 0, 0, NULL);
        return 1;
    }
    if (!strcmp(t, "READER_SCROLL_FORWARD") || !strcmp(t, "READER_SCROLL_BACKWARD")) {
        if (!w) return 0;
        int k = at;
        /* the focused node's nearest scrollable ancestor, else the first scrollable node */
        for (int d = at >= 0 ? w->v[at].depth + 1 : 0; k >= 0; k--)
            if (w->v[k].depth < d) { d = w->v[k].depth; if (w->v[k].flags & F_SCROLLABLE) break; }
        if (k < 0) for (k = 0; k < w->n && !(w->v[k].flags & F_SCROLLABLE); k++) {}
        if (k >= w->n) { say(env, S(S_NO_SCROLL), 1); return 0; }
        effect(env, SCROLL, node_id(w->id, w->v[k].hash), t[14] == 'F' ? 1 : -1, 0, NULL);
        return 1;
    }
    if (!strcmp(t, "READER_STOP_SPEECH")) { effect(env, STOP, 0, 0, 0, NULL); return 1; }
    if (!strcmp(t, "READER_REPEAT")) { if (lastSpoken) { char *s = strdup(lastSpoken); say(env, s, 1); free(s); } return 1; }
    if (!strcmp(t, "READER_SPELL") || !strcmp(t, "ITEM_SPELL")) {
        if (at < 0) return 0;
        const char *s = *w->v[at].f[T_TEXT] ? w->v[at].f[T_TEXT] : w->v[at].f[T_DESC];
        Sb b = {0};
        sb_put(&b, "", 0);
        for (const char *p = s; *p; p++) {
            if (p != s && ((unsigned char)*p & 0xC0) != 0x80) sb_chr(&b, ' ');
            sb_chr(&b, *p);
        }
        say(env, b.p, 1);
        free(b.p);
        return 1;
    }
    if (!strcmp(t, "READER_COPY_LAST")) { effect(env, COPY, 0, 0, 0, lastSpoken ? lastSpoken : ""); return 1; }
    if (!strcmp(t, "READER_COPY_FOCUSED")) { if (!focusDesc) return 0; effect(env, COPY, 0, 0, 0, focusDesc); return 1; }
    if (!strcmp(t, "READER_READ_TOP")) { read_from(env, 1); return 1; }
    if (!strcmp(t, "READER_READ_NEXT")) { read_from(env, 0); return 1; }
    if (!strcmp(t, "READER_DESCRIBE")) { if (focusDesc) { char *s = strdup(focusDesc); say(env, s, 1); free(s); } return 1; }
    if (!strcmp(t, "READER_LABEL")) {
        if (at < 0) return 0;
        effect(env, ASK, focusId, 1, 0, label_for(w, at));
        return 1;
    }
    if (!strcmp(t, "READER_LOCAL_MENU") || !strcmp(t, "READER_GLOBAL_MENU")) {
        char *items = menu_items(t[7] == 'L');
        effect(env, ASK, focusId, t[7] == 'L' ? 3 : 5, 0, items);
        free(items);
        return 1;
    }
    if (!strcmp(t, "READER_SEARCH")) { effect(env, ASK, focusId, 4, 0, lastQuery ? lastQuery : ""); return 1; }
    if (!strcmp(t, "READER_SEARCH_NEXT")) { search(env, 1); return 1; }
    if (!strcmp(t, "READER_SEARCH_PREV")) { search(env, -1); return 1; }
    if (!strcmp(t, "NOTIF_HISTORY")) { effect(env, ASK, 0, 2, 0, ""); return 1; }
    if (!strcmp(t, "NOTIF_LAST")) {
        J *ns = sec("notifs", J_ARR);
        if (!ns->n) say(env, S(S_NO_NOTIF), 1); else notif_say(env, ns->v[ns->n - 1], 1);
        return 1;
    }
    if (!strcmp(t, "READER_RATE_UP")) { rate_step(env, 10); return 1; }
    if (!strcmp(t, "READER_RATE_DOWN")) { rate_step(env, -10); return 1; }
    if (!strcmp(t, "READER_TOGGLE_SOUNDS")) {
        int on = !cfg_flag("sounds_on");
        cfg_put("sounds_on", on ? "1" : "0");
        effect(env, APPLY, 0, 2, 0, NULL);
        say(env, S(on ? S_ON : S_OFF), 1);
        return 1;
    }
    if (!strcmp(t, "PRACTICE_TOGGLE")) {
        int on = !cfg_flag("practice_mode");
        cfg_put("practice_mode", on ? "1" : "0");
        /* ReaderService.practiceAsk: a negative time starts practice, an empty name ends it */
        effect(env, ASK, on ? -1 : 0, 7, 0, "");
        return 1;
    }
    if (!strcmp(t, "SPEAK_TEXT")) { say(env, j_gets(a, "param"), 1); return 1; }
    /* OCR goes to the service's Ocr: kind 0 reads a region ("l t r b" in 1/100000 of the
     * screen), kind 1 leaves the OCR items. */
    if (!strcmp(t, "READER_OCR_SCREEN")) { effect(env, OCR, 0, 0, 0, "0 0 100000 100000"); return 1; }
    if (!strcmp(t, "READER_OCR_EXIT")) { effect(env, OCR, 0, 1, 0, ""); return 1; }
    if (!strcmp(t, "READER_OCR_FOCUSED")) {
        if (at < 0 || screenW <= 0 || screenH <= 0) return 0;
        Node *x = &w->v[at];
        char r[64];
        snprintf(r, sizeof r, "%lld %lld %lld %lld", x->l * 100000LL / screenW, x->t * 100000LL / screenH,
                 x->r * 100000LL / screenW, x->b * 100000LL / screenH);
        effect(env, OCR, focusId, 0, 0, r);
        return 1;
    }
    char *json = j_text(a);
    effect(env, ACTION, 0, 0, 0, json);
    free(json);
    return 1;
}

static int run_actions(JNIEnv *env, J *list) {
    int ran = 0;
    for (int i = 0; list && list->t == J_ARR && i < list->n; i++) ran |= run_action(env, list->v[i]);
    return ran;
}

static int run_gesture(JNIEnv *env, int id) {
    const char *name = gesture_name(id);
    if (!name) return 0;
    gestureCount++;
    if (cfg_flag("practice_mode")) {
        /* practice: the gesture is reported, not acted on */
        effect(env, ASK, id, 7, 0, name);
        return 1;
    }
    if (paused && id != 17 && id != 18) return 1;
    J *acts = actions_of(name, 1);
    int ran = run_actions(env, acts);
    j_free(acts);
    return ran;
}

/* ---------------------------------------------------------------- notifications */

static void notif_say(JNIEnv *env, const J *e, int full) {
    Sb b = {0};
    sb_put(&b, "", 0);
    join(&b, j_gets(e, "app"));
    join(&b, j_gets(e, "title"));
    if (full) join(&b, j_gets(e, "text"));
    say(env, b.p, 0);
    free(b.p);
}

static const char *notif_add(JNIEnv *env, long long now, const char *data) {
    static char idText[32];
    char *parts[5] = { 0 };
    char *copy = strdup(data ? data : ""), *p = copy;
    for (int i = 0; i < 5; i++) {
        parts[i] = p;
        char *sep = p ? strstr(p, "\x1f") : NULL;
        if (sep) { *sep = 0; p = sep + 1; } else p = NULL;
    }
    const char *pkg = parts[0] ? parts[0] : "", *app = parts[1] ? parts[1] : "";
    const char *title = parts[2] ? parts[2] : "", *text = parts[3] ? parts[3] : "";
    int progress = parts[4] && !strcmp(parts[4], "1");
    J *root_id = j_get(root, "next_id");
    long long id = root_id ? atoll(root_id->s) : 1;
    char *next = fmt_long(id + 1);
    J *nj = j_new(J_NUM); nj->s = next;
    j_set(root, "next_id", nj);

    J *ns = sec("notifs", J_ARR);
    /* a progress notification updating in place replaces its last entry */
    if (progress && ns->n) {
        J *last = ns->v[ns->n - 1];
        const char *lp = j_gets(last, "pkg"), *lt = j_gets(last, "title");
        if (lp && lt && !strcmp(lp, pkg) && !strcmp(lt, title)) j_remove(ns, ns->n - 1);
    }
    J *e = j_new(J_OBJ);
    J *idj = j_new(J_NUM); idj->s = fmt_long(id); j_set(e, "id", idj);
    J *tj = j_new(J_NUM); tj->s = fmt_long(now); j_set(e, "t", tj);
    j_set(e, "pkg", j_str(pkg));
    j_set(e, "app", j_str(app));
    j_set(e, "title", j_str(title));
    j_set(e, "text", j_str(text));
    j_push(ns, e);
    while (ns->n > 50) j_remove(ns, 0);
    save();

    /* Reading: off unless enabled; per-app mode from notif_apps, else notif_read. */
    const char *mode = cfg_get("notif_read");
    J *apps = j_parse(cfg_get("notif_apps"));
    const char *appMode = j_gets(apps, pkg);
    if (appMode && *appMode) mode = appMode;
    int speak = cfg_flag("notifications") && !progress && strcmp(mode, "off") && strcmp(mode, "silent")
        && (!state[ST_LOCKED] || cfg_flag("notif_locked"));
    if (speak) notif_say(env, e, strcmp(mode, "title") != 0);
    j_free(apps);
    free(copy);
    snprintf(idText, sizeof idText, "%lld", id);
    return idText;
}

/* ---------------------------------------------------------------- touch */

/* OwnGestures' own recognizer: one finger, swipes and taps. Replies are packed as OwnGestures
 * reads them: tag in bits 0..7, and a tick delay in the upper 32 bits, or for tag 5 x and y in
 * bits 32..47 and 48..63, or for tag 6 the gesture index in bits 8..15. */
static struct { int down, moved, exploring, pointers; float x0, y0, x, y; long long t0, lastTap; } tc;

static long long touch_event(int action, long long t, float x, float y, int n) {
    float slop = 8 * density, swipe = 40 * density;
    switch (action) {
        case 0: /* DOWN */
            tc.down = 1; tc.moved = 0; tc.exploring = 0; tc.pointers = 1;
            tc.x0 = tc.x = x; tc.y0 = tc.y = y; tc.t0 = t;
            return 0 | (150LL << 32);
        case 5: /* POINTER_DOWN: more fingers go to the system */
            tc.pointers = n; tc.down = 0;
            return 4;
        case 2: /* MOVE */
            if (!tc.down) return 0;
            tc.x = x; tc.y = y;
            if (fabsf(x - tc.x0) > slop || fabsf(y - tc.y0) > slop) tc.moved = 1;
            return 0;
        case 1: { /* UP */
            if (!tc.down) return 0;
            tc.down = 0;
            float dx = x - tc.x0, dy = y - tc.y0;
            if (tc.exploring) return 0;
            if (tc.moved && (fabsf(dx) > swipe || fabsf(dy) > swipe) && t - tc.t0 < 1000) {
                int d = fabsf(dx) > fabsf(dy) ? (dx > 0 ? 3 : 2) : (dy > 0 ? 1 : 0);
                return 6 | ((long long)d << 8);
            }
            if (tc.moved) return 0;
            if (tc.lastTap && t - tc.lastTap < 300) { tc.lastTap = 0; return 2; }
            tc.lastTap = t;
            return 5 | ((long long)((int)x & 0xFFFF) << 32) | ((long long)((int)y & 0xFFFF) << 48);
        }
        case 3: /* CANCEL */
            tc.down = 0;
            return 0;
    }
    return 0;
}

/* ================================================================ JNI */

JNIEXPORT jboolean JNICALL FN(init)(JNIEnv *env, jclass cls, jstring path) {
    LOCK;
    if (!coreCls) {
        coreCls = (*env)->NewGlobalRef(env, cls);
        onEffectId = (*env)->GetStaticMethodID(env, cls, "onEffect", "(IJIILjava/lang/String;)V");
    }
    free(cfgPath);
    cfgPath = jdup(env, path);
    j_free(root);
    root = NULL;
    FILE *f = fopen(cfgPath, "r");
    if (f) {
        Sb b = {0};
        char buf[8192];
        size_t n;
        while ((n = fread(buf, 1, sizeof buf, f)) > 0) sb_put(&b, buf, n);
        fclose(f);
        root = j_parse(b.p);
        free(b.p);
    }
    if (!root || root->t != J_OBJ) { j_free(root); root = j_new(J_OBJ); }
    for (int i = 0; i < MAXW; i++) win_clear(&wins[i]);
    focusId = 0;
    int ok = onEffectId != NULL;
    UNLOCK;
    return ok;
}

JNIEXPORT jstring JNICALL FN(cfgGet)(JNIEnv *env, jclass cls, jstring key) {
    LOCK;
    char *k = jdup(env, key);
    jstring r = jout(env, cfg_get(k));
    free(k);
    UNLOCK;
    return r;
}

JNIEXPORT void JNICALL FN(cfgSet)(JNIEnv *env, jclass cls, jstring key, jstring value) {
    LOCK;
    char *k = jdup(env, key), *v = jdup(env, value);
    cfg_put(k, v);
    free(k); free(v);
    UNLOCK;
}

JNIEXPORT jstring JNICALL FN(cfgExport)(JNIEnv *env, jclass cls) {
    LOCK;
    jstring r = jtake(env, j_text(CFG));
    UNLOCK;
    return r;
}

/* Merges a JSON object of settings; values that are not strings are kept as their JSON text. */
JNIEXPORT jboolean JNICALL FN(cfgImport)(JNIEnv *env, jclass cls, jstring json) {
    LOCK;
    char *s = jdup(env, json);
    J *o = j_parse(s);
    int ok = o && o->t == J_OBJ;
    if (ok) {
        for (int i = 0; i < o->n; i++) {
            J *v = o->v[i];
            if (v->t == J_STR) j_set(CFG, o->k[i], j_str(v->s));
            else { char *t = j_text(v); j_set(CFG, o->k[i], j_str(v->t == J_BOOL ? (!strcmp(t, "true") ? "1" : "0") : t)); free(t); }
        }
        save();
    }
    j_free(o); free(s);
    UNLOCK;
    return ok;
}

JNIEXPORT jstring JNICALL FN(stringKeys)(JNIEnv *env, jclass cls) {
    Sb b = {0};
    for (int i = 0; i < NKEYS; i++) { if (i) sb_chr(&b, '\n'); sb_str(&b, STRING_KEYS[i]); }
    return jtake(env, b.p);
}

JNIEXPORT void JNICALL FN(setStrings)(JNIEnv *env, jclass cls, jstring tsv) {
    LOCK;
    char *s = jdup(env, tsv), *p = s;
    for (int i = 0; i < NKEYS; i++) {
        free(strs[i]);
        strs[i] = NULL;
        if (!p) continue;
        char *sep = strstr(p, "\x1e");
        if (sep) *sep = 0;
        strs[i] = strdup(p);
        p = sep ? sep + 1 : NULL;
    }
    free(s);
    UNLOCK;
}

/* No earcon kind is silent unless the user picks silence for it. */
JNIEXPORT jboolean JNICALL FN(silentByDefault)(JNIEnv *env, jclass cls, jint id) { return JNI_FALSE; }

/* No early prediction: "" and -1 tell ReaderService to wait for the gesture's own result. */
JNIEXPORT jstring JNICALL FN(predictSpeak)(JNIEnv *env, jclass cls, jint id) { return jout(env, ""); }
JNIEXPORT jint JNICALL FN(predictEarcon)(JNIEnv *env, jclass cls, jint id) { return -1; }

/* Sensors matter only when an assigned action has an orientation or fold condition. */
JNIEXPORT jboolean JNICALL FN(usesSensors)(JNIEnv *env, jclass cls) {
    LOCK;
    char *g = j_text(sec("gestures", J_OBJ)), *p = j_text(sec("profiles", J_OBJ));
    int uses = strstr(g, "\"ORIENTATION_") || strstr(g, "\"FOLD_") || strstr(p, "\"ORIENTATION_") || strstr(p, "\"FOLD_");
    free(g); free(p);
    UNLOCK;
    return uses;
}

JNIEXPORT void JNICALL FN(gravity)(JNIEnv *env, jclass cls, jfloat x, jfloat y, jfloat z) {
    LOCK; grav[0] = x; grav[1] = y; grav[2] = z; UNLOCK;
}

JNIEXPORT jint JNICALL FN(hotCfg)(JNIEnv *env, jclass cls) {
    LOCK;
    int h = (cfg_flag("practice_mode") ? 1 : 0) | (cfg_flag("sound_low_latency") ? 0 : 2)
        | (cfg_flag("tts_earcons") ? 4 : 0) | (paused ? 8 : 0);
    UNLOCK;
    return h;
}

/* A short sine tone per earcon kind, as a 16-bit mono WAV. */
JNIEXPORT jbyteArray JNICALL FN(toneWav)(JNIEnv *env, jclass cls, jint kind) {
    const int rate = 22050, n = rate * 70 / 1000, fade = rate * 5 / 1000;
    const double freq = 440.0 * pow(2.0, ((kind % 24) - 6) / 12.0);
    int size = 44 + n * 2;
    unsigned char *w = calloc(size, 1);
    #define LE32(o, v) do { unsigned u_ = (unsigned)(v); w[o] = u_; w[o+1] = u_ >> 8; w[o+2] = u_ >> 16; w[o+3] = u_ >> 24; } while (0)
    #define LE16(o, v) do { unsigned u_ = (unsigned)(v); w[o] = u_; w[o+1] = u_ >> 8; } while (0)
    memcpy(w, "RIFF", 4); LE32(4, size - 8); memcpy(w + 8, "WAVEfmt ", 8);
    LE32(16, 16); LE16(20, 1); LE16(22, 1); LE32(24, rate); LE32(28, rate * 2); LE16(32, 2); LE16(34, 16);
    memcpy(w + 36, "data", 4); LE32(40, n * 2);
    for (int i = 0; i < n; i++) {
        double env_ = i < fade ? (double)i / fade : i > n - fade ? (double)(n - i) / fade : 1.0;
        int s = (int)(sin(2 * M_PI * freq * i / rate) * 12000 * env_);
        LE16(44 + i * 2, (unsigned short)(short)s);
    }
    jbyteArray r = (*env)->NewByteArray(env, size);
    (*env)->SetByteArrayRegion(env, r, 0, size, (const jbyte *)w);
    free(w);
    return r;
}

JNIEXPORT void JNICALL FN(announce)(JNIEnv *env, jclass cls, jstring text) {
    LOCK;
    char *t = jdup(env, text);
    say(env, t, 0);
    free(t);
    UNLOCK;
}

JNIEXPORT void JNICALL FN(setScreen)(JNIEnv *env, jclass cls, jint w, jint h) { LOCK; screenW = w; screenH = h; UNLOCK; }

/* A text change, as ReaderService passes it: password, text before, text now, the change's
 * start, added and removed counts (UTF-16 units). Echoes the typed or deleted text. */
JNIEXPORT void JNICALL FN(text)(JNIEnv *env, jclass cls, jboolean password, jstring before, jstring now,
                                jint from, jint added, jint removed) {
    LOCK;
    const char *echo = cfg_get("key_echo");
    if (!password && strcmp(echo, "off")) {
        jstring src = added > 0 ? now : before;
        int count = added > 0 ? added : removed;
        if (src && count > 0 && from >= 0 && from + count <= (*env)->GetStringLength(env, src)) {
            jchar *u = malloc(count * sizeof(jchar));
            (*env)->GetStringRegion(env, src, from, count, u);
            Sb b = {0};
            u16(&b, (const unsigned short *)u, count);
            free(u);
            if (added > 0) {
                /* chars: the typed text; words: only when a word ends */
                int wordEnd = count == 1 && !is_word((unsigned char)b.p[0]);
                if (strcmp(echo, "words") || wordEnd) say(env, b.p, 1);
            } else {
                Sb d = {0};
                sb_put(&d, "", 0);
                join(&d, b.p);
                join(&d, S(S_DELETED));
                say(env, d.p, 1);
                free(d.p);
            }
            free(b.p);
        }
    }
    UNLOCK;
}

JNIEXPORT jlong JNICALL FN(touch)(JNIEnv *env, jclass cls, jobject buf) {
    const unsigned char *b = (*env)->GetDirectBufferAddress(env, buf);
    if (!b) return 0;
    int action, n, xi, yi;
    unsigned lo, hi;
    memcpy(&action, b, 4); memcpy(&n, b + 8, 4); memcpy(&lo, b + 12, 4); memcpy(&hi, b + 16, 4);
    memcpy(&xi, b + 24, 4); memcpy(&yi, b + 28, 4);
    float x, y;
    memcpy(&x, &xi, 4); memcpy(&y, &yi, 4);
    LOCK;
    long long r = touch_event(action, ((long long)hi << 32) | lo, x, y, n);
    UNLOCK;
    return r;
}

JNIEXPORT void JNICALL FN(touchCommit)(JNIEnv *env, jclass cls, jint code) {
    LOCK; run_gesture(env, code + 1); UNLOCK;
}

JNIEXPORT void JNICALL FN(touchSetup)(JNIEnv *env, jclass cls, jfloat d) { LOCK; density = d > 0 ? d : 1; UNLOCK; }

/* A finger held still past the first tick explores by touch. */
JNIEXPORT jlong JNICALL FN(touchTick)(JNIEnv *env, jclass cls, jlong now) {
    LOCK;
    long long r = 0;
    if (tc.down && !tc.moved && !tc.exploring) { tc.exploring = 1; r = 1; }
    UNLOCK;
    return r;
}

JNIEXPORT jboolean JNICALL FN(gesture)(JNIEnv *env, jclass cls, jint code) {
    LOCK;
    int r = run_gesture(env, code);
    UNLOCK;
    return r;
}

JNIEXPORT jstring JNICALL FN(gestureNames)(JNIEnv *env, jclass cls) {
    Sb b = {0};
    for (int i = 0; i < NG; i++) { if (i) sb_chr(&b, '\n'); sb_str(&b, GESTURES[i]); }
    return jtake(env, b.p);
}

JNIEXPORT jstring JNICALL FN(gestureActions)(JNIEnv *env, jclass cls, jstring name) {
    LOCK;
    char *n = jdup(env, name);
    J *a = actions_of(n, 0);
    jstring r = jtake(env, j_text(a));
    j_free(a); free(n);
    UNLOCK;
    return r;
}

JNIEXPORT jboolean JNICALL FN(setGestureActions)(JNIEnv *env, jclass cls, jstring name, jstring json) {
    LOCK;
    char *n = jdup(env, name), *s = jdup(env, json);
    J *a = j_parse(s);
    int ok = a && a->t == J_ARR && gesture_index(n) >= 0;
    if (ok) { j_set(sec("gestures", J_OBJ), n, a); save(); } else j_free(a);
    free(n); free(s);
    UNLOCK;
    return ok;
}

JNIEXPORT void JNICALL FN(resetGesture)(JNIEnv *env, jclass cls, jstring name) {
    LOCK;
    char *n = jdup(env, name);
    j_del(sec("gestures", J_OBJ), n);
    save();
    free(n);
    UNLOCK;
}

/* Double-tap window (ms) in the low half, the swipe distance (px) in the high half. */
JNIEXPORT jlong JNICALL FN(gestTiming)(JNIEnv *env, jclass cls) {
    LOCK;
    long long r = 300 | ((long long)(int)(40 * density) << 32);
    UNLOCK;
    return r;
}

/* Gestures with at least one action, for one to four fingers. */
JNIEXPORT jintArray JNICALL FN(assignedCounts)(JNIEnv *env, jclass cls) {
    jint c[4] = { 0 };
    LOCK;
    for (int i = 0; i < NG; i++) {
        J *a = actions_of(GESTURES[i], 0);
        if (a->n) c[GESTURES[i][3] - '1']++;
        j_free(a);
    }
    UNLOCK;
    jintArray r = (*env)->NewIntArray(env, 4);
    (*env)->SetIntArrayRegion(env, r, 0, 4, c);
    return r;
}

/* Node records from Walker: kind 0 a window's walk (a whole one when complete, else a subtree),
 * 1 the node under the finger, 2 a node that took focus, 3 a node that changed. */
JNIEXPORT void JNICALL FN(nodes)(JNIEnv *env, jclass cls, jint kind, jint winId, jboolean complete,
                                 jobject nodeWords, jint n, jobject infoWords, jint m) {
    const int *nb = (*env)->GetDirectBufferAddress(env, nodeWords);
    const unsigned short *ib = (*env)->GetDirectBufferAddress(env, infoWords);
    if (!nb || !ib || n <= 0) return;
    LOCK;
    Node *v = read_nodes(nb, n, ib, m);
    Win *w = win_of(winId, 1);
    if (kind == 0 && complete) win_clear(w);
    for (int i = 0; i < n; i++) put_node(w, &v[i]);
    free(v);
    mark_ancestors(w);
    if (kind == 0 && activeWin < 0) activeWin = winId;
    int at = -1;
    find(w, nb[0], &at);
    if (at >= 0 && (kind == 1 || kind == 2)) focus_node(env, w, at, kind == 1, 1);
    else if (at >= 0 && kind == 3 && node_id(winId, nb[0]) == focusId) focus_node(env, w, at, 0, 1);
    UNLOCK;
}

JNIEXPORT void JNICALL FN(speak)(JNIEnv *env, jclass cls, jstring text, jboolean interrupt, jboolean assertive) {
    LOCK;
    char *t = jdup(env, text);
    say(env, t, interrupt);
    free(t);
    UNLOCK;
}

JNIEXPORT void JNICALL FN(speechTiming)(JNIEnv *env, jclass cls, jlong cb, jlong start, jlong done) {
    LOCK; speechCallback = cb; speechStart = start; speechComplete = done; UNLOCK;
}
JNIEXPORT void JNICALL FN(speechStarted)(JNIEnv *env, jclass cls, jint id) { LOCK; lastStarted = id; UNLOCK; }
JNIEXPORT void JNICALL FN(speechDone)(JNIEnv *env, jclass cls, jint id) { LOCK; lastDone = id; UNLOCK; }

/* The window list: nine ints a window (id, type, layer, active, focused, bounds) and titles
 * split by U+001E. The active window is walked whole and, when newly active and asked for,
 * announced. */
JNIEXPORT void JNICALL FN(windows)(JNIEnv *env, jclass cls, jintArray appKinds, jstring titles) {
    jsize len = (*env)->GetArrayLength(env, appKinds);
    jint *v = (*env)->GetIntArrayElements(env, appKinds, NULL);
    char *t = jdup(env, titles);
    LOCK;
    int act = -1, idx = -1;
    for (int i = 0; i + 9 <= len; i += 9) if (v[i + 3]) { act = v[i]; idx = i / 9; break; }
    for (int i = 0; i < MAXW; i++) {
        if (!wins[i].n) continue;
        int present = 0;
        for (int k = 0; k + 9 <= len; k += 9) if (v[k] == wins[i].id) present = 1;
        if (!present) win_clear(&wins[i]);
    }
    if (act >= 0) effect(env, REFRESH, 0, act, 0, NULL);
    if (act >= 0 && act != activeWin) {
        activeWin = act;
        if (cfg_flag("announce_windows")) {
            char *p = t;
            for (int k = 0; k < idx && p; k++) { p = strstr(p, "\x1e"); if (p) p++; }
            if (p) { char *e = strstr(p, "\x1e"); if (e) *e = 0; say(env, p, 1); }
        }
    }
    UNLOCK;
    free(t);
    (*env)->ReleaseIntArrayElements(env, appKinds, v, JNI_ABORT);
}

/* Device state from DeviceState and ReaderService: 1 locked, 2 secure, 3 device locked,
 * 6 charging, 7 minute of day, 8 the package in front (text), 10 hinge angle. */
JNIEXPORT void JNICALL FN(setState)(JNIEnv *env, jclass cls, jint kind, jint v, jstring s) {
    LOCK;
    if (kind >= 0 && kind < 16) state[kind] = v;
    if (kind == ST_PKG) {
        char *p = jdup(env, s);
        snprintf(curPkg, sizeof curPkg, "%s", p);
        free(p);
        /* a profile with its own settings re-applies speech and sounds */
        J *st = j_get(j_get(sec("profiles", J_OBJ), curPkg), "settings");
        if (st && st->n) { effect(env, APPLY, 0, 1, 0, NULL); effect(env, APPLY, 0, 2, 0, NULL); }
    }
    UNLOCK;
}

/* A content change under a known node: walk that subtree again. */
JNIEXPORT void JNICALL FN(content)(JNIEnv *env, jclass cls, jint win, jint hash, jlong at) {
    LOCK;
    effect(env, REFRESH, 0, win, find(win_of(win, 0), hash, NULL) ? hash : 0, NULL);
    UNLOCK;
}

/* Purpose of an event (ReaderService.decide): 1 hover, 2 focus, 3 node update, 4 window state,
 * 5 text, 6 notification, 7 announcement, 11 content change, 0 nothing. */
static int purpose(int type) {
    switch (type) {
        case 128: return 1;          /* VIEW_HOVER_ENTER */
        case 32768: case 8: return 2; /* VIEW_ACCESSIBILITY_FOCUSED, VIEW_FOCUSED */
        case 1: case 4: return 3;     /* VIEW_CLICKED, VIEW_SELECTED */
        case 32: return 4;            /* WINDOW_STATE_CHANGED */
        case 16: return 5;            /* VIEW_TEXT_CHANGED */
        case 64: return 6;            /* NOTIFICATION_STATE_CHANGED */
        case 16384: return 7;         /* ANNOUNCEMENT */
        case 2048: case 4096: return 11; /* WINDOW_CONTENT_CHANGED, VIEW_SCROLLED */
    }
    return 0;
}

static struct { int type, win, hash; long long t; } lastEv;

/* Drops a repeat of the same event for the same content within 100 ms. */
JNIEXPORT jint JNICALL FN(filter)(JNIEnv *env, jclass cls, jint type, jint win, jint hash, jint changes, jlong time) {
    LOCK;
    int repeat = lastEv.type == type && lastEv.win == win && lastEv.hash == hash && time - lastEv.t < 100;
    lastEv.type = type; lastEv.win = win; lastEv.hash = hash; lastEv.t = time;
    int p = repeat ? 0 : purpose(type);
    UNLOCK;
    return p;
}

/* Batched records of 32 bytes (type, window, hash, change types, time lo/hi); writes the
 * purpose at offset 24. A window change (WINDOW_STATE_CHANGED, WINDOWS_CHANGED) asks for the
 * window list. */
JNIEXPORT void JNICALL FN(filterBatch)(JNIEnv *env, jclass cls, jobject data, jint n) {
    int *b = (*env)->GetDirectBufferAddress(env, data);
    if (!b) return;
    int windows = 0;
    for (int i = 0; i < n; i++) {
        b[i * 8 + 6] = purpose(b[i * 8]);
        if (b[i * 8] == 32 || b[i * 8] == 4194304) windows = 1;
    }
    if (windows) effect(env, WINDOWS, 0, 0, 0, NULL);
}

JNIEXPORT jboolean JNICALL FN(run)(JNIEnv *env, jclass cls, jstring line, jboolean silent) {
    LOCK;
    char *s = jdup(env, line);
    J *a = j_parse(s);
    int ok = a && a->t == J_OBJ && run_action(env, a);
    j_free(a); free(s);
    UNLOCK;
    return ok;
}

JNIEXPORT jboolean JNICALL FN(runNamed)(JNIEnv *env, jclass cls, jstring name) {
    LOCK;
    J *a = j_new(J_OBJ);
    char *n = jdup(env, name);
    j_set(a, "type", j_str(n));
    int ok = run_action(env, a);
    j_free(a); free(n);
    UNLOCK;
    return ok;
}

JNIEXPORT jboolean JNICALL FN(evalConds)(JNIEnv *env, jclass cls, jstring conds) {
    LOCK;
    char *s = jdup(env, conds);
    J *c = j_parse(s);
    int ok = !*s || conds_hold(c);
    j_free(c); free(s);
    UNLOCK;
    return ok;
}

static const char *STORES[] = { "cfg", "gestures", "dict", "labels", "profiles" };

/* The backup FullBackup writes: the core's stores, the app's preferences and a stamp. */
JNIEXPORT jstring JNICALL FN(backupMake)(JNIEnv *env, jclass cls, jstring prefs, jstring version, jlong now) {
    LOCK;
    char *p = jdup(env, prefs), *v = jdup(env, version);
    J *b = j_new(J_OBJ);
    j_set(b, "format", j_str("fsr-backup"));
    j_set(b, "version", j_str(v));
    J *t = j_new(J_NUM); t->s = fmt_long(now); j_set(b, "time", t);
    J *core = j_new(J_OBJ);
    for (size_t i = 0; i < sizeof STORES / sizeof *STORES; i++) {
        J *s = j_get(root, STORES[i]);
        if (s) j_set(core, STORES[i], j_copy(s));
    }
    j_set(b, "core", core);
    J *pj = j_parse(p);
    j_set(b, "prefs", pj ? pj : j_new(J_OBJ));
    jstring r = jtake(env, j_text(b));
    j_free(b); free(p); free(v);
    UNLOCK;
    return r;
}

/* Puts a backup's stores back and answers its preferences, or "" when it is not a backup. */
JNIEXPORT jstring JNICALL FN(backupRestore)(JNIEnv *env, jclass cls, jstring json) {
    LOCK;
    char *s = jdup(env, json);
    J *b = j_parse(s);
    J *core = j_get(b, "core");
    char *out = NULL;
    if (core && core->t == J_OBJ) {
        for (size_t i = 0; i < sizeof STORES / sizeof *STORES; i++) {
            J *st = j_get(core, STORES[i]);
            if (st) j_set(root, STORES[i], j_copy(st));
        }
        save();
        J *p = j_get(b, "prefs");
        out = p ? j_text(p) : strdup("{}");
    }
    j_free(b); free(s);
    jstring r = jtake(env, out ? out : strdup(""));
    UNLOCK;
    return r;
}

JNIEXPORT jstring JNICALL FN(stats)(JNIEnv *env, jclass cls) {
    LOCK;
    char buf[512];
    snprintf(buf, sizeof buf,
             "{\"spoken\":%d,\"gestures\":%d,\"speech_started\":%d,\"speech_done\":%d,"
             "\"speech_callback_ms\":%lld,\"speech_start_ms\":%lld,\"speech_complete_ms\":%lld,"
             "\"screen\":\"%dx%d\",\"granularity\":%d}",
             spokenCount, gestureCount, lastStarted, lastDone, speechCallback, speechStart, speechComplete,
             screenW, screenH, gran);
    UNLOCK;
    return jout(env, buf);
}

/* ---------------------------------------------------------------- ev() */

static char *split2(char *s, char sep) {
    char *p = strchr(s, sep);
    if (!p) return NULL;
    *p = 0;
    return p + 1;
}

JNIEXPORT jstring JNICALL FN(ev)(JNIEnv *env, jclass cls, jint code, jlong a, jint b, jstring data) {
    LOCK;
    char *d = jdup(env, data);
    char *out = NULL;
    J *profiles = sec("profiles", J_OBJ);
    switch (code) {
        case 1: /* EV_WEB_NAV_FAILED */
            say(env, S(S_NOT_FOUND), 1);
            break;
        case 2: /* EV_PRON_GET */
            out = j_text(sec("dict", J_ARR));
            break;
        case 3: { /* EV_PRON_SET: the whole list */
            J *l = j_parse(d);
            if (l && l->t == J_ARR) { j_set(root, "dict", l); save(); out = fmt_long(l->n); }
            else { j_free(l); out = strdup("0"); }
            break;
        }
        case 4: /* EV_PRON_TEST */
            out = pronounce(d);
            break;
        case 5: { /* EV_PROFILE_GET: the package's profile, "" when it has none */
            J *p = j_get(profiles, d);
            out = p ? j_text(p) : strdup("");
            break;
        }
        case 6: { /* EV_PROFILE_SET: "pkg\n{json}"; no JSON deletes the profile */
            char *json = split2(d, '\n');
            J *p = json && *json ? j_parse(json) : NULL;
            if (p && p->t == J_OBJ) j_set(profiles, d, p); else { j_free(p); j_del(profiles, d); }
            save();
            out = strdup("1");
            break;
        }
        case 7: { /* EV_PROFILE_LIST */
            Sb s = {0};
            sb_put(&s, "", 0);
            for (int i = 0; i < profiles->n; i++) { if (i) sb_chr(&s, '\n'); sb_str(&s, profiles->k[i]); }
            out = s.p;
            break;
        }
        case 8: /* EV_LABEL_SET: a = node id */
            out = strdup(set_label(a, d));
            break;
        case 9: { /* EV_LABELS_GET */
            J *o = j_new(J_OBJ);
            j_set(o, "labels", j_copy(sec("labels", J_ARR)));
            out = j_text(o);
            j_free(o);
            break;
        }
        case 10: { /* EV_LABELS_SET: {"labels":[...]}, answers the count kept */
            J *o = j_parse(d);
            J *l = j_get(o, "labels");
            if (l && l->t == J_ARR) {
                J *kept = j_new(J_ARR);
                for (int i = 0; i < l->n; i++)
                    if (j_gets(l->v[i], "key") && j_gets(l->v[i], "label")) j_push(kept, j_copy(l->v[i]));
                out = fmt_long(kept->n);
                j_set(root, "labels", kept);
                save();
            } else out = strdup("0");
            j_free(o);
            break;
        }
        case 11: /* EV_NOTIF: a = time, data = pkg, app, title, text, progress */
            out = strdup(notif_add(env, a, d));
            break;
        case 12: { /* EV_NOTIF_LIST, newest first */
            J *ns = sec("notifs", J_ARR), *l = j_new(J_ARR);
            for (int i = ns->n - 1; i >= 0; i--) j_push(l, j_copy(ns->v[i]));
            out = j_text(l);
            j_free(l);
            break;
        }
        case 13: /* EV_NOTIF_CLEAR */
            j_set(root, "notifs", j_new(J_ARR));
            save();
            break;
        case 14: { /* EV_NOTIF_READ: by id, or the text given */
            J *ns = sec("notifs", J_ARR);
            int found = 0;
            for (int i = 0; i < ns->n && a; i++) {
                const char *id = j_gets(ns->v[i], "id");
                if (id && atoll(id) == a) { notif_say(env, ns->v[i], 1); found = 1; }
            }
            if (!found && *d) say(env, d, 1);
            out = strdup(found || *d ? "1" : "");
            break;
        }
        case 15: /* EV_SEL: selection in a text field; nothing to say for a bare cursor */
            break;
        case 16: /* EV_MENU_RUN: a menu item, "GRAN:n" or an action name */
            if (!strncmp(d, "GRAN:", 5)) {
                int g = atoi(d + 5);
                if (g >= 0 && g < G_COUNT) { gran = g; say(env, S(S_GRAN0 + g), 1); }
            } else {
                J *o = j_new(J_OBJ);
                j_set(o, "type", j_str(d));
                run_action(env, o);
                j_free(o);
            }
            break;
        case 17: /* EV_SEARCH */
            free(lastQuery);
            lastQuery = strdup(d);
            search(env, b ? 1 : -1);
            break;
        case 18: { /* EV_SCROLL_RESULT: a = the scrolled node, b = 1 once it is walked again */
            if (!b) { say(env, S(S_NO_SCROLL), 1); break; }
            /* with read_scroll, the first item now inside the container is focused and said */
            Win *w = win_of((int)(a >> 32), 0);
            int at = -1;
            if (!cfg_flag("read_scroll") || !find(w, (int)a, &at)) break;
            for (int i = at + 1; i < w->n && w->v[i].depth > w->v[at].depth; i++)
                if (is_stop(w, i)) { focus_node(env, w, i, 1, 1); break; }
            break;
        }
        case 43: /* EV_PAUSE: b 1 pauses gestures, 0 resumes, else toggles; answers the state */
            paused = b == 0 || b == 1 ? b : !paused;
            out = fmt_long(paused);
            break;
        case 44: /* EV_CURTAIN */
            curtain = b == 0 || b == 1 ? b : !curtain;
            out = fmt_long(curtain);
            break;
        case 45: /* EV_CALLER: title and text of a call notification */
            split2(d, '\x1f');
            if (cfg_flag("announce_caller")) say(env, d, 1);
            break;
        case 48: /* EV_RESTORE_MAY */
            out = strdup(cfg_flag("a11y_restore") ? "1" : "0");
            break;
        case 46: /* EV_RESTORE_MERGE: the services to keep on, with the extra one the user added */
        {
            const char *extra = cfg_get("a11y_restore_extra");
            Sb s = {0};
            sb_put(&s, "", 0);
            sb_str(&s, d);
            if (*extra && !strstr(d, extra)) { if (*d) sb_chr(&s, ':'); sb_str(&s, extra); }
            out = s.p;
            break;
        }
    }
    free(d);
    jstring r = jtake(env, out ? out : strdup(""));
    UNLOCK;
    return r;
}

/* ---------------------------------------------------------------- OCR */

/* Grey levels in place (ARGB), stretched to full contrast when ocr_contrast is on. */
JNIEXPORT void JNICALL FN(ocrPreprocess)(JNIEnv *env, jclass cls, jintArray px) {
    jsize n = (*env)->GetArrayLength(env, px);
    jint *p = (*env)->GetIntArrayElements(env, px, NULL);
    if (!p) return;
    int lo = 255, hi = 0;
    for (jsize i = 0; i < n; i++) {
        unsigned c = (unsigned)p[i];
        int g = (int)((((c >> 16) & 255) * 299 + ((c >> 8) & 255) * 587 + (c & 255) * 114) / 1000);
        p[i] = g;
        if (g < lo) lo = g;
        if (g > hi) hi = g;
    }
    LOCK;
    int stretch = cfg_flag("ocr_contrast") && hi > lo;
    UNLOCK;
    for (jsize i = 0; i < n; i++) {
        int g = stretch ? (p[i] - lo) * 255 / (hi - lo) : p[i];
        p[i] = (int)(0xFF000000u | (unsigned)(g << 16) | (unsigned)(g << 8) | (unsigned)g);
    }
    (*env)->ReleaseIntArrayElements(env, px, p, 0);
}

/* Small captures are doubled for the recognizer when ocr_upscale is on; dark ones too. */
JNIEXPORT jfloat JNICALL FN(ocrUpscale)(JNIEnv *env, jclass cls, jint w, jint h, jboolean dark) {
    LOCK;
    int up = cfg_flag("ocr_upscale");
    UNLOCK;
    return up && (w < 1000 || h < 1000 || dark) ? 2.0f : 1.0f;
}

/* A recognizer's result: kept for READER_REPEAT-like use and said. */
JNIEXPORT void JNICALL FN(ocrResult)(JNIEnv *env, jclass cls, jint id, jlong scale, jintArray lineSpaces,
                                     jbooleanArray lineOutlines, jstring text) {
    LOCK;
    free(lastOcr);
    lastOcr = jdup(env, text);
    say(env, lastOcr, 1);
    UNLOCK;
}
