package de.renrolor.jni;

/**
 * This class provides generic interface access, for WINCOM interface access like
 * <pre>
 * <code>
 * 	long QueryInterface([in] CAutGuid&amp; riid, [out, retval] LPUNKNOWN* ppInterface);
 *	long AddRef();
 *	long Release();
 *</code>
 *</pre>
 *
 *All functions which are defined here are valid functions for any interface.
 */
public class CInterface {

	/**
	 * Method indices in the order every COM interface begins with.
	 */
	private static final int QueryInterface = 0;
	private static final int AddRef			= 1;
	private static final int Release		= 2;
	
	private CFunction m_fpQueryInterface = null;
	private CFunction m_fpAddRef = null;
	private CFunction m_fpRelease = null;
	
	private CMalloc m_pInterface = null;
	
	/**
	 * The interface pointer.
	 */
    protected CPointer m_Interface = null;
    
    /**
     * Constructor with the interfaces pointer.
     * @param	pInterface	the interfaces CPointer
     * @throws Exception
     */
	protected CInterface(CMalloc pInterface) throws Throwable {
		try {
			m_pInterface = pInterface;
			// The interface pointer is read from offset 0 of the holder memory.
			m_Interface = m_pInterface.getCPointer(0);
			m_fpQueryInterface = new CFunction(m_Interface, QueryInterface, "JNI");
			m_fpAddRef = new CFunction(m_Interface, AddRef, "JNI");
			m_fpRelease = new CFunction(m_Interface, Release, "JNI");
		} catch (Exception e) {
			m_pInterface = null;
			m_Interface = null;
			m_fpQueryInterface = null;
			m_fpAddRef = null;
			m_fpRelease = null;
			throw e;
		}
	}
	
	/**
	 * Frees the allocated resources or dispose them.
	 * @throws Throwable
	 */
    protected void finalize() throws Throwable {
        try {
        	Dispose();
        } finally {
            super.finalize();
        }
    }
    
    /**
     * Frees the allocated resources.
     * @throws Throwable
     */
    public void Dispose() throws Throwable {
    	// Release runs at most once; after the fields are nulled, a second Dispose, including the
    	// one from finalize, does nothing.
    	if (m_Interface != null) {
			m_fpRelease.callInt(new Object[]{m_Interface});
			m_Interface = null;
			m_fpQueryInterface = null;
			m_fpAddRef = null;
			m_fpRelease = null;
    	}
		// The holder memory is freed only after Release has used the pointer.
		if (m_pInterface != null) {
			m_pInterface.free();
			m_pInterface = null;
		}
    }
}
