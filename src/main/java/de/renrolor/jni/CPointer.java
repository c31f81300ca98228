package de.renrolor.jni;

import com.sun.jna.Pointer;

/**
 * An address in native memory. All values are read and written in native byte order.
 */
public class CPointer {
	/**
	 * The native address; 0 is the NULL pointer.
	 */
	public long peer = 0L;

	/**
	 * Constructor with a native address.
	 * @param peer	the native address.
	 */
	protected CPointer(long peer) {
		this.peer = peer;
	}

	/**
	 * The JNA view of this address, as handed to native calls.
	 */
	Pointer toPointer() {
		return (peer == 0L) ? null : new Pointer(peer);
	}

	public byte getByte(int offset) {
		return toPointer().getByte(offset);
	}

	public short getShort(int offset) {
		return toPointer().getShort(offset);
	}

	public int getInt(int offset) {
		return toPointer().getInt(offset);
	}

	public long getLong(int offset) {
		return toPointer().getLong(offset);
	}

	public void setByte(int offset, byte value) {
		toPointer().setByte(offset, value);
	}

	public void setShort(int offset, short value) {
		toPointer().setShort(offset, value);
	}

	public void setInt(int offset, int value) {
		toPointer().setInt(offset, value);
	}

	public void setLong(int offset, long value) {
		toPointer().setLong(offset, value);
	}

	/**
	 * Reads the NUL-terminated text that starts at offset.
	 */
	public String getString(int offset) {
		return toPointer().getString(offset);
	}

	/**
	 * Reads the pointer stored at offset.
	 */
	public CPointer getCPointer(int offset) {
		return new CPointer(Pointer.nativeValue(toPointer().getPointer(offset)));
	}

	/**
	 * Copies len bytes of buf, from off on, to the native memory at offset.
	 */
	public void copyIn(int offset, byte[] buf, int off, int len) {
		toPointer().write(offset, buf, off, len);
	}

	/**
	 * Copies len bytes of the native memory at offset into buf, from off on.
	 */
	public void copyOut(int offset, byte[] buf, int off, int len) {
		toPointer().read(offset, buf, off, len);
	}
}
