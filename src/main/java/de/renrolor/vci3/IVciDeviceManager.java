package de.renrolor.vci3;

/** Device manager interface */
public interface IVciDeviceManager extends IDisposable {
	/** Select device dialog */
	public long SelectDeviceDialog() throws Throwable;

	/** Returns an enumerator for the available devices. */
	public IVciEnumDevice EnumDevices() throws Throwable;

	/** Returns vci device interface of desired device */
	public IVciDevice OpenDevice(long qwVciObjectId) throws Throwable;
}
