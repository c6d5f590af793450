/*
 * Stand-in for the recording file format of the camera's native libraries (libstreamervr and
 * libicamera write it, their players read it). The file keeps the name the app gives it (.mp4):
 * 4 ASCII bytes "JPGV", int32 big-endian width, height and fps, then frames back to back, each an
 * int32 big-endian length followed by that many bytes of JPEG.
 */
#ifndef CONTAINER_H
#define CONTAINER_H

#include <stdio.h>

/* Creates the file and writes the header; NULL on failure. */
FILE *cont_create(const char *path, int width, int height, int fps);
/* Appends one frame; 0 on success. */
int cont_append(FILE *f, const void *jpeg, int len);

/* An open recording: header values and where each complete frame starts. */
struct cont {
    FILE *f;
    int width, height, fps, count;
    long *off;
    int *len;
};

/* Opens a recording and indexes its frames (a cut-off last frame is left out); 0 on success. */
int cont_open(struct cont *c, const char *path);
/* Frame i as a malloc'd buffer (caller frees), its length in *len; NULL if out of range. */
unsigned char *cont_frame(struct cont *c, int i, int *len);
/* Closes the file; the struct is empty again (count 0). */
void cont_close(struct cont *c);

#endif
