/*
 * Starts the VCI runtime and records its version when constructed, then hands out device manager
 * wrappers. The three native entry points are static, so all instances share them. Construction
 * fails with a VciException if either the initialization or the version query returns nonzero.
 */
package de.renrolor.vci3;

import de.renrolor.ZeroHex;
import de.renrolor.jni.CFunction;
import de.renrolor.jni.CMalloc;

/**
 * IVciServer wrapper
 */
public class VciServer implements IDisposable {
	private static final CFunction 	m_fpVciInitialize 			= new CFunction("vciapi", "VciInitialize", "C");
	private static final CFunction 	m_fpVciGetVersion 			= new CFunction("vciapi", "VciGetVersion", "JNI");
	private static final CFunction 	m_fpVciGetDeviceManager 	= new CFunction("vciapi", "VciGetDeviceManager", "JNI");
	private VciVersion 				m_oVciVersion 				= null;

	public VciServer() throws Throwable {
		Initialize();
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			Dispose();
		} finally {
			super.finalize();
		}
	}

	/** Clear IVciServer instances and anything created in relation to the interface */
	@Override
	public void Dispose() throws Throwable {
		
	}

	/**
	 * Initialize server
	 */
	protected void Initialize() throws Throwable {
		int hResult = 0;

		// Initialize the VCI runtime library.
		hResult = m_fpVciInitialize.callInt(new Object[] {null});
		if (hResult == 0) {
			// Get VCI version
			CMalloc tmp = new CMalloc(32);
			
			try {
				// Zero-filling means that any of the 32 bytes the call leaves untouched are read
				// as 0 by VciVersion.
				tmp.copyIn(0, new byte[32], 0, 32);
				hResult = m_fpVciGetVersion.callInt(new Object[] {tmp});
				if (hResult == 0) {
					m_oVciVersion = new VciVersion(tmp);
				} else {
					throw new VciException("VciGetVersion failed with errorcode 0x" + ZeroHex.toZeroHexString(hResult), hResult);
				}
			}
			finally {
				tmp.free();
			}
		} else {
			throw new VciException("VciInitialize failed with errorcode 0x" + ZeroHex.toZeroHexString(hResult), hResult);
		}
	}

	/**
	 * Open device manager
	 */
	public IVciDeviceManager GetDeviceManager() throws Throwable {
		IVciDeviceManager VciDeviceManager = null;
		int hResult = 0;

		CMalloc tmp = new CMalloc(8);

		try {
			tmp.setLong(0, 0L);

			// On success the 8-byte buffer holding the returned pointer becomes the backing memory
			// of the new VciDeviceManager; it is freed here only when an exception escapes.
			hResult = m_fpVciGetDeviceManager.callInt(new Object[] {tmp});
			if (hResult == 0) {
				VciDeviceManager = new VciDeviceManager(tmp);
			} else {
				throw new VciException("VciGetDeviceManager failed with errorcode 0x" + ZeroHex.toZeroHexString(hResult), hResult);
			}
		}
		catch (Exception e) {
			tmp.free();
			throw e;
		}

		return VciDeviceManager;
	}

	/**
	 * Returns the VCI and operating system version information.
	 */
	public VciVersion GetVersion() {
		// Set by Initialize during construction; the same object is returned each time.
		return m_oVciVersion;
	}
}
