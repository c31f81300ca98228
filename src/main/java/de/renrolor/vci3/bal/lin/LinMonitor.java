/*
 * Wraps a native LIN monitor interface. The constructor builds one CFunction per operation from
 * the interface pointer held by the base CInterface. Each public method calls its function with
 * that pointer first and turns a nonzero return code into a VciException that carries the code in
 * hex. GetMessageReader passes a fresh native buffer on to a LinMessageReader, and GetStatus
 * decodes a temporary buffer into one status object that the monitor keeps.
 */
package de.renrolor.vci3.bal.lin;

import de.renrolor.ZeroHex;
import de.renrolor.jni.CFunction;
import de.renrolor.jni.CInterface;
import de.renrolor.jni.CMalloc;
import de.renrolor.jni.CPointer;
import de.renrolor.vci3.VciException;

/**
 * This class represents a LIN monitor.
 */
public class LinMonitor
  extends CInterface implements ILinMonitor
{
  /**
   * Indexes passed to CFunction together with the interface pointer, 3 to 7 in the order of the
   * function fields below.
   */
  private static final int Initialize = 3;
  private static final int Activate = 4;
  private static final int Deactivate = 5;
  private static final int GetReader = 6;
  private static final int GetStatus = 7;
  
  private CFunction m_fpInitialize   = null;
  private CFunction m_fpActivate     = null;
  private CFunction m_fpDeactivate   = null;
  private CFunction m_fpGetReader   = null;
  private CFunction m_fpGetStatus   = null;
  private CPointer  m_ILinMonitor   = null;
  
  /**
   * One status object is reused by every GetStatus call, so a result a caller holds is overwritten
   * by the next call.
   */
  private LinMonitorStatus m_oLinMonitorStatus = new LinMonitorStatus ();
  
  /**
   * Constructor of the object.
   * 
   * @param pCInterface A C-pointer to an ILinMonitor structure.
   * @throws Throwable If any error occurs.
   */
  protected
    LinMonitor(CMalloc pCInterface)
    throws Throwable
  {
    super(pCInterface);
    
    // create internal resources
    try
    {
      // create member objects
      m_ILinMonitor  = m_Interface;
      m_fpInitialize = new CFunction (m_ILinMonitor, Initialize, "JNI");
      m_fpActivate   = new CFunction (m_ILinMonitor, Activate, "JNI");
      m_fpDeactivate = new CFunction (m_ILinMonitor, Deactivate, "JNI");
      m_fpGetReader  = new CFunction (m_ILinMonitor, GetReader, "JNI");
      m_fpGetStatus  = new CFunction (m_ILinMonitor, GetStatus, "JNI");
    } catch (Exception exc)
    {
      // reset member objects
      m_ILinMonitor  = null;
      // If any CFunction cannot be built, every field is reset to null before the exception is
      // rethrown, so no partial set of bindings is left behind.
      m_fpInitialize = null;
      m_fpActivate   = null;
      m_fpDeactivate = null;
      m_fpGetReader  = null;
      m_fpGetStatus  = null;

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
      // super.finalize sits in the finally block, so it runs even if Dispose throws.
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
      m_ILinMonitor  = null;
      // The fields are cleared inside try so that super.Dispose in the finally block runs
      // regardless; after this, the methods of this object would find null function fields.
      m_fpInitialize = null;
      m_fpActivate   = null;
      m_fpDeactivate = null;
      m_fpGetReader  = null;
      m_fpGetStatus  = null;
    } finally
    {
      // cleanup by super class
      super.Dispose ();    
    }
  }

  public void
    Initialize (short wListSize)
    throws Throwable
  {
    int dwRetVal = 0;
    
    // The short list size is widened into an Integer and passed after the interface pointer; any
    // nonzero return code becomes a VciException.
    dwRetVal = m_fpInitialize.callInt (new Object[]{m_ILinMonitor, new Integer (wListSize)});
    if (dwRetVal != 0)
    {
      throw new VciException("ILinMonitor->Initialize failed with errorcode 0x" + ZeroHex.toZeroHexString(dwRetVal), dwRetVal);
    }
  }

  public void
    Activate()
    throws Throwable
  {
    int dwRetVal = 0;
    
    dwRetVal = m_fpActivate.callInt (new Object[]{m_ILinMonitor});
    if (dwRetVal != 0)
    {
      throw new VciException("ILinMonitor->Activate failed with errorcode 0x" + ZeroHex.toZeroHexString(dwRetVal), dwRetVal);
    }
  }

  public void
    Deactivate ()
    throws Throwable
  {
    int dwRetVal = 0;
    
    dwRetVal = m_fpDeactivate.callInt (new Object[]{m_ILinMonitor});
    if (dwRetVal != 0)
    {
      throw new VciException("ILinMonitor->Deactivate failed with errorcode 0x" + ZeroHex.toZeroHexString(dwRetVal), dwRetVal);
    }
  }

  public ILinMessageReader
    GetMessageReader ()
    throws Throwable
  {
    CMalloc pCInterface = null;
    int dwRetVal = 0;
    
    pCInterface = new CMalloc (8);
    try
    {
      // The 8-byte slot is zeroed and passed to GetReader; on success the buffer is handed to the
      // new LinMessageReader rather than freed, and only on an Exception is it freed here before
      // rethrowing.
      pCInterface.setLong (0, 0);
      dwRetVal = m_fpGetReader.callInt (new Object[]{m_ILinMonitor, pCInterface});
      if (dwRetVal != 0)
      {
        throw new VciException("ILinMonitor->GetReader failed with errorcode 0x" + ZeroHex.toZeroHexString(dwRetVal), dwRetVal);
      }
      return new LinMessageReader (pCInterface);
    } catch (Exception pExc)
    {
      pCInterface.free(); pCInterface = null;
      throw pExc;
    }
  }

  public LinMonitorStatus
    GetStatus ()
    throws Throwable
  {
    int dwRetVal = 0;
    CMalloc pCStatus = null;
    
    // 17 bytes match what LinMonitorStatus.fromCPointer reads: the line status, then ints at
    // offsets 8 and 12 and one byte at 16, and 16 + 1 = 17.
    pCStatus = new CMalloc (17);
    try
    {
      dwRetVal = m_fpGetStatus.callInt (new Object[]{m_ILinMonitor, pCStatus});
      if (dwRetVal != 0)
      {
        throw new VciException("ILinMonitor->GetStatus failed with errorcode 0x" + ZeroHex.toZeroHexString(dwRetVal), dwRetVal);
      }
      m_oLinMonitorStatus.fromCPointer (pCStatus);
    } finally
    {
      // The buffer is freed on success and failure alike, since the decoded values now live in the
      // Java status object.
      pCStatus.free();
    }
    return (m_oLinMonitorStatus);
  }

}
