/*
 * Serves a byte array through MFMgr and reads it back 8 bytes at a time, checking that the chunks
 * rebuild it and that reads at or past its end come back empty rather than failing.
 */
package updater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * A badge reads a served file in chunks, asking at the next offset until a chunk comes back
 * short: the chunks put together are the file, the last one holds what is left, and past the
 * end there is nothing.
 */
public class MFMgrTest
{
	@Test
	public void chunksEndShortAtTheEndOfTheFile()
	{
		byte[] byData = "SSID North\nChannel 6\n".getBytes();
		MFMgr mfm = new MFMgr(null);
		mfm.addFile("gen3\\badge.properties", byData);
		MFMgr.MemoryFile mf = mfm.getFile("gen3\\badge.properties");
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] byChunk;
		int iOffset = 0;
		// The data is 21 bytes, so the loop reads 8, 8 and then 5 and stops on the short chunk;
		// had the length been a multiple of 8, the last read would have been an empty chunk.
		do
		{
			byChunk = mf.getChunk(iOffset, 8);
			bos.write(byChunk, 0, byChunk.length);
			iOffset += byChunk.length;
		}
		while (byChunk.length == 8);
		assertArrayEquals(byData, bos.toByteArray());
		assertEquals(byData.length % 8, byChunk.length);
		// Asking exactly at the end and 8 bytes past it is expected to give an empty array, not an
		// exception.
		assertEquals(0, mf.getChunk(byData.length, 8).length);
		assertEquals(0, mf.getChunk(byData.length + 8, 8).length);
	}
}
