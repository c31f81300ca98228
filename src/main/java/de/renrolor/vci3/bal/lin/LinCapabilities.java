package de.renrolor.vci3.bal.lin;

import de.renrolor.ZeroHex;
import de.renrolor.jni.CPointer;

/**
 * Represents the features/capabilities of a LIN socket.
 *
 * <p>This class represents the feature set (also with any corresponding properties)
 * of a LIN socket. A LIN capability list can be returned by the method
 * ILinSocket.GetCapabilities().</p>
 */
public class LinCapabilities
{
  /** Controller info. */
  public static final short LIN_CTRL_UNKNOWN  = 0x0000;

  /** Feature list. */
  public static final int   LIN_FEATURE_MASTER  = 0x00000001;
  /** Feature list. */
  public static final int   LIN_FEATURE_AUTORATE= 0x00000002;
  /** Feature list. */
  public static final int   LIN_FEATURE_ERRFRAME= 0x00000004;
  /** Feature list. */
  public static final int   LIN_FEATURE_BUSLOAD = 0x00000008;

  /**
   * Starts at LIN_CTRL_UNKNOWN, which is 0 widened from short, meaning no LIN_FEATURE_* bit is
   * set.
   */
  public int m_dwFeatures = LIN_CTRL_UNKNOWN;

  public int m_dwClockFreq = 0;

  public int m_dwTscDivisor = 0;


  /**
   * Constructors are protected, so instances come only from this package or subclasses.
   */
  protected LinCapabilities()
  {
    super();
  }

  protected LinCapabilities( CPointer oPointer )
    throws Throwable
  {
    super();
    fromCPointer( oPointer );
  }

  @SuppressWarnings("static-access")
  protected void fromCPointer( CPointer oPointer )
    throws Throwable
  {
    // Three 32-bit fields at offsets 0, 4 and 8, so the source buffer must hold at least 12 bytes.
    m_dwFeatures  = oPointer.getInt(  0 );
    m_dwClockFreq = oPointer.getInt(  4 );
    m_dwTscDivisor= oPointer.getInt(  8 );
  }


  @Override
  public String toString()
  {
    String sInfo = "";
    sInfo += "Features: 0x" + ZeroHex.toZeroHexString( m_dwFeatures ) + ", ";
    sInfo += "ClockFreq: " + m_dwClockFreq + ", ";
    sInfo += "TscDivisor: " + m_dwTscDivisor + ", ";

    return sInfo;
  }

}
