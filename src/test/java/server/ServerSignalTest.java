package server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvario.common.stream.ProtocolDataInputStream;
import com.syvario.common.stream.ProtocolDataOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * Clients reach the server through ControlStream: a server signal written to the wire is read
 * back by ControlSignal.read as the same signal, consuming exactly the bytes it wrote.
 */
public class ServerSignalTest
{
	@Test
	public void serverSignalReadsBackAsWritten() throws IOException
	{
		byte[] by = toBytes(new ControlStream.GetUserWithGenericIdentifier(12, "admin", "0009EF010203"));
		ByteArrayInputStream bis = new ByteArrayInputStream(by);
		Signal sRead = ControlStream.ControlSignal.read(new ProtocolDataInputStream(bis));

		assertTrue(sRead instanceof ControlStream.GetUserWithGenericIdentifier);
		ControlStream.ServerSignal ss = (ControlStream.ServerSignal) sRead;
		assertEquals(135, ss.getCode());
		assertEquals(12, ss.getSessionNo());
		assertEquals("admin", ss.getLogin());
		assertEquals(0, bis.available());
		assertArrayEquals(by, toBytes(ss));
	}

	/**
	 * Until a session sets the peer's protocol, reads take the peer as current just as writes do:
	 * a user record written on such a stream reads back whole, with nothing left over.
	 */
	@Test
	public void userReadsBackBeforeThePeerProtocolIsKnown() throws IOException
	{
		SignalStream ssPeer = new SignalStream("peer")
		{
			public void run() {}
			public void receiveSignal(Signal si) {}
		};
		Text.init(new LocaleMan("US"));
		UserInfo ui = new UserInfo();
		ui.p.sLogin = "alee";
		ui.p.sDialect = "en-GB";
		ui.ma = new MACAddr(0x00, 0x09, 0xEF, 0x01, 0x02, 0x03);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ProtocolDataOutputStream dos = new ProtocolDataOutputStream(bos, ssPeer);
		ui.write(dos);
		dos.flush();
		ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
		UserInfo uiRead = UserInfo.read(new ProtocolDataInputStream(bis, ssPeer));

		assertEquals("alee", uiRead.p.sLogin);
		assertEquals("en-GB", uiRead.p.sDialect);
		assertEquals(ui.ma, uiRead.ma);
		assertEquals(0, bis.available());
	}

	private static byte[] toBytes(Signal s) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ProtocolDataOutputStream dos = new ProtocolDataOutputStream(bos);
		s.write(dos);
		dos.flush();
		return bos.toByteArray();
	}
}
