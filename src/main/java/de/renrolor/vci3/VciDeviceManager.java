/*
 * Wraps the native device manager interface: it lists devices through an enumerator, opens a
 * device by its object id, and offers a selection dialog that returns such an id. Each method
 * hands the native call an 8-byte out buffer. On success that buffer, now holding an interface
 * pointer, becomes the backing memory of the new wrapper object (VciEnumDevice or VciDevice), and
 * it is freed here only when the call fails. Dispose clears the function bindings before the base
 * class releases the interface.
 */
package de.renrolor.vci3;

import de.renrolor.ZeroHex;
import de.renrolor.jni.CFunction;
import de.renrolor.jni.CInterface;
import de.renrolor.jni.CMalloc;
import de.renrolor.jni.CPointer;

/**
 * Device manager interface
 */
class VciDeviceManager extends CInterface implements IVciDeviceManager {
	private CFunction 		m_fpEnumDevices = null;
	private CFunction 		m_fpOpenDevice = null;
	private CPointer 		m_IVciDeviceManager = null;

	// Function Constants
	private static final int EnumDevices 	= 3;
	private static final int OpenDevice 	= 4;

	/**
	 * This receives the buffer filled by VciServer.GetDeviceManager; the interface pointer is then
	 * read from CInterface as m_Interface.
	 */
	protected VciDeviceManager(final CMalloc malloc) throws Throwable {
		super(malloc);
		try {
			m_IVciDeviceManager = m_Interface;

			m_fpEnumDevices = new CFunction(m_IVciDeviceManager, EnumDevices, "JNI");
			m_fpOpenDevice = new CFunction(m_IVciDeviceManager, OpenDevice, "JNI");
		} catch (Exception e) {
			m_IVciDeviceManager = null;

			m_fpEnumDevices = null;
			m_fpOpenDevice = null;

			throw e;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			Dispose();
		} finally {
			super.finalize();
		}
	}

	/** Clear IVciDeviceManager instances and anything created in relation to the interface */
	@Override
	public void Dispose() throws Throwable {
		try {
			m_IVciDeviceManager = null;

			m_fpEnumDevices = null;
			m_fpOpenDevice = null;
		} finally {
			super.Dispose();
		}
	}

	/**
	 * Select device dialog
	 */
	@Override
	public long SelectDeviceDialog() throws Throwable {
		// The start value -1 is never returned, because a failed dialog call throws instead.
		long qwVciObjectId = -1L;
		int hResult = 0;

		CMalloc pVciObjectId = new CMalloc(8);

		try {
			CFunction fpVciSelectDeviceDlg = null;
			int dwOwnerHandle = 0;

			// Initialize Common Controls
			System.loadLibrary("comctl32");
			// The common controls library is initialized before the dialog is shown, and the
			// wrapper is dropped right after the call.
			CFunction fpInitCommonControls = new CFunction("comctl32", "InitCommonControls", "C");

			fpInitCommonControls.callVoid(new Object[0]);
			fpInitCommonControls = null;

			// Create callable CFunction wrapper for VciSelectDeviceDlg
			fpVciSelectDeviceDlg = new CFunction("Vcinpl", "vciSelectDeviceDlg", "JNI");

			try {
				pVciObjectId.setLong(0, 0L);

				hResult = fpVciSelectDeviceDlg.callInt(new Object[] {new Integer(dwOwnerHandle), pVciObjectId});

				if (hResult == 0) {
					// Read the selected VCI object id
					qwVciObjectId = pVciObjectId.getLong(0);
				} else {
					throw new VciException("VciSelectDeviceDlg failed with errorcode 0x" + ZeroHex.toZeroHexString(hResult), hResult);
				}
			}
			finally {
				fpVciSelectDeviceDlg = null;
			}

			return qwVciObjectId;
		} finally {
			// This buffer is freed in all cases because only the 8-byte id value, not the buffer
			// itself, leaves the method.
			pVciObjectId.free();
			pVciObjectId = null;
		}
	}

	/**
	 * EnumDevices
	 */
	@Override
	public IVciEnumDevice EnumDevices() throws Throwable {
		IVciEnumDevice VciEnumDevice = null;
		int hResult = 0;
		CMalloc tmp = new CMalloc(8);

		try {
			try {
				tmp.setLong(0, 0L);

				hResult = m_fpEnumDevices.callInt(new Object[] {m_IVciDeviceManager, tmp});
				if (hResult == 0) {
					VciEnumDevice = new VciEnumDevice(tmp);
				} else {
					throw new VciException("IVciDeviceManager->EnumDevices failed with errorcode 0x" + ZeroHex.toZeroHexString(hResult), hResult);
				}
			}
			catch (Exception e) {
				// On success tmp is not freed, because VciEnumDevice keeps it as its interface
				// memory.
				tmp.free();
				throw e;
			}
		} catch (Throwable e) {
			throw e;
		}

		return VciEnumDevice;
	}

	/**
	 * Open device interface
	 */
	@Override
	public IVciDevice OpenDevice(long qwVciObjectId) throws Throwable {
		IVciDevice Device = null;
		int hResult = 0;

		CMalloc ppvObj = new CMalloc(8);
		// Holds the 64-bit object id so that the native call receives it by address rather than by
		// value.
		CMalloc tmpGuid = new CMalloc(8);

		try {
			ppvObj.setLong(0, 0L);

			// The object id is passed by pointer
			tmpGuid.setLong(0, qwVciObjectId);

			hResult = m_fpOpenDevice.callInt(new Object[] {m_IVciDeviceManager, tmpGuid, ppvObj});
			if (hResult == 0) {
				Device = new VciDevice(ppvObj);
			} else {
				throw new VciException("IVciDeviceManager->OpenDevice failed with errorcode 0x" + ZeroHex.toZeroHexString(hResult), hResult);
			} 
		}
		catch (Exception e) {
			// ppvObj is freed only on failure; on success it belongs to the new VciDevice.
			ppvObj.free();
			throw e;
		}
		finally {
			tmpGuid.free();
			tmpGuid = null;
		}

		return Device;		
	}
}
