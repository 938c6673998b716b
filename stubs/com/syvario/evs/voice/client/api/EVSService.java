// Stand-in for the EVS workforce service (com.syvario.evs.voice.client.api), which can't be had:
// it keeps each login's shift and break state in memory and answers from it.
package com.syvario.evs.voice.client.api;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In-process EVS service. A login is on shift from its first request until it ends its shift;
 * start break and end break move it on and off break. Each request completes at once. The
 * service is available from start until shutdown.
 */
public class EVSService implements IEVSService, IEVSServiceStatus
{
	private static final Logger log = LoggerFactory.getLogger(EVSService.class);

	private static final int stOnShift = 0;
	private static final int stOnBreak = 1;
	private static final int stOffShift = 2;
	private static final int stAny = -1;

	private Map<String, Integer> mapStates = new HashMap<String, Integer>();
	private boolean bAvailable;

	public synchronized void start()
	{
		bAvailable = true;
		log.info("EVS service stand-in started");
	}

	public synchronized void shutdown()
	{
		bAvailable = false;
	}

	public IEVSServiceStatus getEVSServiceStatus()
	{
		return this;
	}

	public synchronized boolean isAvailable()
	{
		return bAvailable;
	}

	public IEVSServiceContext startBreak(String sLogin, IEVSServiceCallback cb)
	{
		return answer(sLogin, stOnShift, stOnBreak, EVSResultCode.NOT_OFF_BREAK, cb);
	}

	public IEVSServiceContext endBreak(String sLogin, IEVSServiceCallback cb)
	{
		return answer(sLogin, stOnBreak, stOnShift, EVSResultCode.NOT_ON_BREAK, cb);
	}

	public IEVSServiceContext endShift(String sLogin, IEVSServiceCallback cb)
	{
		// From either on-shift state: a login on break ends its break with its shift.
		return answer(sLogin, stAny, stOffShift, null, cb);
	}

	public EVSResultCode getResultCode(String sResult)
	{
		for (EVSResultCode rc : EVSResultCode.values())
		{
			if (rc.name().equals(sResult))
				return rc;
		}
		return EVSResultCode.UNKNOWN;
	}

	/**
	 * Moves the login from stFrom (stAny: either on-shift state) to stTo. A login in the other
	 * on-shift state gets rcWrong, one off shift NOT_SIGNED_IN, an empty login NOT_KNOWN.
	 */
	private IEVSServiceContext answer(String sLogin, int stFrom, int stTo, EVSResultCode rcWrong,
		IEVSServiceCallback cb)
	{
		EVSResultCode rc = EVSResultCode.SUCCESS;
		synchronized (this)
		{
			if (sLogin == null || sLogin.equals(""))
				rc = EVSResultCode.NOT_KNOWN;
			else if (getState(sLogin) == stOffShift)
				rc = EVSResultCode.NOT_SIGNED_IN;
			else if (stFrom != stAny && getState(sLogin) != stFrom)
				rc = rcWrong;
			else
				mapStates.put(sLogin, stTo);
		}
		return complete(sLogin, rc, cb);
	}

	private int getState(String sLogin)
	{
		Integer iState = mapStates.get(sLogin);
		return iState == null ? stOnShift : iState.intValue();
	}

	private IEVSServiceContext complete(String sLogin, EVSResultCode rc, IEVSServiceCallback cb)
	{
		log.info("EVS {} for '{}'", rc, sLogin);
		final String sResult = rc.name();
		if (cb != null)
			cb.handle(sResult);
		return new IEVSServiceContext()
		{
			public boolean isComplete() { return true; }
			public String getResult() { return sResult; }
			public void cancel() {}
		};
	}
}
