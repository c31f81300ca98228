package de.renrolor;

import de.renrolor.jni.CPointer;

/**
 * Class representing a GUID (Global Unique Identifier).
 * This class acts like a simple data record.
 *
 */
public class Guid {
	/**
	 * The first 32-bits (0..3).
	 */
	public int m_dwData1 = 0;
	
	/**
	 * The next 16-bits (4..5).
	 */
	public short m_wData2 = 0;
	
	/**
	 * The next 16-bits (6..7).
	 */
	public short m_wData3 = 0;
	
	/**
	 * The last 64-bits (8..15).
	 */
	public byte[] m_abData4 = new byte[8];
	
	/**
	 * Default constructor (Data values set to zero).
	 */
	public Guid() {
	}
	
	/**
	 * Constructor with GUID values.
	 * @param data1	the first 4 bytes.
	 * @param data2	the next 2 bytes.
	 * @param data3	the next 2 bytes.
	 * @param data4	the last 8 bytes.
	 * @see		#SetGuid()
	 */
	public Guid(long data1, int data2, int data3, short[] data4) throws Throwable {
		this.SetGuid(data1, data2, data3, data4);
	}

	/**
	 * Constructor with a CPointer.
	 * @param guid		the CPointer.
	 * @param offset	the offset.
	 * @see		#fromCPointer
	 */
	public Guid(CPointer guid, int offset) throws Throwable {
		this.fromCPointer(guid, offset);
	}

	/**
	 * Set all values of the GUID (basic constructor).
	 * @param data1 the first 4 bytes (range: 0x00000000-0xffffffff).
	 * @param data2 the next 2 bytes (range: 0x0000-0xffff).
	 * @param data3 the next 2 bytes (range: 0x0000-0xffff).
	 * @param data4 the last 8 bytes (range: 0x0000-0x00ff).
	 */
	public void SetGuid(long data1, int data2, int data3, short[] data4) throws Throwable {
		// data4 must hold exactly 8 entries; a null array fails with NullPointerException on the
		// length read.
		if (data4.length != 8)
		{
			throw new IllegalArgumentException("The short array of the CGuid setter must have the fixed length of 8");
		}
		
		// Values above the signed maximum are shifted down to keep the same 32-bit pattern, e.g.
		// 0xFFFFFFFF becomes -1 and 0x80000000 becomes -2147483648.
		if (data1 > 0x7fffffffl) {
			// signed 32-bit is always negative exceeding 0x7fffffff.
			m_dwData1 = (int)(data1 - 0x100000000l);
		} else {
			m_dwData1 = (int)data1;
		}
		// Same folding for 16 bits: 0xFFFF becomes -1, 0x8000 becomes -32768. Inputs above 0xFFFF
		// are not rejected; the cast keeps only the low 16 bits.
		if (data2 > 0x7fff) {
			m_wData2 = (short)(data2 - 0x10000);
		} else {
			m_wData2 = (short)data2;
		}
		if (data3 > 0x7fff) {
			m_wData3 = (short)(data3 - 0x10000);
		} else {
			m_wData3 = (short)data3;
		}
		/*
		Read data 1 to 3 from int to short, represented by the same bit
		Read data 4 from short to byte, represented by the same bit
		*/
		for (int i = 0; i < data4.length; i++)
		{
			// Each entry is folded to a byte with the same bits, e.g. 0xFF becomes -1 and 0x80
			// becomes -128.
			if (data4[i] > 0x7f) {
				m_abData4[i] = (byte)(data4[i] - 0x100);
			} else {
				m_abData4[i] = (byte)data4[i];
			}	
		}
	}
	
	/**
	 * Initializes the GUID from a CPointer.
	 * @param guid		the CPointer.
	 * @param offset	the offset.
	 */
	public void fromCPointer(CPointer guid, int offset) throws Throwable {
		// Native layout is 16 bytes: Data1 at +0, Data2 at +4, Data3 at +6 and Data4 at +8..15.
		// The byte order is whatever CPointer uses.
		m_dwData1 = guid.getInt(offset + 0);
		m_wData2 = guid.getShort(offset + 4);
		m_wData3 = guid.getShort(offset + 6);
		guid.copyOut(offset + 8, m_abData4, 0, m_abData4.length);
	}
	
	/**
	 * Synchronize the difference between the CPointer and the Java class.
	 * @param cpGuid	the CPointer
	 * @param offset	the offset where to store the class.
	 */
	public void toCPointer(CPointer cpGuid, int offset) throws Throwable {
		// Writes the same 16-byte layout that fromCPointer reads, so the target needs at least
		// offset + 16 bytes.
		cpGuid.setInt(offset + 0, m_dwData1);
		cpGuid.setShort(offset + 4, m_wData2);
		cpGuid.setShort(offset + 6, m_wData3);
		cpGuid.copyIn(offset + 8, m_abData4, 0, m_abData4.length);
	}
	
	/**
	 * Get a human readable String representation of the GUID.
	 * @return	{data1-data2-data3-data8} as String.
	 */
	public String toString() {
		String strGuid = "{" + ZeroHex.toZeroHexString(m_dwData1) + "-" + ZeroHex.toZeroHexString(m_wData2) + "-" + ZeroHex.toZeroHexString(m_wData3) + "-"; 

		for (int iIndex = 0; iIndex < m_abData4.length; iIndex++) {
			strGuid += ZeroHex.toZeroHexString(m_abData4[iIndex]);
			// A dash after the second Data4 byte gives the 8-4-4-4-12 grouping, e.g.
			// {01234567-89AB-CDEF-0123-456789ABCDEF}.
			if (iIndex == 1) {
				strGuid += "-";
			}
		}
		strGuid += "}";
		
		return strGuid;
	}
}
