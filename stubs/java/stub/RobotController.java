package stub;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the robot controller (the board that drives servos and LEDs). It serves a 64 KiB
 * byte memory on localhost:6498 with the line protocol of CRobotSock:
 * "w AAAA bb bb ..." writes bytes (no answer), "R AAAA n" answers "AAAA bb .. cc" (cc: sum of the
 * bytes). Writing a time slot of InterpTargetTimeList applies the targets of the channels whose
 * trigger pointer names that slot to the outputs (positions also to ServoReadPos) and clears the
 * slot; the older InterpTargetTime does the same for the channels whose flag is set.
 */
public class RobotController {
	// addresses as in CRobotMem
	static final int FIRMWARE_REV = 0x0010, POS_TARGET = 0x0A00, TORQ_TARGET = 0x0A40, LED_TARGET = 0x0A80,
			POS_FLAG = 0x0B00, TORQ_FLAG = 0x0B20, LED_FLAG = 0x0B40, TARGET_TIME = 0x0B80,
			POS_OUT = 0x0C00, TORQ_OUT = 0x0C40, LED_OUT = 0x0C80, READ_POS = 0x0D80,
			TIME_LIST = 0x0E00, POS_PTR = 0x0E40, TORQ_PTR = 0x0E80, LED_PTR = 0x0EC0;
	static final int PORT = 6498;

	final byte[] mem = new byte[0x10000];
	ServerSocket server;
	/** The last non-zero value written to a time slot, in control ticks. */
	public volatile int lastTicks;

	public RobotController(int firmwareRev) {
		mem[FIRMWARE_REV] = (byte) firmwareRev;
		mem[FIRMWARE_REV + 1] = (byte) (firmwareRev >> 8);
	}

	/** Listens on localhost:6498 and serves every client on its own thread. */
	public RobotController start() throws Exception {
		server = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					new Thread(() -> serve(s)).start();
				} catch (Exception e) {
				}
			}
		});
		t.setDaemon(true);
		t.start();
		return this;
	}

	void serve(Socket s) {
		try (Socket sock = s) {
			BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream()));
			OutputStream out = sock.getOutputStream();
			String line;
			while ((line = in.readLine()) != null) {
				String[] t = line.trim().split(" +");
				if (t.length >= 3 && t[0].equals("R")) {
					out.write((read(Integer.parseInt(t[1], 16), Integer.parseInt(t[2])) + "\n").getBytes());
					out.flush();
				} else if (t.length >= 3 && t[0].equals("w")) {
					byte[] data = new byte[t.length - 2];
					for (int i = 0; i < data.length; i++) data[i] = (byte) Integer.parseInt(t[i + 2], 16);
					write(Integer.parseInt(t[1], 16), data);
				}
			}
		} catch (Exception e) {
		}
	}

	synchronized String read(int addr, int n) {
		StringBuilder sb = new StringBuilder(String.format("%04x", addr));
		int sum = 0;
		for (int i = 0; i < n; i++) {
			sb.append(String.format(" %02x", mem[addr + i] & 0xff));
			sum += mem[addr + i] & 0xff;
		}
		return sb.append(String.format(" %02x", sum & 0xff)).toString();
	}

	synchronized void write(int addr, byte[] data) {
		System.arraycopy(data, 0, mem, addr, data.length);
		for (int slot = 0; slot < 32; slot++) {
			int a = TIME_LIST + slot * 2;
			if (a + 1 >= addr && a < addr + data.length && u16(a) != 0) {
				lastTicks = u16(a);
				playChannels(a, false);
				s16(a, 0);
			}
		}
		if (TARGET_TIME >= addr && TARGET_TIME < addr + data.length && mem[TARGET_TIME] != 0) {
			lastTicks = mem[TARGET_TIME] & 0xff;
			playChannels(0, true);
			mem[TARGET_TIME] = 0;
		}
	}

	/** Applies the channels that follow the slot at address a, or those flagged when byFlag. */
	void playChannels(int a, boolean byFlag) {
		for (int ch = 0; ch < 32; ch++) {
			if (byFlag ? mem[POS_FLAG + ch] != 0 : u16(POS_PTR + ch * 2) == a) {
				s16(POS_OUT + ch * 2, u16(POS_TARGET + ch * 2));
				s16(READ_POS + ch * 2, u16(POS_TARGET + ch * 2));
			}
			if (byFlag ? mem[TORQ_FLAG + ch] != 0 : u16(TORQ_PTR + ch * 2) == a)
				s16(TORQ_OUT + ch * 2, u16(TORQ_TARGET + ch * 2));
			if (ch < 16 && (byFlag ? mem[LED_FLAG + ch] != 0 : u16(LED_PTR + ch * 2) == a))
				s16(LED_OUT + ch * 2, u16(LED_TARGET + ch * 2));
		}
	}

	int u16(int a) {
		return (mem[a] & 0xff) | (mem[a + 1] & 0xff) << 8;
	}

	void s16(int a, int v) {
		mem[a] = (byte) v;
		mem[a + 1] = (byte) (v >> 8);
	}

	/** Usage: RobotController [firmwareRevision], 20 by default. */
	public static void main(String[] args) throws Exception {
		new RobotController(args.length > 0 ? Integer.parseInt(args[0]) : 20).start();
		System.out.println("robot controller stand-in on localhost:" + PORT);
		Thread.currentThread().join();
	}
}
