/*
 * Builds a KV tree of strings, a long, a nested KVSet, an indexed XVSet holding both a plain value
 * and a KVSet, and an empty KVSet. KVWriter writes it to a temporary file and KVReader reads it
 * back; the toString of both trees must match.
 */
package server;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Backups and application data are kept as KV files: what KVWriter writes, KVReader reads back
 * as the same tree of keyed and indexed sets.
 */
public class KVFileTest
{
	@Rule
	public TemporaryFolder tf = new TemporaryFolder();

	@Test
	public void writtenFileReadsBackAsTheSameTree() throws Exception
	{
		KVSet kvsSite = new KVSet();
		kvsSite.put("Name", "North wing");
		// The value holds '=' and ';', which must stay part of it.
		kvsSite.put("Filter", "type=badge; floor=2");
		// A key longer than the alignment column takes the writer past its usual layout.
		kvsSite.put("A key far longer than the sixty-four columns that values are aligned to", "x");
		XVSet xvsMembers = new XVSet();
		xvsMembers.put("u-alee");
		KVSet kvsMember = new KVSet();
		kvsMember.put("Name", "g-nurses");
		kvsMember.put("Time Stamp", 1234567890L);
		xvsMembers.put(kvsMember);
		// The cast to Object chooses the put overload that stores a nested set.
		kvsSite.put("Members", (Object) xvsMembers);
		KVSet kvsData = new KVSet();
		kvsData.put("Site", (Object) kvsSite);
		// An empty set must still be written and read back as a set, not dropped.
		kvsData.put("Empty", (Object) new KVSet());
		KV kv = new KV("Data", kvsData, 0);

		String sFileName = new File(tf.getRoot(), "data.txt").getPath();
		new KVWriter(null, sFileName, kv, null).write();
		KV kvRead = new KVReader(null, sFileName).read();

		assertEquals(kv.toString(), kvRead.toString());
	}
}
