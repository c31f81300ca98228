/*
 * Walks the VCI object chain from server to device manager, device, bus access layer and two CAN
 * controllers, sends two frames on controller 0 and prints what controller 1 receives, then
 * releases everything in roughly the reverse order of opening. The device enumerator signals its
 * end by throwing VciException, so the loop keeps the first id it sees and opens that device
 * afterwards. Each line is initialised and started before its channel is activated and used.
 */
package de.renrolor.example;

import de.renrolor.vci3.IVciDevice;
import de.renrolor.vci3.IVciDeviceManager;
import de.renrolor.vci3.IVciEnumDevice;
import de.renrolor.vci3.VciException;
import de.renrolor.vci3.VciServer;
import de.renrolor.vci3.bal.IBalObject;
import de.renrolor.vci3.bal.IBalResource;
import de.renrolor.vci3.bal.can.CanBitrate;
import de.renrolor.vci3.bal.can.CanMessage;
import de.renrolor.vci3.bal.can.ICanChannel;
import de.renrolor.vci3.bal.can.ICanControl;
import de.renrolor.vci3.bal.can.ICanMessageReader;
import de.renrolor.vci3.bal.can.ICanMessageWriter;
import de.renrolor.vci3.bal.can.ICanSocket;

/**
 * A first look at the library: lists the devices, opens the first one, starts its CAN
 * controllers 0 and 1 at 500 kbit/s and sends two messages from one to the other.
 */
public class CanExample {

	public static void main(String[] args) throws Throwable {
		VciServer oServer = new VciServer();
		System.out.println(oServer.GetVersion());

		IVciDeviceManager oManager = oServer.GetDeviceManager();
		IVciEnumDevice oList = oManager.EnumDevices();
		// -1 marks that no device has been seen yet; if the list is empty it stays -1 and is
		// passed to OpenDevice as it is.
		long qwFirstDevice = -1L;
		try {
			while (true) {
				// Next throws VciException after the last device, and that exception is the loop's
				// only exit.
				long qwId = oList.Next().m_qwVciObjectId;
				System.out.println("Device " + qwId);
				if (qwFirstDevice == -1L) {
					qwFirstDevice = qwId;
				}
			}
		} catch (VciException e) {
			// no more devices
		}
		oList.Dispose();

		IVciDevice oDevice = oManager.OpenDevice(qwFirstDevice);
		System.out.println(oDevice.GetDeviceInfo());
		System.out.println(oDevice.GetDeviceCaps());
		IBalObject oBal = oDevice.OpenBusAccessLayer();
		System.out.println(oBal.GetFeatures());

		ICanControl[] aoControl = new ICanControl[2];
		ICanSocket[] aoSocket = new ICanSocket[2];
		ICanChannel[] aoChannel = new ICanChannel[2];
		for (int i = 0; i < 2; i++) {
			aoControl[i] = (ICanControl) oBal.OpenSocket(i, IBalResource.IID_ICanControl);
			// Both standard and extended frames are enabled on each line, at the 500 kbit/s
			// preset.
			aoControl[i].InitLine(ICanControl.CAN_OPMODE_STANDARD | ICanControl.CAN_OPMODE_EXTENDED,
					new CanBitrate(CanBitrate.Cia500KBit));
			aoControl[i].StartLine();
			System.out.println("CAN " + i + ": " + aoControl[i].GetLineStatus());

			aoSocket[i] = (ICanSocket) oBal.OpenSocket(i, IBalResource.IID_ICanSocket);
			aoChannel[i] = aoSocket[i].CreateChannel(false);
			// The first argument is the receive queue size, as CanTest shows with a queue of 2
			// that overruns on the third frame.
			aoChannel[i].Initialize((short) 16, (short) 16);
			aoChannel[i].Activate();
		}

		// Frames are written on controller 0's channel and read on controller 1's, so they have to
		// cross the bus between the two lines.
		ICanMessageWriter oWriter = aoChannel[0].GetMessageWriter();
		ICanMessageReader oReader = aoChannel[1].GetMessageReader();
		for (int i = 0; i < 2; i++) {
			CanMessage oMessage = new CanMessage();
			// This gives identifiers 0x100 and 0x101, each carrying the two bytes 0xCA and the
			// loop index.
			oMessage.m_dwIdentifier = 0x100 + i;
			oMessage.m_bDataLength = 2;
			oMessage.m_abData[0] = (byte) 0xCA;
			oMessage.m_abData[1] = (byte) i;
			oWriter.WriteMessage(oMessage);
		}
		// Waits up to 1000 for the first frame, then drains whatever the reader holds at that
		// moment.
		oReader.WaitFor(1000);
		while (oReader.GetFillCount() > 0) {
			System.out.println(oReader.ReadMessage());
		}

		oReader.Dispose();
		oWriter.Dispose();
		// Each channel and socket is released before its controller line is stopped and disposed.
		for (int i = 0; i < 2; i++) {
			aoChannel[i].Dispose();
			aoSocket[i].Dispose();
			aoControl[i].StopLine();
			aoControl[i].Dispose();
		}
		oBal.Dispose();
		oDevice.Dispose();
		oManager.Dispose();
		oServer.Dispose();
	}
}
