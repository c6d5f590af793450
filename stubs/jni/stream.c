/* Stand-in for the camera's wire format: see stream.h. */
#include <netdb.h>
#include <stdio.h>
#include <stdlib.h>
#include <sys/socket.h>
#include <unistd.h>
#include "stream.h"

int tcp_connect(const char *h, int p)
{
    struct addrinfo hints = {0}, *ai;
    char ps[16];
    int fd;
    hints.ai_family = AF_INET;
    hints.ai_socktype = SOCK_STREAM;
    snprintf(ps, sizeof ps, "%d", p);
    if (getaddrinfo(h, ps, &hints, &ai))
        return -1;
    fd = socket(ai->ai_family, SOCK_STREAM, 0);
    if (fd >= 0 && connect(fd, ai->ai_addr, ai->ai_addrlen)) {
        close(fd);
        fd = -1;
    }
    freeaddrinfo(ai);
    return fd;
}

static int read_full(int fd, void *buf, int n)
{
    ssize_t r;
    for (char *p = buf; n > 0; p += r, n -= r)
        if ((r = recv(fd, p, n, 0)) <= 0)
            return -1;
    return 0;
}

/* One frame of the stream as a malloc'd buffer, or NULL when the connection ends. */
unsigned char *read_frame(int fd, int *len)
{
    unsigned char h[4], *b;
    unsigned int n;
    if (read_full(fd, h, 4))
        return NULL;
    n = (unsigned int)h[0] << 24 | h[1] << 16 | h[2] << 8 | h[3];
    if (n > (16u << 20) || !(b = malloc(n ? n : 1)))
        return NULL;
    if (read_full(fd, b, n)) {
        free(b);
        return NULL;
    }
    *len = n;
    return b;
}

