/*
 * Decodes the device capability block: a count word followed by up to 32 two-byte entries. Each
 * entry is split into a bus type (high byte) and a controller type (low byte), and toString lists
 * the decoded pairs.
 */
package de.renrolor.vci3;

import de.renrolor.jni.CPointer;

/**
 * Device capabilties structure. Data returned from CPointer structure
 */
public class VciDeviceCapabilities {
	public static final short VCI_MAX_BUSCTRL 	= 32;
	public static final short VCI_BUS_RES		= 0;
	public static final short VCI_BUS_CAN		= 1;
	public static final short VCI_BUS_LIN		= 2;
	public static final short VCI_BUS_FLX		= 3;
	public static final short VCI_CTRL_UNKNOWN	= 0;

	public static final short CAN_CTRL_UNKNOWN	= 0;

	public static final short LIN_CTRL_UNKNOWN	= 0;

	public static final short FLX_CTRL_UNKNOWN	= 0;
	
    /** Count of controllers in the buscontroller type array */
	public short 	m_wBusCtrlCount 	= 0;
	private short 	m_awBusCtrlType[] 	= new short[VCI_MAX_BUSCTRL];
    
	public short	m_awBusType[]		= new short[VCI_MAX_BUSCTRL];
	public short 	m_awControllerType[]	= new short[VCI_MAX_BUSCTRL];

	protected VciDeviceCapabilities() { }

	protected VciDeviceCapabilities(CPointer Ptr) throws Throwable {
		fromCPointer (Ptr);
	}

	protected void fromCPointer(CPointer Ptr) throws Throwable {
		int offset = 0;

		//WORD	wBusCtrlCount;
		m_wBusCtrlCount = Ptr.getShort(offset); 
		offset += 2;
        	
		// All 32 slots are written on each call, so entries past the count are zeroed instead of
		// keeping values from an earlier decode.
		for (short i = 0; i < VCI_MAX_BUSCTRL; i++) {
			if (i < m_wBusCtrlCount) {
				m_awBusCtrlType[i] = Ptr.getShort(offset);
				offset += 2;
			} else {
				m_awBusCtrlType[i] = 0;
			}
			// Example: an entry 0x0102 gives bus type 1 (VCI_BUS_CAN) and controller type 2.
			m_awBusType[i] = (short)((m_awBusCtrlType[i] >> 8) & 0xFF);
			m_awControllerType[i] = (short)((m_awBusCtrlType[i] >> 0) & 0xFF);
		}		
	}


	public String toString() {
		String s;

		s = "";
		s += "Controller count: " + m_wBusCtrlCount + " (Bus, Controller) -> {";
		
		// Math.min keeps the loop inside the arrays when the count exceeds 32; for example, a
		// count of 2 with both entries 0x0102 prints {(1, 2), (1, 2)}.
		for (short i = 0; i < Math.min(m_wBusCtrlCount, VCI_MAX_BUSCTRL); i++ ) {
        	s += "(" + m_awBusType[i] + ", ";
        	s += "" + m_awControllerType[i] + ")";
        	
        	if (i + 1 < Math.min(m_wBusCtrlCount, VCI_MAX_BUSCTRL)) {
        		s += ", ";
        	}
		}
		s += "}";
		
		return s;
	}
}
