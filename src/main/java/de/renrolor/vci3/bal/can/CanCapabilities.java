package de.renrolor.vci3.bal.can;

import de.renrolor.ZeroHex;
import de.renrolor.jni.CPointer;

/**
 * Class description static capabilities of the CAN controller.
 * <p>
 * The capabilities of the CAN controller, and the communication 
 * line the controller is connected to, describes the static behavior 
 * of the controller, optimized functions and the available features. 
 * The capabilities are pre defined and returned by the 
 * <code>ICanControl#GetCapabilities</code> method.  
 * @see ICanControl#GetCapabilities()
 */
public class CanCapabilities {

	// controller types constant values
	public static final short CAN_CTRL_UNKNOWN = 0x0000;
	/**
	 * These are the values m_wCtrlType is compared against. A zero-initialized object reads as
	 * CAN_CTRL_UNKNOWN.
	 */
	public static final short CAN_CTRL_82527   = 0x0001;
	public static final short CAN_CTRL_82C200  = 0x0002;
	public static final short CAN_CTRL_82C90   = 0x0003;
	public static final short CAN_CTRL_82C92   = 0x0004;
	public static final short CAN_CTRL_SJA1000 = 0x0005;
	public static final short CAN_CTRL_82C900  = 0x0006;
	public static final short CAN_CTRL_TOUCAN  = 0x0007;

	// controller feature values
	public static final int CAN_FEATURE_STDOREXT  = 0x00000001;	// can data frame with extended id
	public static final int CAN_FEATURE_STDANDEXT = 0x00000002;	// can data frame with extended and standard id
	public static final int CAN_FEATURE_RMTFRAME  = 0x00000004;	// can frame rtr bit
	public static final int CAN_FEATURE_ERRFRAME  = 0x00000008;	// can error frame
	public static final int CAN_FEATURE_BUSLOAD   = 0x00000010;	// bus load indication
	public static final int CAN_FEATURE_IDFILTER  = 0x00000020;	// exact can ids filter
	public static final int CAN_FEATURE_LISTONLY  = 0x00000040;	// listen only mode
	public static final int CAN_FEATURE_SCHEDULER = 0x00000080;	// cyclic transmit list scheduler
	public static final int CAN_FEATURE_GENERRFRM = 0x00000100;	// generate error frame
	public static final int CAN_FEATURE_DELAYEDTX = 0x00000200;	// delayed transmission

	// bus coupling constants
	public static final short CAN_BUSC_UNDEFINED  = 0x0000;
	public static final short CAN_BUSC_LOWSPEED   = 0x0001;
	public static final short CAN_BUSC_HIGHSPEED  = 0x0002;

	// CAN controller attributes
	public short	m_wCtrlType;
	public short	m_wBusCoupling;
	public int	m_dwFeatures;
	public int	m_dwClockFreq;
	public int	m_dwTscDivisor;
	public int	m_dwCmsDivisor;
	public int	m_dwCmsMaxTicks;
	public int	m_dwDtxDivisor;
	public int	m_dwDtxMaxTicks;
	
	/**
	 * All fields start at zero, which matches CAN_CTRL_UNKNOWN and CAN_BUSC_UNDEFINED until
	 * fromCPointer fills them.
	 */
	protected CanCapabilities() {
		m_wCtrlType		= 0;
		m_wBusCoupling	= 0;
		m_dwFeatures	= 0;
		m_dwClockFreq	= 0;
		m_dwTscDivisor	= 0;
		m_dwCmsDivisor	= 0;
		m_dwCmsMaxTicks	= 0;
		m_dwDtxDivisor	= 0;
		m_dwDtxMaxTicks	= 0;
	}

	/**
	 * prData must point to at least 32 readable bytes in the layout read by fromCPointer.
	 */
	protected CanCapabilities(CPointer prData) throws Throwable {
		fromCPointer(prData);
	}
	
	
	/**
	 * Reads a fixed 32-byte block: two 16-bit fields at offsets 0 and 2, then seven 32-bit fields
	 * at offsets 4 through 28. The offsets must match the native structure. Shifting one misreads
	 * every later field.
	 */
	protected void fromCPointer(CPointer prData) throws Throwable {
		m_wCtrlType		= prData.getShort(0);
		m_wBusCoupling	= prData.getShort(2);
		m_dwFeatures	= prData.getInt(4);
		m_dwClockFreq	= prData.getInt(8);
		m_dwTscDivisor	= prData.getInt(12);
		m_dwCmsDivisor	= prData.getInt(16);
		m_dwCmsMaxTicks	= prData.getInt(20);
		m_dwDtxDivisor	= prData.getInt(24);
		m_dwDtxMaxTicks	= prData.getInt(28);
	}
	

	@Override
	public String toString() {
		String oTmp = "";
		
		// Controller type and bus coupling print as plain decimal numbers, while features print as
		// hex so the bits can be read.
		oTmp += "Controller Type: "   + m_wCtrlType                        + ", ";
		oTmp += "Bus Coupling: "      + m_wBusCoupling                     + ", ";
		oTmp += "Features: 0x"        + ZeroHex.toZeroHexString(m_dwFeatures) + ", ";
		oTmp += "ClockFreq: "         + m_dwClockFreq                      + ", ";
		oTmp += "TscDivisor: "        + m_dwTscDivisor                     + ", ";
		oTmp += "CmsDivisor: "        + m_dwCmsDivisor                     + ", ";
		oTmp += "CmsMaxTicks: "       + m_dwCmsMaxTicks                    + ", ";
		oTmp += "DtxDivisor: "        + m_dwDtxDivisor                     + ", ";
		oTmp += "DtxMaxTicks: "       + m_dwDtxMaxTicks;	

		return oTmp;
	}
}
