/*
 * Stand-in smart card for the virtual reader vpcd (Debian's vsmartcard-vpcd): connects to vpcd on this machine
 * and presents the ATR it is given. It holds no applet and answers every APDU "instruction not supported"
 * (6D00): the card's keys are in SoftHSM2, the stand-in for its PKCS#11 middleware (see start.sh).
 * vpcd's protocol: each message is a 2-byte big-endian length and its bytes; a 1-byte message is a control
 * (0 off, 1 on, 2 reset, 4 send the ATR), a longer one an APDU that wants a response APDU.
 * Usage: java VirtualCard.java ATR [port]
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.HexFormat;

public class VirtualCard {

	public static void main(String[] args) throws Exception {
		byte[] atr = HexFormat.of().parseHex(args[0]);
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 35963;
		while (true) {
			try (Socket socket = new Socket("localhost", port)) {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				DataOutputStream out = new DataOutputStream(socket.getOutputStream());
				while (true) {
					byte[] message = new byte[in.readUnsignedShort()];
					in.readFully(message);
					byte[] answer = message.length > 1 ? new byte[] { 0x6D, 0x00 } : message[0] == 4 ? atr : null;
					if (answer != null) {
						out.writeShort(answer.length);
						out.write(answer);
						out.flush();
					}
				}
			} catch (IOException e) {
				// vpcd is not there yet, or went away: connect again
				Thread.sleep(1000);
			}
		}
	}
}
