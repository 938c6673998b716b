/*
 * Adapts the server to the speech port service's callback interface. Most methods forward to the
 * server's ServerConfig, locale manager, license, user and reaper managers, or to static helpers.
 * Where a port number is needed, a built-in fallback is passed to the config lookup. Runnables
 * from the service are wrapped in PostRunnableEvent and posted to the server queue, so they run
 * when the server dispatches them. The class also owns a map from speech port to RTPGateway:
 * startRTPGateway adds an entry and closeRTPGateway closes and removes it, so each port has at
 * most one gateway.
 */
package server;

import com.syvario.voice.speech.api.ISpeechPort;
import com.syvario.voice.speech.api.ISpeechPortServiceClientContext;
import com.syvario.voice.speech.api.exception.SpeechPortServiceRuntimeException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Context implementation for speech port service,
 * used to pass callbacks from speech port service to
 * the server
 */
public class SpeechPortServiceClientContext implements ISpeechPortServiceClientContext
{
	private static final Logger log = LoggerFactory.getLogger(SpeechPortServiceClientContext.class);

	/**
	 * These three fallbacks are handed to the matching ServerConfig getters below.
	 */
	private static final int iDefaultSIPPort = 5062;
	private static final int iDefaultNuanceSIPPort = 5060;
	private static final int iDefaultBaseRTPPort = 43100;

	/**
	 * Filled only by startRTPGateway and emptied only by closeRTPGateway.
	 */
	private final Map<ISpeechPort, RTPGateway> hmSpeechPort;
	private final Server s;
	private final ServerConfig sc;
	private final LocaleMan lm;

	public SpeechPortServiceClientContext(Server s)
	{
		this.s = s;
		this.sc = s.getConfig();
		this.lm = s.getLocaleMan();
		this.hmSpeechPort = new HashMap<ISpeechPort, RTPGateway>();
	}

	public int getBaseSpeechPortNo()
	{
		return sc.getBaseSpeechPortNo();
	}

	public int getKeepJITGrammarsThreshold()
	{
		return sc.getKeepJITGrammarsThreshold();
	}

	public String getNuanceHostName()
	{
		// The Nuance host is resolved relative to this machine's IPv4 address.
		return sc.getNuanceHostName(NetworkMan.getLocalHostIPv4());
	}

	public void handle(SpeechPortServiceRuntimeException re)
	{
		// Runtime exceptions raised by the service all go to Debug.fail.
		Debug.fail(re);
	}

	public String getCustomLexiconsDir()
	{
		return SystemInfo.getCustomLexiconsDir();
	}

	public String getSystemGrammarsDir()
	{
		return SystemInfo.getSystemGrammarsDir();
	}

	public String getLocale()
	{
		return lm.getPrimaryLocale();
	}

	// Gets the language ID of the primary locale
	public String getLanguageID()
	{
		// Like getSpeechLanguageID, this always uses the primary locale, not a per-user one.
		return lm.getLanguageID(lm.getPrimaryLocale());
	}

	// Gets the speech language ID of the primary locale
	public String getSpeechLanguageID()
	{
		return lm.getSpeechLanguageID(lm.getPrimaryLocale());
	}

	public int getSIPPort()
	{
		return sc.getSIPPort(iDefaultSIPPort);
	}

	public int getNuanceSIPPort()
	{
		return sc.getNuanceSIPPort(iDefaultNuanceSIPPort);
	}

	public int getBaseRTPPort()
	{
		return sc.getBaseRTPPort(iDefaultBaseRTPPort);
	}

	public Configuration getConfiguration()
	{
		// ServerConfig itself is handed out, so the service reads the same settings object the
		// server uses.
		return sc;
	}

	public void post(Runnable r)
	{
		// The runnable is not run here; it runs when the server queue dispatches the wrapping
		// event.
		s.post(new PostRunnableEvent(r));
	}

	public int getCountLicensedSpeechPorts()
	{
		return s.getLicenseMan().getCountSpeechPorts();
	}

	public double getMessageDeliveryFactor()
	{
		return sc.getMessageDeliveryFactor();
	}

	public int getCountSpeechPorts()
	{
		return sc.getCountSpeechPorts();
	}

	public boolean isStatsEnabled()
	{
		return sc.isStatsEnabled();
	}

	public int getStatsWindowMins()
	{
		return sc.getStatsWindowMins();
	}

	public int getStatsPeriodSecs()
	{
		return sc.getStatsPeriodSecs();
	}

	public void post(int iMillis, Runnable timer)
	{
		// Same as post(Runnable), but dispatched after iMillis milliseconds.
		s.post(iMillis, new PostRunnableEvent(timer));
	}

	public boolean isReady()
	{
		return s.isReady();
	}

	public String getAccuracyReport()
	{
		return RecognizeCMState.getAccuracyReport();
	}

	public String getCountLogins()
	{
		int iCount = s.getUserMan().getCountLogins();
		// The interface expects the login count as a string.
		return Integer.toString(iCount);
	}

	public void deleteFiles(List<String> ssJITFileNames)
	{
		JITGrammar.deleteFiles(ssJITFileNames);
	}

	public List<String> getSystemGrammarURIs()
	{
		return SystemGrammar.getSystemGrammarURIs();
	}

	public boolean isIPv6Address(String sIPAddr)
	{
		return NetworkMan.isIPv6Address(sIPAddr);
	}

	class PostRunnableEvent extends Q.Event
	{
		private final Runnable r;

		public PostRunnableEvent(Runnable r)
		{
			this.r = r;
		}

		/**
		 * Needed to implement API
		 */
		public void log()
		{
			// Not used here, just prevent logging confusion
		}

		/**
		 * Dispatch the event to the Runnable object
		 */
		public void dispatch()
		{
			r.run();
		}
	}

	/**
	 * Returns the ports the new gateway reports from getPorts().
	 */
	public int[] startRTPGateway(ISpeechPort sp, String sIPAddr, int iPort)
	{
		// A repeated start for the same port closes the existing gateway first, so the old one is
		// shut down rather than silently replaced in the map.
		if (hmSpeechPort.containsKey(sp))
		{
			log.warn("startRTPGateway() called for SpeechPort " + sp.getSpeechPortNo() + " but this is already in SpeechPort map!");
			closeRTPGateway(sp);
		}

		RTPGateway rg = new RTPGateway(sp, false);

		// The remote endpoint is registered before the gateway thread starts.
		rg.addEPs(sIPAddr, iPort);
		hmSpeechPort.put(sp, rg);

		rg.startThread();
		return rg.getPorts();
	}

	public boolean isReapAll()
	{
		return s.getReaper().isReapAll();
	}

	public boolean isDeleteJITFiles()
	{
		return sc.isDeleteJITFiles();
	}

	public void closeRTPGateway(ISpeechPort sp)
	{
		RTPGateway rg = hmSpeechPort.get(sp);
		// Ports with no gateway are ignored, so closing twice does nothing the second time.
		if (rg != null)
		{
			rg.close();
			hmSpeechPort.remove(sp);
			log.debug("closeRTPGateway() called for SpeechPort " + sp.getSpeechPortNo());
		}
	}

}
