package de.renrolor.vci3.bal;

import de.renrolor.ZeroHex;
import de.renrolor.jni.CFunction;
import de.renrolor.jni.CMalloc;
import de.renrolor.jni.CPointer;
import de.renrolor.vci3.VciException;

/**
 * IReadFifo implementation
 * <p>
 * This interface is part of the queue mechanism implemented within the
 * VCI (Vendor Common Interface) interface specification to implement
 * generic data queuing within a data communication system. The Fifo
 * can be accessed in read and write mode with a specific methods,
 * accessible. This class implements the functionality required for
 * reading from the queue.
 * The <code>IFifoReader</code> interface represents a FIFO (first
 * in first out). The number of entries is defined during the creation
 * of the associated instance of this object. Each fifo entry provides
 * room for one data structure of specific size. The size of each entry
 * depends on the data structure inserted into the FIFO.
 * 
 */
public class FifoReader extends Fifo
{
  /**
   * Continues the slot numbering after the base Fifo's methods, which end at 11.
   */
  private final static int GetDataEntry    = 12;
  private final static int AcquireRead     = 13;
  private final static int ReleaseRead     = 14;
  
  private CFunction m_fpGetDataEntry      = null;
  private CFunction m_fpAcquireRead       = null;
  private CFunction m_fpReleaseRead       = null;

  protected FifoReader(CMalloc pUser) throws Throwable
  {
    // A threshold of 1 means the base class always assigns the event and sets a threshold.
    super(pUser, "IFifoReader", 1);
    
    try
    {
      m_fpGetDataEntry    = new CFunction(m_IFifo, GetDataEntry,      "JNI");
      m_fpAcquireRead     = new CFunction(m_IFifo, AcquireRead,       "JNI");
      m_fpReleaseRead     = new CFunction(m_IFifo, ReleaseRead,       "JNI");
    }
    catch (Exception exc)
    {
      // some error occurred, reset interface data
      m_fpGetDataEntry    = null;
      m_fpAcquireRead     = null;
      m_fpReleaseRead     = null;
      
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
      m_fpGetDataEntry    = null;
      m_fpAcquireRead     = null;
      m_fpReleaseRead     = null;
    }
    finally
    {
      super.Dispose();
    }
  }

  /**
   * Lock fifo and return payload for reading one data entry. 
   * @return pointer to the fifo entry for reading
   */
  protected CPointer AcquireRead() throws Throwable
  {
    // Each successful call must be followed by ReleaseRead. The result comes through the shared
    // m_ppvData and m_pwCount, so calls on one instance must not overlap.
    int dwRetVal = 0;
    CPointer pPayload = null;
    int wCount = 0;

    try
    {
      dwRetVal = m_fpAcquireRead.callInt(
        new Object[] { m_IFifo, m_ppvData, m_pwCount } );     
      if (dwRetVal != 0)
      {
        throw new VciException(m_strInstanceName + "->AcquireRead failed with errorcode 0x" + ZeroHex.toZeroHexString(dwRetVal), dwRetVal);
      }
      else
      {
        pPayload = m_ppvData.getCPointer(0);
        wCount = m_pwCount.getShort(0);
        // An empty fifo is reported as a VciException whose error code is 0, since dwRetVal is 0
        // here.
        if (wCount == 0)
        {
          throw new VciException(m_strInstanceName + "->AcquireRead failed, no entries to read.", dwRetVal);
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
   * Unlock fifo after receiving payload pointer from @see AcquireRead
   */
  protected void ReleaseRead() throws Throwable
  {
    int dwRetVal = 0;
    
    try
    {
      // Releases exactly one entry, whatever count AcquireRead reported.
      dwRetVal = m_fpReleaseRead.callInt(
        new Object[] { m_IFifo, new Integer(1) } );
      if (dwRetVal != 0)
      {
        throw new VciException(m_strInstanceName + "->ReleaseRead failed with errorcode 0x" + ZeroHex.toZeroHexString(dwRetVal), dwRetVal);
      }
    }
    catch (Throwable exc)
    {
      throw exc;
    }
  }
}
