/*
 * Stand-in for Windows' kernel32, which Linux does not have. Built into a shared library
 * named exactly "kernel32" so that SymbolLookup.libraryLookup("kernel32", ...) finds it
 * through LD_LIBRARY_PATH. Clocks run on the monotonic clock; named file mappings run on
 * POSIX shared memory.
 */
#include <fcntl.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/mman.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

static int64_t now_ns(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (int64_t) ts.tv_sec * 1000000000 + ts.tv_nsec;
}

int QueryPerformanceCounter(int64_t *count) { *count = now_ns(); return 1; }
int QueryPerformanceFrequency(int64_t *freq) { *freq = 1000000000; return 1; }
uint64_t GetTickCount64(void) { return (uint64_t) (now_ns() / 1000000); }

/* A handle: the shared-memory object, and whether this handle made its name. */
typedef struct Handle {
    int fd;
    int created;
    char name[256];
    struct Handle *next;
} Handle;

/* Handles that made a name and are still open. As on Windows, the names go when the process
 * ends, even if it never closed them. */
static Handle *creators;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void unlink_all(void) {
    for (Handle *h = creators; h; h = h->next) shm_unlink(h->name);
}

static void remember(Handle *h) {
    static int registered;
    pthread_mutex_lock(&lock);
    if (!registered) registered = atexit(unlink_all) == 0;
    h->next = creators;
    creators = h;
    pthread_mutex_unlock(&lock);
}

static void forget(Handle *h) {
    pthread_mutex_lock(&lock);
    for (Handle **p = &creators; *p; p = &(*p)->next)
        if (*p == h) { *p = h->next; break; }
    pthread_mutex_unlock(&lock);
}

/* UTF-16 name to a shm_open name: a leading '/', slashes and non-ASCII as '_'. */
static void shm_name(const uint16_t *w, char *out) {
    size_t n = 0;
    out[n++] = '/';
    for (; *w && n < 254; w++) out[n++] = (*w < 128 && *w != '/' && *w != '\\') ? (char) *w : '_';
    out[n] = 0;
}

void *CreateFileMappingW(void *file, void *attributes, uint32_t protect,
                         uint32_t sizeHigh, uint32_t sizeLow, const uint16_t *name) {
    (void) file; (void) attributes; (void) protect;
    Handle *h = calloc(1, sizeof *h);
    off_t size = (off_t) (((uint64_t) sizeHigh << 32) | sizeLow);
    struct stat st;
    shm_name(name, h->name);
    h->fd = shm_open(h->name, O_RDWR | O_CREAT | O_EXCL, 0600);
    h->created = h->fd >= 0;
    /* Like Windows, a name that exists already gives the existing mapping. */
    if (h->fd < 0) h->fd = shm_open(h->name, O_RDWR, 0600);
    if (h->fd < 0 || fstat(h->fd, &st) != 0 || (st.st_size < size && ftruncate(h->fd, size) != 0)) {
        if (h->fd >= 0) close(h->fd);
        if (h->created) shm_unlink(h->name);
        free(h);
        return NULL;
    }
    if (h->created) remember(h);
    return h;
}

void *OpenFileMappingW(uint32_t access, int inherit, const uint16_t *name) {
    (void) access; (void) inherit;
    Handle *h = calloc(1, sizeof *h);
    shm_name(name, h->name);
    h->fd = shm_open(h->name, O_RDWR, 0600);
    if (h->fd < 0) { free(h); return NULL; }
    return h;
}

/* Each view keeps its length just before the address it hands out, for UnmapViewOfFile. */
void *MapViewOfFile(void *handle, uint32_t access, uint32_t offHigh, uint32_t offLow, size_t size) {
    (void) access; (void) offHigh; (void) offLow;
    Handle *h = handle;
    struct stat st;
    if (size == 0) {
        if (fstat(h->fd, &st) != 0) return NULL;
        size = (size_t) st.st_size;
    }
    long page = sysconf(_SC_PAGESIZE);
    char *base = mmap(NULL, size + page, PROT_READ | PROT_WRITE, MAP_PRIVATE | MAP_ANONYMOUS, -1, 0);
    if (base == MAP_FAILED) return NULL;
    if (mmap(base + page, size, PROT_READ | PROT_WRITE, MAP_SHARED | MAP_FIXED, h->fd, 0) == MAP_FAILED) {
        munmap(base, size + page);
        return NULL;
    }
    *(size_t *) base = size + page;
    return base + page;
}

int UnmapViewOfFile(void *address) {
    long page = sysconf(_SC_PAGESIZE);
    char *base = (char *) address - page;
    return munmap(base, *(size_t *) base) == 0;
}

int CloseHandle(void *handle) {
    Handle *h = handle;
    close(h->fd);
    if (h->created) {
        forget(h);
        shm_unlink(h->name);
    }
    free(h);
    return 1;
}
