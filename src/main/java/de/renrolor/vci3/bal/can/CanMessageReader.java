/*
 * Reads one CAN data message from a FIFO provided by the FifoReader base, either into a new
 * CanMessage or into one the caller hands in for reuse. Each read holds the object monitor and the
 * base lock, takes a read slot, decodes it, and then releases the slot and unlocks in finally
 * blocks, so a failed decode still frees both.
 */
package de.renrolor.vci3.bal.can;

import de.renrolor.jni.CMalloc;
import de.renrolor.jni.CPointer;
import de.renrolor.vci3.bal.FifoReader;

public class CanMessageReader extends FifoReader implements ICanMessageReader
{	
	protected CanMessageReader(CMalloc iHandle) 
		throws Throwable
	{
		super(iHandle);
	}
		
	@Override
	protected void finalize()
		throws Throwable
	{
		try
		{
			Dispose();
		}
		finally
		{
			super.finalize();
		}
	}	
	
	/// <see cref="FifoReader.Dispose"/>
	@Override
	public void Dispose() 
		throws Throwable 
	{ 
		super.Dispose(); 
	}

	@Override
	public CanMessage ReadMessage() 
		throws Throwable 
	{ 
		// Passing null makes the two-argument overload allocate a new CanMessage for the result.
		return ReadMessage(null); 
	}
	
	@Override
	public CanMessage ReadMessage(CanMessage oMessage) 
		throws Throwable 
	{
		CanMessage oReturnValue = null;
	
		synchronized(this)
		{
			try 
	        {
				super.Lock ();
		        CPointer ptr = super.AcquireRead ();
		        
		        // If no slot is acquired, nothing is decoded and the method returns null.
		        if (ptr != null)
	            {
	                try
	                {
	                    // A non-null argument is overwritten and returned, which saves one
	                    // allocation per read. A non-data entry makes fromCPointer throw before it
	                    // changes any field, and the slot is still released.
	                    if (oMessage == null)
	                    	oReturnValue = new CanMessage(ptr);
	                    else
	                    {
	                        oMessage.fromCPointer (ptr);
	                        oReturnValue = oMessage;
	                    }	                            
	                }
	                finally
	                {
	                	super.ReleaseRead();
	                }	                        
	            }
	        }
	        finally
	        {	        
	        	super.Unlock();			        
	        }	
			
		}
		
		return oReturnValue;
	}	
}
