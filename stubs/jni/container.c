/*
 * Stand-in for the recording file format of the camera's native libraries: writer and reader of
 * the container described in container.h, shared by libstreamervr and libicamera.
 */
#include <stdlib.h>
#include <string.h>
#include "container.h"

static void put32(unsigned char *p, unsigned int v)
{
    p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = v;
}

static int get32(FILE *f, unsigned int *v)
{
    unsigned char p[4];
    if (fread(p, 1, 4, f) != 4)
        return -1;
    *v = (unsigned int)p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3];
    return 0;
}

FILE *cont_create(const char *path, int width, int height, int fps)
{
    unsigned char h[16];
    FILE *f = fopen(path, "wb");
    if (!f)
        return NULL;
    memcpy(h, "JPGV", 4);
    put32(h + 4, width); put32(h + 8, height); put32(h + 12, fps);
    if (fwrite(h, 1, 16, f) != 16) {
        fclose(f);
        return NULL;
    }
    return f;
}

int cont_append(FILE *f, const void *jpeg, int len)
{
    unsigned char h[4];
    put32(h, len);
    return fwrite(h, 1, 4, f) == 4 && fwrite(jpeg, 1, len, f) == (size_t)len ? 0 : -1;
}

int cont_open(struct cont *c, const char *path)
{
    char magic[4];
    unsigned int w, h, fps, n;
    long size, pos = 16;
    int cap = 0;
    memset(c, 0, sizeof *c);
    if (!(c->f = fopen(path, "rb")))
        return -1;
    fseek(c->f, 0, SEEK_END);
    size = ftell(c->f);
    rewind(c->f);
    if (fread(magic, 1, 4, c->f) != 4 || memcmp(magic, "JPGV", 4) || get32(c->f, &w)
            || get32(c->f, &h) || get32(c->f, &fps) || (int)fps <= 0) {
        cont_close(c);
        return -1;
    }
    c->width = w; c->height = h; c->fps = fps;
    while (get32(c->f, &n) == 0 && pos + 4 + (long)n <= size) {
        if (c->count == cap) {
            cap = cap ? cap * 2 : 256;
            c->off = realloc(c->off, cap * sizeof *c->off);
            c->len = realloc(c->len, cap * sizeof *c->len);
        }
        c->off[c->count] = pos + 4;
        c->len[c->count++] = n;
        pos += 4 + n;
        fseek(c->f, pos, SEEK_SET);
    }
    return 0;
}

unsigned char *cont_frame(struct cont *c, int i, int *len)
{
    unsigned char *b;
    if (!c->f || i < 0 || i >= c->count)
        return NULL;
    b = malloc(c->len[i] ? c->len[i] : 1);
    fseek(c->f, c->off[i], SEEK_SET);
    if (fread(b, 1, c->len[i], c->f) != (size_t)c->len[i]) {
        free(b);
        return NULL;
    }
    *len = c->len[i];
    return b;
}

void cont_close(struct cont *c)
{
    if (c->f)
        fclose(c->f);
    free(c->off);
    free(c->len);
    memset(c, 0, sizeof *c);
}
