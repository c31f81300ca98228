package de.renrolor.jni;

import de.renrolor.ZeroHex;

/**
 * This class provides the functionality to use a windows event.
 * 
 * <p>Note: the following timeout values are available:
 * <ul><li><b>CEvent.INFINITE</b>, Infinite</li></ul></p>
 *
 */
public class CEvent {
	/**
	 * Timeout value to test the event state without waiting.
	 */
	public static final int TEST = 0;
	/**
	 * Timeout value to wait without time limit.
	 */
	public static final int INFINITE = -1;

	private static final CFunction m_fpGetLastError;
	private static final CFunction m_fpCreateEvent;
	private static final CFunction m_fpCloseHandle;
	private static final CFunction m_fpSetEvent;
	private static final CFunction m_fpResetEvent;
	private static final CFunction m_fpWaitForSingleObject;

	private CPointer m_pHandle = null;

	// initialize static class component
	static {
		m_fpGetLastError = new CFunction("kernel32", "GetLastError", "C");
		m_fpCreateEvent = new CFunction("kernel32", "CreateEventA", "JNI");
		m_fpCloseHandle = new CFunction("kernel32", "CloseHandle", "JNI");
		m_fpSetEvent = new CFunction("kernel32",
				"SetEvent", "JNI");
		m_fpResetEvent = new CFunction("kernel32",
				"ResetEvent", "JNI");
		m_fpWaitForSingleObject = new CFunction("kernel32",
				"WaitForSingleObject", "JNI");
	}

	/**
	 * Default constructor, including CreateEventA.
	 */
	public CEvent() throws Throwable {
		// All zero: no security attributes, an auto-reset event that starts non-signaled, and no
		// name. A successful wait resets it again.
		m_pHandle = m_fpCreateEvent.callCPointer(new Object[] {
				new Integer(0), // lpEventAttributes
				new Integer(0), // bManualReset
				new Integer(0), // bInitialState
				new Integer(0)  // lpName
		});
		// CreateEvent returns NULL on failure. The handle is dropped so the object never holds an
		// invalid handle.
		if (m_pHandle.peer == 0) {
			int iError = m_fpGetLastError.callInt(new Object[] {
					null });
			m_pHandle = null;
			throw new Exception(
					"CreateEvent failed with errorcode: 0x"
							+ ZeroHex
									.toZeroHexString(iError));
		}
	}

	/**
	 * Get the handle of this event.
	 * 
	 * @return handle CPointer.
	 */
	public CPointer GetHandle() {
		return m_pHandle;
	}

	/**
	 * Set the event, so a waiting process will be released.
	 */
	public void SetEvent() throws Throwable {
		int bRetval = 0;
		bRetval = m_fpSetEvent.callInt(new Object[] { m_pHandle });
		// Any return value other than 1 is treated as failure.
		if (bRetval != 1) {
			int iError = m_fpGetLastError.callInt(new Object[] {
					null });
			throw new Exception(
					"SetEvent failed with errorcode: 0x"
							+ ZeroHex
									.toZeroHexString(iError));
		}
	}

	/**
	 * Reset the event to the non-signaled state.
	 */
	public void ResetEvent() throws Throwable {
		int bRetval = 0;
		bRetval = m_fpResetEvent.callInt(new Object[] { m_pHandle });
		if (bRetval != 1) {
			int iError = m_fpGetLastError.callInt(new Object[] {
					null });
			throw new Exception(
					"ResetEvent failed with errorcode: 0x"
							+ ZeroHex
									.toZeroHexString(iError));
		}
	}

	/**
	 * Wait for an event.
	 * 
	 * @param timeout
	 *            value of milliseconds to wait for the event.
	 *            <ul><li><b>CEvent.INFINITE</b>, wait as long as possible</li></ul>
	 */
	public void WaitFor(int timeout) throws Throwable {
		int iRetval = 0;
		// INFINITE (-1) reaches the call as 0xFFFFFFFF, which WaitForSingleObject reads as no time
		// limit.
		iRetval = m_fpWaitForSingleObject.callInt(new Object[] { m_pHandle, new Integer(timeout) });
		// Only a signaled result (0) returns normally. A timeout also throws, so WaitFor(TEST) on
		// a non-signaled event raises an exception.
		if (iRetval != 0) {
			int iError = m_fpGetLastError.callInt(new Object[] { null });
			throw new Exception("WaitForSingleObject failed with errorcode: 0x" + ZeroHex.toZeroHexString(iError));
		}
		return;
	}

	/**
	 * Close the handle.
	 */
	public void CloseHandle() throws Throwable {
		try {
			// The return value is ignored. The handle is cleared only if the call returns, and a
			// later call then passes null.
			m_fpCloseHandle.callInt(new Object[] { m_pHandle });
			m_pHandle = null;
		} catch (Throwable e) {
			throw e;
		}
	}
}
