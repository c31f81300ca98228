package de.renrolor.vci3.bal.can;

import de.renrolor.ZeroHex;
import de.renrolor.jni.CPointer;

/**
 * A CAN data frame. Its native layout holds the timestamp at 0, the identifier at 4, the message
 * type at 8, the flags at 10 and the data from offset 12.
 */
public class CanMessage 
{
	/**
	 * The data array is preallocated to 8 bytes by its field initializer.
	 */
	public CanMessage() {}
	
    /// <summary>
    /// Data message.
    /// </summary>
    protected final static short CAN_MSGTYPE_DATA    = 0x00;
    /// <summary>
    /// Information message.
    /// </summary>
    protected final static short CAN_MSGTYPE_INFO    = 0x01;
    /// <summary>
    /// Error message.
    /// </summary>
    protected final static short CAN_MSGTYPE_ERROR   = 0x02;
    /// <summary>
    /// Status message.
    /// </summary>
    protected final static short CAN_MSGTYPE_STATUS  = 0x03;
    /// <summary>
    /// Wake up message.
    /// </summary>
    protected final static short CAN_MSGTYPE_WAKEUP  = 0x04;
    /// <summary>
    /// Time overrun message.
    /// </summary>
    protected final static short CAN_MSGTYPE_TIMEOVR = 0x05;
    /// <summary>
    /// Time reset message.
    /// </summary>
    protected final static short CAN_MSGTYPE_TIMERST = 0x06;

    /// <summary>
    /// Data length code (DLC) mask.
    /// </summary>
    protected final static short CAN_MSGFLAGS_DLC  = 0x0F;
    /// <summary>
    /// Overrun mask.
    /// </summary>
    protected final static short CAN_MSGFLAGS_OVR  = 0x10;
    /// <summary>
    /// Self reception mask.
    /// </summary>
    protected final static short CAN_MSGFLAGS_SRR  = 0x20;
    /// <summary>
    /// Remote transmission request mask.
    /// </summary>
    protected final static short CAN_MSGFLAGS_RTR  = 0x40;
    /// <summary>
    /// Extended frame format mask.
    /// </summary>
    protected final static short CAN_MSGFLAGS_EXT  = 0x80;
    
    /// <summary>
    /// Constructs a <b>CanMessage</b> object from the given CPointer. 
    /// </summary>
    /// <param name="ptr">Pointer to the CAN message data.</param>	
    protected CanMessage (CPointer ptr)
        throws Throwable
    {
        fromCPointer (ptr);
    }    
    
    /// <summary>
    /// Overridden finalize routine
    /// </summary>
    @Override
    protected void finalize()
    	throws Throwable
    {
    	super.finalize();
    }
    
    /// <summary>
    /// Populates this can message object from the given CPointer object. 
    /// </summary>
    /// <param name="ptr">Pointer represents the CAN message.</param>    
    protected void fromCPointer (CPointer ptr)
        throws Throwable
    {
    	byte bFlags;
    	byte bType;

        // The type is checked before any field is assigned, so a rejected message leaves this
        // object's previous contents untouched.
        bType = ptr.getByte (8);

        // Only byte 10 holds flags.
        bFlags = ptr.getByte  (10);
        
        // only data messages are supported here
        if (bType != CanMessage.CAN_MSGTYPE_DATA) 
            throw new IllegalArgumentException("Message is not CAN_MSGTYPE_DATA");
    
        this.m_dwTimestamp  = ptr.getInt(0);
        this.m_dwIdentifier = ptr.getInt(4);
        // The low four bits form the length code; codes 9 to 15 mean eight data bytes.
        this.m_bDataLength = (byte) Math.min(bFlags & CanMessage.CAN_MSGFLAGS_DLC, 8);
        
        if((bFlags & CanMessage.CAN_MSGFLAGS_OVR) != 0)
        	this.m_fPossibleOverrun = true;
        else
        	this.m_fPossibleOverrun = false;

        if((bFlags & CanMessage.CAN_MSGFLAGS_SRR) != 0)
        	this.m_fSelfReception = true;
        else
        	this.m_fSelfReception = false;
        
        if((bFlags & CanMessage.CAN_MSGFLAGS_RTR) != 0)
        	this.m_fRemoteTransmissionRequest = true;
        else
        	this.m_fRemoteTransmissionRequest = false;

        if((bFlags & CanMessage.CAN_MSGFLAGS_EXT) != 0)
        	this.m_fExtendedFrameFormat = true;
        else
        	this.m_fExtendedFrameFormat = false;

        // Exactly m_bDataLength bytes are copied. When an object is reused, array bytes beyond
        // that length keep their old content.
        ptr.copyOut(12, this.m_abData, 0, this.m_bDataLength);
    }
    
    /// <summary>
    /// Copies this object to a pointer 
    /// </summary>
    protected void toCPointer(CPointer ptr)
        throws Throwable
    {
        ptr.setInt(0, this.m_dwTimestamp);
        ptr.setInt(4, this.m_dwIdentifier);
        // The type is always written as a data message, matching the only type fromCPointer
        // accepts.
        ptr.setByte(8, (byte) CanMessage.CAN_MSGTYPE_DATA);        
        ptr.setByte (9, (byte) 0);
        // The overrun flag is never written, so bit 4 stays clear. Example: length 3 with a remote
        // request gives 0x03 | 0x40 = 0x43.
        ptr.setByte (10, (byte)((this.m_bDataLength & CanMessage.CAN_MSGFLAGS_DLC)
                              | (this.m_fSelfReception ? CanMessage.CAN_MSGFLAGS_SRR : 0x00)
                              | (this.m_fRemoteTransmissionRequest ? CanMessage.CAN_MSGFLAGS_RTR : 0x00)
                              | (this.m_fExtendedFrameFormat ? CanMessage.CAN_MSGFLAGS_EXT : 0x00)));
        ptr.setByte (11, (byte) 0);
        // Copies the unmasked m_bDataLength, which must not exceed the 8-byte array.
        ptr.copyIn (12, this.m_abData, 0, this.m_bDataLength);
    }
 
    /// <summary>
    /// Current transmission of the host systems time counter. 
    /// </summary>
    public int			m_dwTimestamp;				
    /// <summary>
    /// CAN message identifier.            	
    /// </summary>
    public int			m_dwIdentifier;				
    /// <summary>
    /// CAN message data length.        		
    /// </summary>
    public byte	        m_bDataLength;				
    /// <summary>
    /// CAN message data.                   		
    /// </summary>
    public byte[]		m_abData = new byte[8];                  	
    /// <summary>
    /// Extended frame format flag.
    /// </summary>
    public boolean		m_fExtendedFrameFormat;		
    /// <summary>
    /// Self reception flag.		
    /// </summary>
    public boolean		m_fSelfReception;		
    /// <summary>
    /// Overrun flag.		
    /// </summary>
    public boolean		m_fPossibleOverrun;		
    /// <summary>
    /// Remote Transmission Request flag. 
    /// </summary>
    public boolean		m_fRemoteTransmissionRequest;		

    /// <summary>
    /// Returns a string representing the CAN message.
    /// </summary>
    @Override
    public String toString ()
    {
        String strReturnValue = "";
              
        // Flag letters have fixed positions (O overrun, R remote, S self reception, E extended)
        // and are blank when clear.
        strReturnValue += "Timestamp: " + this.m_dwTimestamp + " Flags: ";
        
        if(this.m_fPossibleOverrun)
        	strReturnValue += "O";
        else
        	strReturnValue += " ";
        
        if(this.m_fRemoteTransmissionRequest)
        	strReturnValue += "R";        	
        else
        	strReturnValue += " ";
        
        if(this.m_fSelfReception)
        	strReturnValue += "S";
        else
        	strReturnValue += " ";
        
        if(this.m_fExtendedFrameFormat)
        	strReturnValue += "E";
        else
        	strReturnValue += " ";

        strReturnValue += " ID: 0x" + ZeroHex.toZeroHexString (this.m_dwIdentifier);
        if (this.m_bDataLength > 0 && !m_fRemoteTransmissionRequest)
        {
            strReturnValue += " Data:";
            for (byte bIndex = 0; bIndex < this.m_bDataLength; bIndex++)
            	strReturnValue += " 0x" + ZeroHex.toZeroHexString (this.m_abData[bIndex]);
        }
        else if(this.m_fRemoteTransmissionRequest)
        	 strReturnValue += " DLC = " + this.m_bDataLength;
        return strReturnValue;
    }
}
