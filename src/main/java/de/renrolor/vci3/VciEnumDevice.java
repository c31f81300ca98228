package de.renrolor.vci3;

import de.renrolor.ZeroHex;
import de.renrolor.jni.CEvent;
import de.renrolor.jni.CFunction;
import de.renrolor.jni.CInterface;
import de.renrolor.jni.CMalloc;
import de.renrolor.jni.CPointer;

/**
 * High level device enumerator wrapper.
 */
public class VciEnumDevice extends CInterface implements IVciEnumDevice {
	private CFunction 		m_fpNext = null;
	private CFunction 		m_fpSkip = null;
	private CFunction 		m_fpReset = null;
	private CFunction 		m_fpAssignEvent = null;
	private CEvent 			m_oDeviceListEvent = new CEvent();	// Event which is signaled when the list of devices has changed.
	private boolean 		m_fWaitCanceled = false;			// Flag is set if WaitFor was canceled manually.
	private boolean 		m_fWaitEvent = false;				// Flag is set if a WaitFor is active.
	private CPointer 		m_IVciEnumDevice = null;

	// Function Constants
	private static final int Next 			= 3;
	private static final int Skip 			= 4;
	private static final int Reset 			= 5;
	private static final int AssignEvent   	= 6;

	/**
	 * AssignEvent passes the handle of m_oDeviceListEvent to the native enumerator. A nonzero
	 * result fails construction: the fields are cleared, and the caller has to free the malloc
	 * cell.
	 */
	protected VciEnumDevice(final CMalloc malloc) throws Throwable {
		super(malloc);

		try {
			int hResult = 0;

			m_IVciEnumDevice = m_Interface;

			// Create callable CFunction wrappers for the IVciEnumDevice methods
			m_fpNext = new CFunction(m_IVciEnumDevice, Next, "JNI");
			m_fpSkip = new CFunction(m_IVciEnumDevice, Skip, "JNI");
			m_fpReset = new CFunction(m_IVciEnumDevice, Reset, "JNI");
			m_fpAssignEvent = new CFunction(m_IVciEnumDevice, AssignEvent, "JNI");

			hResult = m_fpAssignEvent.callInt(new Object[] {m_IVciEnumDevice, m_oDeviceListEvent.GetHandle()});
			if (hResult != 0) {
				throw new VciException("IVciEnumDevice->AssignEvent failed with errorcode 0x" + ZeroHex.toZeroHexString(hResult), hResult);
			}
		} catch (Exception e) {
			m_IVciEnumDevice = null;

			m_fpNext = null;
			m_fpSkip = null;
			m_fpReset = null;
			m_fpAssignEvent = null;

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

	/** Clear IVciEnumDevice instances and anything created in relation to the interface */
	@Override
	public void Dispose() throws Throwable {
		try {
			m_IVciEnumDevice = null;
			
			m_fpNext = null;
			m_fpSkip = null;
			m_fpReset = null;
			m_fpAssignEvent = null;
			
			// The null check makes a second Dispose skip closing the handle again, as when
			// finalize follows an explicit call.
			if (m_oDeviceListEvent != null) {
				m_oDeviceListEvent.CloseHandle();
				m_oDeviceListEvent = null;
			}
		} finally {
			super.Dispose();
		}
	}

	/** Gets the next device information. */
	@Override
	public VciDeviceInfo Next() throws Throwable {
		VciDeviceInfo DeviceInfo = null;
		int hResult = 0;
		// Room for one 304-byte device info record. A new VciDeviceInfo is built on each call, and
		// the buffer is freed on every path.
		CMalloc ppDevInfo = new CMalloc(304);

		try {
			// Get device information.
			hResult = m_fpNext.callInt(new Object[] {m_IVciEnumDevice, new Integer(1), ppDevInfo, null});
			if (hResult == 0) {
				DeviceInfo = new VciDeviceInfo(ppDevInfo);
			} else {
				throw new VciException("IVciEnumDevice->Next failed with errorcode 0x" + ZeroHex.toZeroHexString(hResult), hResult);
			}
		}
		finally {
			ppDevInfo.free();
			ppDevInfo = null;
		}

		return DeviceInfo;
	}

	/**
	 * Skips a number of entries in the device list.
	 */
	@Override
	public void Skip(int cSkip) throws Throwable {
		int hResult = 0;

		try {
			// Skip number of devices...
			hResult = m_fpSkip.callInt(new Object[] {m_IVciEnumDevice, new Integer(cSkip)});
			if (hResult != 0) {
				throw new VciException("IVciEnumDevice->Skip failed with errorcode 0x" + ZeroHex.toZeroHexString(hResult), hResult);
			}
		} finally {}

		return;
	}

	/**
	 * Resets the iterator
	 */
	@Override
	public void Reset() throws Throwable {
		int hResult = 0;

		try {
			hResult = m_fpReset.callInt(new Object[] {m_IVciEnumDevice});
			if (hResult != 0) {
				throw new VciException("IVciEnumDevice->Reset failed with errorcode 0x" + ZeroHex.toZeroHexString(hResult), hResult);
			}
		} finally {}
		return;
	}

	/**
	 * Waits for a change in the device list.
	 *
	 * @param dwTimeout 	The time-out interval, in milliseconds.
	 */
	@Override
	public void WaitFor(final int dwTimeout) throws Throwable {
		// Reset cancel and event flags.
		synchronized (this) {
			// Set under the lock before waiting, so a CancelWait from another thread can see the
			// active wait. A cancel issued before this point is discarded.
			m_fWaitCanceled = false;
			m_fWaitEvent = true;
		}

		// Wait until the device list event is signaled (list changed or wait canceled).
		m_oDeviceListEvent.WaitFor(dwTimeout);

		synchronized (this) {
			// Reset the wait flag and evaluate the cancel flag.
			m_fWaitEvent = false;
			if (m_fWaitCanceled) {
				// Reset cancel flag.
				m_fWaitCanceled = false;

				throw new VciException("WaitFor abandoned manually", 0x80004004);
			}
		}
	}

	/**
	 * Cancels a wait for a change in the device list
	 */
	@Override
	public void CancelWait() throws Throwable {
		// Check if WaitFor is waiting...
		synchronized (this) {
			if (m_fWaitEvent) {
				// Set cancel flag.
				m_fWaitCanceled = true;
				// Signals the auto-reset event, which the active WaitFor consumes even when it
				// has not yet begun to block. Nothing happens when no WaitFor is active.
				m_oDeviceListEvent.SetEvent();
			}
		}
	}
}
