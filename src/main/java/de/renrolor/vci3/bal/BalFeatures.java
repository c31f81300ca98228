package de.renrolor.vci3.bal;

import de.renrolor.jni.CPointer;

/**
 * BAL features
 * <p>
 * This class stores the BAL (Bus Abstraction Layer) driver features.
 * In case of a BAL driver the returned data contains a list of
 * supported bus controllers and their associated socket instances.
 * 
 */
public class BalFeatures
{
  /**
   * The maximum amount of bus controllers supported
   */
  public static final short BAL_MAX_SOCKETS = 32;
  
  public short m_wFwMajorVersion;
  public short m_wFwMinorVersion;
  public short m_wBusSocketCount;
  private short[] m_awBusSocketType = new short[BAL_MAX_SOCKETS];
  public short[] m_awBusType = new short[BAL_MAX_SOCKETS];
  public short[] m_awSocketType = new short[BAL_MAX_SOCKETS];

  protected BalFeatures()
  {
    m_wFwMajorVersion = 0;
    m_wFwMinorVersion = 0;
    m_wBusSocketCount = 0;
  }

  protected BalFeatures(CPointer pUser) throws Throwable
  {
    fromCPointer(pUser);
  }

  protected void fromCPointer(CPointer pUser) throws Throwable
  {
    m_wFwMajorVersion = pUser.getShort(0);
    m_wFwMinorVersion = pUser.getShort(2);
    
    m_wBusSocketCount = pUser.getShort(4);
    
    // Exactly 32 slots are always filled. Slots past the reported count are zeroed, so a refill
    // with fewer sockets leaves no stale types behind.
    for (short i=0; i<BAL_MAX_SOCKETS; i++)
    {
      if (i < m_wBusSocketCount)
      {
        // Entries follow the three header shorts at two bytes each, so entry i sits at 6 + 2*i and
        // entry 31 ends at byte 70.
        m_awBusSocketType[i] = pUser.getShort(6+(i*2));
      }
      else
      {
        m_awBusSocketType[i] = 0;
      }
      // The high byte is the bus type and the low byte the socket type. Masking after the shift
      // drops sign extension, so 0x8102 gives bus 0x81 and socket 0x02.
      m_awBusType[i] = (short)((m_awBusSocketType[i] >> 8) & 0x00FF); 
      m_awSocketType[i] = (short)((m_awBusSocketType[i] >> 0) & 0x00FF); 
    }
  }
  
  public String toString()
  {
    String strResult = "";
    
    strResult += "FW Version: " + m_wFwMajorVersion + "." + m_wFwMinorVersion + ", ";
    strResult += "Socket count: " + m_wBusSocketCount + " (Bus, Socket) -> {";
    for (short i=0; i<Math.min(m_wBusSocketCount, BAL_MAX_SOCKETS); i++)
    {      
      strResult += "(" + m_awBusType[i] + ", ";
      strResult += m_awSocketType[i] + ")";
      if (i+1 < Math.min(m_wBusSocketCount, BAL_MAX_SOCKETS))
      {
        strResult += ", ";
      }
    }
    strResult += "}";
    
    return strResult;
  }
}
