package de.renrolor.vci3.bal.can;

import de.renrolor.ZeroHex;
import de.renrolor.jni.CPointer;

/**
 * Java image of one cyclic transmit entry. toCPointer writes cycle time at offset 0, increment
 * mode at 2, byte index at 3, identifier at 4, a flag area in bytes 8 to 11 and data from offset
 * 12.
 */
public class CanCyclicTxMessage
{        
    /// <summary>
    /// Copies this object to a pointer 
    /// </summary>
    protected void toCPointer(CPointer ptr)
        throws Throwable
    {
        ptr.setShort (0,  		  m_wCycleTime);
        ptr.setByte  (2,  		  m_bIncrMode);
        ptr.setByte  (3,  		  m_bByteIndex);
        ptr.setInt   (4,  		  m_dwIdentifier);
        // Bytes 8, 9 and 11 are always written as zero; only byte 10 carries flag content.
        ptr.setByte  (8,  (byte)   0);
        ptr.setByte  (9,  (byte)   0);
        // Byte 10 packs the data length into the low four bits and the flags into bits 5 to 7,
        // with bit 4 left clear. Example: length 8 with extended format only gives 0x08 | 0x80 =
        // 0x88. A length of 16 would be masked to 0.
        ptr.setByte  (10, (byte) ((m_bDataLength & CanMessage.CAN_MSGFLAGS_DLC)
                                | ((m_fSelfReception) ? (CanMessage.CAN_MSGFLAGS_SRR) : (0x00))
                                | ((m_fRemoteTransmissionRequest) ? (CanMessage.CAN_MSGFLAGS_RTR) : (0x00))
                                | ((m_fExtendedFrameFormat) ? (CanMessage.CAN_MSGFLAGS_EXT) : (0x00))));
        ptr.setByte  (11, (byte)   0);
        // The copy count is the unmasked m_bDataLength, not the masked value in byte 10, so the
        // length must not exceed the size of m_abData.
        ptr.copyIn   (12, m_abData, 0, m_bDataLength);
    }
    
    /// <summary>
    /// No automatic increment.
    /// </summary>
    public final static byte CAN_CTXMSG_INC_NO = 0x00;
    /// <summary>
    /// Automatic message identifier increment.
    /// </summary>
    public final static byte CAN_CTXMSG_INC_ID = 0x01;
    /// <summary>
    /// Automatic 8 bit data increment.
    /// </summary>
    public final static byte CAN_CTXMSG_INC_8  = 0x02;
    /// <summary>
    /// Automatic 16 bit data increment.
    /// </summary>
    public final static byte CAN_CTXMSG_INC_16 = 0x03;

    /// <summary>
    /// Message cycle time.
    /// </summary>
    public short      m_wCycleTime;					
    /// <summary>
    /// Message increment mode.
    /// </summary>
    public byte 	  m_bIncrMode;		        
    /// <summary>
    /// Data segment byte index to increment.
    /// </summary>
    public byte 	  m_bByteIndex;			    
    /// <summary>
    /// Message identifier.
    /// </summary>
    public int        m_dwIdentifier;			
    /// <summary>
    /// Message data length.
    /// </summary>
    public byte		  m_bDataLength;			
    /// <summary>
    /// Message data segment.
    /// </summary>
    public byte[]	  m_abData; 				
    /// <summary>
    /// Extended frame format flag.
    /// </summary>
    public boolean	  m_fExtendedFrameFormat;	
    /// <summary>
    /// Local reception flag. 
    /// </summary>
    public boolean	  m_fSelfReception;       	
    /// <summary>
    /// Remote transmission request flag. 
    /// </summary>
    public boolean	  m_fRemoteTransmissionRequest;

    public CanCyclicTxMessage ()
    {    
    	m_wCycleTime				 = 0;
    	m_bIncrMode 				 = 0;
    	m_bByteIndex				 = 0;
    	m_dwIdentifier				 = 0;
    	m_bDataLength 				 = 0;
    	// Eight bytes is the largest classic CAN payload; toCPointer copies from this array.
    	m_abData 					 = new byte[8];
    	m_fExtendedFrameFormat		 = false;
    	m_fSelfReception			 = false;
    	m_fRemoteTransmissionRequest = false;
    }
    
    @Override
    protected void finalize()
    	throws Throwable
    {
    	super.finalize();
    }
    
    /// <summary>
    /// Returns a string representing the CAN cyclic transmit message.
    /// </summary>
    @Override
    public String toString ()
    {
        String strReturnValue = "";
              
        strReturnValue += "Cycletime: " + m_wCycleTime + ", ";
        strReturnValue += "Increment Mode: 0x" + ZeroHex.toZeroHexString (m_bIncrMode) + ", ";
        strReturnValue += "Increment Index: " + m_bByteIndex + ", ";
        strReturnValue += " Flags: ";
        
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
        
        strReturnValue += ", ";
        strReturnValue += " ID: 0x" + ZeroHex.toZeroHexString (m_dwIdentifier);
        // Remote requests carry no data bytes, so only their DLC is printed. Data frames list each
        // byte.
        if (this.m_bDataLength > 0 && !m_fRemoteTransmissionRequest)
        {
            strReturnValue += " Data:";
            // The loop counter is a byte, which is enough because it only runs up to
            // m_bDataLength.
            for (byte bIndex = 0; bIndex < this.m_bDataLength; bIndex++)
                strReturnValue += " 0x" + ZeroHex.toZeroHexString (this.m_abData[bIndex]);
        }
        else if(this.m_fRemoteTransmissionRequest)
        	 strReturnValue += " DLC = " + this.m_bDataLength;

        return strReturnValue;
    }
}
