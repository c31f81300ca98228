/*
 * Wraps a native LIN control interface pointer so Java code can configure, start, stop and reset a
 * LIN controller, send messages and read the line status. The constructor binds six CFunction
 * wrappers to fixed slot numbers of the pointer. Every method passes the pointer as the first
 * argument, treats a nonzero return as failure and throws a VciException with the code in hex.
 * Methods that exchange data use a short-lived native buffer that is freed in a finally block.
 * Dispose clears the pointer and the wrappers, so calls made afterwards fail.
 */
package de.renrolor.vci3.bal.lin;

import de.renrolor.ZeroHex;
import de.renrolor.jni.CFunction;
import de.renrolor.jni.CInterface;
import de.renrolor.jni.CMalloc;
import de.renrolor.jni.CPointer;
import de.renrolor.vci3.VciException;

/************************************************************************************
 * Represents the VCI3 LIN device in a LIN network (ILinControl).
 *
 */
public class LinControl
    extends CInterface
    implements ILinControl
{

  /**
   * Slot numbers given to CFunction with the interface pointer; each one picks the native function
   * behind the matching m_fp field.
   */
  private static final int InitLine        = 3;

  private static final int ResetLine       = 4;

  private static final int StartLine       = 5;

  private static final int StopLine        = 6;

  private static final int WriteMessage    = 7;

  private static final int GetLineStatus   = 8;

  private CFunction  m_fpInitLine       = null;

  private CFunction  m_fpResetLine      = null;

  private CFunction  m_fpStartLine      = null;

  private CFunction  m_fpStopLine       = null;

  private CFunction  m_fpWriteMessage   = null;

  private CFunction  m_fpGetLineStatus  = null;

  /**
   * Alias of the inherited m_Interface, passed first in every native call.
   */
  private CPointer   m_ILinControl    = null;

  /**
   * Created once and refilled by each successful GetLineStatus, which returns this same instance
   * every time.
   */
  private LinLineStatus m_oLinLineStatus= new LinLineStatus();


  /*********************************************************************************
   * Encapsulates a VCI LIN-capable socket and it's LIN network as Java object.
   *
   */
  public LinControl( CMalloc interfacepointer )
    throws Throwable
  {
    super( interfacepointer );

    try
    {
      m_ILinControl    = m_Interface;
      m_fpInitLine     = new CFunction( m_ILinControl, InitLine, "JNI" );
      m_fpResetLine    = new CFunction( m_ILinControl, ResetLine, "JNI" );
      m_fpStartLine    = new CFunction( m_ILinControl, StartLine, "JNI" );
      m_fpStopLine     = new CFunction( m_ILinControl, StopLine, "JNI" );
      m_fpWriteMessage = new CFunction( m_ILinControl, WriteMessage, "JNI" );
      m_fpGetLineStatus= new CFunction( m_ILinControl, GetLineStatus, "JNI" );
    }
    catch( Exception e )
    {
      // If building any wrapper throws, all fields set in the try are reset to null and the
      // exception is rethrown.
      m_ILinControl    = null;
      m_fpInitLine     = null;
      m_fpResetLine    = null;
      m_fpStartLine    = null;
      m_fpStopLine     = null;
      m_fpWriteMessage = null;
      m_fpGetLineStatus= null;
      throw e;
    }
  }


  @Override
  protected void finalize()
    throws Throwable
  {
    // Dispose runs first; the finally still calls the superclass finalizer if Dispose throws.
    try { Dispose(); }
    finally { super.finalize(); }
  }

  @Override
  public void Dispose()
    throws Throwable
  {
    // Nulling the wrappers makes later calls fail; super.Dispose in the finally runs regardless.
    try
    {
      m_ILinControl    = null;
      m_fpInitLine     = null;
      m_fpResetLine    = null;
      m_fpStartLine    = null;
      m_fpStopLine     = null;
      m_fpWriteMessage = null;
      m_fpGetLineStatus= null;
    }
    finally { super.Dispose(); }
  }


  /*********************************************************************************
   * Sets operational mode and baudrate of the LIN controller.
   *
   * @param bOpMode    Operation mode of the LIN controller.
   * @param wBitrate   Baudrate of the LIN network.
   */
  @Override
  public void InitLine( byte bOpMode, short wBitrate )
    throws Throwable
  {
    int err = 0;
    // Four-byte parameter block: op mode at offset 0, a zero pad byte at 1, bitrate as a short at
    // 2. For example, InitLine(LIN_OPMODE_MASTER, LIN_BITRATE_19200) stores 0x01, 0x00, then 19200
    // in the last two bytes.
    CMalloc malloc = new CMalloc( 4 );

    try
    {
      malloc.setByte( 0, bOpMode );
      malloc.setByte( 1, (byte) 0 );
      malloc.setShort( 2, wBitrate );

      err = m_fpInitLine.callInt( new Object[] { m_ILinControl, malloc } );
      if ( err != 0 )
      {
        throw new VciException( "ILinControl->InitLine failed with errorcode 0x" + ZeroHex.toZeroHexString( err ), err );
      }
    }
    finally { malloc.free(); }
  }

  /*********************************************************************************
   * Sets reset mode in LIN controller.
   */
  @Override
  public void ResetLine()
    throws Throwable
  {
    int err = 0;

    try
    {
      // Takes only the interface pointer, so no buffer is needed and the finally has nothing to
      // release; StartLine and StopLine follow the same form.
      err = m_fpResetLine.callInt( new Object[] { m_ILinControl } );
      if ( err != 0 )
      {
        throw new VciException( "ILinControl->ResetLine failed with errorcode 0x" + ZeroHex.toZeroHexString( err ), err );
      }
    }
    finally { }
  }

  /*********************************************************************************
   * Starts LIN controller.
   */
  @Override
  public void StartLine()
    throws Throwable
  {
    int err = 0;

    try
    {
      err = m_fpStartLine.callInt( new Object[] { m_ILinControl } );
      if ( err != 0 )
      {
        throw new VciException( "ILinControl->StartLine failed with errorcode 0x" + ZeroHex.toZeroHexString( err ), err );
      }
    }
    finally { }
  }

  /*********************************************************************************
   * Stops LIN controller.
   */
  @Override
  public void StopLine()
    throws Throwable
  {
    int err = 0;

    try
    {
      err = m_fpStopLine.callInt( new Object[] { m_ILinControl } );
      if ( err != 0 )
      {
        throw new VciException( "ILinControl->StopLine failed with errorcode 0x" + ZeroHex.toZeroHexString( err ), err );
      }
    }
    finally { }
  }

  /********************************************************************************
   * Sends a LIN message.
   *
   * @param fResponder    Flag indicating if controller acts as responder.
   * @param oLinMsg       LIN message.
   */
  @Override
  public void WriteMessage( boolean fResponder, LinMessage oLinMsg )
    throws Throwable
  {
    int err = 0;
    // The 16-byte buffer is filled by the message's toCPointer before the call. A null oLinMsg
    // throws before the native call, and the finally still frees the buffer.
    CMalloc malloc = new CMalloc( 16 );

    try
    {
      // The flag goes to native code as an Integer between the pointer and the message buffer: 1
      // when responding, 0 otherwise.
      int responder = 0;
      if ( fResponder ) { responder = 1; }

      oLinMsg.toCPointer( malloc );
      err = m_fpWriteMessage.callInt( new Object[] { m_ILinControl, new Integer( responder ), malloc } );
      if ( err != 0 )
      {
        throw new VciException( "ILinControl->WriteMessage failed with errorcode 0x" + ZeroHex.toZeroHexString( err ), err );
      }
    }
    finally { malloc.free(); }
  }

  /*********************************************************************************
   * Gets the current status of the LIN network.
   *
   * @return LIN controller status object.
   */
  @Override
  public LinLineStatus GetLineStatus()
    throws Throwable
  {
    int err = 0;
    // Eight bytes matches what LinLineStatus.fromCPointer reads: two bytes, a short at offset 2
    // and an int at offset 4 ending at byte 8.
    CMalloc malloc = new CMalloc( 8 );

    try
    {
      err = m_fpGetLineStatus.callInt( new Object[] { m_ILinControl, malloc } );
      if ( err == 0 )
      {
        m_oLinLineStatus.fromCPointer( malloc );
      }
      else
      {
        throw new VciException( "ILinControl->GetLineStatus failed with errorcode 0x" + ZeroHex.toZeroHexString( err ), err );
      }
    }
    finally { malloc.free(); }

    return m_oLinLineStatus;
  }

}
