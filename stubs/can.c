/*
 * Stand-in for the VCI driver's CAN sockets (part of libvciapi.so): ICanSocket, ICanControl,
 * ICanChannel and ICanScheduler on simulated CAN controllers. Controllers with the same bus
 * number share one bus: a message that a channel writes, or that the scheduler sends, reaches
 * every active channel of every started controller on that bus whose acceptance filter lets it
 * pass; the sending channel gets a copy only when the message asks for self reception.
 * Time stamps count microseconds since the controller's line was started.
 */
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include "vcistub.h"

#define NCAN       3
#define NIDS       64
#define NCTX       16
#define MSG_SIZE   20
#define CLOCK_FREQ 1000000

#define STATUS_OVRRUN 0x02
#define STATUS_ININIT 0x10
#define FLAG_SRR      0x20
#define FLAG_EXT      0x80

#define CTX_EMPTY 0
#define CTX_BUSY  1
#define CTX_DONE  2

typedef struct can_chan can_chan;

typedef struct can_ctrl {
	const sockdesc *sd;      /* NULL until the socket is first opened */
	uint8_t opmode, btr0, btr1;
	int started;
	uint32_t status;
	uint64_t t0;             /* when the line was started */
	uint32_t accFrom[2], accTo[2];                                  /* [0] 11 bit, [1] 29 bit */
	struct { uint8_t ext, add; uint32_t from, to; } ids[NIDS];      /* added and removed ids */
	int nids;
	can_chan *chans;
	int schedRunning;
	struct { uint8_t state; uint8_t msg[MSG_SIZE]; uint32_t repeats, sent; uint64_t due; } ctx[NCTX];
} can_ctrl;

struct can_chan {
	object o;
	can_ctrl *c;
	can_chan *next;
	fifo *rx, *tx;
	int active, overrun;
};

typedef struct can_view { object o; can_ctrl *c; } can_view;

static can_ctrl g_can[NCAN];

static void reset_line(can_ctrl *c)
{
	c->started = 0;
	c->status = STATUS_ININIT;
	c->accFrom[0] = c->accFrom[1] = 0;
	c->accTo[0] = 0x7FF;
	c->accTo[1] = 0x1FFFFFFF;
	c->nids = 0;
}

static int accepts(const can_ctrl *c, uint32_t id, int ext)
{
	int i, added = 0;
	for (i = 0; i < c->nids; i++)
		if (c->ids[i].ext == ext && id >= c->ids[i].from && id <= c->ids[i].to)
			added = c->ids[i].add;
	return added || (id >= c->accFrom[ext] && id <= c->accTo[ext]);
}

static void line_status(const can_ctrl *c, uint8_t *p)
{
	p[0] = c->opmode;
	p[1] = c->btr0;
	p[2] = c->btr1;
	p[3] = 0;
	memcpy(p + 4, &c->status, 4);
}

/* puts one message onto the bus; sender is NULL for the scheduler */
static void deliver(int bus, can_chan *sender, const uint8_t *msg)
{
	uint32_t id;
	int i, ext = (msg[10] & FLAG_EXT) != 0;
	uint64_t now = now_us();

	memcpy(&id, msg + 4, 4);
	for (i = 0; i < NCAN; i++) {
		can_ctrl *c = &g_can[i];
		can_chan *ch;
		if (c->sd == NULL || c->sd->bus != bus || !c->started)
			continue;
		for (ch = c->chans; ch != NULL; ch = ch->next) {
			uint8_t copy[MSG_SIZE];
			uint32_t ts = (uint32_t)(now - c->t0);
			if (!ch->active || ch->rx == NULL)
				continue;
			if (ch == sender ? !(msg[10] & FLAG_SRR) : !accepts(c, id, ext))
				continue;
			memcpy(copy, msg, MSG_SIZE);
			memcpy(copy, &ts, 4);
			copy[8] = 0;   /* data message */
			if (ch != sender)
				copy[10] &= (uint8_t)~FLAG_SRR;
			if (!fifo_push(ch->rx, copy)) {
				ch->overrun = 1;
				c->status |= STATUS_OVRRUN;
			}
		}
	}
}

/* sends what waits in a channel's writer, if its line is started and it is active */
static void flush(can_chan *ch)
{
	uint8_t msg[MSG_SIZE];
	if (ch == NULL || !ch->active || !ch->c->started || ch->tx == NULL)
		return;
	while (fifo_pop(ch->tx, msg))
		deliver(ch->c->sd->bus, ch, msg);
}

static void on_write(void *owner)
{
	flush((can_chan *)owner);
}

/* ---- ICanChannel ---- */

static HRESULT ch_Initialize(can_chan *ch, unsigned rxSize, unsigned txSize)
{
	HRESULT hr = S_OK;
	LOCK();
	if (ch->rx != NULL) {
		hr = VCI_E_INVALID_STATE;
	} else if ((uint16_t)rxSize == 0 || (uint16_t)txSize == 0) {
		hr = E_INVALIDARG;
	} else {
		ch->rx = fifo_new((uint16_t)rxSize, MSG_SIZE, 1);
		ch->tx = fifo_new((uint16_t)txSize, MSG_SIZE, 0);
		if (ch->rx == NULL || ch->tx == NULL) {
			hr = E_OUTOFMEMORY;
		} else {
			ch->tx->on_write = on_write;
			ch->tx->owner = ch;
		}
	}
	UNLOCK();
	return hr;
}

static HRESULT ch_Activate(can_chan *ch)
{
	LOCK();
	ch->active = 1;
	flush(ch);
	UNLOCK();
	return S_OK;
}

static HRESULT ch_Deactivate(can_chan *ch)
{
	LOCK();
	ch->active = 0;
	UNLOCK();
	return S_OK;
}

static HRESULT ch_GetReader(can_chan *ch, void **ppv) { return fifo_get(ch->rx, ppv); }
static HRESULT ch_GetWriter(can_chan *ch, void **ppv) { return fifo_get(ch->tx, ppv); }

static HRESULT ch_GetStatus(can_chan *ch, uint8_t *p)
{
	LOCK();
	line_status(ch->c, p);
	fifo_status(ch->rx, ch->active, ch->overrun, p);
	p[17] = ch->tx ? fifo_load(ch->tx) : 0;
	UNLOCK();
	return S_OK;
}

static void ch_destroy(object *o)
{
	can_chan *ch = (can_chan *)o, **pp;
	for (pp = &ch->c->chans; *pp != NULL; pp = &(*pp)->next) {
		if (*pp == ch) {
			*pp = ch->next;
			break;
		}
	}
	if (ch->tx != NULL) {
		ch->tx->on_write = NULL;
		ch->tx->owner = NULL;
		obj_Release(&ch->tx->o);
	}
	if (ch->rx != NULL)
		obj_Release(&ch->rx->o);
}

static void *chan_vtbl[] = { OBJ_UNKNOWN, (void *)ch_Initialize, (void *)ch_Activate,
	(void *)ch_Deactivate, (void *)ch_GetReader, (void *)ch_GetWriter, (void *)ch_GetStatus };

/* ---- ICanSocket ---- */

static HRESULT sock_GetSocketInfo(can_view *v, uint8_t *p)
{
	socket_info(v->c->sd, p);
	return S_OK;
}

/* SJA1000 on a high-speed bus: standard and extended frames, remote frames, id filter and
 * scheduler; time stamps in clock ticks, scheduler cycles in milliseconds */
static HRESULT sock_GetCapabilities(can_view *v, uint8_t *p)
{
	uint16_t type = (uint16_t)(v->c->sd->type & 0xFF), coupling = 2;
	uint32_t caps[7] = { 0x02 | 0x04 | 0x20 | 0x80, CLOCK_FREQ, 1, CLOCK_FREQ / 1000, 0xFFFF, 0, 0 };
	memcpy(p, &type, 2);
	memcpy(p + 2, &coupling, 2);
	memcpy(p + 4, caps, sizeof(caps));
	return S_OK;
}

static HRESULT view_GetLineStatus(can_view *v, uint8_t *p)
{
	LOCK();
	line_status(v->c, p);
	UNLOCK();
	return S_OK;
}

static HRESULT sock_CreateChannel(can_view *v, int exclusive, void **ppv)
{
	can_chan *ch = obj_new(sizeof(can_chan), chan_vtbl, ch_destroy);
	(void)exclusive;

	*ppv = ch;
	if (ch == NULL)
		return E_OUTOFMEMORY;
	LOCK();
	ch->c = v->c;
	ch->next = v->c->chans;
	v->c->chans = ch;
	UNLOCK();
	return S_OK;
}

static void *socket_vtbl[] = { OBJ_UNKNOWN, (void *)sock_GetSocketInfo,
	(void *)sock_GetCapabilities, (void *)view_GetLineStatus, (void *)sock_CreateChannel };

/* ---- ICanControl ---- */

/* table: count, result index, 64 BTR0 values, 64 BTR1 values; matches another started line */
static HRESULT ctl_DetectBaud(can_view *v, uint32_t timeout, uint8_t *table)
{
	uint64_t end = now_us() + (uint64_t)timeout * 1000u;
	for (;;) {
		int i, k;
		LOCK();
		for (i = 0; i < NCAN; i++) {
			const can_ctrl *o = &g_can[i];
			if (o == v->c || o->sd == NULL || o->sd->bus != v->c->sd->bus || !o->started)
				continue;
			for (k = 0; k < table[0] && k < 64; k++) {
				if (table[2 + k] == o->btr0 && table[66 + k] == o->btr1) {
					table[1] = (uint8_t)k;
					UNLOCK();
					return S_OK;
				}
			}
		}
		UNLOCK();
		if (now_us() >= end)
			return VCI_E_TIMEOUT;
		usleep(10000);
	}
}

static HRESULT ctl_InitLine(can_view *v, const uint8_t *p)
{
	LOCK();
	v->c->opmode = p[0];
	v->c->btr0 = p[2];
	v->c->btr1 = p[3];
	v->c->started = 0;
	v->c->status |= STATUS_ININIT;
	UNLOCK();
	return S_OK;
}

static HRESULT ctl_ResetLine(can_view *v)
{
	LOCK();
	reset_line(v->c);
	UNLOCK();
	return S_OK;
}

static HRESULT ctl_StartLine(can_view *v)
{
	can_chan *ch;
	LOCK();
	v->c->started = 1;
	v->c->status &= ~(uint32_t)STATUS_ININIT;
	v->c->t0 = now_us();
	for (ch = v->c->chans; ch != NULL; ch = ch->next)
		flush(ch);
	UNLOCK();
	return S_OK;
}

static HRESULT ctl_StopLine(can_view *v)
{
	LOCK();
	v->c->started = 0;
	v->c->status |= STATUS_ININIT;
	UNLOCK();
	return S_OK;
}

static HRESULT filter_ids(can_view *v, uint32_t type, uint32_t from, uint32_t to, int add)
{
	HRESULT hr = S_OK;
	if (type != 1 && type != 2)
		return E_INVALIDARG;
	LOCK();
	if (add < 0) {
		v->c->accFrom[type - 1] = from;
		v->c->accTo[type - 1] = to;
	} else if (v->c->nids == NIDS) {
		hr = E_OUTOFMEMORY;
	} else {
		v->c->ids[v->c->nids].ext = (uint8_t)(type - 1);
		v->c->ids[v->c->nids].add = (uint8_t)add;
		v->c->ids[v->c->nids].from = from;
		v->c->ids[v->c->nids].to = to;
		v->c->nids++;
	}
	UNLOCK();
	return hr;
}

static HRESULT ctl_SetAccFilter(can_view *v, uint32_t t, uint32_t f, uint32_t to) { return filter_ids(v, t, f, to, -1); }
static HRESULT ctl_AddFilterIds(can_view *v, uint32_t t, uint32_t f, uint32_t to) { return filter_ids(v, t, f, to, 1); }
static HRESULT ctl_RemFilterIds(can_view *v, uint32_t t, uint32_t f, uint32_t to) { return filter_ids(v, t, f, to, 0); }

static void *control_vtbl[] = { OBJ_UNKNOWN, (void *)ctl_DetectBaud, (void *)ctl_InitLine,
	(void *)ctl_ResetLine, (void *)ctl_StartLine, (void *)ctl_StopLine,
	(void *)view_GetLineStatus, (void *)ctl_SetAccFilter, (void *)ctl_AddFilterIds,
	(void *)ctl_RemFilterIds };

/* ---- ICanScheduler ---- */

/* sends one cyclic message, then applies its increment mode */
static void send_cyclic(can_ctrl *c, uint8_t *m)
{
	uint8_t msg[MSG_SIZE] = { 0 };
	uint32_t id;
	uint8_t idx = m[3];

	memcpy(msg + 4, m + 4, 4);
	msg[10] = m[10];
	memcpy(msg + 12, m + 12, 8);
	deliver(c->sd->bus, NULL, msg);

	memcpy(&id, m + 4, 4);
	if (m[2] == 1) {
		id = (id + 1) & ((m[10] & FLAG_EXT) ? 0x1FFFFFFF : 0x7FF);
		memcpy(m + 4, &id, 4);
	} else if (m[2] == 2 && idx < 8) {
		m[12 + idx]++;
	} else if (m[2] == 3 && idx < 7) {
		uint16_t value = (uint16_t)(m[12 + idx] | (m[13 + idx] << 8));
		value++;
		m[12 + idx] = (uint8_t)value;
		m[13 + idx] = (uint8_t)(value >> 8);
	}
}

static void *sched_run(void *arg)
{
	(void)arg;
	for (;;) {
		int i, k;
		LOCK();
		for (i = 0; i < NCAN; i++) {
			can_ctrl *c = &g_can[i];
			uint64_t now = now_us();
			if (c->sd == NULL || !c->schedRunning || !c->started)
				continue;
			for (k = 0; k < NCTX; k++) {
				uint16_t cycle;
				if (c->ctx[k].state != CTX_BUSY || now < c->ctx[k].due)
					continue;
				send_cyclic(c, c->ctx[k].msg);
				memcpy(&cycle, c->ctx[k].msg, 2);
				c->ctx[k].due = now + (uint64_t)cycle * 1000u;
				if (c->ctx[k].repeats != 0 && ++c->ctx[k].sent >= c->ctx[k].repeats)
					c->ctx[k].state = CTX_DONE;
			}
		}
		UNLOCK();
		usleep(1000);
	}
	return NULL;
}

static void sched_start(void)
{
	pthread_t thread;
	if (pthread_create(&thread, NULL, sched_run, NULL) == 0)
		pthread_detach(thread);
}

static HRESULT set_running(can_view *v, int running)
{
	LOCK();
	v->c->schedRunning = running;
	UNLOCK();
	return S_OK;
}

static HRESULT sch_Resume(can_view *v) { return set_running(v, 1); }
static HRESULT sch_Suspend(can_view *v) { return set_running(v, 0); }

static HRESULT sch_Reset(can_view *v)
{
	int k;
	LOCK();
	v->c->schedRunning = 0;
	for (k = 0; k < NCTX; k++)
		v->c->ctx[k].state = CTX_EMPTY;
	UNLOCK();
	return S_OK;
}

static HRESULT sch_GetStatus(can_view *v, uint8_t *p)
{
	int k;
	LOCK();
	p[0] = (uint8_t)v->c->schedRunning;
	for (k = 0; k < NCTX; k++)
		p[1 + k] = v->c->ctx[k].state;
	UNLOCK();
	return S_OK;
}

static HRESULT sch_AddMessage(can_view *v, const uint8_t *msg, const uint32_t *pIndex)
{
	uint32_t k = *pIndex;
	HRESULT hr = S_OK;
	if (k >= NCTX)
		return E_INVALIDARG;
	LOCK();
	if (v->c->ctx[k].state != CTX_EMPTY) {
		hr = VCI_E_INVALID_STATE;
	} else {
		memcpy(v->c->ctx[k].msg, msg, MSG_SIZE);
		v->c->ctx[k].state = CTX_DONE;
	}
	UNLOCK();
	return hr;
}

/* state change of a slot that holds a message: 0 remove, 1 start, 2 stop */
static HRESULT slot_op(can_view *v, uint32_t k, int op, uint32_t repeats)
{
	HRESULT hr = S_OK;
	if (k >= NCTX)
		return E_INVALIDARG;
	LOCK();
	if (v->c->ctx[k].state == CTX_EMPTY) {
		hr = VCI_E_INVALID_STATE;
	} else if (op == 0) {
		v->c->ctx[k].state = CTX_EMPTY;
	} else if (op == 1) {
		v->c->ctx[k].state = CTX_BUSY;
		v->c->ctx[k].repeats = repeats;
		v->c->ctx[k].sent = 0;
		v->c->ctx[k].due = now_us();
	} else {
		v->c->ctx[k].state = CTX_DONE;
	}
	UNLOCK();
	return hr;
}

static HRESULT sch_RemMessage(can_view *v, uint32_t k) { return slot_op(v, k, 0, 0); }
static HRESULT sch_StartMessage(can_view *v, uint32_t k, uint32_t repeats) { return slot_op(v, k, 1, repeats); }
static HRESULT sch_StopMessage(can_view *v, uint32_t k) { return slot_op(v, k, 2, 0); }

static void *scheduler_vtbl[] = { OBJ_UNKNOWN, (void *)sch_Resume, (void *)sch_Suspend,
	(void *)sch_Reset, (void *)sch_GetStatus, (void *)sch_AddMessage, (void *)sch_RemMessage,
	(void *)sch_StartMessage, (void *)sch_StopMessage };

/* ---- opening a CAN socket ---- */

static const GUID IID_ICanControl   = { 0xd213c143, 0x7039, 0x4d1d, { 0xac, 0xed, 0x13, 0x90, 0x28, 0x9c, 0x8e, 0xba } };
static const GUID IID_ICanScheduler = { 0xc936498f, 0xec52, 0x4c74, { 0xb3, 0xfe, 0xa4, 0x72, 0xba, 0x73, 0x65, 0xba } };
static const GUID IID_ICanSocket    = { 0x48965c25, 0x9f8d, 0x4e4d, { 0x8d, 0xe6, 0xf0, 0x29, 0x80, 0x8c, 0x9e, 0xd2 } };

HRESULT can_open(const sockdesc *sd, const GUID *iid, void **ppv)
{
	static pthread_once_t once = PTHREAD_ONCE_INIT;
	can_ctrl *c = &g_can[sd->unit];
	void **vtbl;
	can_view *v;

	if (guid_eq(iid, &IID_ICanSocket))
		vtbl = socket_vtbl;
	else if (guid_eq(iid, &IID_ICanControl))
		vtbl = control_vtbl;
	else if (guid_eq(iid, &IID_ICanScheduler))
		vtbl = scheduler_vtbl;
	else
		return E_NOINTERFACE;
	if (vtbl == scheduler_vtbl)
		pthread_once(&once, sched_start);
	if (c->sd == NULL) {
		c->sd = sd;
		reset_line(c);
	}
	v = obj_new(sizeof(can_view), vtbl, NULL);
	if (v == NULL)
		return E_OUTOFMEMORY;
	v->c = c;
	*ppv = v;
	return S_OK;
}
