/*
 * Stand-in for the VCI driver: declarations shared by the files of libvciapi.so. Every driver
 * object is COM-style: its first word points to a table of functions whose slots 0 to 2 are
 * QueryInterface, AddRef and Release. One recursive mutex guards all driver state.
 */
#ifndef VCISTUB_H
#define VCISTUB_H

#include <pthread.h>
#include <stddef.h>
#include <stdint.h>

typedef int32_t HRESULT;
typedef uint32_t ULONG;

#define S_OK                ((HRESULT)0)
#define E_NOINTERFACE       ((HRESULT)0x80004002)
#define E_OUTOFMEMORY       ((HRESULT)0x8007000E)
#define E_INVALIDARG        ((HRESULT)0x80070057)
#define VCI_E_NO_MORE_ITEMS ((HRESULT)0x80070103)
#define VCI_E_NOT_FOUND     ((HRESULT)0x80070490)
#define VCI_E_TIMEOUT       ((HRESULT)0x800705B4)
#define VCI_E_INVALID_STATE ((HRESULT)0x8007139F)

typedef struct GUID { uint32_t d1; uint16_t d2, d3; uint8_t d4[8]; } GUID;

typedef struct object object;
struct object {
	void **vtbl;
	ULONG refs;
	void (*destroy)(object *self);   /* frees what the object owns; may be NULL */
};

/* a BAL socket as the device lists it */
typedef struct sockdesc {
	uint64_t objid;
	uint16_t type;   /* (bus type << 8) | controller type */
	uint16_t no;     /* socket number within the device */
	int bus;         /* controllers with the same bus number are wired together */
	int unit;        /* index into the CAN or LIN controllers of the stand-in */
} sockdesc;

#define BUS_CAN 1
#define BUS_LIN 2

extern pthread_mutex_t g_lock;
#define LOCK()   pthread_mutex_lock(&g_lock)
#define UNLOCK() pthread_mutex_unlock(&g_lock)

/* libkernel32.so */
int SetEvent(void *h);

/* vciapi.c */
void *obj_new(size_t size, void **vtbl, void (*destroy)(object *));
HRESULT obj_QueryInterface(object *self, const GUID *iid, void **ppv);
ULONG obj_AddRef(object *self);
ULONG obj_Release(object *self);
int guid_eq(const GUID *a, const GUID *b);
void socket_info(const sockdesc *sd, uint8_t *p);   /* 12 bytes: object id, type, number */
uint64_t now_us(void);
#define OBJ_UNKNOWN (void *)obj_QueryInterface, (void *)obj_AddRef, (void *)obj_Release

/* fifo.c: entries of entry_size bytes; the user reads (rx) or writes (tx) through the object */
typedef struct fifo fifo;
struct fifo {
	object o;
	pthread_mutex_t user_lock;   /* Lock/Unlock */
	int rx;                      /* 1: user reader, driver writer; 0: the other way round */
	uint16_t capacity, entry_size, head, fill, threshold;
	void *event;
	uint8_t *data;
	void (*on_write)(void *owner);   /* tx: called when the user has released entries */
	void *owner;
};
fifo *fifo_new(uint16_t capacity, uint16_t entry_size, int rx);
int fifo_push(fifo *f, const void *entry);   /* driver side; 0 when full */
int fifo_pop(fifo *f, void *entry);          /* driver side; 0 when empty */
uint8_t fifo_load(fifo *f);                  /* fill level in % */
HRESULT fifo_get(fifo *f, void **ppv);       /* hands out a new reference; f NULL: not initialized */
/* channel and monitor status after the 8-byte line status: activated, overrun, reader load */
void fifo_status(fifo *rx, int active, int overrun, uint8_t *p);

/* can.c and lin.c */
HRESULT can_open(const sockdesc *sd, const GUID *iid, void **ppv);
HRESULT lin_open(const sockdesc *sd, const GUID *iid, void **ppv);

#endif
