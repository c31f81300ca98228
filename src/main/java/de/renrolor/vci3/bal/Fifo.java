package de.renrolor.vci3.bal;

import de.renrolor.ZeroHex;
import de.renrolor.jni.CEvent;
import de.renrolor.jni.CFunction;
import de.renrolor.jni.CInterface;
import de.renrolor.jni.CMalloc;
import de.renrolor.jni.CPointer;
import de.renrolor.vci3.VciException;

/**
 * IFifo implementation
 * <p>
 * This interface is part of the queue mechanism implemented within the
 * VCI (Vendor Common Interface) interface specification to implement
 * generic data queuing within a data communication system. The Fifo
 * can be accessed in read and write mode with a specific methods,
 * accessible either from <code>FifoReader</code> or <code>FifoWriter</code>.
 * This class only implements the generic functionality common to both queues.
 * 
 */
class Fifo extends CInterface
{
  /**
   * Slot indices of the native methods within the interface. FifoReader and FifoWriter add theirs
   * from 12 on.
   */
  private final static int Lock            = 3;
  private final static int Unlock          = 4;
  private final static int AssignEvent     = 5;
  private final static int SetThreshold    = 6;
  private final static int GetThreshold    = 7;
  private final static int GetCapacity     = 8;
  private final static int GetEntrySize    = 9;
  private final static int GetFillCount    = 10;
  private final static int GetFreeCount    = 11;
  
  private CFunction m_fpLock            = null;
  private CFunction m_fpUnlock          = null;
  private CFunction m_fpAssignEvent     = null;
  private CFunction m_fpSetThreshold    = null;
  private CFunction m_fpGetThreshold    = null;
  private CFunction m_fpGetCapacity     = null;
  private CFunction m_fpGetEntrySize    = null;
  private CFunction m_fpGetFillCount    = null;
  private CFunction m_fpGetFreeCount    = null;
  
  private CEvent m_oFifoEvent = new CEvent();
  /**
   * Both flags are read and written only inside synchronized(this). m_fWaitEvent is true only
   * while a WaitFor is in progress.
   */
  private boolean m_fWaitCanceled = false;
  private boolean m_fWaitEvent = false;

  protected String   m_strInstanceName = "IFifo";
  protected CPointer m_IFifo  = null;
  /**
   * Out slots for the pointer and entry count of the subclasses' acquire calls, shared by every
   * call on this instance.
   */
  protected CMalloc  m_ppvData = null;
  protected CMalloc  m_pwCount = null;

  protected Fifo(CMalloc pUser, String strInstanceName, int dwThreshold) throws Throwable
  {
    super(pUser);
    
    int dwRetVal = 0;
    
    try
    {
      m_strInstanceName = strInstanceName;

      m_IFifo  = m_Interface;
      m_fpLock            = new CFunction(m_IFifo, Lock,              "JNI");
      m_fpUnlock          = new CFunction(m_IFifo, Unlock,            "JNI");
      m_fpAssignEvent     = new CFunction(m_IFifo, AssignEvent,       "JNI");
      m_fpSetThreshold    = new CFunction(m_IFifo, SetThreshold,      "JNI");
      m_fpGetThreshold    = new CFunction(m_IFifo, GetThreshold,      "JNI");
      m_fpGetCapacity     = new CFunction(m_IFifo, GetCapacity,       "JNI");
      m_fpGetEntrySize    = new CFunction(m_IFifo, GetEntrySize,      "JNI");
      m_fpGetFillCount    = new CFunction(m_IFifo, GetFillCount,      "JNI");
      m_fpGetFreeCount    = new CFunction(m_IFifo, GetFreeCount,      "JNI");

      m_ppvData = new CMalloc(8);
      m_pwCount = new CMalloc(2);

      // With a dwThreshold of 0 or less no event is assigned, so WaitFor then returns only on
      // timeout or CancelWait.
      if (dwThreshold > 0)
      {
        // assign event
        dwRetVal = m_fpAssignEvent.callInt(
          new Object[] { m_IFifo, m_oFifoEvent.GetHandle() } );     
        if (dwRetVal != 0)
        {
          throw new VciException(m_strInstanceName + "->AssignEvent failed with errorcode 0x" + ZeroHex.toZeroHexString(dwRetVal), dwRetVal);
        }
        
        // set threshold
        dwRetVal = m_fpSetThreshold.callInt(
          new Object[] { m_IFifo, new Integer(dwThreshold) } );     
        if (dwRetVal != 0)
        {
          throw new VciException(m_strInstanceName + "->SetThreshold failed with errorcode 0x" + ZeroHex.toZeroHexString(dwRetVal), dwRetVal);
        }
      }
    }
    catch (Exception exc)
    {
      // some error occurred, reset interface data
      m_IFifo             = null;
      m_fpLock            = null;
      m_fpUnlock          = null;
      m_fpAssignEvent     = null;
      m_fpSetThreshold    = null;
      m_fpGetThreshold    = null;
      m_fpGetCapacity     = null;
      m_fpGetEntrySize    = null;
      m_fpGetFillCount    = null;
      m_fpGetFreeCount    = null;
      
      // Each released field is nulled, so a later Dispose or finalize finds it null and does not
      // release it again.
      if (m_oFifoEvent != null)
      {
        m_oFifoEvent.CloseHandle();
        m_oFifoEvent = null;
      }
      
      if (m_ppvData != null)
      {
        m_ppvData.free();
        m_ppvData = null;
      }

      if (m_pwCount != null)
      {
        m_pwCount.free();
        m_pwCount = null;
      }
      
      throw exc;
    }
  }

  /**
   * Dispose runs again here at collection, so it has to tolerate a second call.
   */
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
      m_IFifo             = null;
      m_fpLock            = null;
      m_fpUnlock          = null;
      m_fpAssignEvent     = null;
      m_fpSetThreshold    = null;
      m_fpGetThreshold    = null;
      m_fpGetCapacity     = null;
      m_fpGetEntrySize    = null;
      m_fpGetFillCount    = null;
      m_fpGetFreeCount    = null;
      
      // The null checks make repeated Dispose calls release the event and buffers only once.
      if (m_oFifoEvent != null)
      {
        m_oFifoEvent.CloseHandle();
        m_oFifoEvent = null;
      }
      
      if (m_ppvData != null)
      {
        m_ppvData.free();
        m_ppvData = null;
      }

      if (m_pwCount != null)
      {
        m_pwCount.free();
        m_pwCount = null;
      }
    }
    finally
    {
      super.Dispose();
    }
  }

  /**
   * Lock fifo. 
   */
  protected void Lock() throws Throwable
  {
    int dwRetVal = 0;

    try
    {
      dwRetVal = m_fpLock.callInt(
        new Object[] { m_IFifo } );     
      if (dwRetVal != 0)
      {
        throw new VciException(m_strInstanceName + "->Lock failed with errorcode 0x" + ZeroHex.toZeroHexString(dwRetVal), dwRetVal);
      } 
    }
    catch (Throwable exc)
    {
      throw exc;
    }
  }

  /**
   * Unlock fifo. 
   */
  protected void Unlock() throws Throwable
  {
    int dwRetVal = 0;
    
    try
    {
      dwRetVal = m_fpUnlock.callInt(
        new Object[] { m_IFifo } );     
      if (dwRetVal != 0)
      {
        throw new VciException(m_strInstanceName + "->Unlock failed with errorcode 0x" + ZeroHex.toZeroHexString(dwRetVal), dwRetVal);
      } 
    }
    catch (Throwable exc)
    {
      throw exc;
    }
  }

  /**
   * Determine the fifo capacity. 
   * @return the capacity of the fifo 
   */
  public int GetCapacity() throws Throwable
  {
    int dwRetVal = 0;
    // The native value is 2 bytes read as a signed short, so a value of 0x8000 or more comes back
    // negative. The same holds for the other count getters.
    int wCapacity = 0;
    CMalloc pCapacity =   new CMalloc(2);

    try
    {
      dwRetVal = m_fpGetCapacity.callInt(
        new Object[] { m_IFifo, pCapacity } );     
      if (dwRetVal != 0)
      {
        throw new VciException(m_strInstanceName + "->GetCapacity failed with errorcode 0x" + ZeroHex.toZeroHexString(dwRetVal), dwRetVal);
      }
      else
      { 
        wCapacity = pCapacity.getShort(0);
      } 
    }
    finally
    {
      pCapacity.free(); pCapacity = null;
    }
    
    return wCapacity;
  }

  /**
   * Determine the fifo entry size. 
   * @return the entry size 
   */
  protected int GetEntrySize() throws Throwable
  {
    int dwRetVal = 0;
    int wEntrySize = 0;
    CMalloc pEntrySize = new CMalloc(2);

    try
    {
      dwRetVal = m_fpGetEntrySize.callInt(
        new Object[] { m_IFifo, pEntrySize } );     
      if (dwRetVal != 0)
      {
        throw new VciException(m_strInstanceName + "->GetEntrySize failed with errorcode 0x" + ZeroHex.toZeroHexString(dwRetVal), dwRetVal);
      }
      else
      { 
        wEntrySize = pEntrySize.getShort(0);
      } 
    }
    finally
    {
      pEntrySize.free(); pEntrySize = null;
    }

    return wEntrySize;
  }

  /**
   * Return the number of fifo entries holding valid data. 
   * @return the number of entries holding valid data
   */
  public int GetFillCount() throws Throwable
  {
    int dwRetVal = 0;
    int wCount = 0;
    CMalloc pCount = new CMalloc(2);

    try
    {
      dwRetVal = m_fpGetFillCount.callInt(
        new Object[] { m_IFifo, pCount } );     
      if (dwRetVal != 0)
      {
        throw new VciException(m_strInstanceName + "->GetFillCount failed with errorcode 0x" + ZeroHex.toZeroHexString(dwRetVal), dwRetVal);
      }
      else
      { 
        wCount = pCount.getShort(0);
      } 
    }
    finally
    {
      pCount.free(); pCount = null;
    }

    return wCount;
  }

  /**
   * Return the number of free entries. 
   * @return the number of free entries
   */
  public int GetFreeCount() throws Throwable
  {
    int dwRetVal = 0;
    int wCount = 0;
    CMalloc pCount = new CMalloc(2);

    try
    {
      dwRetVal = m_fpGetFreeCount.callInt(
        new Object[] { m_IFifo, pCount } );     
      if (dwRetVal != 0)
      {
        throw new VciException(m_strInstanceName + "->GetFreeCount failed with errorcode 0x" + ZeroHex.toZeroHexString(dwRetVal), dwRetVal);
      }
      else
      { 
        wCount = pCount.getShort(0);
      } 
    }
    finally
    {
      pCount.free(); pCount = null;
    }

    return wCount;
  }

  /**
   * Wait for the fifo threshold event. 
   * @param i_timeout  time in milliseconds after which the wait is aborted
   */
  public void WaitFor(int i_timeout) throws Throwable
  {
    // The flags are set before waiting, so a CancelWait from another thread during the wait sees
    // m_fWaitEvent. A cancel issued before this point has no effect.
    synchronized (this) 
    {
      m_fWaitCanceled = false;
      m_fWaitEvent = true;  
    }
        
    // Waits outside the lock so CancelWait can enter synchronized(this) meanwhile. Holding the
    // lock here would block the cancel until the timeout.
    m_oFifoEvent.WaitFor(i_timeout);
 
    synchronized (this) 
    {
      m_fWaitEvent = false;  
      // A threshold event returns normally and a timeout has already thrown in CEvent.WaitFor;
      // here only a cancel throws. The flag is cleared so the next wait starts fresh.
      if (m_fWaitCanceled)
      {
        m_fWaitCanceled = false;
        throw new VciException("WaitFor abandoned manually", 0x80004004);
      }
    }
  }

  /**
   * cancel pending waits from other threads
   */
  public void CancelWait() throws Throwable
  {
    synchronized (this) 
    {
      // Does nothing when no wait is in progress, so a cancel is not saved for a later WaitFor.
      if (m_fWaitEvent)
      {
        m_fWaitCanceled = true;
        // The auto-reset event stays signalled until the active WaitFor consumes it, even when
        // that WaitFor has not yet begun to block.
        m_oFifoEvent.SetEvent();
      }  
    }
  }
}
