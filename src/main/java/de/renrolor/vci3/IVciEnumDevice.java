package de.renrolor.vci3;

/** Device enumerator interface */
public interface IVciEnumDevice extends IDisposable {
	/** Infinite time constant */
	public static final int INFINITE = 0xFFFFFFFF;
	
	/** Gets the next device information. */
	public VciDeviceInfo Next() throws Throwable;

	/**
	 * Skips a number of entries in the device list.
	 * 
	 * @param cSkip Number of entries to skip.
	 */
	public void Skip(int cSkip) throws Throwable;

	/** Resets the iterator */
	public void Reset() throws Throwable;

	/**
	 * Waits for a change in the device list.
	 * 
	 * @param dwTimeout The time-out interval, in milliseconds.
	 */
	public void WaitFor(int dwTimeout) throws Throwable;

	/**
	 * Cancels a wait for a change in the device list
	 */
	public void CancelWait() throws Throwable; 
}
