package de.renrolor.jni;

import com.sun.jna.Function;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;

/**
 * A callable native function: an exported function of a shared library, or a method slot of a
 * COM-style interface.
 *
 * <p>Calling conventions: <b>"C"</b> is cdecl; <b>"JNI"</b> is the JNICALL convention, which is
 * stdcall on 32-bit Windows and the platform's one convention elsewhere.</p>
 *
 * <p>Arguments are <code>Integer</code> (passed by value), <code>CPointer</code> (passed as its
 * address) or <code>null</code> (a NULL pointer).</p>
 */
public class CFunction {
	private final Function m_oFunction;

	/**
	 * Binds an exported function of a shared library.
	 * @param library		the library name, e.g. "vciapi".
	 * @param name			the function name.
	 * @param convention	"C" or "JNI".
	 */
	public CFunction(String library, String name, String convention) {
		m_oFunction = Function.getFunction(library, name, toCallFlags(convention));
	}

	/**
	 * Binds method number slot of a COM-style interface.
	 * @param iface			points at the object, whose first word is the address of its table
	 *						of function pointers.
	 * @param slot			the index into that table.
	 * @param convention	"C" or "JNI".
	 */
	public CFunction(CPointer iface, int slot, String convention) {
		Pointer vtable = iface.toPointer().getPointer(0);
		m_oFunction = Function.getFunction(vtable.getPointer((long) slot * Native.POINTER_SIZE),
				toCallFlags(convention));
	}

	private static int toCallFlags(String convention) {
		if ("JNI".equals(convention) && Platform.isWindows() && !Platform.is64Bit()) {
			return Function.ALT_CONVENTION;
		}
		if ("C".equals(convention) || "JNI".equals(convention)) {
			return Function.C_CONVENTION;
		}
		throw new IllegalArgumentException("Unknown calling convention: " + convention);
	}

	private static Object[] toNative(Object[] args) {
		Object[] oNative = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			oNative[i] = (args[i] instanceof CPointer) ? ((CPointer) args[i]).toPointer() : args[i];
		}
		return oNative;
	}

	public int callInt(Object[] args) {
		return m_oFunction.invokeInt(toNative(args));
	}

	public void callVoid(Object[] args) {
		m_oFunction.invokeVoid(toNative(args));
	}

	public CPointer callCPointer(Object[] args) {
		return new CPointer(Pointer.nativeValue(m_oFunction.invokePointer(toNative(args))));
	}
}
