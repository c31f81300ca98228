/*
 * Wraps a native cyclic-transmit scheduler interface. The constructor binds one native function
 * per slot number of the interface, and each operation calls its function with the interface
 * pointer as the first argument, turning a nonzero return into a VciException that carries the
 * code. Messages live in indexed slots: AddMessage fills a slot from a CanCyclicTxMessage,
 * StartMessage and StopMessage control it, RemMessage clears it, and Resume, Suspend and Reset act
 * on the whole task. After Dispose every function field is null, so any further call throws a
 * NullPointerException.
 */
package de.renrolor.vci3.bal.can;

import de.renrolor.ZeroHex;
import de.renrolor.jni.CFunction;
import de.renrolor.jni.CInterface;
import de.renrolor.jni.CMalloc;
import de.renrolor.jni.CPointer;
import de.renrolor.vci3.VciException;

public class CanScheduler extends CInterface implements ICanScheduler
{
	/// <summary>
    /// Slot id`s
    /// </summary>
    private final static int Resume      = 0x0003;
    /**
     * Each slot number is handed to CFunction together with the interface pointer to select one
     * native function.
     */
    private final static int Suspend     = 0x0004;
    private final static int Reset       = 0x0005;
    private final static int GetStatus   = 0x0006;
    private final static int AddMessage  = 0x0007;
    private final static int RemMessage  = 0x0008;
    private final static int StartMessage= 0x0009;
    private final static int StopMessage = 0x000A; 
    
    /// <summary>
    /// Function pointers
    /// </summary>
    private CFunction m_fpResume       =  null;
    /**
     * Each field is null until the constructor binds it and again after Dispose.
     */
    private CFunction m_fpSuspend      =  null;
    private CFunction m_fpReset        =  null;
    private CFunction m_fpGetStatus    =  null;
    private CFunction m_fpAddMessage   =  null;
    private CFunction m_fpRemMessage   =  null;
    private CFunction m_fpStartMessage =  null;
    private CFunction m_fpStopMessage  =  null;
    
    /// <summary>
    /// Scheduler interface pointer
    /// </summary>
    private CPointer m_ICanScheduler = null;
    
    /// <summary>
    /// Constructor
    /// </summary>
    public CanScheduler(CMalloc hMalloc)
    	throws Throwable
    {
    	// The base constructor supplies m_Interface, which is read just below.
    	super(hMalloc);
    	
    	try
    	{
	    	// Initialize the function pointers from the interface slots
	    	m_ICanScheduler = m_Interface;
	    		    	
	    	m_fpResume		= new CFunction(m_ICanScheduler, CanScheduler.Resume,       "JNI");
	        m_fpSuspend     = new CFunction(m_ICanScheduler, CanScheduler.Suspend,      "JNI");
	        m_fpReset       = new CFunction(m_ICanScheduler, CanScheduler.Reset,        "JNI");
	        m_fpGetStatus   = new CFunction(m_ICanScheduler, CanScheduler.GetStatus,    "JNI");
	        m_fpAddMessage  = new CFunction(m_ICanScheduler, CanScheduler.AddMessage,   "JNI");
	        m_fpRemMessage  = new CFunction(m_ICanScheduler, CanScheduler.RemMessage,   "JNI");
	        m_fpStartMessage= new CFunction(m_ICanScheduler, CanScheduler.StartMessage, "JNI");
	        m_fpStopMessage = new CFunction(m_ICanScheduler, CanScheduler.StopMessage,  "JNI");	        
    	}
    	catch (Exception e)
        {
    		// On an Exception, every field is cleared so the half-built object holds no function,
    		// and the same exception is rethrown. An Error is not caught here.
    		m_ICanScheduler = null;
    		    		
    		// reset function pointers
	        m_fpResume		= null;
	        m_fpSuspend     = null;
	        m_fpReset       = null;
	        m_fpGetStatus   = null;
	        m_fpAddMessage  = null;
	        m_fpRemMessage  = null;
	        m_fpStartMessage= null;
	        m_fpStopMessage = null;
            
            throw e;
        }
	
    }
	
    @Override
	protected void finalize()
		throws Throwable
	{	
    	try
    	{
    		// Dispose runs first, and the base finalize runs even if Dispose throws.
    		Dispose();
    	}
    	finally
    	{
    		super.finalize();
    	}
    }
    
    /// <summary>
    /// Disposes this adapted object
    /// </summary>
    @Override
    public void Dispose()
    	throws Throwable
    {
    	try
    	{
    		// Resets the function pointers
    		m_ICanScheduler = null;
    		    		
	        // Clearing the fields cannot throw, so the base Dispose in the finally block always
	        // runs.
	        m_fpResume		= null;
	        m_fpSuspend     = null;
	        m_fpReset       = null;
	        m_fpGetStatus   = null;
	        m_fpAddMessage  = null;
	        m_fpRemMessage  = null;
	        m_fpStartMessage= null;
	        m_fpStopMessage = null;
    	}
    	finally
    	{
    		super.Dispose();
    	}
    }    
	
    /// <see cref="ICanScheduler.Resume(void)" />
    @Override
    public void Resume() 
    	throws Throwable  
    {
    	int ret = 0;
    	
    	try
    	{
    		// The interface pointer is the only argument, and a return of 0 means success.
    		ret = m_fpResume.callInt (new Object[] {m_ICanScheduler});
	        
	    	if (ret != 0)
	        	throw new VciException ("ICanScheduler->Resume failed with errorcode 0x" + ZeroHex.toZeroHexString (ret), ret);

    	}
    	catch (Throwable t)
    	{
    		// The exception is rethrown unchanged, so callers get either the VciException or the
    		// native call's own failure.
    		throw t;
    	}
    }
    
    /// <see cref="ICanScheduler.Suspend(void)" />
    @Override
    public void Suspend() 
    	throws Throwable 
    {
    	int ret = 0;
    	
    	try
    	{
    		ret = m_fpSuspend.callInt (new Object[] {m_ICanScheduler});
	        
	    	if (ret != 0)
	        	throw new VciException ("ICanScheduler->Suspend failed with errorcode 0x" + ZeroHex.toZeroHexString (ret), ret);

    	}
    	catch (Throwable t)
    	{
    		throw t;
    	}    
    }
    
    /// <see cref="ICanScheduler.Reset(void)" />
    @Override
    public void Reset() 
    	throws Throwable  
    {
    	int ret = 0;
    	
    	try
    	{
    		ret = m_fpReset.callInt (new Object[] {m_ICanScheduler});
	        
	    	if (ret != 0)
	        	throw new VciException ("ICanScheduler->Reset failed with errorcode 0x" + ZeroHex.toZeroHexString (ret), ret);

    	}
    	catch (Throwable t)
    	{
    		throw t;
    	}    
    }
    
    /// <summary>
    /// Status object returned by GetStatus
    /// </summary>
	private CanSchedulerStatus m_oCanSchedulerStatus = new CanSchedulerStatus();
    
    /// <see cref="ICanScheduler.GetStatus(void)" />
    @Override
    public CanSchedulerStatus GetStatus() 
    	throws Throwable  
    {
    	int ret = 0;
    	// CanSchedulerStatus.fromCPointer reads byte 0 plus CAN_MAX_CTX_MSGS bytes starting at
    	// offset 1, so this 17-byte buffer fits at most 16 slot bytes (1 + 16 = 17).
    	CMalloc hMalloc = new CMalloc(17);
    	
    	try
    	{
    		// The native function fills the buffer, and it is decoded only when the call returns
    		// 0.
    		ret = m_fpGetStatus.callInt (new Object[] {m_ICanScheduler, hMalloc});
	        
	    	if (ret != 0)
	        	throw new VciException ("ICanScheduler->GetStatus failed with errorcode 0x" 
	        						  + ZeroHex.toZeroHexString (ret), ret);
	    	else
	    	{
    			// copy data to ret value object
    			m_oCanSchedulerStatus.fromCPointer(hMalloc);
	    	}
    	}
    	finally
    	{
    		hMalloc.free();
    	}
    	
    	// Every call returns the same shared instance, so a later call overwrites an earlier
    	// result. After a failed call, the instance keeps its previous contents.
    	return this.m_oCanSchedulerStatus;
    }
    
    /// <see cref="ICanScheduler.AddMessage(CanCyclicTxMessage, int)" />
    @Override
    public void AddMessage(CanCyclicTxMessage oTxMsg, int nIndex) 
    	throws Throwable 
    {
    	int ret = 0;
    	// CanCyclicTxMessage.toCPointer writes a 12-byte header and then the data bytes from
    	// offset 12, so 20 bytes hold up to 8 data bytes (12 + 8 = 20).
    	CMalloc hMalloc = new CMalloc(20);
    	// The slot index is handed over through a 4-byte buffer rather than by value; the buffer is
    	// not read back after the call.
    	CMalloc hIndex = new CMalloc(4);
    	
    	try
    	{
    		oTxMsg.toCPointer(hMalloc);
    		// The slot index is stored as a 4-byte int at offset 0 of its own buffer.
    		hIndex.setInt(0, nIndex);
    		
    		// The arguments are the interface pointer, the encoded message and the index buffer,
    		// in that order.
    		ret = m_fpAddMessage.callInt (new Object[] {m_ICanScheduler, hMalloc, hIndex});
	        
	    	if (ret != 0)
	        	throw new VciException ("ICanScheduler->AddMessage failed with errorcode 0x" 
	        						  + ZeroHex.toZeroHexString (ret), ret);
    	}
    	finally
    	{
    		// Both buffers are freed in success and failure alike, because the native side gets
    		// only their addresses for the duration of the call.
    		hMalloc.free();
    		hIndex.free();
    	}
    }
    
    /// <see cref="ICanScheduler.RemMessage(int)" />
    @Override
    public void RemMessage(int nIndex) 
    	throws Throwable  
    {
    	int ret = 0;
    	
    	try
    	{
    		// Unlike AddMessage, the index is passed by value as a boxed Integer.
    		ret = m_fpRemMessage.callInt (new Object[] {m_ICanScheduler, Integer.valueOf(nIndex)});
	        
	    	if (ret != 0)
	        	throw new VciException ("ICanScheduler->RemMessage failed with errorcode 0x" + ZeroHex.toZeroHexString (ret), ret);

    	}
    	catch (Throwable t)
    	{
    		throw t;
    	}    
    }
    
    /// <see cref="ICanScheduler.StartMessage(int, int)" />
    @Override
    public void StartMessage(int nIndex, int dwDelay) 
    	throws Throwable 
    {
    	int ret = 0;
    	
    	try
    	{
    		// The delay is passed through unchanged; its unit is defined on the native side.
    		ret = m_fpStartMessage.callInt (new Object[] {m_ICanScheduler, Integer.valueOf(nIndex), Integer.valueOf(dwDelay)});
	        
	    	if (ret != 0)
	        	throw new VciException ("ICanScheduler->StartMessage failed with errorcode 0x" + ZeroHex.toZeroHexString (ret), ret);

    	}
    	catch (Throwable t)
    	{
    		throw t;
    	}    
    }
    
    /// <see cref="ICanScheduler.StopMessage(int)" />
    @Override
    public void StopMessage(int nIndex) 
    	throws Throwable 
    {
    	int ret = 0;
    	
    	try
    	{
    		// The slot index is passed by value, as in RemMessage.
    		ret = m_fpStopMessage.callInt (new Object[] {m_ICanScheduler, Integer.valueOf(nIndex)});
	        
	    	if (ret != 0)
	        	throw new VciException ("ICanScheduler->StopMessage failed with errorcode 0x" 
	        					      + ZeroHex.toZeroHexString (ret), ret);

    	}
    	catch (Throwable t)
    	{
    		throw t;
    	}
   
    }
}
