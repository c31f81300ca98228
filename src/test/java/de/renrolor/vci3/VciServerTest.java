/*
 * Exercises VciServer against a driver that reports exactly two devices, 0x1001 and 0x1002,
 * covering version data, error text, enumeration and its waits, device info and capabilities, and
 * socket opening on the bus access layer. Each test gets a fresh server through manager(), so the
 * tests share no Java objects.
 */
package de.renrolor.vci3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import de.renrolor.vci3.bal.BalFeatures;
import de.renrolor.vci3.bal.IBalObject;
import de.renrolor.vci3.bal.IBalResource;
import de.renrolor.vci3.bal.can.ICanSocket;

/** J1 to J6: the server, its devices and their bus access layer, against the driver stand-in. */
public class VciServerTest {
	private static final long DEVICE1 = 0x1001L;
	private static final long DEVICE2 = 0x1002L;

	private static IVciDeviceManager manager() throws Throwable {
		return new VciServer().GetDeviceManager();
	}

	@Test
	public void serverReportsVciAndSystemVersion() throws Throwable {
		VciVersion version = new VciServer().GetVersion();
		// os.version is split on dots and hyphens, and only its first two parts are compared, so
		// "10.0" is checked as major 10 and minor 0.
		String[] os = System.getProperty("os.version").split("[.-]");

		assertEquals(4, version.m_dwVciMajorVersion);
		assertEquals(2, version.m_dwVciMinorVersion);
		assertEquals(1, version.m_dwVciBuildNumber);
		assertEquals(Integer.parseInt(os[0]), version.m_dwOsMajorVersion);
		assertEquals(Integer.parseInt(os[1]), version.m_dwOsMinorVersion);
	}

	@Test
	public void failedCallFormatsItsErrorText() throws Throwable {
		// 0x4711 is not among the listed devices, so OpenDevice throws, and the message names the
		// interface, the method and the hex code.
		VciException e = assertThrows(VciException.class, () -> manager().OpenDevice(0x4711L));

		assertEquals(0x80070490, e.m_hResult);
		assertTrue(e.getMessage().startsWith("IVciDeviceManager->OpenDevice failed with errorcode 0x80070490"));
		assertEquals("The object was not found", e.VciFormatError());
		// A code with no known text formats as "n/a".
		assertEquals("n/a", new VciException("unknown", 0x12345678).VciFormatError());
	}

	@Test
	public void enumeratorListsBothDevicesThenFails() throws Throwable {
		IVciEnumDevice list = manager().EnumDevices();

		assertEquals(DEVICE1, list.Next().m_qwVciObjectId);
		assertEquals(DEVICE2, list.Next().m_qwVciObjectId);
		// Reading past the last device throws instead of returning null.
		VciException end = assertThrows(VciException.class, list::Next);
		assertEquals(0x80070103, end.m_hResult);

		// Reset rewinds the list and Skip(1) passes DEVICE1, so the next Next returns DEVICE2.
		list.Reset();
		list.Skip(1);
		assertEquals(DEVICE2, list.Next().m_qwVciObjectId);
		list.Dispose();
	}

	@Test
	public void enumeratorWaitEndsByCancelOrTimeout() throws Throwable {
		final IVciEnumDevice list = manager().EnumDevices();
		final Throwable[] caught = new Throwable[1];
		Thread waiter = new Thread(() -> {
			try {
				list.WaitFor(IVciEnumDevice.INFINITE);
			} catch (Throwable t) {
				caught[0] = t;
			}
		});
		waiter.start();
		// The cancel is repeated every 20 ms, for at most 100 rounds (about 4 s), because the
		// waiter may not yet be blocked in WaitFor when the first cancel arrives.
		for (int i = 0; i < 100 && waiter.isAlive(); i++) {
			Thread.sleep(20);
			list.CancelWait();
			waiter.join(20);
		}

		assertFalse(waiter.isAlive());
		assertTrue(caught[0] instanceof VciException);
		assertEquals(0x80004004, ((VciException) caught[0]).m_hResult);

		long start = System.nanoTime();
		// With no device arriving, a wait of 50 ends in an exception, and the 2 s bound shows it
		// did not block indefinitely.
		assertThrows(Exception.class, () -> list.WaitFor(50));
		assertTrue(System.nanoTime() - start < 2000000000L);
	}

	@Test
	public void selectDeviceDialogAcceptsFirstDevice() throws Throwable {
		// The dialog returns DEVICE1 without any user input.
		assertEquals(DEVICE1, manager().SelectDeviceDialog());
	}

	@Test
	public void openedDevicesReportInfoAndCapabilities() throws Throwable {
		IVciDeviceManager manager = manager();
		IVciDevice device = manager.OpenDevice(DEVICE1);
		VciDeviceInfo info = device.GetDeviceInfo();

		assertEquals(DEVICE1, info.m_qwVciObjectId);
		assertEquals("{5D1C0001-1A2B-4C3D-8E01-102030405060}", info.m_oDeviceClass.toString());
		assertEquals(3, info.m_wDriverMajorVersion);
		assertEquals(2, info.m_wDriverMinorVersion);
		assertEquals(1, info.m_wHardwareMajorVersion);
		assertEquals(4, info.m_wHardwareMinorVersion);
		assertEquals("HW100001", info.m_strUniqueHardwareId);
		assertEquals("Stand-in USB interface, 2x CAN, 1x LIN", info.m_strDescription);
		assertEquals("Stand-in devices", info.m_strManufacturer);

		VciDeviceCapabilities caps = device.GetDeviceCaps();
		assertEquals(3, caps.m_wBusCtrlCount);
		// Only the first three entries are compared, matching the controller count of 3 that the
		// device reports.
		assertArrayEquals(new short[] {1, 1, 2}, java.util.Arrays.copyOf(caps.m_awBusType, 3));
		assertArrayEquals(new short[] {5, 5, 1}, java.util.Arrays.copyOf(caps.m_awControllerType, 3));
		assertEquals("Controller count: 3 (Bus, Controller) -> {(1, 5), (1, 5), (2, 1)}", caps.toString());
		device.Dispose();

		device = manager.OpenDevice(DEVICE2);
		info = device.GetDeviceInfo();
		// DEVICE2 has an empty text hardware id and carries its identity in the GUID field
		// instead.
		assertEquals("", info.m_strUniqueHardwareId);
		assertEquals("{7F3E2D1C-5B4A-4938-A1B2-C3D4E5F60718}", info.m_oUniqueHardwareId.toString());
		assertEquals(1, device.GetDeviceCaps().m_wBusCtrlCount);
	}

	@Test
	public void busAccessLayerListsSocketsAndChecksTheirType() throws Throwable {
		IBalObject bal = manager().OpenDevice(DEVICE1).OpenBusAccessLayer();
		BalFeatures features = bal.GetFeatures();

		assertEquals(2, features.m_wFwMajorVersion);
		assertEquals(5, features.m_wFwMinorVersion);
		assertEquals("FW Version: 2.5, Socket count: 3 (Bus, Socket) -> {(1, 5), (1, 5), (2, 1)}",
				features.toString());
		// OpenSocket returns an object of the interface named by the id.
		assertTrue(bal.OpenSocket(1, IBalResource.IID_ICanSocket) instanceof ICanSocket);

		// Socket 3 lies past the three sockets, and asking socket 0, a CAN socket, for the LIN
		// interface fails with its own hResult. An interface id of 5 is refused with
		// IllegalArgumentException rather than VciException.
		assertThrows(VciException.class, () -> bal.OpenSocket(3, IBalResource.IID_ICanSocket));
		VciException wrongBus = assertThrows(VciException.class,
				() -> bal.OpenSocket(0, IBalResource.IID_ILinSocket));
		assertEquals(0x80004002, wrongBus.m_hResult);
		assertThrows(IllegalArgumentException.class, () -> bal.OpenSocket(0, 5));
	}
}
