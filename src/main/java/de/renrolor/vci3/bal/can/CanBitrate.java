package de.renrolor.vci3.bal.can;

import de.renrolor.ZeroHex;

/**
 * Class describing the BTR registers for CAN controller initialization.
 * <p>
 * For baudrate definitions the VCI dos not distingues between versions. All baudrate are
 * defined as one constant parameter. The VCI will calculate the required settings for the
 * BTR registers for the different version or will use predefined ones.
 * <p>
 * Pre defined bitrates for VCI V2 or V3 are:
 * <ul>
 * 	<li> <b>Cia10KBit   </b> -  10 KBit
 * 	<li> <b>Cia20KBit   </b> -  20 KBit
 * 	<li> <b>Cia50KBit   </b> -  50 KBit
 * 	<li> <b>Cia125KBit  </b> -  125 KBit
 * 	<li> <b>Cia250KBit  </b> -  250 KBit
 * 	<li> <b>Cia500KBit  </b> -  500 KBit
 * 	<li> <b>Cia800KBit  </b> -  800 KBit
 * 	<li> <b>Cia1000KBit </b> - 1000 KBit
 * </ul>
 * @see CanControl#InitLine(int, CanBitrate)
 */
public class CanBitrate {

	// constants of supported bitrates
	public static final int Cia10KBit   =  10000;
	public static final int Cia20KBit   =  20000;
	public static final int Cia50KBit   =  50000;
	public static final int Cia125KBit  = 125000;
	public static final int Cia250KBit  = 250000;
	public static final int Cia500KBit  = 500000;
	public static final int Cia800KBit  = 800000;
	public static final int Cia1000KBit = 1000000;

	// private attributes containing the bitrate settings
	private byte	m_bBtr0;				// nibble 0x0 - 0xF predefined values for CANVCI V1
											// otherwise it is reserve
	private byte	m_bBtr1;				// nibble 0x0 - 0xF predefined values for CANCARD v1
											// nibble 0x10 - 0xA5 predefined values for CANCARD V2
											// nibble 0xFF user defined value

	/**
	 * Constructor taking a constant bit rate value.
	 * <p>
	 * The VCI will calucate the required settings for the BTR registers or will use 
	 * predefined ones. According to the used VCI version the BTR register setting is
	 * initialized and can be downloaded to the device.
	 * @param 			dwBaudrate - constant bit rate value
	 * @see CanBitrate
	 * @throws Throwable
	 */
	public CanBitrate(int dwBaudrate) throws Throwable {
		// Both registers start at zero, but the default branch throws, so a partly set object
		// never reaches the caller.
		m_bBtr0 = 0;
		m_bBtr1 = 0;
		
		switch(dwBaudrate) {
			case Cia10KBit: {
				this.m_bBtr0 = 0x31;	// constant for CANVCI V1
				this.m_bBtr1 = 0x1C;	// constant for CANVCI V2
				break;
			}
				
			case Cia20KBit: {
				this.m_bBtr0 = 0x18;	// constant for CANVCI V1
				this.m_bBtr1 = 0x1C;	// constant for CANVCI V2
				break;
			}
				
			case Cia50KBit: {
				this.m_bBtr0 = 0x09;	// constant for CANVCI V1
				this.m_bBtr1 = 0x1C;	// constant for CANVCI V2
				break;
			}
				
			case Cia125KBit: {
				this.m_bBtr0 = 0x03;	// constant for CANVCI V1
				this.m_bBtr1 = 0x1C;	// constant for CANVCI V2
				break;
			}
				
			case Cia250KBit: {
				this.m_bBtr0 = 0x01;	// constant for CANVCI V1
				this.m_bBtr1 = 0x1C;	// constant for CANVCI V2
				break;
			}
				
			case Cia500KBit: {
				// From 500 KBit upward BTR0 stays 0x00, and only BTR1 tells the rates apart.
				this.m_bBtr0 = 0x00;	// constant for CANVCI V1
				this.m_bBtr1 = 0x1C;	// constant for CANVCI V2
				break;
			}
				
			case Cia800KBit: {
				this.m_bBtr0 = 0x00;	// constant for CANVCI V1
				this.m_bBtr1 = 0x16;	// constant for CANVCI V2
				break;
			}
				
			case Cia1000KBit: {
				this.m_bBtr0 = 0x00;	// constant for CANVCI V1
				this.m_bBtr1 = 0x14;	// constant for CANVCI V2
				break;
			}
				
			default:
				throw new IllegalArgumentException("dwBaudrate out of range");
		}
	}

	
	/**
	 * Constructor taking the user defined bitrate.
	 * @param bBtr0 - BTReg0
	 * @param bBtr1 - BTReg1
	 */
	public CanBitrate(byte bBtr0, byte bBtr1) {
		m_bBtr0 = 0;
		m_bBtr1 = 0;

		// The bytes are stored as given, with no range check, and CanControl.InitLine writes them
		// unchanged to offsets 2 and 3 of its buffer.
		this.m_bBtr0 = bBtr0;
		this.m_bBtr1 = bBtr1;

	}
	
	
	/**
	 * Read by CanControl when it packs the InitLine and DetectBaud buffers.
	 */
	public byte get_bBtr0() {
		return m_bBtr0;
	}

	public byte get_bBtr1() {
		return m_bBtr1;
	}


	@Override
	public String toString() {
		String oTmp = "";
		
		// Each register prints as hex after a "0x" prefix.
		oTmp += "BtReg0: 0x" + ZeroHex.toZeroHexString(m_bBtr0) + ", ";	
		oTmp += "BtReg1: 0x" + ZeroHex.toZeroHexString(m_bBtr1) + ", ";	

		return oTmp;
	}
}
