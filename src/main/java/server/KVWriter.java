/*
 * Serializes a KV tree to a text file on its own thread. It writes a header line, then each key
 * padded to a fixed column, followed by "=" and either a bracketed nested set or the value's text.
 * Nested sets indent eight columns deeper. All padding goes through spaces(), which turns runs of
 * blanks into tabs plus spaces using the tracked output column. When it finishes, any I/O error is
 * stored in the done event, and that event is posted to the server if one was given.
 */
package server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
	For writing KV files.
*/

public class KVWriter extends Thread
{
	private static final Logger		log = LoggerFactory.getLogger(KVWriter.class);

	/**
	 * Target column for "=" after a key. Keys that already reach this column get two blanks
	 * instead, as spacesToColumn shows.
	 */
	private static final int cKeyPadding = 64;
	private static final int cTabSize = 8;

	private Server s;
	private String sFileName;
	private KV kv;
	private DoneEvent ev;

	private PrintWriter pw;
	/**
	 * cIndent is the current nesting indent in columns. iColumn is the output column: print and
	 * spaces advance it and newLine resets it, so the tab arithmetic in spaces() stays correct.
	 */
	private int cIndent;
	private int iColumn;

	/**
	 * Strings of 0 to 10 tabs. printTabs splits any larger count into repeated 10-tab runs.
	 */
	private static String[] saTabs =
		{
		"",
		"\t",
		"\t\t",
		"\t\t\t",
		"\t\t\t\t",
		"\t\t\t\t\t",
		"\t\t\t\t\t\t",
		"\t\t\t\t\t\t\t",
		"\t\t\t\t\t\t\t\t",
		"\t\t\t\t\t\t\t\t\t",
		"\t\t\t\t\t\t\t\t\t\t",
		};


	/**
	 * spaces() only indexes this with values below cTabSize, so at most 7 spaces are taken from
	 * it.
	 */
	private static String[] saSpaces =
		{
		"",
		" ",
		"  ",
		"   ",
		"    ",
		"     ",
		"      ",
		"       ",
		"        ",
		"         ",
		"          ",
		"           ",
		};


	public KVWriter(Server s, String sFileName, KV kv, DoneEvent ev)
	{
		super("KVWriter");

		this.s = s;
		this.sFileName = sFileName;
		this.kv = kv;
		this.ev = ev;
	}


	public void run()
	{
		write();
	}


	public void write()
	{
		log.info("Starting write");

		try
		{
			File f = new File(sFileName);
			f.createNewFile();

			// Passing false truncates an existing file rather than appending to it.
			FileOutputStream fos = new FileOutputStream(sFileName, false);
			pw = new PrintWriter(fos);

			cIndent = 0;
			iColumn = 0;

			print("# Syvario Data File");
			newLine();

			writeKV(0, kv);

			pw.flush();
			pw.close();

			// PrintWriter does not throw on write failures, so checkError after close is the only
			// place they turn into an IOException.
			if (pw.checkError())
				throw new IOException("Error writing file: " + sFileName);

			log.info("Write file: " + sFileName + " size: " + f.length());
		}

		catch (IOException e)
		{
			// The error is passed on as a DLException with code 28 and the message of the I/O
			// error.
			if (ev != null)
				ev.setException(new DLException(e.getMessage(), 28));
		}

		// The event is posted whether the write failed or not; the receiver tells the two apart
		// through getException.
		if (ev != null)
			s.post(ev);

		log.info("Ending write");
	}


	private void writeKV(int i, KV kv)
	{
		newLine();

		// The key is taken by the index of the element within its parent set; the root is written
		// with index 0.
		print(kv.getKey(i));
		spacesToColumn(cKeyPadding);
		print("=");
		spaces(12);

		if (kv.getValue() instanceof KVSet)
		{
			print("<KVSET>");
			writeSet((KVSet) kv.getValue());
		}
		else if (kv.getValue() instanceof XVSet)
		{
			print("<XVSET>");
			writeSet((XVSet) kv.getValue());
		}
		else if (kv.getValue() != null)
		{
			print(kv.getValue().toString());
		}
	}


	private void writeSet(VSet vs)
	{
		// The opening bracket sits at the outer indent. The indent is lowered before the final
		// newLine, so the closing bracket lines up with the opening one.
		newLine();
		print('[');

		cIndent += cTabSize;

		for (int i = 0; i < vs.size(); i++)
			writeKV(i, vs.elementAt(i));

		cIndent -= cTabSize;

		newLine();
		print(']');
		newLine();
	}


	private void print(String s)
	{
		pw.print(s);
		iColumn += s.length();
	}


	private void print(char c)
	{
		pw.print(c);
		iColumn++;
	}


	private void newLine()
	{
		pw.println();
		iColumn = 0;

		spaces(cIndent);
	}


	private void spaces(int cSpaces)
	{
		// Worked example: iColumn 13 gives cMod 5 and cToNextTab 3. With cSpaces 12, printTabs(1 +
		// 9 / 8) prints 2 tabs, reaching column 24, then 9 % 8 = 1 space gives 25, which is 13 +
		// 12. With cSpaces 2, two plain spaces are printed instead.
		int cMod         = iColumn % cTabSize;
		int cToNextTab   = (cMod == 0 ? 0 : cTabSize - cMod);

		if (cSpaces < cToNextTab)
			pw.print(saSpaces[cSpaces]);
		else
		{
			if (cToNextTab == 0)
				printTabs(cSpaces / cTabSize);
			else
				printTabs(1 + (cSpaces - cToNextTab) / cTabSize);

			pw.print(saSpaces[(cSpaces - cToNextTab) % cTabSize]);
		}

		iColumn += cSpaces;
	}


	private void printTabs(int cTabs)
	{
		if (cTabs < saTabs.length)
			pw.print(saTabs[cTabs]);
		else
		{
			pw.print(saTabs[saTabs.length - 1]);
			// For example, 25 tabs print as 10, then 10, then 5 through the recursion.
			printTabs(cTabs - (saTabs.length - 1));
		}
	}


	private void spacesToColumn(int iColumn)
	{
		if (this.iColumn >= iColumn)
			spaces(2);
		else
			spaces(iColumn - this.iColumn);
	}


	/**
	 * Completion event posted by write. It carries any write error for the receiver; its log()
	 * does nothing.
	 */
	public abstract static class DoneEvent extends Q.Event
	{
		public DLException e;
		public void setException(DLException e) { this.e = e; }
		public Exception getException() { return e; }
		public void log() { }
	}
}
