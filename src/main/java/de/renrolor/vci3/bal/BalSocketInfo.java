package de.renrolor.vci3.bal;

import de.renrolor.ZeroHex;
import de.renrolor.jni.CPointer;

/**
 * Socket (bus controller) info
 * <p>
 * This class stores the BAL (Bus Abstraction Layer) socket information
 * for a specific bus controller attached to a VCI device.
 * These information contain unique IDs and the bus and controller type.
 * 
 */
public class BalSocketInfo
{
  public long  m_qwObjectId;
  private short m_wBusCtrlType;
  public short m_wSocketNo;
  public short m_wBusType;
  public short m_wControllerType;

  public BalSocketInfo()
  {
    m_qwObjectId = 0L;
    m_wBusCtrlType = 0;
    m_wSocketNo = 0;
    m_wBusType = 0;
    m_wControllerType = 0;
  }

  public BalSocketInfo(CPointer pUser) throws Throwable
  {
    fromCPointer(pUser);
  }

  public void fromCPointer(CPointer pUser) throws Throwable
  {
    // Layout is an 8-byte object ID at 0, the combined bus/controller type at 8 and the socket
    // number at 10.
    m_qwObjectId = pUser.getLong(0);             
    m_wBusCtrlType = pUser.getShort(8);
    m_wSocketNo = pUser.getShort(10);
    // The high byte is the bus type and the low byte the controller type. Masking after the shift
    // drops sign extension, so 0x8105 gives bus 0x81 and controller 5.
    m_wBusType = (short)((m_wBusCtrlType >> 8) & 0x00FF); 
    m_wControllerType = (short)((m_wBusCtrlType >> 0) & 0x00FF); 
  }

  public String toString()
  {
    String strResult = "";
  
    strResult += "Object ID: 0x" + ZeroHex.toZeroHexString(m_qwObjectId) + ", ";
    strResult += "Bus Type: " + m_wBusType + ", ";
    strResult += "Controller Type: " + m_wControllerType + ", ";
    strResult += "Socket No.: " + m_wSocketNo;

    return strResult;
  }
}
