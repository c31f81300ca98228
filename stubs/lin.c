/*
 * Stand-in for the VCI driver's LIN sockets (part of libvciapi.so): ILinSocket, ILinControl and
 * ILinMonitor on a simulated LIN controller. A message that the control writes goes onto the
 * line and reaches every active monitor of that controller; a message written as responder is
 * stored as the controller's response for its identifier and answers a later header.
 * Time stamps count microseconds since the line was started.
 */
#include <string.h>
#include "vcistub.h"

#define NLIN       1
#define MSG_SIZE   16
#define CLOCK_FREQ 1000000

#define STATUS_OVRRUN 0x01
#define STATUS_ININIT 0x10
#define FLAG_ECS      0x01
#define FLAG_SOR      0x02
#define FLAG_IDO      0x08

typedef struct lin_mon lin_mon;

typedef struct lin_ctrl {
	const sockdesc *sd;      /* NULL until the socket is first opened */
	uint8_t opmode;
	uint16_t bitrate;
	int started;
	uint32_t status;
	uint64_t t0;             /* when the line was started */
	struct { uint8_t set, len, flags, data[8]; } resp[64];
	lin_mon *mons;
} lin_ctrl;

struct lin_mon {
	object o;
	lin_ctrl *c;
	lin_mon *next;
	fifo *rx;
	int active, overrun;
};

typedef struct lin_view { object o; lin_ctrl *c; } lin_view;

static lin_ctrl g_lin[NLIN];

static void line_status(const lin_ctrl *c, uint8_t *p)
{
	p[0] = c->opmode;
	p[1] = 0;
	memcpy(p + 2, &c->bitrate, 2);
	memcpy(p + 4, &c->status, 4);
}

static HRESULT view_GetLineStatus(lin_view *v, uint8_t *p)
{
	LOCK();
	line_status(v->c, p);
	UNLOCK();
	return S_OK;
}

/* ---- ILinMonitor ---- */

static HRESULT mon_Initialize(lin_mon *m, unsigned size)
{
	HRESULT hr = S_OK;
	LOCK();
	if (m->rx != NULL)
		hr = VCI_E_INVALID_STATE;
	else if ((uint16_t)size == 0)
		hr = E_INVALIDARG;
	else if ((m->rx = fifo_new((uint16_t)size, MSG_SIZE, 1)) == NULL)
		hr = E_OUTOFMEMORY;
	UNLOCK();
	return hr;
}

static HRESULT set_active(lin_mon *m, int active)
{
	LOCK();
	m->active = active;
	UNLOCK();
	return S_OK;
}

static HRESULT mon_Activate(lin_mon *m) { return set_active(m, 1); }
static HRESULT mon_Deactivate(lin_mon *m) { return set_active(m, 0); }

static HRESULT mon_GetReader(lin_mon *m, void **ppv)
{
	return fifo_get(m->rx, ppv);
}

static HRESULT mon_GetStatus(lin_mon *m, uint8_t *p)
{
	LOCK();
	line_status(m->c, p);
	fifo_status(m->rx, m->active, m->overrun, p);
	UNLOCK();
	return S_OK;
}

static void mon_destroy(object *o)
{
	lin_mon *m = (lin_mon *)o, **pp;
	for (pp = &m->c->mons; *pp != NULL; pp = &(*pp)->next) {
		if (*pp == m) {
			*pp = m->next;
			break;
		}
	}
	if (m->rx != NULL)
		obj_Release(&m->rx->o);
}

static void *monitor_vtbl[] = { OBJ_UNKNOWN, (void *)mon_Initialize, (void *)mon_Activate,
	(void *)mon_Deactivate, (void *)mon_GetReader, (void *)mon_GetStatus };

/* ---- ILinSocket ---- */

static HRESULT sock_GetSocketInfo(lin_view *v, uint8_t *p)
{
	socket_info(v->c->sd, p);
	return S_OK;
}

/* master mode and bus load; time stamps in clock ticks */
static HRESULT sock_GetCapabilities(lin_view *v, uint32_t *p)
{
	(void)v;
	p[0] = 0x01 | 0x08;
	p[1] = CLOCK_FREQ;
	p[2] = 1;
	return S_OK;
}

static HRESULT sock_CreateMonitor(lin_view *v, int master, void **ppv)
{
	lin_mon *m = obj_new(sizeof(lin_mon), monitor_vtbl, mon_destroy);
	(void)master;

	*ppv = m;
	if (m == NULL)
		return E_OUTOFMEMORY;
	LOCK();
	m->c = v->c;
	m->next = v->c->mons;
	v->c->mons = m;
	UNLOCK();
	return S_OK;
}

static void *socket_vtbl[] = { OBJ_UNKNOWN, (void *)sock_GetSocketInfo,
	(void *)sock_GetCapabilities, (void *)view_GetLineStatus, (void *)sock_CreateMonitor };

/* ---- ILinControl ---- */

static HRESULT ctl_InitLine(lin_view *v, const uint8_t *p)
{
	LOCK();
	v->c->opmode = p[0];
	memcpy(&v->c->bitrate, p + 2, 2);
	v->c->started = 0;
	v->c->status |= STATUS_ININIT;
	UNLOCK();
	return S_OK;
}

static HRESULT ctl_ResetLine(lin_view *v)
{
	LOCK();
	v->c->started = 0;
	v->c->status = STATUS_ININIT;
	memset(v->c->resp, 0, sizeof(v->c->resp));
	UNLOCK();
	return S_OK;
}

static HRESULT ctl_StartLine(lin_view *v)
{
	LOCK();
	v->c->started = 1;
	v->c->status &= ~(uint32_t)STATUS_ININIT;
	v->c->t0 = now_us();
	UNLOCK();
	return S_OK;
}

static HRESULT ctl_StopLine(lin_view *v)
{
	LOCK();
	v->c->started = 0;
	v->c->status |= STATUS_ININIT;
	UNLOCK();
	return S_OK;
}

static HRESULT ctl_WriteMessage(lin_view *v, int responder, const uint8_t *p)
{
	lin_ctrl *c = v->c;
	uint8_t msg[MSG_SIZE];
	uint8_t id = p[4] & 0x3F;
	uint32_t ts;
	lin_mon *m;

	LOCK();
	if (responder) {
		c->resp[id].set = 1;
		c->resp[id].len = p[6];
		c->resp[id].flags = p[7] & FLAG_ECS;
		memcpy(c->resp[id].data, p + 8, 8);
		UNLOCK();
		return S_OK;
	}
	if (!c->started) {
		UNLOCK();
		return VCI_E_INVALID_STATE;
	}
	memcpy(msg, p, MSG_SIZE);
	if ((msg[7] & FLAG_IDO) && c->resp[id].set) {
		msg[6] = c->resp[id].len;
		msg[7] = c->resp[id].flags | FLAG_SOR;
		memcpy(msg + 8, c->resp[id].data, 8);
	}
	ts = (uint32_t)(now_us() - c->t0);
	memcpy(msg, &ts, 4);
	msg[5] = 0;   /* data message */
	for (m = c->mons; m != NULL; m = m->next) {
		if (m->active && m->rx != NULL && !fifo_push(m->rx, msg)) {
			m->overrun = 1;
			c->status |= STATUS_OVRRUN;
		}
	}
	UNLOCK();
	return S_OK;
}

static void *control_vtbl[] = { OBJ_UNKNOWN, (void *)ctl_InitLine, (void *)ctl_ResetLine,
	(void *)ctl_StartLine, (void *)ctl_StopLine, (void *)ctl_WriteMessage,
	(void *)view_GetLineStatus };

/* ---- opening a LIN socket ---- */

static const GUID IID_ILinControl = { 0x4d58ef55, 0x4f01, 0x451e, { 0x91, 0x1f, 0x17, 0xc2, 0x23, 0xa8, 0xb8, 0xf0 } };
static const GUID IID_ILinSocket  = { 0xef865638, 0x6d07, 0x4a46, { 0xa8, 0x38, 0x4b, 0xaf, 0xed, 0x35, 0x9b, 0x1a } };

HRESULT lin_open(const sockdesc *sd, const GUID *iid, void **ppv)
{
	lin_ctrl *c = &g_lin[sd->unit];
	void **vtbl;
	lin_view *v;

	if (guid_eq(iid, &IID_ILinSocket))
		vtbl = socket_vtbl;
	else if (guid_eq(iid, &IID_ILinControl))
		vtbl = control_vtbl;
	else
		return E_NOINTERFACE;
	if (c->sd == NULL) {
		c->sd = sd;
		c->status = STATUS_ININIT;
	}
	v = obj_new(sizeof(lin_view), vtbl, NULL);
	if (v == NULL)
		return E_OUTOFMEMORY;
	v->c = c;
	*ppv = v;
	return S_OK;
}
