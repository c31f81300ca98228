package de.renrolor.vci3.bal.lin;

import de.renrolor.ZeroHex;
import de.renrolor.jni.CPointer;

/**
 * A LIN message as exchanged with a bus access layer.
 */
public class LinMessage
{
  /** A data message. */
  protected static final short LIN_MSGTYPE_DATA   = 0;
  /** An informational message. */
  protected static final short LIN_MSGTYPE_INFO   = 1;
  /** An error message. */
  protected static final short LIN_MSGTYPE_ERROR  = 2;
  /** A status message. */
  protected static final short LIN_MSGTYPE_STATUS = 3;
  /** A wakeup message. */
  protected static final short LIN_MSGTYPE_WAKEUP = 4;
  /** A sleep message. */
  protected static final short LIN_MSGTYPE_SLEEP  = 5;
  protected static final short LIN_MSGTYPE_TMOVR  = 6;
  /** The enhanced checksum flag within a LIN message. */
  protected static final short LIN_MSGFLAGS_ECS   = 0x01;
  /** The sender of response flag within a LIN message. */
  protected static final short LIN_MSGFLAGS_SOR   = 0x02;
  /** The overrun flag within a LIN message. */
  protected static final short LIN_MSGFLAGS_OVR   = 0x04;
  /** The identify only flag within a LIN message. */
  protected static final short LIN_MSGFLAGS_IDO   = 0x08;
  
  /** timestamp */
  public int     m_dwTimestamp       = 0;
  /** identifier (0..0x3f) */
  public byte    m_bIdentifier       = 0;
  /** data length */
  public byte    m_bDataLength       = 0;
  /** data array */
  public byte[]  m_abData            = new byte[8];
  /** enhanced checksum flag */
  public boolean m_fEnhancedChecksum = false;
  /** sender of response flag */
  public boolean m_fSenderOfResponse = false;
  /** possible overrun flag */
  public boolean m_fPossibleOverrun  = false;
  /** identify only flag */
  public boolean m_fIdOnly           = false;
  
  /**
   * Constructor of a not yet initialized message.
   */
  public
    LinMessage()
  {
  }

  /**
   * Constructor of a message which is initialized by a C pointer.
   * 
   * @param pCMessage A C pointer to a message.
   * @throws Throwable Throws IllegalArgumentException if the message is no data message.
   * @see LinMessage#fromCPointer(CPointer)
   */
  protected
    LinMessage(CPointer pCMessage)
    throws Throwable
  {
    fromCPointer(pCMessage);
  }

  /**
   * Final cleanup of object.
   * 
   * @throws Throwable If object cannot cleaned.
   * @see Object#finalize()
   */
  protected void
    finalize()
    throws Throwable
  {
    super.finalize();
  }

  /**
   * Initialize the object by a C pointer.
   *
   * @param pCMessage A C pointer to a message.
   * @throws IllegalArgumentException Throws IllegalArgumentException if the message is no data message.
   */
  protected void
    fromCPointer(CPointer pCMessage)
    throws Throwable
  {
    // local constants for a better readability
    final int OFT_dwTimestamp     = 0;
    // Byte layout of the native message: a 4-byte timestamp at 0, then identifier, type, length
    // and flags as single bytes at 4 to 7, and data from 8, so data byte i sits at 8 + i.
    final int OFT_bIdentifier     = 4;
    final int OFT_bMessageType    = 5;
    final int OFT_bDataLength     = 6;
    final int OFT_bMsgFlags       = 7;
    final int OFT_abData          = 8;

    byte bIdentifier  = 0;
    byte bMessageType = 0;
    byte bDataLength  = 0;
    byte bMsgFlags    = 0;

    bIdentifier  = pCMessage.getByte(OFT_bIdentifier);
    bMessageType = pCMessage.getByte(OFT_bMessageType);
    bDataLength  = pCMessage.getByte(OFT_bDataLength);
    bMsgFlags    = pCMessage.getByte(OFT_bMsgFlags);
    
    // The type is checked before any field is assigned, so a non-data message leaves this object
    // unchanged when the exception is thrown.
    if (bMessageType != LIN_MSGTYPE_DATA)
    {
      throw new IllegalArgumentException("Message is not LIN_MSGTYPE_DATA");
    }
    
    m_dwTimestamp = pCMessage.getInt(OFT_dwTimestamp);
    // Only the low six bits are kept, giving 0..0x3F; a raw 0xC5 becomes 0x05.
    m_bIdentifier = (byte)(bIdentifier & 0x3F);
    m_bDataLength = bDataLength;
    
    if ((bMsgFlags & LIN_MSGFLAGS_ECS) != 0)
    {
      m_fEnhancedChecksum = true;
    } else
    {
      m_fEnhancedChecksum = false;
    }

    if ((bMsgFlags & LIN_MSGFLAGS_SOR) != 0)
    {
      m_fSenderOfResponse = true;
    } else
    {
      m_fSenderOfResponse = false;
    }
    if ((bMsgFlags & LIN_MSGFLAGS_OVR) != 0)
    {
      m_fPossibleOverrun = true;
    } else
    {
      m_fPossibleOverrun = false;
    }
    if ((bMsgFlags & LIN_MSGFLAGS_IDO) != 0)
    {
      m_fIdOnly = true;
    } else
    {
      m_fIdOnly = false;
    }

    // Only the first m_bDataLength bytes are replaced; when the object is reused, the remaining
    // entries of m_abData keep earlier values.
    pCMessage.copyOut(OFT_abData, m_abData, 0, m_bDataLength);
  }

  /**
   * Write the object contents to a C pointer.
   * 
   * @param pCMessage A C pointer to a message.
   */
  protected void
    toCPointer(CPointer pCMessage)
    throws Throwable
  {
    // local constants for a better readability
    final int OFT_dwTimestamp     = 0;
    // Same byte layout as in fromCPointer; both methods must change together.
    final int OFT_bIdentifier     = 4;
    final int OFT_bMessageType    = 5;
    final int OFT_bDataLength     = 6;
    final int OFT_bMsgFlags       = 7;
    final int OFT_abData          = 8;

    byte bIdentifier  = 0;
    byte bMessageType = 0;
    byte bDataLength  = 0;
    byte bMsgFlags    = 0;
    
    pCMessage.setInt(OFT_dwTimestamp, m_dwTimestamp);
    bIdentifier  = (byte)(m_bIdentifier & 0x3F);
    // The type is always written as data, whatever message was read into this object before.
    bMessageType = LIN_MSGTYPE_DATA;
    bDataLength  = m_bDataLength;

    // The overrun field does not affect the written flags byte.
    if(m_fEnhancedChecksum)
    {
      bMsgFlags |= LIN_MSGFLAGS_ECS;
    }
    if(m_fSenderOfResponse)
    {
      bMsgFlags |= LIN_MSGFLAGS_SOR;
    }
    if(m_fIdOnly)
    {
      bMsgFlags |= LIN_MSGFLAGS_IDO;
    }

    pCMessage.setByte(OFT_bIdentifier, bIdentifier);
    pCMessage.setByte(OFT_bMessageType, bMessageType);
    pCMessage.setByte(OFT_bDataLength, bDataLength);
    pCMessage.setByte(OFT_bMsgFlags, bMsgFlags);
    pCMessage.copyIn(OFT_abData, m_abData, 0, m_bDataLength);
  }

  /**
   * Writes a textual representation of the LIN message to a string.
   * 
   * @return The textual representation of the LIN message.
   */
  public String
    toString()
  {
    // Each flag takes a fixed column, in the order E, S, O, I, with a space when clear; enhanced
    // checksum plus identify-only gives "E  I".
    String strMsg = "";
    // message flags
    String strFlags = "";
    if(m_fEnhancedChecksum)
    {
      strFlags += "E";
    } else
    {
      strFlags += " ";
    }
    if(m_fSenderOfResponse)
    {
      strFlags += "S";
    } else
    {
      strFlags += " ";
    }
    if(m_fPossibleOverrun)
    {
      strFlags += "O";
    } else
    {
      strFlags += " ";
    }
    if(m_fIdOnly)
    {
      strFlags += "I";
    } else
    {
      strFlags += " ";
    }
    // timestamp, flags, identifier
    strMsg += "Timestamp: " + m_dwTimestamp + " Flags: " + strFlags + " ID: 0x" + ZeroHex.toZeroHexString(m_bIdentifier);
    // data values
    if ((m_bDataLength > 0) && !m_fIdOnly)
    {
      // Data is listed only for a positive length on a message that is not identify-only.
      strMsg += " Data:";
      for (byte bPos = 0; bPos < m_bDataLength; bPos++)
      {
        strMsg += " 0x" + ZeroHex.toZeroHexString(m_abData[bPos]);
      }
    }
    return strMsg;
  }
  
}
