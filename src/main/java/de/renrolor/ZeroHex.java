package de.renrolor;

/**
 * This Class provide a method converting an input  
 * into a hex defined string. The output String will
 * be written completely.
 *
 */
public class ZeroHex {

	/**
	 * Converts a long parameter into a hex String with "0" at
	 * the beginning when necessary.
	 * 
	 * Example: 0x000201b4
	 * @param l the long parameter.
	 * @return the hex string with leading zeros.
	 */
	public static String toZeroHexString(long l) {
		String strHex = "";
		// Counts leading zero nibbles but never nibble 0, which toHexString always prints, so
		// every value yields exactly 16 digits. For example, 0 gives 15 zeros plus "0".
		for (int iIndex = 15; iIndex > 0; iIndex--)
		{
			if ((l & ((long)15 << (4 * iIndex))) != 0x0)
			{
				break;
			}
			else {
				strHex += "0";
			}
		}
		
		strHex += Long.toHexString(l);
		return strHex.toUpperCase();
	}

	/**
	 * Converts an int parameter into a hex String with "0" at
	 * the beginning when necessary.
	 * 
	 * Example: 0x0201b4ac
	 * @param l the int parameter.
	 * @return the hex string with leading zeros.
	 */
	public static String toZeroHexString(int l) {
		String strHex = "";
		// Same scheme with 8 nibbles, e.g. 0x1B4 becomes "000001B4".
		for (int iIndex = 7; iIndex > 0; iIndex--)
		{
			if ((l & (15 << (4 * iIndex))) != 0x0)
			{
				break;
			}
			else {
				strHex += "0";
			}
		}
		
		strHex += Integer.toHexString(l);
		return strHex.toUpperCase();
	}

	/**
	 * Converts a short parameter (2 Byte, -32768 to 32767)
	 * into a hex String with "0" at the beginning when necessary.
	 * 
	 * Example: 0x01b4
	 * @param s the short parameter.
	 * @return the hex string with leading zeros.
	 */
	public static String toZeroHexString(short s) {
		String strHex = "";
		for (int iIndex = 3; iIndex > 0; iIndex--)
		{
			// s is sign-extended to int, but only bits 4..15 are tested. A negative value
			// therefore stops at nibble 3 and adds no padding.
			if ((s & (15 << (4 * iIndex))) != 0x0)
			{
				break;
			}
			else {
				strHex += "0";
			}
		}
		
		// The mask drops the sign-extension bits, so -1 prints as "FFFF" rather than "FFFFFFFF".
		strHex += Integer.toHexString(0x0000ffff & s);
		return strHex.toUpperCase();
	}
	
	/**
	 * Converts a byte parameter into a hex String with "0" at
	 * the beginning when necessary.
	 * 
	 * Example: 0xb4
	 * @param b the byte parameter.
	 * @return the hex string with leading zeros.
	 */
	public static String toZeroHexString(byte b) {
		String strHex = "";
		for (int iIndex = 1; iIndex > 0; iIndex--)
		{
			if ((b & (15 << (4 * iIndex))) != 0x0)
			{
				break;
			}
			else {
				strHex += "0";
			}
		}
		
		// The mask keeps 2 digits for negative bytes, so -1 prints as "FF".
		strHex += Integer.toHexString(0x000000ff & b);
		return strHex.toUpperCase();
	}
}
