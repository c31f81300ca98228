/*
 * Wraps a native LIN socket interface. The constructor builds one CFunction per operation from the
 * base class's interface pointer. Each query method allocates a native buffer, calls its function,
 * turns a nonzero return code into a VciException, decodes the buffer into a member object and
 * frees the buffer. Each call returns that same member object, so it overwrites what an earlier
 * call returned. CreateMonitor produces a LinMonitor and passes its native buffer on instead of
 * freeing it.
 */
package de.renrolor.vci3.bal.lin;

import de.renrolor.ZeroHex;
import de.renrolor.jni.CFunction;
import de.renrolor.jni.CInterface;
import de.renrolor.jni.CMalloc;
import de.renrolor.jni.CPointer;
import de.renrolor.vci3.VciException;
import de.renrolor.vci3.bal.BalSocketInfo;

/**
 * This class represents a socket to a LIN controller.
 */
public class LinSocket
  extends CInterface implements ILinSocket
{
  /**
   * Indexes given to CFunction with the interface pointer, 3 to 6 in the order of the function
   * fields below.
   */
  private static final int GetSocketInfo   = 3;
  private static final int GetCapabilities = 4;
  private static final int GetLineStatus   = 5;
  private static final int CreateMonitor   = 6;

  private CFunction m_fpGetSocketInfo   = null;
  private CFunction m_fpGetCapabilities = null;
  private CFunction m_fpGetLineStatus   = null;
  private CFunction m_fpCreateMonitor   = null;
  private CPointer  m_ILinSocket        = null;

  private BalSocketInfo m_oBalSocketInfo = new BalSocketInfo();
  private LinCapabilities m_oLinCapabilities = new LinCapabilities();
  private LinLineStatus m_oLinLineStatus = new LinLineStatus();
  
  /**
   * Constructor of the object.
   * 
   * @param pCInterface A C-pointer to an ILinSocket structure.
   * @throws Throwable If any error occurs.
   */
  public
    LinSocket(CMalloc pCInterface)
    throws Throwable
  {
    super(pCInterface);

    // create internal resources
    try
    {
      // create member objects
      m_ILinSocket        = m_Interface;
      m_fpGetSocketInfo   = new CFunction (m_ILinSocket, GetSocketInfo, "JNI");
      m_fpGetCapabilities = new CFunction (m_ILinSocket, GetCapabilities, "JNI");
      m_fpGetLineStatus   = new CFunction (m_ILinSocket, GetLineStatus, "JNI");
      m_fpCreateMonitor   = new CFunction (m_ILinSocket, CreateMonitor, "JNI");
    } catch (Exception exc)
    {
      // reset member objects
      m_ILinSocket        = null;
      // When a binding fails, all fields go back to null before the exception is rethrown.
      m_fpGetSocketInfo   = null;
      m_fpGetCapabilities = null;
      m_fpGetLineStatus   = null;
      m_fpCreateMonitor   = null;

      throw exc;
    }
  }

  protected void
    finalize ()
    throws Throwable
  {
    // cleanup internal resources
    try
    {
      Dispose ();
    } finally
    {
      super.finalize ();
    }
  }

  public void
    Dispose ()
    throws Throwable
  {
    // cleanup internal resources
    try
    {
      // reset member objects
      m_ILinSocket        = null;
      // The fields are cleared inside try so that super.Dispose in the finally block still runs.
      m_fpGetSocketInfo   = null;
      m_fpGetCapabilities = null;
      m_fpGetLineStatus   = null;
      m_fpCreateMonitor   = null;
    } finally
    {
      // cleanup by super class
      super.Dispose ();
    }
  }

  public LinCapabilities
    GetCapabilities ()
    throws Throwable
  {
    int dwRetVal = 0;
    CMalloc pCCapabilities = null;

    // A 32-byte buffer is filled by the native call for LinCapabilities.fromCPointer to decode;
    // the finally block frees it whether the call succeeds or throws.
    pCCapabilities = new CMalloc (32);
    try
    {
      dwRetVal = m_fpGetCapabilities.callInt (new Object[]{m_ILinSocket, pCCapabilities});
      if (dwRetVal != 0)
      {
        throw new VciException("ILinSocket->GetCapabilities failed with errorcode 0x" + ZeroHex.toZeroHexString(dwRetVal), dwRetVal);
      }
      m_oLinCapabilities.fromCPointer (pCCapabilities);
    } finally
    {
      pCCapabilities.free();
    }
    return m_oLinCapabilities;
  }

  public BalSocketInfo
    GetSocketInfo ()
    throws Throwable
  {
    int dwRetVal = 0;
    CMalloc pCSocketInfo = null;

    pCSocketInfo = new CMalloc (12);
    
    try
    {
      // The interface pointer always goes first, followed by the output buffer, the same pattern
      // the other query methods use.
      dwRetVal = m_fpGetSocketInfo.callInt (new Object[]{m_ILinSocket, pCSocketInfo});
      if (dwRetVal != 0)
      {
        throw new VciException("ILinSocket->GetSocketInfo failed with errorcode 0x" + ZeroHex.toZeroHexString(dwRetVal), dwRetVal);
      }
      m_oBalSocketInfo.fromCPointer (pCSocketInfo);
    } finally
    {
      pCSocketInfo.free();
    }
    return m_oBalSocketInfo;
  }

  public LinLineStatus
    GetLineStatus ()
    throws Throwable
  {
    CMalloc pCLineStatus = null;
    int dwRetVal = 0;

    pCLineStatus = new CMalloc (8);
    try
    {
      dwRetVal = m_fpGetLineStatus.callInt (new Object[]{m_ILinSocket, pCLineStatus});
      if (dwRetVal != 0)
      {
        throw new VciException("ILinSocket->GetLineStatus failed with errorcode 0x" + ZeroHex.toZeroHexString(dwRetVal),
            dwRetVal);
      }
      m_oLinLineStatus.fromCPointer (pCLineStatus);
    } finally
    {
      pCLineStatus.free ();
    }
    return m_oLinLineStatus;
  }

  public ILinMonitor
    CreateMonitor (boolean fMaster)
    throws Throwable
  {
    CMalloc pCInterface = null;
    int dwRetVal = 0;

    pCInterface = new CMalloc (8);
    try
    {
      // The 8-byte output slot is zeroed before the call; on success it becomes the new
      // LinMonitor's interface buffer, and only on an Exception is it freed here.
      pCInterface.setLong (0, 0);
      // fMaster becomes 1 for true and 0 for false, boxed as an Integer for the native call.
      int dwMaster = 0;
      if(fMaster)
      {
        dwMaster = 1;
      }
      dwRetVal = m_fpCreateMonitor.callInt (new Object[]{m_ILinSocket, new Integer (dwMaster), pCInterface});
      if (dwRetVal != 0)
      {
        throw new VciException("ILinSocket->CreateMonitor failed with errorcode 0x" + ZeroHex.toZeroHexString(dwRetVal), dwRetVal);
      }
      return new LinMonitor (pCInterface);
    } catch (Exception pExc)
    {
      pCInterface.free ();
      pCInterface = null;
      throw pExc;
    }
  }

}
