/*
 * Wraps a native CAN control interface. The constructor binds each native function slot of the
 * interface pointer to a CFunction. Each public method then packs its arguments, either as Integer
 * objects or in a temporary native buffer, calls the slot and turns a nonzero return code into a
 * VciException carrying that code. Temporary buffers are freed in finally blocks. GetLineStatus
 * refills one shared CanLineStatus, so an earlier result is overwritten by the next call. After
 * Dispose the function fields are null, so any later call throws NullPointerException.
 */
package de.renrolor.vci3.bal.can;

import de.renrolor.ZeroHex;
import de.renrolor.jni.CFunction;
import de.renrolor.jni.CInterface;
import de.renrolor.jni.CMalloc;
import de.renrolor.jni.CPointer;
import de.renrolor.vci3.VciException;

/**
 * Class representing the RENROLOR BAL ICanControl.
 * <p>
 * The device control interface it used for control of the CAN bus line,
 * which describes the communication properties on the bus, and the
 * connected acceptance filter. 
 * The line is initialized with a list of possible CAN acceptance filter
 * masks, assigned to the connected CAN communication line.
 * <p>
 * Exceptions if not conform to the RENROLOR BAL specification are thrown as
 * RuntimeException.
 */
public class CanControl extends CInterface implements ICanControl {
	// interface function addresses, see BAL spezification
	//     - COM specific methods
	private final static int		CAN_BTR_TABLE_SIZE		= 64;
	
	/**
	 * Slot indices into the native interface's function table; each is paired with the interface
	 * pointer in a CFunction below.
	 */
	private final static int		DetectBaud				= 3;

	private final static int		InitLine				= 4;
	private final static int		ResetLine				= 5;
	private final static int		StartLine				= 6;
	private final static int		StopLine				= 7;

	private final static int		GetLineStatus			= 8;
	private final static int		SetAccFilter			= 9;
	private final static int		AddFilterIds			= 10;
	private final static int		RemFilterIds			= 11;

	// members for classes and  COM functions
	private CFunction	m_fpDetectBaud			= null;

	private CFunction	m_fpInitLine			= null;
	private CFunction	m_fpResetLine			= null;
	private CFunction	m_fpStartLine			= null;
	private CFunction	m_fpStopLine			= null;

	private CFunction	m_fpGetLineStatus		= null;
	private CFunction	m_fpSetAccFilter		= null;
	private CFunction	m_fpAddFilterIds		= null;
	private CFunction	m_fpRemFilterIds		= null;

	// raw interface pointer returned by the object factory
	private CPointer			m_ICanControl	= null;
	
	// module status data block
	private CanLineStatus		m_oCanLineStatus	= new CanLineStatus();
	
	/**
	 * Public constructor taking the raw interface pointer of the object factory.
	 * @param prData - raw interface pointer of the object factory
	 * @throws Throwable 
	 */
	public CanControl(CMalloc prData) throws Throwable {
		super(prData);

		try {
			// m_Interface is set by the base constructor from prData; every binding below reads
			// from this pointer, so the super call must come first.
			m_ICanControl	= m_Interface;
	
			m_fpDetectBaud		= new CFunction(m_ICanControl, DetectBaud, "JNI");

			m_fpInitLine		= new CFunction(m_ICanControl, InitLine, "JNI");
			m_fpResetLine		= new CFunction(m_ICanControl, ResetLine, "JNI");
			m_fpStartLine		= new CFunction(m_ICanControl, StartLine, "JNI");
			m_fpStopLine		= new CFunction(m_ICanControl, StopLine, "JNI");

			m_fpGetLineStatus	= new CFunction(m_ICanControl, GetLineStatus, "JNI");
			m_fpSetAccFilter	= new CFunction(m_ICanControl, SetAccFilter, "JNI");
			m_fpAddFilterIds	= new CFunction(m_ICanControl, AddFilterIds, "JNI");
			m_fpRemFilterIds	= new CFunction(m_ICanControl, RemFilterIds, "JNI");
		}

		catch (Exception e) {
			// If any binding fails, every field is cleared so that no partly bound set stays
			// reachable, and the original exception is rethrown.
			m_ICanControl		= null;
			
			m_fpDetectBaud		= null;
			
			m_fpInitLine		= null;
			m_fpResetLine		= null;
			m_fpStartLine		= null;
			m_fpStopLine		= null;
			
			m_fpGetLineStatus	= null;
			m_fpSetAccFilter	= null;
			m_fpAddFilterIds	= null;
			m_fpRemFilterIds	= null;

			throw e;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			// Dispose clears the bindings and itself calls the base Dispose, so the base class is
			// disposed before its own finalize runs.
			Dispose();
		} finally {
			super.finalize();
		}
	}

	
	@Override
	public void Dispose() throws Throwable {
		try {
			m_ICanControl		= null;

			m_fpDetectBaud		= null;

			m_fpInitLine		= null;
			m_fpResetLine		= null;
			m_fpStartLine		= null;
			m_fpStopLine		= null;

			m_fpGetLineStatus	= null;
			m_fpSetAccFilter	= null;
			m_fpAddFilterIds	= null;
			m_fpRemFilterIds	= null;
		}
		
		finally {
			super.Dispose();
		}
	}

	
	@Override
	public CanBitrate DetectBaud(int dwBitRates, CanBitrate[] paBitRates) throws Throwable {
		CanBitrate	oBitrate		= null;
		Object[] pIDispParams   	= null;
		int ret = 0;
		
		// The native table holds at most CAN_BTR_TABLE_SIZE entries. An empty array passes with a
		// count of 0, and a null array throws NullPointerException here.
		if (paBitRates.length > CAN_BTR_TABLE_SIZE) {
			throw new IllegalArgumentException("CanBitrate[] has too many entries, only " + CAN_BTR_TABLE_SIZE + " are allowed.");
		}
		
		// Layout of the 130-byte table: byte 0 holds the count, byte 1 is written back by the
		// native call, bytes 2 to 65 hold all BTR0 values and bytes 66 to 129 hold all BTR1
		// values. For example, entry 3 puts BTR0 at offset 5 and BTR1 at offset 69.
		CMalloc prTmp = new CMalloc(2+(2*CAN_BTR_TABLE_SIZE));
		try {
			// pack the byte stream
			prTmp.setByte(0, (byte)paBitRates.length);
			// Cleared before the call because, after a successful call, this byte is read back as
			// the index of the chosen entry.
			prTmp.setByte(1, (byte)0);
			for (int i = 0; i < paBitRates.length; i++) {
				prTmp.setByte(2 +                   i, paBitRates[i].get_bBtr0());
				prTmp.setByte(2 + CAN_BTR_TABLE_SIZE + i, paBitRates[i].get_bBtr1());
			}
			
			pIDispParams = new Object[] {
					m_ICanControl,
					new Integer(dwBitRates),
					prTmp
			};

			ret = m_fpDetectBaud.callInt(pIDispParams);
			
			if (ret != 0) {
				throw new VciException("DetectBaud->InitLine failed with errorcode 0x" + ZeroHex.toZeroHexString(ret), ret);
			}

			
			// The index selects from the caller's own array, so the returned object is one the
			// caller passed in, not a new CanBitrate.
			oBitrate = paBitRates[prTmp.getByte(1)];
		}

		finally {
			// Runs on success, on a nonzero return and on the range exception alike, so the table
			// never outlives the call.
			prTmp.free();
		}

		return oBitrate;
	}

	
	@Override
	public void InitLine(int dwMode, CanBitrate oBitrate) throws Throwable {
		Object[] pIDispParams = null;
		int ret = 0;
	
		// Four-byte init block: mode in byte 0, cut to its low 8 bits (0x102 becomes 0x02), a zero
		// in byte 1, then BTR0 and BTR1 of the bitrate.
		CMalloc prTmp = new CMalloc(4);
		
		try {
			// pack the byte stream
			prTmp.setByte(0, (byte)dwMode);
			prTmp.setByte(1, (byte)0);

			prTmp.setByte(2, oBitrate.get_bBtr0());
			prTmp.setByte(3, oBitrate.get_bBtr1());

			pIDispParams = new Object[] {
					m_ICanControl,
					prTmp
			};
	
			// The native side reads the block during the call, so freeing it in finally afterwards
			// is enough.
			ret = m_fpInitLine.callInt(pIDispParams);
			
			if (ret != 0) {
				throw new VciException("ICanControl->InitLine failed with errorcode 0x" + ZeroHex.toZeroHexString(ret), ret);
			}
		}
		
		finally {
			prTmp.free();
		}
	}

	
	@Override
	public void ResetLine() throws Throwable {
		Object[] pIDispParams;
		int ret = 0;

		try {
			pIDispParams = new Object[] {
					m_ICanControl
			};

			// Passes only the interface pointer; the start and stop calls below have the same
			// shape and differ only in the slot used.
			ret = m_fpResetLine.callInt(pIDispParams);
			
			if (ret != 0) {
				throw new VciException("ICanControl->ResetLine failed with errorcode 0x" + ZeroHex.toZeroHexString(ret), ret);
			}
		}
		
		catch (Throwable e) {
			throw e;
		}

		return;
	}

	
	@Override
	public void StartLine() throws Throwable {
		Object[] pIDispParams;
		int ret = 0;

		try {
			pIDispParams = new Object[] {
					m_ICanControl
			};

			ret = m_fpStartLine.callInt(pIDispParams);
			
			if (ret != 0) {
				throw new VciException("ICanControl->StartLine failed with errorcode 0x" + ZeroHex.toZeroHexString(ret), ret);
			}
		}
		
		catch (Throwable e) {
			throw e;
		}

		return;
	}

	
	@Override
	public void StopLine() throws Throwable {
		Object[] pIDispParams;
		int ret = 0;

		try {
			pIDispParams = new Object[] {
					m_ICanControl
			};
			
			ret = m_fpStopLine.callInt(pIDispParams);
			
			if (ret != 0) {
				throw new VciException("ICanControl->StopLine failed with errorcode 0x" + ZeroHex.toZeroHexString(ret), ret);
			}
		}
		
		catch (Throwable e) {
			throw e;
		}

		return;
	}

	
	@Override
	public CanLineStatus GetLineStatus() throws Throwable {
		Object[] pIDispParams;
		int ret = 0;

		// Eight-byte buffer filled by the native call and then decoded by
		// CanLineStatus.fromCPointer.
		CMalloc prTmp = new CMalloc(8);
		
		try {
			pIDispParams = new Object[] {
					m_ICanControl,
					prTmp
			};
			
			ret = m_fpGetLineStatus.callInt(pIDispParams);
			
			if (ret != 0) {
				throw new VciException("ICanControl->GetLineStatus failed with errorcode 0x" + ZeroHex.toZeroHexString(ret), ret);
			}

			// Refills the shared status object instead of creating a new one; a caller that needs
			// to keep a snapshot must copy the fields.
			m_oCanLineStatus.fromCPointer(prTmp);
		}

		finally {
			prTmp.free();
		}

		return m_oCanLineStatus;
	}

	
	@Override
	public void SetAccFilter(int dwCode, int dwMask, int dwMode) throws Throwable {
		Object[] pIDispParams;
		int ret = 0;

		try {
			// Code, mask and mode are passed as Integer arguments directly, so no native buffer is
			// needed and nothing has to be freed.
			pIDispParams = new Object[] {
					m_ICanControl,
					new Integer(dwCode),
					new Integer(dwMask),
					new Integer(dwMode)
			};
			
			ret = m_fpSetAccFilter.callInt(pIDispParams);
			
			if (ret != 0) {
				throw new VciException("ICanControl->SetAccFilter failed with errorcode 0x" + ZeroHex.toZeroHexString(ret), ret);
			}
		}
		
		catch (Throwable e) {
			throw e;
		}

		return;			
	}

	
	@Override
	public void AddFilterIds(int dwCode, int dwMask, int dwMode) throws Throwable {
		Object[] pIDispParams;
		int	ret = 0;

		try {
			pIDispParams = new Object[] {
					m_ICanControl,
					new Integer(dwCode),
					new Integer(dwMask),
					new Integer(dwMode)
			};

			// Same argument shape as SetAccFilter; only the function slot differs.
			ret = m_fpAddFilterIds.callInt(pIDispParams);
			
			if (ret != 0) {
				throw new VciException("ICanControl->AddFilterIds failed with errorcode 0x" + ZeroHex.toZeroHexString(ret), ret);
			}

		}
		
		catch (Throwable e) {
			throw e;
		}

		return;			
	}

	
	@Override
	public void RemFilterIds(int dwCode, int dwMask, int dwMode) throws Throwable {
		Object[] pIDispParams;
		int	ret = 0;

		try {
			pIDispParams = new Object[] {
					m_ICanControl,
					new Integer(dwCode),
					new Integer(dwMask),
					new Integer(dwMode)
			};
			
			// Same argument shape as AddFilterIds, calling the removal slot; a nonzero result
			// becomes a VciException with the code.
			ret = m_fpRemFilterIds.callInt(pIDispParams);
			
			if (ret != 0) {
				throw new VciException("ICanControl->RemFilterIds failed with errorcode 0x" + ZeroHex.toZeroHexString(ret), ret);
			}
		}
		
		catch (Throwable e) {
			throw e;
		}

		return;			
	}
}
