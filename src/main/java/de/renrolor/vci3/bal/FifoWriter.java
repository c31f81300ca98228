package de.renrolor.vci3.bal;

import de.renrolor.ZeroHex;
import de.renrolor.jni.CFunction;
import de.renrolor.jni.CMalloc;
import de.renrolor.jni.CPointer;
import de.renrolor.vci3.VciException;

/**
 * IWriteFifo implementation
 * <p>
 * This interface is part of the queue mechanism implemented within the
 * VCI (Vendor Common Interface) interface specification to implement
 * generic data queuing within a data communication system. The Fifo
 * can be accessed in read and write mode with a specific methods,
 * accessible. This class implements the functionality required for
 * writing to the queue.
 * The <code>IFifoWriter</code> interface represents a FIFO (first
 * in first out). The number of entries is defined during the creation
 * of the associated instance of this object. Each fifo entry provides
 * room for one data structure of specific size. The size of each entry
 * depends on the data structure inserted into the FIFO.
 * 
 */
public class FifoWriter extends Fifo
{
  /**
   * Continues the slot numbering after the base Fifo's methods, which end at 11.
   */
  private final static int PutDataEntry    = 12;
  private final static int AcquireWrite    = 13;
  private final static int ReleaseWrite    = 14;
  
  private CFunction m_fpPutDataEntry      = null;
  private CFunction m_fpAcquireWrite      = null;
  private CFunction m_fpReleaseWrite      = null;

  protected FifoWriter(CMalloc pUser) throws Throwable
  {
    // A threshold of 1 means the base class always assigns the event and sets a threshold.
    super(pUser, "IFifoWriter", 1);
    
    try
    {
      m_fpPutDataEntry    = new CFunction(m_IFifo, PutDataEntry,      "JNI");
      m_fpAcquireWrite    = new CFunction(m_IFifo, AcquireWrite,      "JNI");
      m_fpReleaseWrite    = new CFunction(m_IFifo, ReleaseWrite,      "JNI");
    }
    catch (Exception exc)
    {
      // some error occurred, reset interface data
      m_fpPutDataEntry    = null;
      m_fpAcquireWrite    = null;
      m_fpReleaseWrite    = null;
      
      // The base class state allocated by super stays until Dispose; only this class's handles are
      // reset here.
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
      m_fpPutDataEntry    = null;
      m_fpAcquireWrite    = null;
      m_fpReleaseWrite    = null;
    }
    finally
    {
      super.Dispose();
    }
  }

  /**
   * Lock fifo and return payload for writing one data entry. 
   * @return pointer to the fifo entry for writing
   */
  protected CPointer AcquireWrite() throws Throwable
  {
    // Each successful call must be followed by ReleaseWrite. The result comes through the shared
    // m_ppvData and m_pwCount, so calls on one instance must not overlap.
    int dwRetVal = 0;
    CPointer pPayload = null;
    int wCount = 0;

    try
    {
      dwRetVal = m_fpAcquireWrite.callInt(
        new Object[] { m_IFifo, m_ppvData, m_pwCount } );     
      if (dwRetVal != 0)
      {
        throw new VciException(m_strInstanceName + "->AcquireWrite failed with errorcode 0x" + ZeroHex.toZeroHexString(dwRetVal), dwRetVal);
      }
      else
      {
        pPayload = m_ppvData.getCPointer(0);
        wCount = m_pwCount.getShort(0);
        // A full fifo is reported as a VciException whose error code is 0, since dwRetVal is 0
        // here.
        if (wCount == 0)
        {
          throw new VciException(m_strInstanceName + "->AcquireWrite failed, no more free entries available.", dwRetVal);
        }
      }
    }
    catch (Throwable exc)
    {
      throw exc;
    }
    
    return pPayload;
  }

  /**
   * Unlock fifo after receiving payload pointer from @see AcquireWrite
   */
  protected void ReleaseWrite() throws Throwable
  {
    int dwRetVal = 0;
    
    try
    {
      // Releases exactly one entry, whatever count AcquireWrite reported.
      dwRetVal = m_fpReleaseWrite.callInt(
        new Object[] { m_IFifo, new Integer(1) } );
      if (dwRetVal != 0)
      {
        throw new VciException(m_strInstanceName + "->ReleaseWrite failed with errorcode 0x" + ZeroHex.toZeroHexString(dwRetVal), dwRetVal);
      }
    }
    catch (Throwable exc)
    {
      throw exc;
    }
  }
}
