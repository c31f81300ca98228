/*
 * Stand-in for the Windows kernel32 event functions used by de.renrolor.jni.CEvent and by the
 * VCI driver stand-in (libvciapi.so). Auto-reset events only, as the library creates them:
 * SetEvent releases one waiting thread, even when ResetEvent follows at once; with no waiter the
 * event stays signaled until one wait consumes it.
 *
 * Handles are slot numbers with a generation count, so a closed handle is refused rather than
 * reaching freed memory.
 */
#include <errno.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <time.h>

#define WAIT_OBJECT_0           0x00000000u
#define WAIT_TIMEOUT            0x00000102u
#define WAIT_FAILED             0xFFFFFFFFu
#define INFINITE                0xFFFFFFFFu
#define ERROR_INVALID_HANDLE    6
#define ERROR_NOT_ENOUGH_MEMORY 8

typedef struct event {
	pthread_cond_t cond;
	unsigned gen;       /* bumped on every close, part of the handle */
	int used;
	int signaled;       /* set with no waiter; consumed by the next wait */
	int waiters;        /* threads inside WaitForSingleObject */
	int releases;       /* waiters that SetEvent has released and that have not yet woken */
} event;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static event **g_events = NULL;
static unsigned g_count = 0;
static __thread unsigned g_lastError = 0;

/* handle = (generation << 16) | (slot + 1); never 0 */
static event *lookup(void *h)
{
	uintptr_t v = (uintptr_t)h;
	unsigned slot = (unsigned)(v & 0xFFFF);
	event *e;

	if (slot == 0 || slot > g_count)
		return NULL;
	e = g_events[slot - 1];
	if (!e->used || e->gen != (unsigned)(v >> 16))
		return NULL;
	return e;
}

/* the BOOL result of a call on a handle: FALSE with ERROR_INVALID_HANDLE when it was not found */
static int found(const event *e)
{
	if (e == NULL) {
		g_lastError = ERROR_INVALID_HANDLE;
		return 0;
	}
	return 1;
}

void *CreateEventA(void *attributes, int manualReset, int initialState, const char *name)
{
	unsigned slot;
	event *e = NULL;
	(void)attributes; (void)manualReset; (void)name;

	pthread_mutex_lock(&g_lock);
	for (slot = 0; slot < g_count && g_events[slot]->used; slot++)
		;
	if (slot == g_count && slot < 0xFFFF) {
		event **grown = realloc(g_events, (g_count + 1) * sizeof(event *));
		if (grown != NULL) {
			g_events = grown;
			e = calloc(1, sizeof(event));
			if (e != NULL) {
				pthread_condattr_t attr;
				pthread_condattr_init(&attr);
				pthread_condattr_setclock(&attr, CLOCK_MONOTONIC);
				pthread_cond_init(&e->cond, &attr);
				g_events[g_count++] = e;
			}
		}
	} else if (slot < g_count) {
		e = g_events[slot];
	}
	if (e == NULL) {
		pthread_mutex_unlock(&g_lock);
		g_lastError = ERROR_NOT_ENOUGH_MEMORY;
		return NULL;
	}
	e->used = 1;
	e->signaled = initialState ? 1 : 0;
	e->waiters = 0;
	e->releases = 0;
	pthread_mutex_unlock(&g_lock);
	return (void *)(((uintptr_t)e->gen << 16) | (slot + 1));
}

int CloseHandle(void *h)
{
	event *e;

	pthread_mutex_lock(&g_lock);
	e = lookup(h);
	if (e != NULL) {
		e->used = 0;
		e->gen = (e->gen + 1) & 0xFFFF;
		pthread_cond_broadcast(&e->cond);
	}
	pthread_mutex_unlock(&g_lock);
	return found(e);
}

int SetEvent(void *h)
{
	event *e;

	pthread_mutex_lock(&g_lock);
	e = lookup(h);
	if (e != NULL) {
		if (e->waiters > e->releases) {
			e->releases++;
			pthread_cond_broadcast(&e->cond);
		} else {
			e->signaled = 1;
		}
	}
	pthread_mutex_unlock(&g_lock);
	return found(e);
}

int ResetEvent(void *h)
{
	event *e;

	pthread_mutex_lock(&g_lock);
	e = lookup(h);
	if (e != NULL)
		e->signaled = 0;
	pthread_mutex_unlock(&g_lock);
	return found(e);
}

unsigned WaitForSingleObject(void *h, unsigned milliseconds)
{
	struct timespec deadline;
	unsigned result = WAIT_TIMEOUT;
	unsigned gen;
	event *e;

	clock_gettime(CLOCK_MONOTONIC, &deadline);
	deadline.tv_sec += milliseconds / 1000;
	deadline.tv_nsec += (long)(milliseconds % 1000) * 1000000L;
	if (deadline.tv_nsec >= 1000000000L) {
		deadline.tv_sec++;
		deadline.tv_nsec -= 1000000000L;
	}

	pthread_mutex_lock(&g_lock);
	e = lookup(h);
	if (e == NULL) {
		pthread_mutex_unlock(&g_lock);
		g_lastError = ERROR_INVALID_HANDLE;
		return WAIT_FAILED;
	}
	if (e->signaled) {
		e->signaled = 0;
		pthread_mutex_unlock(&g_lock);
		return WAIT_OBJECT_0;
	}
	gen = e->gen;
	e->waiters++;
	for (;;) {
		int rc = 0;
		if (e->releases > 0) {
			e->releases--;
			result = WAIT_OBJECT_0;
			break;
		}
		if (e->gen != gen) {            /* closed while waiting */
			g_lastError = ERROR_INVALID_HANDLE;
			result = WAIT_FAILED;
			break;
		}
		if (milliseconds == INFINITE)
			rc = pthread_cond_wait(&e->cond, &g_lock);
		else
			rc = pthread_cond_timedwait(&e->cond, &g_lock, &deadline);
		if (rc == ETIMEDOUT && e->releases == 0)
			break;
	}
	if (e->gen == gen)
		e->waiters--;
	pthread_mutex_unlock(&g_lock);
	return result;
}

unsigned GetLastError(void)
{
	return g_lastError;
}
