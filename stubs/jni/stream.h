/*
 * Stand-in for the camera's wire format, shared by the native stand-ins librtstream and
 * libicamera: a TCP connection to the camera, and its stream of frames back to back, each a
 * 4-byte big-endian length then that many bytes of JPEG.
 */
#ifndef STREAM_H
#define STREAM_H

/* A connected TCP socket to host:port, or -1. */
int tcp_connect(const char *host, int port);
/* One frame of the stream as a malloc'd buffer (length in *len), or NULL when the connection ends. */
unsigned char *read_frame(int fd, int *len);

#endif
