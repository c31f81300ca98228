/*
 * Wraps a native device interface pointer obtained from the device manager and exposes three of
 * its functions as Java methods: device info, capabilities and opening the bus access layer. The
 * constructor binds each function by slot number to the interface pointer held by CInterface. Each
 * call passes that pointer as its first argument, and a nonzero result becomes a VciException
 * carrying the code. Dispose drops the bindings before the base class releases the interface.
 */
package de.renrolor.vci3;

import de.renrolor.ZeroHex;
import de.renrolor.jni.CFunction;
import de.renrolor.jni.CGuid;
import de.renrolor.jni.CInterface;
import de.renrolor.jni.CMalloc;
import de.renrolor.jni.CPointer;
import de.renrolor.vci3.bal.BalObject;
import de.renrolor.vci3.bal.IBalObject;

/**
 * Device interface
 */
class VciDevice extends CInterface implements IVciDevice {
	private CFunction 				m_fpGetDeviceInfo = null;
	private CFunction 				m_fpGetDeviceCaps = null;
	private CFunction 				m_fpOpenComponent = null;
	private CPointer 				m_IVciDevice = null;
	/**
	 * The caps and info objects are reused: each successful GetDeviceCaps or GetDeviceInfo refills
	 * the same instance and returns it, so a caller holding an earlier result sees it change.
	 */
	private VciDeviceCapabilities	m_oVciDeviceCaps = new VciDeviceCapabilities();
	private VciDeviceInfo 			m_oVciDeviceInfo = new VciDeviceInfo();

	// Function Constants
	private static final int GetDeviceInfo 	= 3;
	/**
	 * These slot numbers are handed to CFunction with the interface pointer in the constructor, so
	 * each must match the position of the native function it binds.
	 */
	private static final int GetDeviceCaps 	= 4;
	private static final int OpenComponent 	= 5;

	protected VciDevice(final CMalloc malloc) throws Throwable {
		super(malloc);
		try {
			m_IVciDevice = m_Interface;

			m_fpGetDeviceInfo = new CFunction(m_IVciDevice, GetDeviceInfo, "JNI");
			m_fpGetDeviceCaps = new CFunction(m_IVciDevice, GetDeviceCaps, "JNI");
			m_fpOpenComponent = new CFunction(m_IVciDevice, OpenComponent, "JNI");
		} catch (Exception e) {
			// Clearing the bindings before rethrowing leaves no half-built set of function
			// wrappers on the failed object.
			m_IVciDevice = null;

			m_fpGetDeviceInfo = null;
			m_fpGetDeviceCaps = null;
			m_fpOpenComponent = null;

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

	/** Clear IVciDevice instances and anything created in relation to the interface */
	@Override
	public void Dispose() throws Throwable {
		try {
			m_IVciDevice = null;

			m_fpGetDeviceInfo = null;
			m_fpGetDeviceCaps = null;
			m_fpOpenComponent = null;
		} finally {
			// This runs in finally so the base class still releases the native interface even if
			// clearing the fields threw.
			super.Dispose();
		}
	}

	/** Get deviceinfo structure */
	@Override
	public VciDeviceInfo GetDeviceInfo() throws Throwable {
		int hResult = 0;
		// 304 bytes is exactly the layout VciDeviceInfo.fromCPointer walks: 8 id + 16 class + 4×2
		// versions + 16 hardware id + 128 description + 128 manufacturer.
		CMalloc tmp = new CMalloc(304);

		try {
			hResult = m_fpGetDeviceInfo.callInt(new Object[] {m_IVciDevice, tmp});
			if (hResult == 0) {
				m_oVciDeviceInfo.fromCPointer(tmp);
			} else {
				throw new VciException("IVciDevice->GetDeviceInfo failed with errorcode 0x" + ZeroHex.toZeroHexString(hResult), hResult);
			}
		}
		finally {
			tmp.free(); tmp = null;
		}

		return m_oVciDeviceInfo;
	}

	/** Get device capabilities structure */
	@Override
	public VciDeviceCapabilities GetDeviceCaps() throws Throwable {
		int hResult = 0;
		// 66 bytes is the count word (2) plus VCI_MAX_BUSCTRL (32) entries of 2 bytes each,
		// matching VciDeviceCapabilities.fromCPointer.
		CMalloc tmp = new CMalloc(66);

		try {
			hResult = m_fpGetDeviceCaps.callInt(new Object[] {m_IVciDevice, tmp});
			if (hResult == 0) {
				m_oVciDeviceCaps.fromCPointer(tmp);
			} else {
				throw new VciException("IVciDevice->GetDeviceCaps failed with errorcode 0x" + ZeroHex.toZeroHexString(hResult), hResult);
			}
		}
		finally {
			tmp.free(); tmp = null;
		}
		return m_oVciDeviceCaps;
	}

	/**
	 * Open adapter interface
	 */
	@Override
	public IBalObject OpenBusAccessLayer() throws Throwable {
		IBalObject Bal = null;
		int hResult = 0;
		CMalloc oBalPtr = new CMalloc(8);
		
		CGuid iidInterface = new CGuid(0x3cb880f4L, 0x2791, 0x40bd, new short[] {0xb8, 0x52, 0x09, 0x34, 0x9d, 0x1a, 0x7b, 0x37});
		CGuid iidBalObject = new CGuid(0xa2b958aaL, 0x9188, 0x4cdb, new short[] {0x83, 0x07, 0x25, 0xd9, 0xf1, 0xf8, 0x43, 0xe9});

		try {
			// The out pointer is zeroed so that no stale value is read as an interface.
			oBalPtr.setLong(0, 0L);

			// On success the native side stores the component pointer in oBalPtr, which BalObject
			// then takes over; the buffer is freed here only when an exception escapes.
			hResult = m_fpOpenComponent.callInt(new Object[] {m_IVciDevice, iidInterface, iidBalObject, oBalPtr});
			if (hResult == 0) {
				Bal = new BalObject(oBalPtr);
			} else {
				throw new VciException("IVciDevice->OpenComponent failed with errorcode 0x" + ZeroHex.toZeroHexString(hResult), hResult);
			}
		}
		catch (Exception e) {
			oBalPtr.free();
			throw e;
		}
		finally {
			// The two GUID buffers are needed only for the call, so they are freed on success and
			// failure alike.
			iidInterface.free(); 	iidInterface = null;
			iidBalObject.free(); 	iidBalObject = null;
		}

		// Return BUS access layer object
		return Bal;
	}
}
