/*
 * Reads console lines from standard input and turns each one into a server action: a shutdown
 * (normal or restart), a change of log display level, posting an artificial failure event, or
 * printing help. start() blocks the calling thread. It stops when input ends, which also triggers
 * a stop shutdown, or when an exception breaks the loop.
 */
package server;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStreamReader;

import util.Util;

/**
 * Handles keyboard input for server. 
 */

class KeyboardMan
{
	/**
	 * Each code is the index of its word in saKeyboardCommands, so the array order must match
	 * these values.
	 */
	public static final int kcQuit      	= 0;

	public static final int kcRestart   	= 1;

	public static final int kcLogAll      	= 2;

	public static final int kcLogNormal  	= 3;

	public static final int kcLogNone  		= 4;

	public static final int kcFail  		= 5;

	public static final int kcHelp  		= 6;

	public static final int kcQMark  		= 7;

	private static final String saKeyboardCommands [] =
	{ "q", "r", "logall", "lognormal", "lognone", "fail", "help", "?", };

	private Server s;

	public KeyboardMan(Server s)
	{
		this.s = s;
	}

	/**
	 *	Gets and handles keyboard input.
	 */

	public void start()

	{
		DataInputStream dis = new DataInputStream(System.in);
		System.setIn(dis);

		BufferedReader br = new BufferedReader(new InputStreamReader(dis));

		try
		{
			// Reads one command per line until end of input or an exception ends the loop. Matching ignores case
			// because the input is lowercased first.
			while (true)
			{
				String sIn = br.readLine();

				if (sIn == null)
				{
					// End of input shuts down with ecStop, unlike "q", which uses ecNormal. Only
					// this case leaves the loop; after other commands, reading continues.
					s.shutDown("Keyboard", Server.ecStop, Server.rcKeyboard);
					break;
				}

				sIn = sIn.toLowerCase();

				// Any index that matches no case, such as unknown text, falls through the switch
				// and is ignored.
				int iCommand = Util.findStringInArray(sIn, saKeyboardCommands);

				switch (iCommand)
				{
					case kcQuit :
						s.shutDown("Keyboard", Server.ecNormal, Server.rcKeyboard);
						break;

					case kcRestart :
						s.shutDown("Keyboard", Server.ecRestart, Server.rcKeyboard);
						break;

					case kcLogAll :
						// Levels used: logall sets 1, lognormal sets 0, lognone sets 2.
						Log.setDisplayLevel(1);
						break;

					case kcLogNormal :
						Log.setDisplayLevel(0);
						break;

					case kcLogNone :
						Log.setDisplayLevel(2);
						break;

					case kcFail :
						// The failure is raised when the server dispatches the event, not on this
						// input thread.
						s.post(new Fail());
						break;

					case kcHelp :
					case kcQMark :
						printUsage();

						break;

				} //switch

			} //while (true)

		} //try

		catch (Exception e)
		{
			Debug.println("Input error");
		}

	}

	private void printUsage()
	{
		Debug.println("\n");
		Debug.println("Keyboard commands:");
		Debug.println("");
		Debug.println("q                  Exits Syvario server and associated components");
		Debug.println("r                  Restarts Syvario server");
		Debug.println("logall             Turns on detailed server logging.");
		Debug.println("lognormal          Restores server logging according to DebugMask in properties.txt");
		Debug.println("lognone            Turns off server logging");
		Debug.println("fail               Simulates a server failure");
		Debug.println("help               Prints this list");
		Debug.println("?                  Prints this list");
	}

	/**
	 * Event whose dispatch triggers Debug.fail; its log() is empty.
	 */
	private class Fail extends Q.Event
	{
		public void log()
		{ }

		public void dispatch()
		{
			Debug.fail("Failure artificially generated from keyboard");
		}
	}

}
