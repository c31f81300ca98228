package de.renrolor.jni;

import de.renrolor.Guid;

/**
 * This class provides access to a CPointer of a GUID (Global Unique Identifier) object.
 */
public class CGuid extends CMalloc {
	Guid m_oGuid = new Guid();
	
	/**
	 * Constructor with GUID values.
	 * @param	data1	the first 4 bytes.
	 * @param	data2	the next 2 bytes.
	 * @param	data3	the next 2 bytes.
	 * @param	data4	the last 8 bytes.
	 * @see		Guid#SetGuid
	 */
	public CGuid(long data1, int data2, int data3, short[] data4) throws Throwable {
		// 16 bytes is exactly what Guid.toCPointer writes at offset 0.
		super(16);
		m_oGuid.SetGuid(data1, data2, data3, data4);
		// The native copy is written once here; later changes to m_oGuid do not reach it.
		m_oGuid.toCPointer(this, 0);
	}
	
	/**
	 * Destructor (frees the memory).
	 * @see CMalloc#free
	 */
    protected void finalize() throws Throwable {
    	super.finalize();
    }
	
    /**
     * Get a String representation of the GUID.
     * @return GUID String
     * @see Guid#toString
     */
    public String toString() {
    	return m_oGuid.toString();
    }
}
