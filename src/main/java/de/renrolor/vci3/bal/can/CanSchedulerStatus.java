package de.renrolor.vci3.bal.can;

import de.renrolor.ZeroHex;
import de.renrolor.jni.CPointer;

/**
 * Image of the scheduler status: a task status byte at offset 0, then one status byte per message
 * slot from offset 1.
 */
public class CanSchedulerStatus 
{
	/**
	 * Leaves task status 0 (stopped) and every slot 0 (empty) until filled.
	 */
	protected CanSchedulerStatus () {}
	
	/// <summary>
    /// Constructs a <b>CanSchedulerStatus</b> object from the given CPointer.
    /// </summary>
    /// <param name="ptr">Pointer to the can scheduler status data.</param> 
	protected CanSchedulerStatus(CPointer ptr) 
		throws Throwable
	{
		fromCPointer(ptr);
	}
	
    /// <summary>
    /// Populates this CanSchedulerStatus struct with the data from the given CPointer object. 
    /// </summary>
    /// <param name="ptr">Pointer represents CanSchedulerStatus struct</param>
    protected void fromCPointer(CPointer ptr) 
    	throws Throwable
    {
    	m_bTaskStat = ptr.getByte(0);
    	// Copies the array length, 16 bytes, so the source must span at least 17 bytes; GetStatus
    	// allocates exactly that.
    	ptr.copyOut(1, m_abMsgStat, 0, m_abMsgStat.length);
    }
	
    /// <summary>
    /// <see cref="ICanScheduler"/> task is stopped.
    /// </summary>
    public final static byte CAN_CTXTSK_STAT_STOPPED = 0x00;
    /// <summary>
    /// <see cref="ICanScheduler"/> task is running.
    /// </summary>
    public final static byte CAN_CTXTSK_STAT_RUNNING = 0x01;
    /// <summary>
    /// Empty message slot.
    /// </summary>
    public final static byte CAN_CTXMSG_STAT_EMPTY = 0x00;
    /// <summary>
    ///  Busy message slot.
    /// </summary>
    public final static byte CAN_CTXMSG_STAT_BUSY  = 0x01;
    /// <summary>
    /// Done message slot.
    /// </summary>
    public final static byte CAN_CTXMSG_STAT_DONE  = 0x02; 
    
    /// <summary>
    /// Scheduler task status.
    /// </summary>
    public byte m_bTaskStat;
    /// <summary>
    /// Message slot status.
    /// </summary>
    public byte[] m_abMsgStat = new byte[ICanScheduler.CAN_MAX_CTX_MSGS];

    /// <summary>
    /// Returns a string that represents the CanSchedulerStatus. 
    /// </summary>
    @Override
    public String toString ()
    {
       String strReturnValue = "";
        int dwIndex;

        strReturnValue += "Task Status: 0x" + ZeroHex.toZeroHexString (this.m_bTaskStat) + ", ";
        strReturnValue += "Message Status: ";

        for (dwIndex = 0;dwIndex < this.m_abMsgStat.length;dwIndex++)
        {
            strReturnValue += "Msg " + dwIndex + ": 0x" + ZeroHex.toZeroHexString (this.m_abMsgStat[dwIndex]);

            // The separator is omitted after the last slot so the string has no trailing comma.
            if ((dwIndex + 1) != m_abMsgStat.length)
                strReturnValue += ", ";
        }
        return strReturnValue;
    }
}
