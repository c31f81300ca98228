package de.renrolor.vci3.bal.can;

import de.renrolor.ZeroHex;
import de.renrolor.jni.CPointer;

/**
 * Snapshot of the controller line state decoded from native memory. It holds the operating mode,
 * two bit timing registers and the bus load in bytes 0 to 3, and a status word at offset 4.
 */
public class CanLineStatus
{		
	/**
	 * Leaves every field zero or false until fromCPointer fills it.
	 */
	protected CanLineStatus() {}
	
    /// <summary>
    /// Constructs a <b>CanLineStatus</b> object from the given CPointer. 
    /// </summary>
    /// <param name="ptr">Pointer to the CanLineStatus structure data.</param>
	protected CanLineStatus(CPointer ptr) 
		throws Throwable
	{
		fromCPointer(ptr);
	}
    
    /// <summary>
    /// Populates this CanLineStatus struct with the data from the given CPointer object. 
    /// </summary>
    /// <param name="ptr">Pointer represents CanLineStatus struct</param>
    protected void fromCPointer(CPointer ptr) 
    	throws Throwable
    {    	
    	// The offsets must match the native structure; a shift here misreads every later field.
    	m_bOpMode   = ptr.getByte(0);
    	m_bBtReg0   = ptr.getByte(1);
    	m_bBtReg1   = ptr.getByte(2);
    	m_bBusLoad  = ptr.getByte(3);
    	// The raw word stays private. The public booleans below are its only view, and bits other
    	// than 0x01 to 0x10 are ignored.
    	m_dwStatus  = ptr.getInt (4);
    	
    	// Every flag is assigned on both branches, so reusing an object never keeps a stale flag
    	// from an earlier read.
    	if((this.m_dwStatus & CAN_STATUS_TXPEND)  == CAN_STATUS_TXPEND)
    		m_fTxPending = true;
    	else
    		m_fTxPending = false;
    	
    	if((this.m_dwStatus & CAN_STATUS_OVRRUN) == CAN_STATUS_OVRRUN)
    		m_fRxOverrun = true;
    	else
    		m_fRxOverrun = false;
    	
    	if((this.m_dwStatus & CAN_STATUS_ERRLIM)  == CAN_STATUS_ERRLIM)
    		m_fWarningLevel = true;
    	else
    		m_fWarningLevel = false;
    	
    	if((this.m_dwStatus & CAN_STATUS_BUSOFF)  == CAN_STATUS_BUSOFF)
    		m_fBusOff = true;
    	else
    		m_fBusOff = false;
    	
    	if((this.m_dwStatus & CAN_STATUS_ININIT)  == CAN_STATUS_ININIT)
    		m_fCanInitMode = true;
    	else
    		m_fCanInitMode = false;
    }
    
    /// <summary>
    /// Transmit message pending.
    /// </summary>
    private final static int CAN_STATUS_TXPEND  = 0x01;
    /// <summary>
    /// Receive FIFO overrun.
    /// </summary>
    private final static int CAN_STATUS_OVRRUN  = 0x02;
    /// <summary>
    /// Error warning limit exceeded.
    /// </summary>
    private final static int CAN_STATUS_ERRLIM  = 0x04;
    /// <summary>
    /// Bus off.
    /// </summary>
    private final static int CAN_STATUS_BUSOFF  = 0x08;
    /// <summary>
    /// CAN controller is in INIT mode.
    /// </summary>
    private final static int CAN_STATUS_ININIT  = 0x10;

    /// <summary>
    /// Operating mode of the CAN controller.
    /// </summary>
    public byte				m_bOpMode;		
    /// <summary>
    /// Bus timing register 0.
    /// </summary>
    public byte				m_bBtReg0;		
    /// <summary>
    /// Bus timing register 1.
    /// </summary>
    public byte				m_bBtReg1;		
    /// <summary>
    /// Bus load in [%].
    /// </summary>
    public byte				m_bBusLoad;         
    /// <summary>
    /// Internal used bit status mask. 
    /// </summary>	
    private int		    	m_dwStatus;	    
    /// <summary>
    /// Transmit message pending.
    /// </summary>
    public boolean			m_fTxPending;	
    /// <summary>
    /// Receive FIFO overrun.
    /// </summary>
    public boolean			m_fRxOverrun;	
    /// <summary>
    /// Error warning limit exceeded.
    /// </summary>
    public boolean			m_fWarningLevel;
    /// <summary>
    /// Bus off state active.
    /// </summary>
    public boolean			m_fBusOff;		
    /// <summary>
    /// CAN controller is in INIT mode.
    /// </summary>
    public boolean			m_fCanInitMode;	
    
    /// <summary>
    /// Returns a string representing the CAN line status info.
    /// </summary>
    @Override
    public String toString ()
    {
        String strReturnValue = "";

        strReturnValue += "OpMode: 0x" + ZeroHex.toZeroHexString (this.m_bOpMode) + ", ";
        strReturnValue += "BtReg0: 0x" + ZeroHex.toZeroHexString (this.m_bBtReg0) + ", ";
        strReturnValue += "BtReg1: 0x" + ZeroHex.toZeroHexString (this.m_bBtReg1) + ", ";
        strReturnValue += "BusLoad: " + this.m_bBusLoad + "%, ";
        strReturnValue += "Flags: ";
        
        if(this.m_fTxPending)
        	strReturnValue += "P";        	
        else
        	strReturnValue += " ";
        
        if(this.m_fRxOverrun)
        	strReturnValue += "C";
        else
        	strReturnValue += " ";

        if(this.m_fWarningLevel)
        	strReturnValue += "W";
        else
        	strReturnValue += " ";

        if(this.m_fBusOff)
        	strReturnValue += "B";
        else
        	strReturnValue += " ";

        if(this.m_fCanInitMode)
        	strReturnValue += "I";
        else
        	strReturnValue += " ";	
        
        return strReturnValue;
    }	
}
