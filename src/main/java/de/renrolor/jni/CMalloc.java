package de.renrolor.jni;

import com.sun.jna.Native;

/**
 * A block of native memory, allocated on construction and released by free().
 */
public class CMalloc extends CPointer {

	/**
	 * Allocates size bytes of native memory.
	 * @param size	the number of bytes.
	 */
	public CMalloc(int size) {
		super(Native.malloc(size));
	}

	/**
	 * Releases the memory. A second call does nothing.
	 */
	public synchronized void free() {
		if (peer != 0L) {
			Native.free(peer);
			peer = 0L;
		}
	}

	/**
	 * Destructor (frees what was not freed).
	 */
	protected void finalize() throws Throwable {
		try {
			free();
		} finally {
			super.finalize();
		}
	}
}
