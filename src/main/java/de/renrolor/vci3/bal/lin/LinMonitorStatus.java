package de.renrolor.vci3.bal.lin;

import de.renrolor.jni.CPointer;

/**
 * A LIN monitor status.
 */
public class LinMonitorStatus
{
  /** The current LIN line status. */
  public LinLineStatus m_oLinLineStatus = new LinLineStatus(); 
  /** Is monitor activated. */
  public boolean       m_fActivated     = false;
  /** Is receive queue overrun. */
  public boolean       m_fRxOverrun     = false;
  /** Receive queue load (0...100%). */
  public byte          m_bRxFifoLoad    = 0;
  
  /**
   * Constructor of a not yet initialized status.
   */
  protected
  LinMonitorStatus()
  {
  }

  /**
   * Constructor of a status object which is initialized by a C pointer.
   * 
   * @param pCStatus A C pointer to a status.
   */
  protected
  LinMonitorStatus(CPointer pCStatus)
  throws Throwable
  {
    fromCPointer(pCStatus);
  }

  /**
   * Initialize the object by a C pointer.
   *
   * @param pCStatus A C pointer to a status.
   */
  protected void
    fromCPointer(CPointer pCStatus)
    throws Throwable
  {
    // local constants for a better readability
    final int OFT_dwLMonitorActivated  = 8;
    // Offsets follow the line status: activated at 8, overrun at 12, load at 16, so the buffer
    // must hold at least 17 bytes.
    final int OFT_dwQueueOverrun       = OFT_dwLMonitorActivated + 4;
    final int OFT_bRxFifoLoad          = OFT_dwQueueOverrun + 4;
    
    int dwLMonitorActivated = 0;
    int dwQueueOverrun = 0;

    // The line status is read from the same pointer, ahead of the monitor fields.
    m_oLinLineStatus.fromCPointer (pCStatus);
    dwLMonitorActivated = pCStatus.getInt(OFT_dwLMonitorActivated);
    dwQueueOverrun      = pCStatus.getInt(OFT_dwQueueOverrun);
    m_bRxFifoLoad       = pCStatus.getByte(OFT_bRxFifoLoad);
    
    // Any nonzero 32-bit value counts as set.
    if (dwLMonitorActivated != 0)
    {
      m_fActivated = true;
    } else
    {
      m_fActivated = false;
    }
    if (dwQueueOverrun != 0)
    {
      m_fRxOverrun = true;
    } else
    {
      m_fRxOverrun = false;
    }
  }

  /** 
   * Writes a textual representation of the LIN monitor status to a string.
   *
   * @return The textual representation of the LIN monitor status as string.
   */
  public String
    toString()
  {
    String strStatus = "";
    
    // Flags use fixed columns A and O with a space when clear, e.g. "RxFifoLoad: 40%, Flags: A ".
    strStatus += "RxFifoLoad: " + m_bRxFifoLoad + "%, ";
    strStatus += "Flags: ";
    if (m_fActivated)
    {
      strStatus += "A";
    } else
    {
      strStatus += " ";
    }
    if (m_fRxOverrun)
    {
      strStatus += "O";
    } else
    {
      strStatus += " ";
    }
    
    return strStatus;
  }
  
}
