/*
 * Stand-in for the VCI device selection dialog (libVcinpl.so). It shows no window: it asks the
 * driver stand-in (libvciapi.so) for its device list and answers as if the user had accepted the
 * first device.
 */
#include <stddef.h>
#include <stdint.h>

typedef int32_t HRESULT;

HRESULT VciGetDeviceManager(void **ppv);

/* method number slot of a COM-style object */
#define METHOD(obj, slot) ((*(void ***)(obj))[slot])

HRESULT vciSelectDeviceDlg(void *owner, uint64_t *pId)
{
	void *manager = NULL, *list = NULL;
	uint8_t info[304];
	HRESULT hr;
	(void)owner;

	hr = VciGetDeviceManager(&manager);
	if (hr == 0) {
		hr = ((HRESULT (*)(void *, void **))METHOD(manager, 3))(manager, &list);   /* EnumDevices */
		if (hr == 0) {
			hr = ((HRESULT (*)(void *, uint32_t, void *, uint32_t *))METHOD(list, 3))(list, 1, info, NULL); /* Next */
			if (hr == 0)
				*pId = *(uint64_t *)info;
			((uint32_t (*)(void *))METHOD(list, 2))(list);         /* Release */
		}
		((uint32_t (*)(void *))METHOD(manager, 2))(manager);
	}
	return hr;
}
