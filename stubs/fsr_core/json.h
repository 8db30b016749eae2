/*
 * Stand-in for the reader's native core (libfsr_core), written from the callers of
 * core/Core.kt: a small JSON tree used for the config file and the core's stores.
 *
 * Strings are kept as JNI modified UTF-8, the form GetStringUTFChars gives and NewStringUTF
 * takes, so text goes through the file and back unchanged.
 */
#ifndef FSR_JSON_H
#define FSR_JSON_H

#include <stddef.h>

enum { J_NULL, J_BOOL, J_NUM, J_STR, J_ARR, J_OBJ };

typedef struct J {
    int t;
    char *s;          /* J_STR: the text; J_NUM and J_BOOL: the literal */
    int n, cap;       /* J_ARR and J_OBJ: count of items */
    struct J **v;
    char **k;         /* J_OBJ: keys */
} J;

typedef struct { char *p; size_t n, cap; } Sb;

void sb_put(Sb *b, const char *s, size_t n);
void sb_str(Sb *b, const char *s);
void sb_chr(Sb *b, char c);

J *j_parse(const char *s);            /* NULL when s is not one JSON value */
void j_dump(const J *j, Sb *b);
char *j_text(const J *j);             /* malloc'd dump */
void j_free(J *j);
J *j_new(int t);
J *j_str(const char *s);
J *j_copy(const J *j);
J *j_get(const J *o, const char *key); /* object member or NULL */
const char *j_gets(const J *o, const char *key); /* string or literal member, NULL when absent */
void j_set(J *o, const char *key, J *val); /* takes val; replaces an existing member */
void j_del(J *o, const char *key);
void j_push(J *a, J *val);
void j_remove(J *a, int i);
int j_truthy(const J *j);

#endif
