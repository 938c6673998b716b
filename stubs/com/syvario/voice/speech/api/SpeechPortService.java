// Stand-in for the speech engine behind com.syvario.voice.speech.api (not served by any
// registry): a plain engine on this machine.
package com.syvario.voice.speech.api;

import com.syvario.voice.speech.api.exception.SpeechPortServiceRuntimeException;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The pool of stand-in speech ports. Ports are opened as needed up to TestSpeechPorts (else the
 * licensed count); a request beyond that waits until a port is freed. Every callback goes through
 * the client context's post().
 */
class SpeechPortService implements ISpeechPortService, ISpeechParmsMan
{
	private static final Logger log = LoggerFactory.getLogger(SpeechPortService.class);

	private ISpeechPortServiceClientContext ctx;
	private Vector<SpeechPort> vPorts = new Vector<SpeechPort>();
	private LinkedList<IAllocEvent> llWaiting = new LinkedList<IAllocEvent>();
	private int iLastSession;

	ISpeechPortServiceClientContext getContext()
		{return ctx;}

	public void register(ISpeechPortServiceClientContext ctx)
		{this.ctx = ctx;}

	public void start()
		{log.info("Speech engine stand-in started");}

	public synchronized void closeAll()
		{
		for (int i = 0; i < vPorts.size(); i++)
			vPorts.elementAt(i).close();
		vPorts.clear();
		llWaiting.clear();
		}

	public synchronized void alloc(IAllocEvent ae)
		{
		ae.setSession(++iLastSession);
		SpeechPort sp = getFreePort();
		if (sp == null)
			llWaiting.add(ae);
		else
			assign(sp, ae);
		}

	private void assign(final SpeechPort sp, final IAllocEvent ae)
		{
		sp.open(ae.getSession());
		ctx.post(new Runnable()
			{
			public void run()
				{
				if (!ae.onAllocated(sp))
					free(sp);
				}
			});
		}

	private SpeechPort getFreePort()
		{
		for (int i = 0; i < vPorts.size(); i++)
			if (!vPorts.elementAt(i).isInUse())
				return vPorts.elementAt(i);
		if (vPorts.size() >= getMaxPorts())
			return null;
		try
			{
			SpeechPort sp = new SpeechPort(this, vPorts.size());
			vPorts.addElement(sp);
			return sp;
			}
		catch (IOException e)
			{
			ctx.handle(new SpeechPortServiceRuntimeException("Cannot open speech port " + vPorts.size(), e));
			return null;
			}
		}

	private int getMaxPorts()
		{
		int c = ctx.getCountSpeechPorts();
		return c > 0 ? c : ctx.getCountLicensedSpeechPorts();
		}

	public synchronized void free(ISpeechPort sp)
		{
		((SpeechPort) sp).release();
		if (!llWaiting.isEmpty())
			assign((SpeechPort) sp, llWaiting.removeFirst());
		}

	public void freeImmediate(ISpeechPort sp)
		{free(sp);}

	/**
	 * True while fewer ports are in use than the message delivery factor's share of all ports.
	 */
	public synchronized boolean isPortAvailableForMessages()
		{
		int cInUse = 0;
		for (int i = 0; i < vPorts.size(); i++)
			if (vPorts.elementAt(i).isInUse())
				cInUse++;
		return cInUse < getMaxPorts() * ctx.getMessageDeliveryFactor();
		}

	public ISpeechParmsMan getSpeechParmsMan()
		{return this;}

	// Speech parameters: the stand-in has no settings of its own, so the caller's defaults hold
	// and prompts are played to the end before recognition starts.

	public int getMaxTries(int iDefault)
		{return iDefault;}

	public int getMaxClashes(int iDefault)
		{return iDefault;}

	public double getConfirmThreshold(String sGrammarName, double dDefault)
		{return dDefault;}

	public boolean getBargeInEnabled(String sGrammarName)
		{return false;}
}
