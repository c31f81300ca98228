/*
 * Tests LIN socket 2 of device 0x1001: its socket info and capabilities, line control, and a
 * monitor that records the messages the control writes. Before each test the line is reset and
 * initialised as master at 19200, but it is started only in the tests that need traffic. After
 * disposes the control, the socket and the bus access layer, while each test disposes its own
 * monitor and reader.
 */
package de.renrolor.vci3.bal.lin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import de.renrolor.vci3.VciException;
import de.renrolor.vci3.VciServer;
import de.renrolor.vci3.bal.BalSocketInfo;
import de.renrolor.vci3.bal.IBalObject;
import de.renrolor.vci3.bal.IBalResource;

/** J11 and J12: the LIN socket, line control and monitor of device 1. */
public class LinTest {
	private IBalObject bal;
	private ILinSocket socket;
	private ILinControl control;

	@Before
	public void openController() throws Throwable {
		bal = new VciServer().GetDeviceManager().OpenDevice(0x1001L).OpenBusAccessLayer();
		socket = (ILinSocket) bal.OpenSocket(2, IBalResource.IID_ILinSocket);
		control = (ILinControl) bal.OpenSocket(2, IBalResource.IID_ILinControl);
		// Reset followed by InitLine leaves the line in init mode, with the master mode and
		// bitrate that the first test reads back.
		control.ResetLine();
		control.InitLine(ILinControl.LIN_OPMODE_MASTER, ILinControl.LIN_BITRATE_19200);
	}

	@After
	public void dispose() throws Throwable {
		control.Dispose();
		socket.Dispose();
		bal.Dispose();
	}

	/**
	 * The data length is the number of data values given, so message(0x20) has no data.
	 */
	private static LinMessage message(int id, int... data) {
		LinMessage msg = new LinMessage();
		msg.m_bIdentifier = (byte) id;
		msg.m_bDataLength = (byte) data.length;
		for (int i = 0; i < data.length; i++) {
			msg.m_abData[i] = (byte) data[i];
		}
		return msg;
	}

	/**
	 * Creates a monitor with size receive entries and activates it, so it records every message
	 * written from then on.
	 */
	private ILinMonitor monitor(int size) throws Throwable {
		ILinMonitor oMonitor = socket.CreateMonitor(false);
		oMonitor.Initialize((short) size);
		oMonitor.Activate();
		return oMonitor;
	}

	@Test
	public void lineInitStartStopAndReset() throws Throwable {
		BalSocketInfo info = socket.GetSocketInfo();
		assertEquals(2, info.m_wBusType);
		assertEquals(2, info.m_wSocketNo);
		LinCapabilities caps = socket.GetCapabilities();
		assertEquals(LinCapabilities.LIN_FEATURE_MASTER, caps.m_dwFeatures & LinCapabilities.LIN_FEATURE_MASTER);
		assertEquals(1000000, caps.m_dwClockFreq);

		LinLineStatus status = control.GetLineStatus();
		assertEquals(ILinControl.LIN_OPMODE_MASTER, status.m_bOpMode);
		assertEquals(ILinControl.LIN_BITRATE_19200, status.m_wBitrate);
		assertTrue(status.m_fLinInitMode);
		// Writing while the line is still in init mode fails with this hResult.
		VciException e = assertThrows(VciException.class, () -> control.WriteMessage(false, message(1, 1)));
		assertEquals(0x8007139F, e.m_hResult);

		control.StartLine();
		assertFalse(control.GetLineStatus().m_fLinInitMode);
		// The socket's line status mirrors the state set through the control.
		assertFalse(socket.GetLineStatus().m_fLinInitMode);
		assertEquals(ILinControl.LIN_BITRATE_19200, socket.GetLineStatus().m_wBitrate);
		control.StopLine();
		assertTrue(socket.GetLineStatus().m_fLinInitMode);
		control.StartLine();
		control.ResetLine();
		assertTrue(control.GetLineStatus().m_fLinInitMode);
	}

	@Test
	public void monitorReadsWrittenMessagesAndResponses() throws Throwable {
		control.StartLine();
		ILinMonitor monitor = monitor(8);
		ILinMessageReader reader = monitor.GetMessageReader();

		LinMessage sent = message(0x12, 0x01, 0x02, 0x03, 0x04);
		sent.m_fEnhancedChecksum = true;
		control.WriteMessage(false, sent);
		// The message written with true does not show up in the monitor by itself. The id-only
		// header for 0x20 comes back carrying 0xAA 0xBB with m_fSenderOfResponse set, so the three
		// writes leave two entries.
		control.WriteMessage(true, message(0x20, 0xAA, 0xBB));
		LinMessage header = message(0x20);
		header.m_fIdOnly = true;
		control.WriteMessage(false, header);

		assertEquals(8, reader.GetCapacity());
		assertEquals(2, reader.GetFillCount());
		LinMonitorStatus status = monitor.GetStatus();
		assertTrue(status.m_fActivated);
		// Two entries in a monitor of 8 give a load of 25 percent.
		assertEquals(25, status.m_bRxFifoLoad);

		LinMessage got = reader.ReadMessage();
		assertEquals(0x12, got.m_bIdentifier);
		assertEquals(4, got.m_bDataLength);
		assertArrayEquals(new byte[] {1, 2, 3, 4}, Arrays.copyOf(got.m_abData, 4));
		assertTrue(got.m_fEnhancedChecksum);
		assertFalse(got.m_fSenderOfResponse);

		LinMessage answer = reader.ReadMessage(new LinMessage());
		assertEquals(0x20, answer.m_bIdentifier);
		assertEquals(2, answer.m_bDataLength);
		assertArrayEquals(new byte[] {(byte) 0xAA, (byte) 0xBB}, Arrays.copyOf(answer.m_abData, 2));
		assertTrue(answer.m_fSenderOfResponse);
		assertFalse(answer.m_fIdOnly);
		assertTrue(answer.m_dwTimestamp >= got.m_dwTimestamp);
		// Writing the received answer back, with its response flag still set, yields a message
		// again marked as sender of the response.
		control.WriteMessage(false, answer);
		assertTrue(reader.ReadMessage().m_fSenderOfResponse);

		// Reading from an empty reader throws rather than blocking.
		assertThrows(VciException.class, reader::ReadMessage);
		// After Deactivate, writes no longer reach the reader, and the status shows the monitor as
		// inactive.
		monitor.Deactivate();
		control.WriteMessage(false, sent);
		assertEquals(0, reader.GetFillCount());
		assertFalse(monitor.GetStatus().m_fActivated);
		reader.Dispose();
		monitor.Dispose();
	}

	@Test
	public void fullMonitorDropsAndReportsOverrun() throws Throwable {
		control.StartLine();
		// A monitor of one entry keeps the first message, drops the second, and flags the overrun
		// on both the monitor and the line.
		ILinMonitor monitor = monitor(1);
		ILinMessageReader reader = monitor.GetMessageReader();

		control.WriteMessage(false, message(1, 1));
		control.WriteMessage(false, message(2, 2));
		assertTrue(monitor.GetStatus().m_fRxOverrun);
		assertTrue(control.GetLineStatus().m_fRxOverrun);
		assertEquals(1, reader.ReadMessage().m_bIdentifier);
		assertEquals(0, reader.GetFillCount());
		reader.Dispose();
		monitor.Dispose();
	}
}
