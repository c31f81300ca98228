/*
 * Decodes the fixed 304-byte device information block into public fields by walking a running
 * offset, and formats them for display through toString.
 */
package de.renrolor.vci3;

import de.renrolor.Guid;
import de.renrolor.jni.CPointer;

/**
 * Device information structure. Data returned from CPointer structure
 */
public class VciDeviceInfo {
	public long		m_qwVciObjectId 				= 0L;
	public Guid		m_oDeviceClass 					= new Guid();
	public short	m_wDriverMajorVersion 			= 0;
	public short	m_wDriverMinorVersion 			= 0;
	public short	m_wHardwareMajorVersion 		= 0;
	public short	m_wHardwareMinorVersion 		= 0;
	public String	m_strUniqueHardwareId 			= "";
	public Guid		m_oUniqueHardwareId 			= new Guid();
	public String	m_strDescription 				= "";
	public String	m_strManufacturer 				= "";

	protected VciDeviceInfo() { }

	protected VciDeviceInfo(CPointer Ptr) throws Throwable {
		fromCPointer(Ptr);
	}

	protected void fromCPointer(CPointer Ptr) throws Throwable {

		String tmpStr = "";
		int offset = 0;
		
		//STRUCT_VCIID	qwVciObjectId;
		m_qwVciObjectId = Ptr.getLong(offset);
		offset += 8;

		//VCI_DEVICE_CLASS	guidDeviceClass;
		m_oDeviceClass.fromCPointer(Ptr, offset);
		offset += 16;

		//WORD			wDriverMajorVersion;
		m_wDriverMajorVersion = Ptr.getShort(offset); 
		offset += 2;
		
		//WORD			wDriverMinorVersion;
		m_wDriverMinorVersion = Ptr.getShort(offset); 
		offset += 2;

		//WORD			wHardwareMajorVersion;
		m_wHardwareMajorVersion = Ptr.getShort(offset); 
		offset += 2;
		
		//WORD			wHardwareMinorVersion;
		m_wHardwareMinorVersion = Ptr.getShort(offset);
		offset += 2;

		// Cleared first so that a refill by VciDevice.GetDeviceInfo does not keep a string id from
		// an earlier decode.
		m_strUniqueHardwareId = "";
		
		// The unique hardware id is either a string starting with "HW" or a GUID
		tmpStr = Ptr.getString(offset);
		// The same 16 bytes are read both as text and as a GUID. The text is kept only when it
		// begins with HW in either case; otherwise m_strUniqueHardwareId stays empty and only the
		// GUID form carries the id.
		if ((tmpStr.length() >= 2) 
				&& (tmpStr.toUpperCase().charAt(0) == 'H')
				&& (tmpStr.toUpperCase().charAt(1) == 'W')) {
			m_strUniqueHardwareId = tmpStr;
			tmpStr = null;
		}
		//VCI_DEVICE_CLASS	guidUniqueHardwareId;
		m_oUniqueHardwareId.fromCPointer(Ptr, offset);
		offset += 16;

		//TCHAR			achDescription[128];
		m_strDescription = Ptr.getString(offset);
		// Each text field advances 128 bytes, one byte per character, so the manufacturer starts
		// at offset 176 and ends at 304, the buffer size callers allocate.
		offset += 128;
		
		//TCHAR			achManufacturer[128];
		m_strManufacturer = Ptr.getString(offset);
	}

	public String toString() {
		String s;
		s = "";

		s += "VCI Object ID: " + m_qwVciObjectId + ", ";
		s += "VCI Device Class: " + m_oDeviceClass + ", "; 
		s += "Driver Version: " + m_wDriverMajorVersion + "." + m_wDriverMinorVersion + ", ";
		s += "Hardware Version: " + m_wHardwareMajorVersion + "." + m_wHardwareMinorVersion + ", ";

		s += "Unique HW ID: "; 
		// The quoted string id is printed only when the decode found an HW-prefixed id; the GUID
		// form is printed every time.
		if (m_strUniqueHardwareId.length() > 0) {
			s += "\"" + m_strUniqueHardwareId + "\" "; 
		}
		s += m_oUniqueHardwareId + ", ";

		s += "Description: \"" + m_strDescription + "\", ";
		s += "Manufacturer: \"" + m_strManufacturer + "\" ";

		return s;
	}
}
