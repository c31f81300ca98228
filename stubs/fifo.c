/*
 * Stand-in for the VCI driver's FIFOs (part of libvciapi.so): the ring buffers behind the CAN
 * channel reader and writer and the LIN monitor reader. Slots 3 to 11 are shared; 12 to 14 are
 * GetDataEntry/AcquireRead/ReleaseRead on a reader and PutDataEntry/AcquireWrite/ReleaseWrite on
 * a writer. The assigned event is signaled when a reader's fill count or a writer's free count
 * reaches the threshold.
 */
#include <stdlib.h>
#include <string.h>
#include "vcistub.h"

static uint8_t *slot(fifo *f, unsigned index)
{
	return f->data + (size_t)(index % f->capacity) * f->entry_size;
}

static void notify(fifo *f)
{
	uint16_t count = f->rx ? f->fill : (uint16_t)(f->capacity - f->fill);
	if (f->event != NULL && f->threshold > 0 && count >= f->threshold)
		SetEvent(f->event);
}

int fifo_push(fifo *f, const void *entry)
{
	if (f->fill == f->capacity)
		return 0;
	memcpy(slot(f, f->head + f->fill), entry, f->entry_size);
	f->fill++;
	notify(f);
	return 1;
}

int fifo_pop(fifo *f, void *entry)
{
	if (f->fill == 0)
		return 0;
	memcpy(entry, slot(f, f->head), f->entry_size);
	f->head = (uint16_t)((f->head + 1) % f->capacity);
	f->fill--;
	notify(f);
	return 1;
}

uint8_t fifo_load(fifo *f)
{
	return (uint8_t)(f->fill * 100u / f->capacity);
}

HRESULT fifo_get(fifo *f, void **ppv)
{
	HRESULT hr = S_OK;
	LOCK();
	*ppv = f;
	if (f == NULL)
		hr = VCI_E_INVALID_STATE;
	else
		obj_AddRef(&f->o);
	UNLOCK();
	return hr;
}

void fifo_status(fifo *rx, int active, int overrun, uint8_t *p)
{
	uint32_t value = (uint32_t)active;
	memcpy(p + 8, &value, 4);
	value = (uint32_t)overrun;
	memcpy(p + 12, &value, 4);
	p[16] = rx ? fifo_load(rx) : 0;
}

static HRESULT f_Lock(fifo *f)
{
	pthread_mutex_lock(&f->user_lock);
	return S_OK;
}

static HRESULT f_Unlock(fifo *f)
{
	pthread_mutex_unlock(&f->user_lock);
	return S_OK;
}

static HRESULT f_AssignEvent(fifo *f, void *event)
{
	LOCK();
	f->event = event;
	notify(f);
	UNLOCK();
	return S_OK;
}

static HRESULT f_SetThreshold(fifo *f, uint16_t threshold)
{
	LOCK();
	f->threshold = threshold;
	notify(f);
	UNLOCK();
	return S_OK;
}

static HRESULT get16(uint16_t *p, const uint16_t *field)
{
	LOCK();
	*p = *field;
	UNLOCK();
	return S_OK;
}

static HRESULT f_GetThreshold(fifo *f, uint16_t *p) { return get16(p, &f->threshold); }
static HRESULT f_GetCapacity(fifo *f, uint16_t *p) { return get16(p, &f->capacity); }
static HRESULT f_GetEntrySize(fifo *f, uint16_t *p) { return get16(p, &f->entry_size); }
static HRESULT f_GetFillCount(fifo *f, uint16_t *p) { return get16(p, &f->fill); }

static HRESULT f_GetFreeCount(fifo *f, uint16_t *p)
{
	LOCK();
	*p = (uint16_t)(f->capacity - f->fill);
	UNLOCK();
	return S_OK;
}

/* reader side */

static HRESULT f_GetDataEntry(fifo *f, void *entry)
{
	int ok;
	LOCK();
	ok = fifo_pop(f, entry);
	UNLOCK();
	return ok ? S_OK : VCI_E_NO_MORE_ITEMS;
}

static HRESULT f_AcquireRead(fifo *f, void **ppv, uint16_t *count)
{
	LOCK();
	*ppv = slot(f, f->head);
	*count = f->fill;
	if (f->head + *count > f->capacity)
		*count = (uint16_t)(f->capacity - f->head);
	UNLOCK();
	return S_OK;
}

static HRESULT f_ReleaseRead(fifo *f, uint16_t count)
{
	HRESULT hr = S_OK;
	LOCK();
	if (count > f->fill) {
		hr = E_INVALIDARG;
	} else {
		f->head = (uint16_t)((f->head + count) % f->capacity);
		f->fill = (uint16_t)(f->fill - count);
	}
	UNLOCK();
	return hr;
}

/* writer side */

static void written(fifo *f)
{
	if (f->on_write != NULL)
		f->on_write(f->owner);
}

static HRESULT f_PutDataEntry(fifo *f, const void *entry)
{
	int ok;
	LOCK();
	ok = fifo_push(f, entry);
	if (ok)
		written(f);
	UNLOCK();
	return ok ? S_OK : E_OUTOFMEMORY;
}

static HRESULT f_AcquireWrite(fifo *f, void **ppv, uint16_t *count)
{
	unsigned tail;
	LOCK();
	tail = (f->head + f->fill) % f->capacity;
	*ppv = slot(f, tail);
	*count = (uint16_t)(f->capacity - f->fill);
	if (tail + *count > f->capacity)
		*count = (uint16_t)(f->capacity - tail);
	UNLOCK();
	return S_OK;
}

static HRESULT f_ReleaseWrite(fifo *f, uint16_t count)
{
	HRESULT hr = S_OK;
	LOCK();
	if (count > f->capacity - f->fill) {
		hr = E_INVALIDARG;
	} else {
		f->fill = (uint16_t)(f->fill + count);
		written(f);
	}
	UNLOCK();
	return hr;
}

#define FIFO_COMMON OBJ_UNKNOWN, (void *)f_Lock, (void *)f_Unlock, (void *)f_AssignEvent, \
	(void *)f_SetThreshold, (void *)f_GetThreshold, (void *)f_GetCapacity, \
	(void *)f_GetEntrySize, (void *)f_GetFillCount, (void *)f_GetFreeCount

static void *reader_vtbl[] = { FIFO_COMMON, (void *)f_GetDataEntry, (void *)f_AcquireRead,
	(void *)f_ReleaseRead };
static void *writer_vtbl[] = { FIFO_COMMON, (void *)f_PutDataEntry, (void *)f_AcquireWrite,
	(void *)f_ReleaseWrite };

static void fifo_destroy(object *o)
{
	fifo *f = (fifo *)o;
	pthread_mutex_destroy(&f->user_lock);
	free(f->data);
}

fifo *fifo_new(uint16_t capacity, uint16_t entry_size, int rx)
{
	pthread_mutexattr_t attr;
	fifo *f = obj_new(sizeof(fifo), rx ? reader_vtbl : writer_vtbl, fifo_destroy);

	if (f == NULL)
		return NULL;
	f->data = calloc(capacity, entry_size);
	if (f->data == NULL) {
		free(f);
		return NULL;
	}
	pthread_mutexattr_init(&attr);
	pthread_mutexattr_settype(&attr, PTHREAD_MUTEX_RECURSIVE);
	pthread_mutex_init(&f->user_lock, &attr);
	f->rx = rx;
	f->capacity = capacity;
	f->entry_size = entry_size;
	return f;
}
