package de.renrolor.vci3;

import de.renrolor.vci3.bal.IBalObject;

/** Device interface */
public interface IVciDevice extends IDisposable {
	/** Get deviceinfo structure */
	public VciDeviceInfo GetDeviceInfo() throws Throwable;

	/** Get device capabilities structure */
	public VciDeviceCapabilities GetDeviceCaps() throws Throwable;

	/** Open bus access layer */
	public IBalObject OpenBusAccessLayer() throws Throwable;
}
