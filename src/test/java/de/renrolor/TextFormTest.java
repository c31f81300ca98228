/*
 * Checks that Guid stores its unsigned inputs in signed Java fields and prints them as braced,
 * hyphen-grouped upper-case hex, and that ZeroHex pads every integer width to its full digit
 * count.
 */
package de.renrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

/** J13: the text forms of GUIDs and hex numbers. */
public class TextFormTest {

	@Test
	public void guidFoldsUnsignedValuesAndGroupsItsText() throws Throwable {
		// 0xFFFFFFFF, 0xFFFF and 0x8000 exceed the signed field ranges, so they wrap to -1, -1 and
		// -32768; the data4 values 0xFF and 0x80 wrap to the bytes -1 and -128.
		Guid guid = new Guid(0xFFFFFFFFL, 0xFFFF, 0x8000,
				new short[] {0xFF, 0x80, 0x01, 0x23, 0x45, 0x67, 0x89, 0xAB});

		assertEquals(-1, guid.m_dwData1);
		assertEquals(-1, guid.m_wData2);
		assertEquals(-32768, guid.m_wData3);
		assertEquals(-1, guid.m_abData4[0]);
		assertEquals(-128, guid.m_abData4[1]);
		assertEquals("{FFFFFFFF-FFFF-8000-FF80-0123456789AB}", guid.toString());
		assertEquals("{00000001-0002-0003-0000-000000000000}",
				new Guid(1L, 2, 3, new short[8]).toString());
	}

	@Test
	public void guidRejectsData4OfOtherLength() {
		// Data4 must have exactly eight entries; seven are rejected.
		assertThrows(IllegalArgumentException.class, () -> new Guid(1L, 2, 3, new short[7]));
	}

	@Test
	public void zeroHexPadsEachWidth() {
		// The width follows the argument type: 16 digits for long, 8 for int, 4 for short and 2
		// for byte, and negatives print as their two's-complement bits, so short -1 gives FFFF.
		assertEquals("0000000000000000", ZeroHex.toZeroHexString(0L));
		assertEquals("00000000000201B4", ZeroHex.toZeroHexString(0x201B4L));
		assertEquals("FFFFFFFFFFFFFFFF", ZeroHex.toZeroHexString(-1L));
		assertEquals("000001B4", ZeroHex.toZeroHexString(0x1B4));
		assertEquals("01B4", ZeroHex.toZeroHexString((short) 0x1B4));
		assertEquals("FFFF", ZeroHex.toZeroHexString((short) -1));
		assertEquals("8000", ZeroHex.toZeroHexString((short) -32768));
		assertEquals("0B", ZeroHex.toZeroHexString((byte) 0x0B));
		assertEquals("FF", ZeroHex.toZeroHexString((byte) -1));
	}
}
