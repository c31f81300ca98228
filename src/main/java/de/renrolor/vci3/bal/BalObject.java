/*
 * Wraps a native BAL interface pointer and exposes its two native functions as Java methods. The
 * constructor binds both functions once, and Dispose drops them again, so GetFeatures and
 * OpenSocket work only between those two calls. GetFeatures fills a scratch native buffer and
 * parses it into one shared BalFeatures object. OpenSocket turns an int socket type into a GUID,
 * gets a native interface pointer back through an 8-byte out buffer, and wraps it in the matching
 * CAN or LIN resource class.
 */
package de.renrolor.vci3.bal;

import de.renrolor.ZeroHex;
import de.renrolor.jni.CFunction;
import de.renrolor.jni.CGuid;
import de.renrolor.jni.CInterface;
import de.renrolor.jni.CMalloc;
import de.renrolor.jni.CPointer;
import de.renrolor.vci3.VciException;
import de.renrolor.vci3.bal.can.CanControl;
import de.renrolor.vci3.bal.can.CanScheduler;
import de.renrolor.vci3.bal.can.CanSocket;
import de.renrolor.vci3.bal.lin.LinControl;
import de.renrolor.vci3.bal.lin.LinSocket;

/**
 * IBalObject implementation
 * <p>
 * This interface provides access to the BAL (Bus Abstraction Layer).
 * It allows for querying information about the implemented CAN mapping
 * and for opening up any particular CAN mapping component.
 * 
 */
public class BalObject extends CInterface implements IBalObject
{
  /**
   * Indices handed to CFunction to select the native functions of the interface held by the base
   * class.
   */
  private final static int GetFeatures = 3;
  private final static int OpenSocket  = 4;

  private CFunction   m_fpGetFeatures  = null;
  private CFunction   m_fpOpenSocket   = null;
  private CPointer    m_IBalObject     = null;
  /**
   * One instance reused by every GetFeatures call, which overwrites and returns it, so an earlier
   * returned result changes on the next call.
   */
  private BalFeatures m_oBalFeatures   = new BalFeatures();

  public BalObject(CMalloc pUser) throws Throwable
  {
    super(pUser);
    
    try
    {
      m_IBalObject      = m_Interface;
      m_fpGetFeatures   = new CFunction(m_IBalObject, GetFeatures,   "JNI");
      m_fpOpenSocket    = new CFunction(m_IBalObject, OpenSocket,    "JNI");
    }
    catch (Exception exc)
    {
      // some error occurred, reset interface data
      m_IBalObject      = null;
      m_fpGetFeatures   = null;
      m_fpOpenSocket    = null;
      throw exc;
    }
  }

  protected void finalize() throws Throwable
  {
    try
    {
      Dispose();
    }
    finally
    {
      super.finalize();
    }
  }

  public void Dispose() throws Throwable
  {
    try
    {
      m_IBalObject      = null;
      m_fpGetFeatures   = null;
      m_fpOpenSocket    = null;
    }
    finally 
    {
      super.Dispose();
    }
  }

  /*
   * (non-Javadoc)
   * @see de.renrolor.vci3.bal.IBalObject#GetFeatures()
   */
  public BalFeatures GetFeatures() throws Throwable
  {
    int      dwRetVal = 0;
    // 6 header bytes (major, minor, count as 16-bit values) plus 32 two-byte entries gives 70
    // bytes, covering every offset fromCPointer reads.
    CMalloc  pFeatures = new CMalloc(6 + (BalFeatures.BAL_MAX_SOCKETS * 2));

    try
    {
      dwRetVal = m_fpGetFeatures.callInt(
        new Object[] { m_IBalObject, pFeatures } );     
      if (dwRetVal != 0)
      {
        throw new VciException("IBalResource->GetFeatures failed with errorcode 0x" + ZeroHex.toZeroHexString(dwRetVal), dwRetVal);
      }
      else
      {          
        m_oBalFeatures.fromCPointer(pFeatures);
      } 
    }
    finally
    { 
      // Runs on success and on failure; fromCPointer has already copied every value into Java
      // fields, so freeing the buffer loses nothing.
      pFeatures.free(); pFeatures = null;
    }
    
    return m_oBalFeatures;
  }

  /*
   * (non-Javadoc)
   * @see de.renrolor.vci3.bal.IBalObject#OpenSocket(int, int)
   */
  public IBalResource OpenSocket(int dwSocketNo, int dwSocketType) throws Throwable
  {
    IBalResource oIBalResource = null;
    int    dwRetVal = 0;
    // Out buffer large enough for one native pointer, which the call writes at offset 0.
    CMalloc  pIUnk = new CMalloc(8);
    CGuid iidSocket = null;
    switch (dwSocketType)
    {
      case IBalResource.IID_ICanControl:   // IID_ICanControl:   {D213C143-7039-4D1D-ACED-1390289C8EBA}
        iidSocket = new CGuid(0xd213c143, 0x7039, 0x4d1d, new short[] {0xac,0xed,0x13,0x90,0x28,0x9c,0x8e,0xba} );
        break;
      case IBalResource.IID_ICanScheduler: // IID_ICanScheduler: {C936498F-EC52-4C74-B3FE-A472BA7365BA}
        iidSocket = new CGuid(0xc936498f, 0xec52, 0x4c74, new short[] {0xb3,0xfe,0xa4,0x72,0xba,0x73,0x65,0xba} );
        break;
      case IBalResource.IID_ICanSocket:    // IID_ICanSocket:    {48965C25-9F8D-4E4D-8DE6-F029808C9ED2}
        iidSocket = new CGuid(0x48965c25, 0x9f8d, 0x4e4d, new short[] {0x8d,0xe6,0xf0,0x29,0x80,0x8c,0x9e,0xd2} );
        break;
      case IBalResource.IID_ILinControl:   // IID_ILinControl:   {4D58EF55-4F01-451E-911F-17C223A8B8F0}
        iidSocket = new CGuid(0x4d58ef55, 0x4f01, 0x451e, new short[] {0x91,0x1f,0x17,0xc2,0x23,0xa8,0xb8,0xf0} );
        break;
      case IBalResource.IID_ILinSocket:    // IID_ILinSocket:    {EF865638-6D07-4A46-A838-4BAFED359B1A}
        iidSocket = new CGuid(0xef865638, 0x6d07, 0x4a46, new short[] {0xa8,0x38,0x4b,0xaf,0xed,0x35,0x9b,0x1a} );
        break;
      // Freed here because this path throws before the try block whose catch frees pIUnk on later
      // failures.
      default: pIUnk.free(); throw new IllegalArgumentException("dwSocketType out of range");
    }   
    
    try
    {
      // Clears the out slot so it holds no stale value before the native call writes the new
      // pointer.
      pIUnk.setLong(0, 0L);      
      dwRetVal = m_fpOpenSocket.callInt(
        new Object[] { m_IBalObject, new Integer(dwSocketNo), iidSocket, pIUnk } );     
      if (dwRetVal != 0)
      {
        throw new VciException("IBalResource->OpenSocket failed with errorcode 0x" + ZeroHex.toZeroHexString(dwRetVal), dwRetVal);
      }
      else
      {          
        switch (dwSocketType)
        {
          case IBalResource.IID_ICanControl:
            // On success pIUnk is handed to the wrapper and not freed in this method.
            oIBalResource = new CanControl(pIUnk);
            break;
          case IBalResource.IID_ICanScheduler:
            oIBalResource = new CanScheduler(pIUnk);
            break;
          case IBalResource.IID_ICanSocket:
            oIBalResource = new CanSocket(pIUnk);
            break;
          case IBalResource.IID_ILinControl:
            oIBalResource = new LinControl(pIUnk);
            break;
          case IBalResource.IID_ILinSocket:
            oIBalResource = new LinSocket(pIUnk);
            break;
        }
      } 
    }
    catch (Exception exc)
    {      
      // Any exception from the native call or a wrapper constructor frees the out buffer, since no
      // wrapper has taken it.
      pIUnk.free(); pIUnk = null;
      throw exc;
    }
    finally
    {
      // iidSocket is never null here, because unknown types already threw in the default case.
      iidSocket.free(); iidSocket = null;
    }
    
    return oIBalResource;
  }
}
