package de.renrolor.vci3.bal.can;

import de.renrolor.jni.CPointer;

/**
 * Class used for handling status of the CAN channel object.
 * <p>
 * The status object of the Communication channel contains additional information,
 * of the CAN bus line status, and reports information of the channel, state of the
 * channel acceptance filter, the overrun state of the valid reception, and the
 * load of the reception and transmission FIFO.
 */
public class CanChannelStatus {
	// public attributes of data structure describing line configuration
	public CanLineStatus	m_oCanLineStatus;
	public boolean			m_fActivated;
	public boolean			m_fRxOverrun;
	public byte				m_bRxFifoLoad;
	public byte				m_bTxFifoLoad;
	
	protected CanChannelStatus() {
		m_oCanLineStatus= new CanLineStatus();
		m_fActivated	= false;
		m_fRxOverrun	= false;
		m_bRxFifoLoad	= 0;
		m_bTxFifoLoad	= 0;
	}
	
	/**
	 * The line status object must exist before fromCPointer, which fills it in place.
	 */
	protected CanChannelStatus(CPointer prData) throws Throwable {
		m_oCanLineStatus= new CanLineStatus();
		fromCPointer(prData);
	}

	
	/**
	 * Layout: bytes 0 to 7 hold the line status, the int at 8 holds flags, the int at 12 holds
	 * overrun, and bytes 16 and 17 hold the FIFO loads. That is 18 bytes in total.
	 */
	protected void fromCPointer(CPointer prData) throws Throwable {
		int		uiFlags			= 0;
		int		uiOverflow		= 0;
		
		m_oCanLineStatus.fromCPointer(prData);
		
		uiFlags			= prData.getInt(8);
		uiOverflow		= prData.getInt(12);

		m_bRxFifoLoad	= prData.getByte(16);
		m_bTxFifoLoad	= prData.getByte(17);
		
		// Any nonzero flag word counts as activated, not just a particular bit.
		if (uiFlags != 0) {
			m_fActivated	= true;
		}
		else {
			m_fActivated	= false;
		}
		
		if (uiOverflow != 0) {
			m_fRxOverrun	= true;
		}
		else {
			m_fRxOverrun	= false;
		}
	}
	
	@Override
	public String toString() {
		String oTmp;
		
		oTmp  = "";

		// The FIFO loads are shown as percentages.
		oTmp += "RxFifoLoad: "		+ m_bRxFifoLoad + "%, ";
		oTmp += "TxFifoLoad: "		+ m_bTxFifoLoad + "%, ";
		oTmp += "Flags: ";

		if (m_fActivated == true) {
			oTmp += "A";
		}
		else {
			oTmp += " ";
		}
		
		if (m_fRxOverrun == true) {
			oTmp += "O";
		}
		else {
			oTmp += " ";
		}
		
		return oTmp;
	}
}
