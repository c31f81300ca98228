/*
 * Reads the native version block as 32-bit integers, choosing between two layouts by the first
 * integer, the VCI major version.
 */
package de.renrolor.vci3;

import de.renrolor.jni.CPointer;

/**
 * Version structure data sink
 */
public class VciVersion {
	public int m_dwVciMajorVersion 	= 0;
	public int       m_dwVciMinorVersion  = 0;
	public int       m_dwVciRevNumber 	= 0; /* For VCI >= 4 */
	public int       m_dwVciBuildNumber   = 0; /* For VCI >= 4 */
	public int       m_dwOsMajorVersion   = 0;
	public int       m_dwOsMinorVersion   = 0;
	public int       m_dwOsBuildNumber    = 0;
	public int       m_dwOsPlatformId   	= 0;

	protected VciVersion(CPointer Ptr) throws Throwable {
		// VCI versions below 4 have no revision and build number fields
		if (Ptr.getInt(0) < 4) {
			// Below major version 4 the block has six integers (24 bytes), with the OS fields from
			// offset 8, and the revision and build are set to 0; for example, major 3 reads the OS
			// major version at offset 8.
			m_dwVciMajorVersion 		= Ptr.getInt(0);
			m_dwVciMinorVersion 		= Ptr.getInt(4);
			m_dwOsMajorVersion  		= Ptr.getInt(8);
			m_dwOsMinorVersion  		= Ptr.getInt(12);
			m_dwOsBuildNumber   		= Ptr.getInt(16);
			m_dwOsPlatformId   			= Ptr.getInt(20);
			m_dwVciRevNumber 			= 0;
			m_dwVciBuildNumber  		= 0;
		} else {
			// From major version 4 on, eight integers fill the 32 bytes, with the revision at 8,
			// the build at 12 and the OS fields from 16.
			m_dwVciMajorVersion 		= Ptr.getInt(0);
			m_dwVciMinorVersion 		= Ptr.getInt(4);
			m_dwVciRevNumber 			= Ptr.getInt(8);
			m_dwVciBuildNumber  		= Ptr.getInt(12);
			m_dwOsMajorVersion  		= Ptr.getInt(16);
			m_dwOsMinorVersion  		= Ptr.getInt(20);
			m_dwOsBuildNumber   		= Ptr.getInt(24);
			m_dwOsPlatformId  			= Ptr.getInt(28);
		}
	}

	public String toString() {
		String s = "";

		// Versions below 4 print as major.minor.0.0, because their revision and build are zero.
		s += "VCI Version " + m_dwVciMajorVersion + "." + m_dwVciMinorVersion +
     					  "." + m_dwVciRevNumber + "." + m_dwVciBuildNumber;

		s += ", OS Version: " + m_dwOsMajorVersion + "." + m_dwOsMinorVersion +
			 " Build " + m_dwOsBuildNumber + ", ID: " + m_dwOsPlatformId; 

		return s;
	}
}
