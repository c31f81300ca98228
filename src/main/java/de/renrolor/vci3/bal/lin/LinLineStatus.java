/*
 * Decodes an 8-byte native LIN line status record into public fields. It keeps the raw status word
 * private and exposes two of its bits as booleans. toString prints these booleans as a short
 * fixed-width flag column.
 */
package de.renrolor.vci3.bal.lin;

import de.renrolor.ZeroHex;
import de.renrolor.jni.CPointer;

/**
 * Represents the status of the LIN connection/controller.
 *
 * <p>This class represents the status of the LIN connection/controller.</p>
 */
public class LinLineStatus
{
  /**
   * Bit masks tested against the status word read at offset 4.
   */
  private static final int    LIN_STATUS_OVRRUN     = 0x00000001;

  private static final int    LIN_STATUS_ININIT     = 0x00000010;


  public byte             m_bOpMode     = 0;
  public byte             m_bReserved   = 0;
  public short            m_wBitrate    = 0;

  private int             m_dwStatus        = 0;
  public boolean          m_fRxOverrun      = false;
  public boolean          m_fLinInitMode    = false;


  protected LinLineStatus()
  {
    super();
  }

  protected LinLineStatus( CPointer oPointer )
    throws Throwable
  {
    super();
    fromCPointer( oPointer );
  }

  @SuppressWarnings("static-access")
  protected void fromCPointer( CPointer oPointer )
    throws Throwable
  {
    m_bOpMode     = oPointer.getByte(  0 );
    m_bReserved   = oPointer.getByte(  1 );
    m_wBitrate    = oPointer.getShort( 2 );
    m_dwStatus    = oPointer.getInt(   4 );

    // Each flag is recomputed from the word on every decode. For example, 0x11 sets both flags,
    // 0x10 sets only m_fLinInitMode, and 0x00 clears both.
    if ( (m_dwStatus & LIN_STATUS_OVRRUN) == LIN_STATUS_OVRRUN )
    { m_fRxOverrun = true; } else { m_fRxOverrun = false; }

    if ( (m_dwStatus & LIN_STATUS_ININIT) == LIN_STATUS_ININIT )
    { m_fLinInitMode = true; } else { m_fLinInitMode = false; }
  }


  @Override
  public String toString()
  {
    String sInfo = "";
    sInfo += "OpMode: 0x" + ZeroHex.toZeroHexString( m_bOpMode ) + ", ";
    sInfo += "Bitrate: " + m_wBitrate + " [BAUD], ";
    sInfo += "Flags: ";
    // Each flag takes one character, a letter or a space, so the column is always two characters
    // wide; an overrun alone gives "Flags: C ".
    if ( m_fRxOverrun )       { sInfo += "C"; } else { sInfo += " "; }
    if ( m_fLinInitMode )     { sInfo += "I"; } else { sInfo += " "; }

    return sInfo;
  }

}
