/*
 * Stand-in for the VCI driver's entry points (libvciapi.so): VciInitialize, VciGetVersion,
 * VciGetDeviceManager and VciFormatErrorA, with the device manager, the device enumerator, the
 * devices and their bus access layer (BAL). Two simulated devices:
 *   device 1: CAN controllers on sockets 0 and 1 (wired to one bus), a LIN controller on socket 2;
 *   device 2: one CAN controller on socket 0.
 * The CAN and LIN sockets live in can.c and lin.c.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/utsname.h>
#include <time.h>
#include "vcistub.h"

pthread_mutex_t g_lock = PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP;

/* ---- common object functions ---- */

void *obj_new(size_t size, void **vtbl, void (*destroy)(object *))
{
	object *o = calloc(1, size);
	if (o != NULL) {
		o->vtbl = vtbl;
		o->refs = 1;
		o->destroy = destroy;
	}
	return o;
}

HRESULT obj_QueryInterface(object *self, const GUID *iid, void **ppv)
{
	(void)self; (void)iid;
	if (ppv != NULL)
		*ppv = NULL;
	return E_NOINTERFACE;
}

ULONG obj_AddRef(object *self)
{
	ULONG refs;
	LOCK();
	refs = ++self->refs;
	UNLOCK();
	return refs;
}

ULONG obj_Release(object *self)
{
	ULONG refs;
	LOCK();
	refs = --self->refs;
	if (refs == 0) {
		if (self->destroy != NULL)
			self->destroy(self);
		free(self);
	}
	UNLOCK();
	return refs;
}

int guid_eq(const GUID *a, const GUID *b)
{
	return memcmp(a, b, sizeof(GUID)) == 0;
}

uint64_t now_us(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return (uint64_t)ts.tv_sec * 1000000u + (uint64_t)ts.tv_nsec / 1000u;
}

void socket_info(const sockdesc *sd, uint8_t *p)
{
	memcpy(p, &sd->objid, 8);
	memcpy(p + 8, &sd->type, 2);
	memcpy(p + 10, &sd->no, 2);
}

/* ---- the simulated devices ---- */

typedef struct device {
	uint64_t id;
	GUID cls;
	uint16_t drvMajor, drvMinor, hwMajor, hwMinor;
	const char *hwidText;   /* unique hardware id as "HW..." text, or NULL for hwid */
	GUID hwid;
	const char *description, *manufacturer;
	uint16_t fwMajor, fwMinor;
	uint16_t nsock;
	sockdesc socks[3];
} device;

#define NDEV 2
static const device g_devices[NDEV] = {
	{ 0x1001, { 0x5d1c0001, 0x1a2b, 0x4c3d, { 0x8e, 0x01, 0x10, 0x20, 0x30, 0x40, 0x50, 0x60 } },
	  3, 2, 1, 4, "HW100001", { 0, 0, 0, { 0 } },
	  "Stand-in USB interface, 2x CAN, 1x LIN", "Stand-in devices", 2, 5, 3,
	  { { 0x100100, (BUS_CAN << 8) | 5, 0, 0, 0 },
	    { 0x100101, (BUS_CAN << 8) | 5, 1, 0, 1 },
	    { 0x100102, (BUS_LIN << 8) | 1, 2, 0, 0 } } },
	{ 0x1002, { 0x5d1c0002, 0x1a2b, 0x4c3d, { 0x8e, 0x02, 0x10, 0x20, 0x30, 0x40, 0x50, 0x60 } },
	  3, 2, 2, 0, NULL, { 0x7f3e2d1c, 0x5b4a, 0x4938, { 0xa1, 0xb2, 0xc3, 0xd4, 0xe5, 0xf6, 0x07, 0x18 } },
	  "Stand-in PCI interface, 1x CAN", "Stand-in devices", 1, 7, 1,
	  { { 0x100200, (BUS_CAN << 8) | 5, 0, 1, 2 } } },
};

static const device *find_device(uint64_t id)
{
	int i;
	for (i = 0; i < NDEV; i++)
		if (g_devices[i].id == id)
			return &g_devices[i];
	return NULL;
}

/* 304 bytes: id, class, 4 versions, unique hardware id, description[128], manufacturer[128] */
static void device_info(const device *d, uint8_t *p)
{
	memset(p, 0, 304);
	memcpy(p, &d->id, 8);
	memcpy(p + 8, &d->cls, 16);
	memcpy(p + 24, &d->drvMajor, 2);
	memcpy(p + 26, &d->drvMinor, 2);
	memcpy(p + 28, &d->hwMajor, 2);
	memcpy(p + 30, &d->hwMinor, 2);
	if (d->hwidText != NULL)
		strncpy((char *)p + 32, d->hwidText, 15);
	else
		memcpy(p + 32, &d->hwid, 16);
	strncpy((char *)p + 48, d->description, 127);
	strncpy((char *)p + 176, d->manufacturer, 127);
}

/* a count followed by 32 (bus << 8 | controller) words; the device caps and BAL features lists */
static void socket_list(const device *d, uint8_t *p)
{
	int i;
	memset(p, 0, 66);
	memcpy(p, &d->nsock, 2);
	for (i = 0; i < d->nsock; i++)
		memcpy(p + 2 + 2 * i, &d->socks[i].type, 2);
}

/* ---- bus access layer ---- */

typedef struct bal { object o; const device *dev; } bal;

static HRESULT bal_GetFeatures(bal *self, uint8_t *p)
{
	memcpy(p, &self->dev->fwMajor, 2);
	memcpy(p + 2, &self->dev->fwMinor, 2);
	socket_list(self->dev, p + 4);
	return S_OK;
}

static HRESULT bal_OpenSocket(bal *self, uint32_t no, const GUID *iid, void **ppv)
{
	const sockdesc *sd;
	HRESULT hr;

	*ppv = NULL;
	if (no >= self->dev->nsock)
		return E_INVALIDARG;
	sd = &self->dev->socks[no];
	LOCK();
	hr = ((sd->type >> 8) == BUS_CAN) ? can_open(sd, iid, ppv) : lin_open(sd, iid, ppv);
	UNLOCK();
	return hr;
}

static void *bal_vtbl[] = { OBJ_UNKNOWN, (void *)bal_GetFeatures, (void *)bal_OpenSocket };

/* ---- device ---- */

typedef struct vcidevice { object o; const device *dev; } vcidevice;

static const GUID CLSID_BAL = { 0x3cb880f4, 0x2791, 0x40bd, { 0xb8, 0x52, 0x09, 0x34, 0x9d, 0x1a, 0x7b, 0x37 } };
static const GUID IID_BAL = { 0xa2b958aa, 0x9188, 0x4cdb, { 0x83, 0x07, 0x25, 0xd9, 0xf1, 0xf8, 0x43, 0xe9 } };

static HRESULT dev_GetDeviceInfo(vcidevice *self, uint8_t *p)
{
	device_info(self->dev, p);
	return S_OK;
}

static HRESULT dev_GetDeviceCaps(vcidevice *self, uint8_t *p)
{
	socket_list(self->dev, p);
	return S_OK;
}

static HRESULT dev_OpenComponent(vcidevice *self, const GUID *clsid, const GUID *iid, void **ppv)
{
	bal *b;

	*ppv = NULL;
	if (!guid_eq(clsid, &CLSID_BAL) || !guid_eq(iid, &IID_BAL))
		return E_NOINTERFACE;
	b = obj_new(sizeof(bal), bal_vtbl, NULL);
	if (b == NULL)
		return E_OUTOFMEMORY;
	b->dev = self->dev;
	*ppv = b;
	return S_OK;
}

static void *dev_vtbl[] = { OBJ_UNKNOWN, (void *)dev_GetDeviceInfo, (void *)dev_GetDeviceCaps,
	(void *)dev_OpenComponent };

/* ---- device enumerator ---- */

typedef struct enumdev { object o; int pos; void *event; } enumdev;

static HRESULT enum_Next(enumdev *self, ULONG n, uint8_t *info, ULONG *fetched)
{
	ULONG k = 0;
	LOCK();
	for (; k < n && self->pos < NDEV; k++)
		device_info(&g_devices[self->pos++], info + 304 * k);
	UNLOCK();
	if (fetched != NULL)
		*fetched = k;
	return (k == n) ? S_OK : VCI_E_NO_MORE_ITEMS;
}

static HRESULT enum_Skip(enumdev *self, ULONG n)
{
	HRESULT hr = S_OK;
	LOCK();
	if (n > (ULONG)(NDEV - self->pos)) {
		n = NDEV - self->pos;
		hr = VCI_E_NO_MORE_ITEMS;
	}
	self->pos += n;
	UNLOCK();
	return hr;
}

static HRESULT enum_Reset(enumdev *self)
{
	LOCK();
	self->pos = 0;
	UNLOCK();
	return S_OK;
}

/* the list is fixed, so nothing ever signals the event */
static HRESULT enum_AssignEvent(enumdev *self, void *event)
{
	LOCK();
	self->event = event;
	UNLOCK();
	return S_OK;
}

static void *enum_vtbl[] = { OBJ_UNKNOWN, (void *)enum_Next, (void *)enum_Skip,
	(void *)enum_Reset, (void *)enum_AssignEvent };

/* ---- device manager ---- */

static HRESULT mgr_EnumDevices(object *self, void **ppv)
{
	(void)self;
	*ppv = obj_new(sizeof(enumdev), enum_vtbl, NULL);
	return (*ppv != NULL) ? S_OK : E_OUTOFMEMORY;
}

static HRESULT mgr_OpenDevice(object *self, const uint64_t *id, void **ppv)
{
	const device *d = find_device(*id);
	vcidevice *v;
	(void)self;

	*ppv = NULL;
	if (d == NULL)
		return VCI_E_NOT_FOUND;
	v = obj_new(sizeof(vcidevice), dev_vtbl, NULL);
	if (v == NULL)
		return E_OUTOFMEMORY;
	v->dev = d;
	*ppv = v;
	return S_OK;
}

static void *mgr_vtbl[] = { OBJ_UNKNOWN, (void *)mgr_EnumDevices, (void *)mgr_OpenDevice };

/* ---- exported entry points ---- */

HRESULT VciInitialize(void)
{
	return S_OK;
}

/* VCI 4 layout: VCI major, minor, revision, build, then the running system's version */
HRESULT VciGetVersion(uint32_t *p)
{
	struct utsname u;
	unsigned major = 0, minor = 0, build = 0;

	if (uname(&u) == 0)
		sscanf(u.release, "%u.%u.%u", &major, &minor, &build);
	p[0] = 4;
	p[1] = 2;
	p[2] = 0;
	p[3] = 1;
	p[4] = major;
	p[5] = minor;
	p[6] = build;
	p[7] = 0;
	return S_OK;
}

HRESULT VciGetDeviceManager(void **ppv)
{
	*ppv = obj_new(sizeof(object), mgr_vtbl, NULL);
	return (*ppv != NULL) ? S_OK : E_OUTOFMEMORY;
}

static const struct { HRESULT hr; const char *text; } g_errors[] = {
	{ E_NOINTERFACE,       "The requested interface is not supported" },
	{ E_OUTOFMEMORY,       "Not enough memory" },
	{ E_INVALIDARG,        "Invalid parameter" },
	{ VCI_E_NO_MORE_ITEMS, "No more items" },
	{ VCI_E_NOT_FOUND,     "The object was not found" },
	{ VCI_E_TIMEOUT,       "The operation timed out" },
	{ VCI_E_INVALID_STATE, "The object is not in the right state for this operation" },
};

HRESULT VciFormatErrorA(HRESULT hr, char *buf)
{
	size_t i;
	for (i = 0; i < sizeof(g_errors) / sizeof(g_errors[0]); i++) {
		if (g_errors[i].hr == hr) {
			snprintf(buf, 256, "%s", g_errors[i].text);
			return S_OK;
		}
	}
	return E_INVALIDARG;
}
