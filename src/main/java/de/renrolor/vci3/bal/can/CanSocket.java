/*
 * Wraps a native CAN socket interface pointer, received as a CMalloc, so Java code can query the
 * socket and open data channels. The constructor binds four CFunction wrappers to fixed slot
 * numbers of that pointer. Each query allocates a native buffer and calls its function with the
 * pointer and the buffer. A nonzero return becomes a VciException carrying the code in hex; zero
 * means the buffer is decoded into a cached result object. Dispose clears the pointer and the
 * wrappers, so every query must happen before it.
 */
package de.renrolor.vci3.bal.can;

import de.renrolor.ZeroHex;
import de.renrolor.jni.CFunction;
import de.renrolor.jni.CInterface;
import de.renrolor.jni.CMalloc;
import de.renrolor.jni.CPointer;
import de.renrolor.vci3.VciException;
import de.renrolor.vci3.bal.BalSocketInfo;

/************************************************************************************
 * Represents the VCI3 CAN-capable LIN in a CAN network (ICanSocket).
 *
 */
public class CanSocket
    extends CInterface
    implements ICanSocket
{
  /**
   * Slot numbers passed to CFunction together with the interface pointer; each one selects the
   * native function that the matching m_fp field calls.
   */
  private static final int GetSocketInfo  = 3;
  private static final int GetCapabilities= 4;
  private static final int GetLineStatus  = 5;
  private static final int CreateChannel  = 6;

  private CFunction   m_fpGetSocketInfo   = null;
  private CFunction   m_fpGetCapabilities = null;
  private CFunction   m_fpGetLineStatus   = null;
  private CFunction   m_fpCreateChannel   = null;

  /**
   * Same pointer as the inherited m_Interface; every native call passes it as the first argument.
   */
  private CPointer    m_ICanSocket        = null;
  /**
   * Each result object is created once and reused: its getter hands it to fromCPointer and returns
   * that same instance, so a caller keeping an earlier result holds the object the next call
   * refills.
   */
  private BalSocketInfo   m_oBalSocketInfo    = new BalSocketInfo();
  private CanCapabilities m_oCanCapabilities  = new CanCapabilities();
  private CanLineStatus   m_oCanLineStatus    = new CanLineStatus();

  /*********************************************************************************
   * Encapsulates a VCI CAN-capable socket as Java object.
   *
   */
  public CanSocket( CMalloc interfacepointer )
    throws Throwable
  {
    super( interfacepointer );

    try
    {
    	m_ICanSocket        = m_Interface;
    	m_fpGetSocketInfo   = new CFunction( m_ICanSocket, GetSocketInfo, "JNI" );
    	m_fpGetCapabilities = new CFunction( m_ICanSocket, GetCapabilities, "JNI" );
    	m_fpGetLineStatus   = new CFunction( m_ICanSocket, GetLineStatus, "JNI" );
    	m_fpCreateChannel   = new CFunction( m_ICanSocket, CreateChannel, "JNI" );
    }
    catch( Exception e )
    {
      // If any wrapper cannot be built, every field assigned in the try is cleared before the
      // exception goes back to the caller.
      m_ICanSocket        = null;
      m_fpGetSocketInfo   = null;
      m_fpGetCapabilities = null;
      m_fpGetLineStatus   = null;
      m_fpCreateChannel   = null;
      throw e;
    }
  }


  @Override
  protected void finalize()
    throws Throwable
  {
    // The finally makes the superclass finalizer run even when Dispose throws.
    try { Dispose(); }
    finally { super.finalize(); }
  }

  @Override
  public void Dispose()
    throws Throwable
  {
    // With these references cleared, any later query fails on a null wrapper; the base-class
    // Dispose in the finally runs regardless.
    try
    {
      m_ICanSocket        = null;
      m_fpGetSocketInfo   = null;
      m_fpGetCapabilities = null;
      m_fpGetLineStatus   = null;
      m_fpCreateChannel   = null;
    }
    finally { super.Dispose(); }
  }


  /*********************************************************************************
   * Gets the capabilities of the CAN-capable socket.
   *
   * @return CAN capabilities of the socket.
   */
  @Override
  public CanCapabilities GetCapabilities()
    throws Throwable
  {
    int err = 0;
    // The 32-byte buffer receives the capabilities record and is freed in the finally whether the
    // call succeeds or throws.
    CMalloc malloc = new CMalloc( 32 );

    try
    {
      err = m_fpGetCapabilities.callInt( new Object[] { m_ICanSocket, malloc } );
      if ( err == 0 )
      {
        m_oCanCapabilities.fromCPointer( malloc );
      }
      else
      {
        throw new VciException( "ICanSocket->GetCapabilities failed with errorcode 0x" + ZeroHex.toZeroHexString( err ), err );
      }
    }
    finally { malloc.free(); }

    return m_oCanCapabilities;
  }

  /*********************************************************************************
   * Gets the socket information.
   *
   * @return IPS socket info of the socket.
   */
  @Override
  public BalSocketInfo GetSocketInfo()
    throws Throwable
  {
    int err = 0;
    // Same pattern as GetCapabilities with a 12-byte buffer; GetLineStatus below uses 8 bytes.
    CMalloc malloc = new CMalloc( 12 );

    try
    {
      err = m_fpGetSocketInfo.callInt( new Object[] { m_ICanSocket, malloc } );
      if ( err == 0 )
      {
        m_oBalSocketInfo.fromCPointer( malloc );
      }
      else
      {
        throw new VciException( "ICanSocket->GetSocketInfo failed with errorcode 0x" + ZeroHex.toZeroHexString( err ), err );
      }
    }
    finally { malloc.free(); }

    return m_oBalSocketInfo;
  }

  /*********************************************************************************
   * Gets the CAN line status.
   *
   * @return CAN line status.
   */
  @Override
  public CanLineStatus GetLineStatus()
    throws Throwable
  {
    int err = 0;
    CMalloc malloc = new CMalloc( 8 );

    try
    {
      err = m_fpGetLineStatus.callInt( new Object[] { m_ICanSocket, malloc } );
      if ( err == 0 )
      {
        m_oCanLineStatus.fromCPointer( malloc );
      }
      else
      {
        throw new VciException( "ICanSocket->GetLineStatus failed with errorcode 0x" + ZeroHex.toZeroHexString( err ), err );
      }
    }
    finally { malloc.free(); }

    return m_oCanLineStatus;
  }


  /*********************************************************************************
   * Creates a CAN channel object.
   *
   * @param bCyclic : Specifies whether the channel can send cyclically or not.
   * @return CAN data channel object.
   */
  @Override
  public ICanChannel CreateChannel( boolean bCyclic )
    throws Throwable
  {
    ICanChannel iobject = null;

    int err = 0;
    // Receives the new channel's interface pointer from the native call; it is zeroed first so the
    // slot starts empty.
    CMalloc malloc = new CMalloc( 8 );

    try
    {
      malloc.setLong( 0, 0L );

      // The boolean reaches native code as an Integer: 1 for cyclic, 0 otherwise.
      int cyclic = 0;
      if ( bCyclic ) { cyclic = 1; }

      err = m_fpCreateChannel.callInt( new Object[] { m_ICanSocket, new Integer( cyclic ), malloc } );
      if ( err == 0 )
      {
        // the channel object takes over the interface pointer memory
        iobject = new CanChannel( malloc );
      }
      else
      {
        throw new VciException( "ICanSocket->CreateChannel failed with errorcode 0x" + ZeroHex.toZeroHexString( err ), err );
      }
    }
    catch( Exception e ) { malloc.free(); throw e; }

    // Reached only on success; the buffer is not freed here because the CanChannel keeps it, while
    // any Exception raised in the try frees it before being rethrown.
    return iobject;
  }

}
