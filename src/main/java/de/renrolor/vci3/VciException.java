/*
 * Carries the native result code of a failed VCI call alongside the message, and can ask the
 * native library for a text description of that code.
 */
package de.renrolor.vci3;

import de.renrolor.jni.CFunction;
import de.renrolor.jni.CMalloc;

/**
 * Exception class for vci layer
 */
public class VciException extends Exception {
	static final long serialVersionUID = 1L;
	private final static int VCI_MAX_ERRSTRLEN = 256;

	/**
	 * Bound anew for every exception instance.
	 */
	private final CFunction m_fpVciFormatError = new CFunction("vciapi", "VciFormatErrorA", "JNI");

	public int m_hResult = 0;

	public VciException(final String s, final int hResult) {
		super(s);
		this.m_hResult = hResult;
	}

	/**
	 * Formats errormessage from locals vci or win32 error description module.
	 */
	public String VciFormatError() {
		int hResult = 0;
		String vciErrorString = "n/a";

		CMalloc tmp = new CMalloc(VCI_MAX_ERRSTRLEN);

		try {
			hResult = m_fpVciFormatError.callInt(new Object[] {new Integer(m_hResult), tmp});
			// Any nonzero result, or a Throwable from the call, leaves the default text "n/a".
			if (hResult == 0) {
				vciErrorString = tmp.getString(0);
			}
		} catch (Throwable t) {
			;
		} finally {
			tmp.free();
			tmp = null;
		}
		return vciErrorString;
	}
}
