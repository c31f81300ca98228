/*
 * Tests CAN sockets, line control, channels and the scheduler of device 0x1001, whose controllers
 * 0 and 1 are connected so that frames written on one arrive on the other. Before each test both
 * lines are reset. Every resource passed through keep goes to the front of opened, so the After
 * method disposes them newest first, children before the parents that created them. Tests that
 * move traffic call startBoth before opening channels, because a frame written on a stopped line
 * stays in the writer queue.
 */
package de.renrolor.vci3.bal.can;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import de.renrolor.jni.CMalloc;
import de.renrolor.vci3.IDisposable;
import de.renrolor.vci3.VciException;
import de.renrolor.vci3.VciServer;
import de.renrolor.vci3.bal.BalSocketInfo;
import de.renrolor.vci3.bal.IBalObject;
import de.renrolor.vci3.bal.IBalResource;

/** J7 to J10: CAN sockets, line control, channels and the scheduler of device 1. */
public class CanTest {
	/**
	 * Enables standard and extended frames together; the status text shows this as OpMode 0x03.
	 */
	private static final int MODE = ICanControl.CAN_OPMODE_STANDARD | ICanControl.CAN_OPMODE_EXTENDED;

	private final List<IDisposable> opened = new ArrayList<IDisposable>();
	private IBalObject bal;
	private ICanControl ctl0;
	private ICanControl ctl1;

	/**
	 * Inserting at index 0 keeps opened in reverse order of opening, which is the order dispose
	 * needs.
	 */
	private <T extends IDisposable> T keep(T resource) {
		opened.add(0, resource);
		return resource;
	}

	@Before
	public void openControllers() throws Throwable {
		bal = keep(new VciServer().GetDeviceManager().OpenDevice(0x1001L).OpenBusAccessLayer());
		ctl0 = keep((ICanControl) bal.OpenSocket(0, IBalResource.IID_ICanControl));
		ctl1 = keep((ICanControl) bal.OpenSocket(1, IBalResource.IID_ICanControl));
		// Resetting puts both lines in init mode, which socketReportsInfoCapabilitiesAndLineStatus
		// relies on before any InitLine.
		ctl0.ResetLine();
		ctl1.ResetLine();
	}

	@After
	public void dispose() throws Throwable {
		for (IDisposable resource : opened) {
			resource.Dispose();
		}
	}

	private void startBoth() throws Throwable {
		ctl0.InitLine(MODE, new CanBitrate(CanBitrate.Cia500KBit));
		ctl1.InitLine(MODE, new CanBitrate(CanBitrate.Cia500KBit));
		ctl0.StartLine();
		ctl1.StartLine();
	}

	/**
	 * Opens the CAN socket, creates a channel with rxSize receive entries and 16 transmit entries,
	 * and activates it; the socket and the channel are both registered with keep.
	 */
	private ICanChannel channel(int socket, int rxSize) throws Throwable {
		ICanSocket oSocket = keep((ICanSocket) bal.OpenSocket(socket, IBalResource.IID_ICanSocket));
		ICanChannel oChannel = keep(oSocket.CreateChannel(false));
		oChannel.Initialize((short) rxSize, (short) 16);
		oChannel.Activate();
		return oChannel;
	}

	/**
	 * The data length is the number of data values given, so message(0x001, false, false) is a
	 * frame with no data bytes.
	 */
	private static CanMessage message(int id, boolean ext, boolean rtr, int... data) {
		CanMessage msg = new CanMessage();
		msg.m_dwIdentifier = id;
		msg.m_fExtendedFrameFormat = ext;
		msg.m_fRemoteTransmissionRequest = rtr;
		msg.m_bDataLength = (byte) data.length;
		for (int i = 0; i < data.length; i++) {
			msg.m_abData[i] = (byte) data[i];
		}
		return msg;
	}

	/**
	 * Drains the reader and returns the identifiers in arrival order, or an empty list if nothing
	 * arrived.
	 */
	private static List<Integer> readIds(ICanMessageReader reader) throws Throwable {
		List<Integer> ids = new ArrayList<Integer>();
		while (reader.GetFillCount() > 0) {
			ids.add(reader.ReadMessage().m_dwIdentifier);
		}
		return ids;
	}

	@Test
	public void socketReportsInfoCapabilitiesAndLineStatus() throws Throwable {
		ICanSocket socket = keep((ICanSocket) bal.OpenSocket(0, IBalResource.IID_ICanSocket));

		BalSocketInfo info = socket.GetSocketInfo();
		assertEquals(0x100100L, info.m_qwObjectId);
		assertEquals(1, info.m_wBusType);
		assertEquals(CanCapabilities.CAN_CTRL_SJA1000, info.m_wControllerType);
		assertEquals(0, info.m_wSocketNo);

		CanCapabilities caps = socket.GetCapabilities();
		assertEquals(CanCapabilities.CAN_CTRL_SJA1000, caps.m_wCtrlType);
		assertEquals(CanCapabilities.CAN_BUSC_HIGHSPEED, caps.m_wBusCoupling);
		int features = CanCapabilities.CAN_FEATURE_STDANDEXT | CanCapabilities.CAN_FEATURE_RMTFRAME
				| CanCapabilities.CAN_FEATURE_IDFILTER | CanCapabilities.CAN_FEATURE_SCHEDULER;
		assertEquals(features, caps.m_dwFeatures & features);
		assertEquals(1000000, caps.m_dwClockFreq);
		assertEquals(1, caps.m_dwTscDivisor);

		assertTrue(socket.GetLineStatus().m_fCanInitMode);
		// After InitLine at 500 kbit/s the bit timing registers read 0x00 and 0x1C, and the line
		// stays in init mode until StartLine.
		ctl0.InitLine(MODE, new CanBitrate(CanBitrate.Cia500KBit));
		CanLineStatus status = socket.GetLineStatus();
		assertEquals(MODE, status.m_bOpMode);
		assertEquals(0x00, status.m_bBtReg0);
		assertEquals(0x1C, status.m_bBtReg1);
		assertTrue(status.m_fCanInitMode);
		assertEquals("OpMode: 0x03, BtReg0: 0x00, BtReg1: 0x1C, BusLoad: 0%, Flags:     I", status.toString());
	}

	@Test
	public void lineStartsStopsAndResets() throws Throwable {
		ctl0.InitLine(MODE, new CanBitrate(CanBitrate.Cia500KBit));
		ctl0.StartLine();
		assertFalse(ctl0.GetLineStatus().m_fCanInitMode);
		ctl0.StopLine();
		assertTrue(ctl0.GetLineStatus().m_fCanInitMode);
		ctl0.StartLine();
		ctl0.ResetLine();
		assertTrue(ctl0.GetLineStatus().m_fCanInitMode);
	}

	@Test
	public void detectBaudFindsTheStartedRateOrTimesOut() throws Throwable {
		CanBitrate[] table = {new CanBitrate(CanBitrate.Cia125KBit), new CanBitrate(CanBitrate.Cia250KBit),
				new CanBitrate(CanBitrate.Cia500KBit)};
		ctl1.InitLine(MODE, new CanBitrate(CanBitrate.Cia250KBit));
		ctl1.StartLine();
		// DetectBaud returns the very table entry that matched, not a copy, here the 250 kbit/s
		// entry that ctl1 is running at.
		assertSame(table[1], ctl0.DetectBaud(500, table));

		ctl1.StopLine();
		// With ctl1 stopped there is no traffic to measure, so detection within 50 fails with this
		// hResult.
		VciException e = assertThrows(VciException.class, () -> ctl0.DetectBaud(50, table));
		assertEquals(0x800705B4, e.m_hResult);
		// A table of 65 entries is refused before any detection is attempted.
		assertThrows(IllegalArgumentException.class, () -> ctl0.DetectBaud(50, new CanBitrate[65]));
	}

	@Test
	public void acceptanceFilterAndAddedIdsSelectFrames() throws Throwable {
		startBoth();
		ICanMessageWriter writer = keep(channel(0, 16).GetMessageWriter());
		ICanMessageReader reader = keep(channel(1, 16).GetMessageReader());
		// With these settings, of the standard ids 0x050, 0x150, 0x200 and 0x300 only 0x150 and
		// the added 0x300 pass. The extended id 0x12345 passes, but an extended frame with id
		// 0x150 is dropped, because the standard and extended filters are set separately.
		ctl1.SetAccFilter(ICanControl.CAN_FILTER_STD, 0x100, 0x1FF);
		ctl1.AddFilterIds(ICanControl.CAN_FILTER_STD, 0x300, 0x300);
		ctl1.SetAccFilter(ICanControl.CAN_FILTER_EXT, 0x10000, 0x1FFFF);

		for (int id : new int[] {0x050, 0x150, 0x200, 0x300}) {
			writer.WriteMessage(message(id, false, false, 1));
		}
		writer.WriteMessage(message(0x12345, true, false, 1));
		writer.WriteMessage(message(0x150, true, false, 1));
		assertEquals(Arrays.asList(0x150, 0x300, 0x12345), readIds(reader));

		// Once 0x300 is removed it is filtered out, while 0x1FF, at the top of the filter, still
		// passes.
		ctl1.RemFilterIds(ICanControl.CAN_FILTER_STD, 0x300, 0x300);
		writer.WriteMessage(message(0x300, false, false, 1));
		writer.WriteMessage(message(0x1FF, false, false, 1));
		assertEquals(Arrays.asList(0x1FF), readIds(reader));
	}

	@Test
	public void channelsCarryMessagesFieldForField() throws Throwable {
		startBoth();
		ICanChannel ch0 = channel(0, 16);
		ICanChannel ch1 = channel(1, 16);
		ICanMessageWriter writer = keep(ch0.GetMessageWriter());
		ICanMessageReader reader = keep(ch1.GetMessageReader());
		CanMessage[] sent = {message(0x123, false, false, 0x11, 0x22, 0x33),
				message(0x1ABCDEF0, true, false, 1, 2, 3, 4, 5, 6, 7, 8),
				message(0x7FF, false, true, 0, 0), message(0x001, false, false)};

		for (CanMessage msg : sent) {
			writer.WriteMessage(msg);
		}
		// Four frames sit in a queue of 16, leaving 12 free; the writer queue is empty because the
		// running line has already sent every frame.
		assertEquals(16, reader.GetCapacity());
		assertEquals(4, reader.GetFillCount());
		assertEquals(12, reader.GetFreeCount());
		assertEquals(0, writer.GetFillCount());
		CanChannelStatus status = ch1.GetStatus();
		assertTrue(status.m_fActivated);
		assertFalse(status.m_fRxOverrun);
		// The load is a percentage of the queue: 4 of 16 entries gives 25.
		assertEquals(25, status.m_bRxFifoLoad);

		int lastTime = 0;
		for (CanMessage expected : sent) {
			CanMessage got = reader.ReadMessage();
			assertEquals(expected.m_dwIdentifier, got.m_dwIdentifier);
			assertEquals(expected.m_bDataLength, got.m_bDataLength);
			assertEquals(expected.m_fExtendedFrameFormat, got.m_fExtendedFrameFormat);
			assertEquals(expected.m_fRemoteTransmissionRequest, got.m_fRemoteTransmissionRequest);
			assertFalse(got.m_fSelfReception);
			assertArrayEquals(Arrays.copyOf(expected.m_abData, expected.m_bDataLength),
					Arrays.copyOf(got.m_abData, got.m_bDataLength));
			// Timestamps never decrease from one read to the next.
			assertTrue(got.m_dwTimestamp >= lastTime);
			lastTime = got.m_dwTimestamp;
		}
		assertEquals(0, reader.GetFillCount());
		// Reading from an empty reader throws rather than blocking.
		assertThrows(VciException.class, reader::ReadMessage);
	}

	@Test
	public void lengthCodesAboveEightMeanEightDataBytes() throws Throwable {
		// Builds a 20-byte raw message by hand: the int 7 at offset 0, identifier 0x321 at 4, zero
		// at 8, the length byte 0x0F at 10 and eight data bytes from 12. A length code of 15 must
		// come out as m_bDataLength 8 with all eight bytes.
		CMalloc raw = new CMalloc(20);
		raw.setInt(0, 7);
		raw.setInt(4, 0x321);
		raw.setInt(8, 0);
		raw.setByte(10, (byte) 0x0F);
		byte[] data = {1, 2, 3, 4, 5, 6, 7, 8};
		raw.copyIn(12, data, 0, 8);
		CanMessage got = new CanMessage(raw);
		// The raw block is freed before the assertions, so they pass only if the CanMessage
		// constructor has already read every field.
		raw.free();
		assertEquals(8, got.m_bDataLength);
		assertArrayEquals(data, got.m_abData);
		assertTrue(got.toString().endsWith(" Data: 0x01 0x02 0x03 0x04 0x05 0x06 0x07 0x08"));
	}

	@Test
	public void selfReceptionAndHeldMessages() throws Throwable {
		startBoth();
		ICanChannel ch0 = channel(0, 16);
		ICanMessageWriter writer = keep(ch0.GetMessageWriter());
		ICanMessageReader own = keep(ch0.GetMessageReader());
		ICanMessageReader other = keep(channel(1, 16).GetMessageReader());

		// Only the frame with self-reception set comes back on the sending channel's own reader,
		// while the other controller receives both frames.
		writer.WriteMessage(message(0x10, false, false, 1));
		CanMessage self = message(0x11, false, false, 2);
		self.m_fSelfReception = true;
		writer.WriteMessage(self);
		CanMessage echo = own.ReadMessage();
		assertEquals(0x11, echo.m_dwIdentifier);
		assertTrue(echo.m_fSelfReception);
		assertEquals(0, own.GetFillCount());
		assertEquals(Arrays.asList(0x10, 0x11), readIds(other));

		// While ctl0 is stopped, the written frame waits in the writer queue (fill count 1) and
		// nothing reaches ctl1; restarting the line sends it.
		ctl0.StopLine();
		writer.WriteMessage(message(0x12, false, false, 3));
		assertEquals(1, writer.GetFillCount());
		assertEquals(0, other.GetFillCount());
		ctl0.StartLine();
		assertEquals(0, writer.GetFillCount());
		assertEquals(Arrays.asList(0x12), readIds(other));
	}

	@Test
	public void fullReaderDropsAndReportsOverrun() throws Throwable {
		startBoth();
		ICanMessageWriter writer = keep(channel(0, 16).GetMessageWriter());
		// A receive queue of 2 keeps frames 1 and 2, drops frame 3, and flags the overrun on both
		// the channel and controller 1's line.
		ICanChannel small = channel(1, 2);
		ICanMessageReader reader = keep(small.GetMessageReader());

		for (int id = 1; id <= 3; id++) {
			writer.WriteMessage(message(id, false, false, id));
		}
		assertTrue(small.GetStatus().m_fRxOverrun);
		assertTrue(ctl1.GetLineStatus().m_fRxOverrun);
		assertEquals(Arrays.asList(1, 2), readIds(reader));
	}

	@Test
	public void readerWaitEndsOnMessageOrCancel() throws Throwable {
		startBoth();
		final ICanMessageWriter writer = keep(channel(0, 16).GetMessageWriter());
		final ICanMessageReader reader = keep(channel(1, 16).GetMessageReader());

		// The sender waits 100 ms before writing, so WaitFor(5000) has to block and then return
		// when the frame arrives.
		Thread sender = new Thread(() -> {
			try {
				Thread.sleep(100);
				writer.WriteMessage(message(0x42, false, false, 1));
			} catch (Throwable t) {
				throw new RuntimeException(t);
			}
		});
		sender.start();
		reader.WaitFor(5000);
		assertEquals(0x42, reader.ReadMessage().m_dwIdentifier);
		sender.join();

		final Throwable[] caught = new Throwable[1];
		Thread waiter = new Thread(() -> {
			try {
				reader.WaitFor(ICanMessageReader.INFINITE);
			} catch (Throwable t) {
				caught[0] = t;
			}
		});
		waiter.start();
		// The cancel is repeated as in VciServerTest, because the waiter may not yet be blocked
		// when the first cancel arrives.
		for (int i = 0; i < 100 && waiter.isAlive(); i++) {
			Thread.sleep(20);
			reader.CancelWait();
			waiter.join(20);
		}
		assertFalse(waiter.isAlive());
		assertEquals(0x80004004, ((VciException) caught[0]).m_hResult);
	}

	@Test
	public void schedulerSendsCyclicMessages() throws Throwable {
		startBoth();
		ICanScheduler scheduler = keep((ICanScheduler) bal.OpenSocket(0, IBalResource.IID_ICanScheduler));
		// Reset is called before any message is added, so no task or message state is left over
		// from earlier use.
		scheduler.Reset();
		ICanMessageReader reader = keep(channel(1, 64).GetMessageReader());
		CanCyclicTxMessage counted = new CanCyclicTxMessage();
		counted.m_wCycleTime = 10;
		// The identifier is incremented on each send, so three repetitions starting at 0x100
		// produce 0x100, 0x101 and 0x102.
		counted.m_bIncrMode = CanCyclicTxMessage.CAN_CTXMSG_INC_ID;
		counted.m_dwIdentifier = 0x100;
		counted.m_bDataLength = 1;
		counted.m_abData[0] = 0x55;

		scheduler.AddMessage(counted, 0);
		scheduler.StartMessage(0, 3);
		// Resume runs the scheduler task; after it the task status must read running.
		scheduler.Resume();
		assertEquals(CanSchedulerStatus.CAN_CTXTSK_STAT_RUNNING, scheduler.GetStatus().m_bTaskStat);
		// Polls every 10 ms, for at most 200 rounds (about 2 s), until slot 0 reports done.
		for (int i = 0; i < 200 && scheduler.GetStatus().m_abMsgStat[0] != CanSchedulerStatus.CAN_CTXMSG_STAT_DONE; i++) {
			Thread.sleep(10);
		}
		assertEquals(CanSchedulerStatus.CAN_CTXMSG_STAT_DONE, scheduler.GetStatus().m_abMsgStat[0]);
		assertEquals(Arrays.asList(0x100, 0x101, 0x102), readIds(reader));

		CanCyclicTxMessage endless = new CanCyclicTxMessage();
		endless.m_wCycleTime = 5;
		endless.m_dwIdentifier = 0x200;
		scheduler.AddMessage(endless, 1);
		// An endless message keeps sending until StopMessage; the equal fill counts 50 ms after
		// the stop show that sending really ended.
		scheduler.StartMessage(1, ICanScheduler.CAN_MSG_SCHEDULE_ENDLESS);
		Thread.sleep(100);
		assertEquals(CanSchedulerStatus.CAN_CTXMSG_STAT_BUSY, scheduler.GetStatus().m_abMsgStat[1]);
		scheduler.StopMessage(1);
		assertEquals(CanSchedulerStatus.CAN_CTXMSG_STAT_DONE, scheduler.GetStatus().m_abMsgStat[1]);
		int received = reader.GetFillCount();
		// The earlier frames were already drained, so this count holds only the endless frames
		// sent every 5 in roughly 100 ms.
		assertTrue(received > 3);
		Thread.sleep(50);
		assertEquals(received, reader.GetFillCount());

		// Reset stops the task and empties every slot, so starting slot 0 then fails. A slot index
		// of CAN_MAX_CTX_MSGS is also rejected, being one past the last slot.
		scheduler.Reset();
		CanSchedulerStatus status = scheduler.GetStatus();
		assertEquals(CanSchedulerStatus.CAN_CTXTSK_STAT_STOPPED, status.m_bTaskStat);
		assertEquals(CanSchedulerStatus.CAN_CTXMSG_STAT_EMPTY, status.m_abMsgStat[0]);
		assertThrows(VciException.class, () -> scheduler.StartMessage(0, 1));
		assertThrows(VciException.class, () -> scheduler.AddMessage(counted, ICanScheduler.CAN_MAX_CTX_MSGS));
	}
}
