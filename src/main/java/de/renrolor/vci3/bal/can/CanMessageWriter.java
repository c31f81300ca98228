/*
 * Writes CanMessage objects into a write slot of the FifoWriter base while holding both the object
 * monitor and the base lock.
 */
package de.renrolor.vci3.bal.can;

import de.renrolor.jni.CMalloc;
import de.renrolor.jni.CPointer;
import de.renrolor.vci3.bal.FifoWriter;

public class CanMessageWriter extends FifoWriter implements ICanMessageWriter
{		
	protected CanMessageWriter(CMalloc iHandle)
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
	
	/// <see cref="FifoWriter.Dispose"/>
	@Override
	public void Dispose() 
		throws Throwable 
	{ 
		super.Dispose(); 
	}
	
	/// <see cref="ICanMessageWriter.WriteMessage"/>
	@Override
	public void WriteMessage(CanMessage oMessage) 
		throws Throwable
	{
		synchronized(this)
		{
			try
			{
				super.Lock();
				CPointer ptr = super.AcquireWrite ();
				
				// If no slot is acquired, the message is not written and no exception is raised.
				// ReleaseWrite runs only after toCPointer returns, while Unlock runs in every
				// case.
				if (ptr != null)
				{
					oMessage.toCPointer (ptr);
				
					super.ReleaseWrite();
				}
			}
	          
	        finally
	        {
	        	super.Unlock();			        
	        }
		}
	}

}
