package de.renrolor.vci3.bal.can;

import de.renrolor.ZeroHex;
import de.renrolor.jni.CFunction;
import de.renrolor.jni.CInterface;
import de.renrolor.jni.CMalloc;
import de.renrolor.jni.CPointer;
import de.renrolor.vci3.VciException;

/**
 * Class representing the RENROLOR BAL ICanChannel.
 * <p>
 * The CAN channel interface is used for communication control, to startup,
 * shutdown and initialization, and manage the reader and writer of the 
 * communication channel.
 * <p>
 * Removal of the object will not close an open communication channel, so make
 * sure the communication is closed before removal of the object.
 * <p>
 * Exceptions if not conform to the RENROLOR BAL specification are thrown as
 * RuntimeException.
 */
public class CanChannel extends CInterface implements ICanChannel {
	// interface function addresses, see BAL spezification
	//     - COM specific methods
	private final static int	Initialize		= 3;
	private final static int	Activate		= 4;
	private final static int	Deactivate		= 5;

	private final static int	GetReader		= 6;
	private final static int	GetWriter		= 7;

	private final static int	GetStatus		= 8;

	// members for classes and  COM functions
	private CFunction			m_fpInitialize		= null;
	private CFunction			m_fpActivate		= null;
	private CFunction			m_fpDeactivate		= null;

	private CFunction			m_fpGetReader		= null;
	private CFunction			m_fpGetWriter		= null;

	private CFunction			m_fpGetStatus		= null;

	// raw interface pointer returned by the object factory
	private CPointer			m_ICanChannel		= null;
	
	// status data block
	private CanChannelStatus	m_oCanChannelStatus	= new CanChannelStatus();
	
	/**
	 * Protected constructor taking the raw interface pointer of the object factory.
	 * @param prData - raw interface pointer of the object factory
	 * @throws Throwable 
	 */
	protected CanChannel(CMalloc prData) throws Throwable {
		super(prData);

		// If any function lookup fails, every reference is cleared before rethrowing, so no
		// half-built object keeps function pointers.
		try {
			m_ICanChannel	= m_Interface;
			
			m_fpInitialize	= new CFunction(m_ICanChannel, Initialize, "JNI");
			m_fpActivate	= new CFunction(m_ICanChannel, Activate, "JNI");
			m_fpDeactivate	= new CFunction(m_ICanChannel, Deactivate, "JNI");

			m_fpGetReader	= new CFunction(m_ICanChannel, GetReader, "JNI");
			m_fpGetWriter	= new CFunction(m_ICanChannel, GetWriter, "JNI");

			m_fpGetStatus	= new CFunction(m_ICanChannel, GetStatus, "JNI");
		}
		
		catch (Exception e) {
			m_ICanChannel	= null;
			m_fpInitialize	= null;
			m_fpActivate	= null;
			m_fpDeactivate	= null;

			m_fpGetReader	= null;
			m_fpGetWriter	= null;

			m_fpGetStatus	= null;
			
			throw e;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			// Dispose can run here after an explicit call has already run it. Setting the fields
			// to null again is harmless.
			Dispose();
		} finally {
			super.finalize();
		}
	}

	@Override
	public void Dispose() throws Throwable{
		try {
			// Once cleared, any later channel call fails with a NullPointerException instead of
			// reaching native code.
			m_ICanChannel	= null;
			m_fpInitialize	= null;
			m_fpActivate	= null;
			m_fpDeactivate	= null;

			m_fpGetReader	= null;
			m_fpGetWriter	= null;

			m_fpGetStatus	= null;
		}
		
		finally {
			super.Dispose();
		}
	}

	
	@Override
	public void Initialize (short wRxFifoSize, short wTxFifoSize) throws Throwable {
		Object[] pIDispParams;
		int ret = 0;
		
		try {
			// The short FIFO sizes are widened to Integer objects for the native call.
			pIDispParams = new Object[] {
					m_ICanChannel,
					new Integer(wRxFifoSize),
					new Integer(wTxFifoSize),
			};
			
			ret = m_fpInitialize.callInt(pIDispParams);
			
			if (ret != 0) {
				throw new VciException("ICanChannel->Initialize failed with errorcode 0x" + ZeroHex.toZeroHexString(ret), ret);
			}
		}
		
		catch (Throwable e) {
			throw e;
		}
		
		return;
	}

	@Override
	public void Activate() throws Throwable {
		Object[] pIDispParams;
		int ret = 0;
		
		try {
			pIDispParams = new Object[] {
					m_ICanChannel
			};
			
			ret = m_fpActivate.callInt(pIDispParams);
			
			if (ret != 0) {
				throw new VciException("ICanChannel->Activate failed with errorcode 0x" + ZeroHex.toZeroHexString(ret), ret);
			}
		}
		
		catch (Throwable e) {
			throw e;
		}
		
		return;
	}

	@Override
	public void Deactivate() throws Throwable {
		Object[] pIDispParams;
		int ret = 0;
		
		try {
			pIDispParams = new Object[] {
				m_ICanChannel
			};
		
			ret = m_fpDeactivate.callInt(pIDispParams);
		
			if (ret != 0) {
				throw new VciException("ICanChannel->Deactivate failed with errorcode 0x" + ZeroHex.toZeroHexString(ret), ret);
			}
		}
	
		catch (Throwable e) {
			throw e;
		}
	
		return;
	}

	
	@Override
	public ICanMessageReader GetMessageReader() throws Throwable {
		ICanMessageReader	oMessageReader	= null;
		Object[] pIDispParams   			= null;
		int ret = 0;
		// Eight bytes receive the reader's interface pointer. The buffer is zeroed first so no
		// stale bytes are read as a pointer.
		CMalloc prTmp						= new CMalloc(8);
		
		try {
			try {
				prTmp.setLong(0, 0);
				
				pIDispParams = new Object[] {
						m_ICanChannel,
						prTmp
				};
				
				ret = m_fpGetReader.callInt(pIDispParams);
				
				if (ret != 0) {
					throw new VciException("ICanChannel->GetReader failed with errorcode 0x" + ZeroHex.toZeroHexString(ret), ret);
				}

				// On success the buffer is handed over to the reader and not freed here. It is
				// freed only when the call or the wrapping fails.
				oMessageReader	= new CanMessageReader(prTmp);
			}
			
			catch (Exception e) {
				prTmp.free();
				throw e;
			}
			
		}
		
		catch (Throwable e) {
			throw e;
		}
		
		return oMessageReader;
	}

	@Override
	public ICanMessageWriter GetMessageWriter() throws Throwable {
		ICanMessageWriter	oMessageWriter	= null;
		Object[] pIDispParams   			= null;
		int ret = 0;
		// Same ownership rule as GetMessageReader: the writer takes over the buffer on success.
		CMalloc prTmp						= new CMalloc(8);
		
		try {
			try {
				prTmp.setLong(0, 0);
				
				pIDispParams = new Object[] {
						m_ICanChannel,
						prTmp
				};
				
				ret = m_fpGetWriter.callInt(pIDispParams);
				
				if (ret != 0) {
					throw new VciException("ICanChannel->GetWriter failed with errorcode 0x" + ZeroHex.toZeroHexString(ret), ret);
				}

				oMessageWriter	= new CanMessageWriter(prTmp);
			}
			
			catch (Exception e) {
				prTmp.free();
				throw e;
			}
			
		}
		
		catch (Throwable e) {
			throw e;
		}
		
		return oMessageWriter;
	}

	
	@Override
	public CanChannelStatus GetStatus() throws Throwable {
		Object[] pIDispParams   			= null;
		int ret = 0;
		
		// 18 bytes = 8 for line status, 4 for flags, 4 for overrun, and 1 each for the Rx and Tx
		// FIFO load. This matches CanChannelStatus.fromCPointer.
		CMalloc prTmp						= new CMalloc(18);
		try {
			pIDispParams = new Object[] {
					m_ICanChannel,
					prTmp
			};
			
			ret = m_fpGetStatus.callInt(pIDispParams);
			
			if (ret != 0) {
				throw new VciException("ICanChannel->GetStatus failed with errorcode 0x" + ZeroHex.toZeroHexString(ret), ret);
			}
			
			m_oCanChannelStatus.fromCPointer(prTmp);
		}
		
		finally {
			// The buffer is freed on both paths, because fromCPointer copies the values into
			// fields.
			prTmp.free();
		}
		
		// Every call returns the same cached instance, so a later GetStatus overwrites values an
		// earlier caller still holds.
		return m_oCanChannelStatus;
	}
}
