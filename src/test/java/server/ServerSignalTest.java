/*
 * Writes a GetUserWithGenericIdentifier to bytes through a ProtocolDataOutputStream and parses
 * them with ControlSignal.read. Checks the signal's type and fields, that no byte is left over,
 * and that writing the parsed signal again gives the same bytes.
 */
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
		// The constructor takes session number 12, the login and the identifier string.
		byte[] by = toBytes(new ControlStream.GetUserWithGenericIdentifier(12, "admin", "0009EF010203"));
		ByteArrayInputStream bis = new ByteArrayInputStream(by);
		Signal sRead = ControlStream.ControlSignal.read(new ProtocolDataInputStream(bis));

		assertTrue(sRead instanceof ControlStream.GetUserWithGenericIdentifier);
		ControlStream.ServerSignal ss = (ControlStream.ServerSignal) sRead;
		assertEquals(135, ss.getCode());
		assertEquals(12, ss.getSessionNo());
		assertEquals("admin", ss.getLogin());
		// Nothing is left in bis, so read consumed exactly the bytes write produced.
		assertEquals(0, bis.available());
		// Identical bytes on the second write cover fields that no getter checks, such as the
		// identifier.
		assertArrayEquals(by, toBytes(ss));
	}

	private static byte[] toBytes(Signal s) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ProtocolDataOutputStream dos = new ProtocolDataOutputStream(bos);
		s.write(dos);
		// flush moves any buffered bytes into bos before toByteArray copies them.
		dos.flush();
		return bos.toByteArray();
	}
}
