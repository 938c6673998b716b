// Stand-in for a port of the speech engine behind com.syvario.voice.speech.api (not served by
// any registry): a plain engine on this machine.
package com.syvario.voice.speech.api;

import com.syvario.voice.speech.dto.EnrollmentResult;
import com.syvario.voice.speech.dto.RecResult;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One stand-in speech port: a UDP socket on this machine to which the badge streams "audio".
 * A datagram is an utterance, its text the recogniser's interpretation "slot=value;slot=value".
 * Prompts are logged and then reported complete. Each request (prompt, recognition, recording,
 * enrollment) reports to the callback state it started with, and only while no later request,
 * stop() or new callback state has replaced it.
 */
class SpeechPort implements ISpeechPort, Runnable
{
	private static final Logger log = LoggerFactory.getLogger(SpeechPort.class);

	/**
	 * Time a recognition waits for an utterance before no-speech, and a recording waits for
	 * more audio before it completes.
	 */
	private static final long cNoInputMillis = 7000;
	private static final long cPollMillis = 100;
	private static final Pattern patBreak = Pattern.compile("<break time=\"(\\d+)ms\"/>");

	private SpeechPortService sps;
	private int iPortNo;
	private DatagramSocket ds;
	private LinkedBlockingDeque<byte[]> dqDatagrams = new LinkedBlockingDeque<byte[]>();
	private volatile int iRequest;
	private volatile ISpeechCallBackResult cb;
	private IDefineCallBack cbDefine;
	private boolean bInUse;
	private int iSession;
	private String sIPAddr;
	private int iIPPort;

	SpeechPort(SpeechPortService sps, int iPortNo) throws IOException
		{
		this.sps = sps;
		this.iPortNo = iPortNo;
		ds = new DatagramSocket();
		Thread t = new Thread(this, toString() + " receiver");
		t.setDaemon(true);
		t.start();
		}

	/**
	 * Receives datagrams until the port is closed.
	 */
	public void run()
		{
		byte[] ab = new byte[65536];
		while (!ds.isClosed())
			{
			DatagramPacket dp = new DatagramPacket(ab, ab.length);
			try
				{
				ds.receive(dp);
				dqDatagrams.add(Arrays.copyOf(ab, dp.getLength()));
				}
			catch (IOException e)
				{
				if (!ds.isClosed())
					log.warn(this + " receive failed: " + e.getMessage());
				}
			}
		}

	synchronized void open(int iSession)
		{
		this.iSession = iSession;
		bInUse = true;
		dqDatagrams.clear();
		newRequest();
		}

	synchronized void release()
		{
		newRequest();
		cb = null;
		cbDefine = null;
		bInUse = false;
		}

	synchronized boolean isInUse()
		{return bInUse;}

	void close()
		{
		release();
		ds.close();
		}

	/**
	 * Starts a request, so that any earlier one reports nothing more.
	 */
	private synchronized int newRequest()
		{return ++iRequest;}

	/**
	 * Reports to cbRequest through the client context, if iReq is still the current request then.
	 */
	private void report(final int iReq, final ISpeechCallBackResult cbRequest, final Callback c)
		{
		sps.getContext().post(new Runnable()
			{
			public void run()
				{
				if (iReq == iRequest && cbRequest != null)
					c.call(cbRequest);
				}
			});
		}

	private interface Callback
		{void call(ISpeechCallBackResult cb);}

	/**
	 * The next datagram, or null when none arrives within cMillis or the request is replaced.
	 */
	private byte[] receive(int iReq, long cMillis)
		{
		long tEnd = System.currentTimeMillis() + cMillis;
		try
			{
			while (iReq == iRequest && System.currentTimeMillis() < tEnd)
				{
				byte[] ab = dqDatagrams.poll(cPollMillis, TimeUnit.MILLISECONDS);
				if (ab != null)
					{
					if (iReq == iRequest)
						return ab;
					dqDatagrams.addFirst(ab);  // left for the request that replaced this one
					}
				}
			}
		catch (InterruptedException e)
			{}
		return null;
		}

	private void startThread(String sRequest, Runnable r)
		{
		Thread t = new Thread(r, this + " " + sRequest);
		t.setDaemon(true);
		t.start();
		}

	/**
	 * Logs the SSML and reports it complete once its silences (<break time="Nms"/>) have passed,
	 * as they would while played.
	 */
	private void speak(final int iReq, String sSSML)
		{
		log.info(this + " speaks: " + sSSML);
		final ISpeechCallBackResult cbRequest = cb;
		long cMillis = 0;
		for (Matcher m = patBreak.matcher(sSSML); m.find(); )
			cMillis += Long.parseLong(m.group(1));
		if (cMillis == 0)
			{
			report(iReq, cbRequest, new Callback() {public void call(ISpeechCallBackResult cb) {cb.handleSpeakComplete();}});
			return;
			}
		final long tEnd = System.currentTimeMillis() + cMillis;
		startThread("speak", new Runnable()
			{
			public void run()
				{
				try
					{
					for (long t; iReq == iRequest && (t = tEnd - System.currentTimeMillis()) > 0; )
						Thread.sleep(Math.min(t, cPollMillis));
					}
				catch (InterruptedException e)
					{}
				report(iReq, cbRequest, new Callback() {public void call(ISpeechCallBackResult cb) {cb.handleSpeakComplete();}});
				}
			});
		}

	/**
	 * Waits for the utterance: none is no-speech, an empty one or one with no slot no-match;
	 * otherwise the result of one interpretation and instance holding its slots, confidence 1.0.
	 */
	private void startRecognition(final int iReq, final String sGrammarName)
		{
		final ISpeechCallBackResult cbRequest = cb;
		startThread("recognize " + sGrammarName, new Runnable()
			{
			public void run()
				{
				byte[] ab = receive(iReq, cNoInputMillis);
				if (ab == null)
					{
					report(iReq, cbRequest, new Callback() {public void call(ISpeechCallBackResult cb) {cb.handleNoSpeech();}});
					return;
					}
				String sText = new String(ab, StandardCharsets.UTF_8).trim();
				log.info(SpeechPort.this + " heard: \"" + sText + "\" (grammar " + sGrammarName + ")");
				RecResult.SlotSet ss = new RecResult.SlotSet();
				for (String sPair : sText.split(";"))
					{
					int i = sPair.indexOf('=');
					if (i > 0)
						ss.put(sPair.substring(0, i).trim(), sPair.substring(i + 1).trim());
					}
				if (ss.size() == 0)
					{
					report(iReq, cbRequest, new Callback() {public void call(ISpeechCallBackResult cb) {cb.handleNoMatch();}});
					return;
					}
				final RecResult rr = new RecResult();
				rr.addInterp(new RecResult.Interp(1.0, new RecResult.InstanceSet(new RecResult.Instance(ss, 1.0))));
				report(iReq, cbRequest, new Callback() {public void call(ISpeechCallBackResult cb) {cb.handleRecResult(rr);}});
				}
			});
		}

	public void playPrompt(String sSSML)
		{speak(newRequest(), sSSML);}

	public void playAndRecognize(String sSSML, String sGrammar, String sGrammarName)
		{
		int iReq = newRequest();
		speak(iReq, sSSML);
		startRecognition(iReq, sGrammarName);
		}

	public void recognize(String sGrammar, String sGrammarName)
		{startRecognition(newRequest(), sGrammarName);}

	/**
	 * The stand-in hears no audio data, so this is a no-match.
	 */
	public void recognizeSpeechData(List<String> ssBase64Blocks, String sGrammar, String sGrammarName)
		{
		log.info(this + " got " + ssBase64Blocks.size() + " blocks of speech data (grammar " + sGrammarName + ")");
		report(newRequest(), cb, new Callback() {public void call(ISpeechCallBackResult cb) {cb.handleNoMatch();}});
		}

	/**
	 * The wait for input runs from the start of the recognition.
	 */
	public void startInputTimers()
		{}

	public void startRecording(String sURI)
		{record(sURI);}

	public void startRecordingLong(String sURI)
		{record(sURI);}

	/**
	 * Writes each datagram received to the file that sURI names ("<file://temp/NAME>" is in the
	 * server's temp folder) until stop(), which reports nothing (the state goes on by itself), or
	 * until no datagram comes for cNoInputMillis: then record-complete (timeout), or
	 * record-complete-no-input when nothing was received.
	 */
	private void record(String sURI)
		{
		final int iReq = newRequest();
		final ISpeechCallBackResult cbRequest = cb;
		final File f = getFile(sURI);
		log.info(this + " records to " + f);
		try
			{
			Files.write(f.toPath(), new byte[0]);
			}
		catch (IOException e)
			{
			log.warn(this + " cannot write " + f + ": " + e.getMessage());
			report(iReq, cbRequest, new Callback() {public void call(ISpeechCallBackResult cb) {cb.handleRecordError(-1);}});
			return;
			}
		startThread("record", new Runnable()
			{
			public void run()
				{
				int cDatagrams = 0;
				byte[] ab;
				while ((ab = receive(iReq, cNoInputMillis)) != null)
					{
					try
						{
						Files.write(f.toPath(), ab, StandardOpenOption.APPEND);
						cDatagrams++;
						}
					catch (IOException e)
						{
						log.warn(SpeechPort.this + " cannot write " + f + ": " + e.getMessage());
						report(iReq, cbRequest, new Callback() {public void call(ISpeechCallBackResult cb) {cb.handleRecordError(-1);}});
						return;
						}
					}
				if (cDatagrams > 0)
					report(iReq, cbRequest, new Callback() {public void call(ISpeechCallBackResult cb) {cb.handleRecordComplete(true);}});
				else
					report(iReq, cbRequest, new Callback() {public void call(ISpeechCallBackResult cb) {cb.handleRecordCompleteNoInput();}});
				}
			});
		}

	private static File getFile(String sURI)
		{
		String s = sURI.replace("<", "").replace(">", "");
		if (s.startsWith("file://temp/"))
			{
			String sDrive = System.getenv("SYVARIO_DRIVE");
			return new File((sDrive == null ? "" : sDrive) + "/syvario/temp", s.substring("file://temp/".length()));
			}
		return new File(s.startsWith("file://") ? s.substring("file://".length()) : s);
		}

	public void startEnrollment(String sURI, String sPhraseID, String sName)
		{
		newRequest();
		log.info(this + " starts enrollment of " + sName + " (phrase " + sPhraseID + ") at " + sURI);
		}

	/**
	 * Speaks, then takes the utterance as for a recognition; one reports 0 clashes and 0
	 * repetitions still needed, with its text as the transcription.
	 */
	public void playAndEnrollUtterance(String sSSML)
		{
		final int iReq = newRequest();
		final ISpeechCallBackResult cbRequest = cb;
		speak(iReq, sSSML);
		startThread("enroll", new Runnable()
			{
			public void run()
				{
				byte[] ab = receive(iReq, cNoInputMillis);
				String sText = ab == null ? null : new String(ab, StandardCharsets.UTF_8).trim();
				if (sText == null)
					report(iReq, cbRequest, new Callback() {public void call(ISpeechCallBackResult cb) {cb.handleNoSpeech();}});
				else if (sText.length() == 0)
					report(iReq, cbRequest, new Callback() {public void call(ISpeechCallBackResult cb) {cb.handleNoMatch();}});
				else
					{
					final EnrollmentResult er = new EnrollmentResult(0, 0, Collections.singletonList(sText));
					report(iReq, cbRequest, new Callback() {public void call(ISpeechCallBackResult cb) {cb.handleEnrollmentResult(er);}});
					}
				}
			});
		}

	public void endEnrollment(boolean bCommit)
		{
		newRequest();
		log.info(this + " ends enrollment");
		}

	public void defineGrammar(final String sURI)
		{
		final IDefineCallBack cbDefineRequest = cbDefine;
		log.info(this + " defines grammar " + sURI);
		if (cbDefineRequest != null)
			sps.getContext().post(new Runnable() {public void run() {cbDefineRequest.onDefine();}});
		}

	public void addJITFile(String sFileName)
		{log.debug(this + " JIT file " + sFileName);}

	public synchronized void setCallBackState(ISpeechCallBackResult cb, String sDetails)
		{
		newRequest();
		this.cb = cb;
		}

	public void setDefineCallBackHandler(IDefineCallBack cb)
		{cbDefine = cb;}

	public void setIPAddress(String sIPAddr, int iPort)
		{
		this.sIPAddr = sIPAddr;
		iIPPort = iPort;
		}

	public void stop()
		{newRequest();}

	public void abort()
		{newRequest();}

	public void setStoppedRequests()
		{newRequest();}

	public void endCallLog()
		{log.info(this + " session " + iSession + " ended (audio to " + sIPAddr + ":" + iIPPort + ")");}

	public int getSpeechPortNo()
		{return iPortNo;}

	public int getSessionNo()
		{return iSession;}

	public int getSession()
		{return iSession;}

	public String getSIPCallID()
		{return "speechport-" + iPortNo + "-" + iSession;}

	public String getNuanceIPAddr()
		{return sps.getContext().getNuanceHostName();}

	public int getNuancePortNo()
		{return ds.getLocalPort();}

	public int getLocalRTPPort()
		{return ds.getLocalPort();}

	public int getIPPortNo()
		{return iIPPort;}

	public String toString()
		{return "SpeechPort " + iPortNo;}
}
