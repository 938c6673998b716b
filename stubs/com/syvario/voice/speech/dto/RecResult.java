// Stand-in for com.syvario.voice.speech.dto.RecResult of the speech port service library (not
// served by any registry): only the members the server uses.
package com.syvario.voice.speech.dto;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * A recognition result: interpretations, each a set of instances holding slot values.
 */
public class RecResult
{
	private Vector<Interp> vInterps = new Vector<Interp>();

	public void addInterp(Interp in)
		{vInterps.addElement(in);}

	/**
	 * Valid when it holds at least one interpretation.
	 */
	public boolean isValid()
		{return vInterps.size() > 0;}

	public int getCountInterps()
		{return vInterps.size();}

	public Interp getInterp(int i)
		{return vInterps.elementAt(i);}

	/**
	 * One interpretation with its confidence.
	 */
	public static class Interp
	{
		private double dConfidence;
		private InstanceSet is;

		public Interp(double dConfidence, InstanceSet is)
			{this.dConfidence = dConfidence; this.is = is;}

		public double getConfidence()
			{return dConfidence;}

		public InstanceSet getInstanceSet()
			{return is;}
	}

	/**
	 * Ordered list of instances.
	 */
	public static class InstanceSet
	{
		private Vector<Instance> vInstances = new Vector<Instance>();

		public InstanceSet() {}

		public InstanceSet(Instance in)
			{addMulti(in);}

		public void addMulti(Instance in)
			{vInstances.addElement(in);}

		public int size()
			{return vInstances.size();}

		public Instance elementAt(int i)
			{return vInstances.elementAt(i);}
	}

	/**
	 * Slot values of one instance, each with a confidence; an instance can be rejected.
	 */
	public static class Instance
	{
		private SlotSet ss;
		private double dConfidence;
		private boolean bRejected;

		public Instance(SlotSet ss, double dConfidence)
			{this.ss = ss; this.dConfidence = dConfidence;}

		/**
		 * "" for a slot not assigned.
		 */
		public String getValue(String sSlot)
			{
			String sValue = ss.get(sSlot);
			return sValue == null ? "" : sValue;
			}

		public double getConfidence(String sSlot)
			{return ss.get(sSlot) == null ? 0 : dConfidence;}

		public SlotSet getSlotSet()
			{return ss;}

		public boolean isRejected()
			{return bRejected;}

		public void setRejected()
			{bRejected = true;}
	}

	/**
	 * Slot names and values, in the order assigned.
	 */
	public static class SlotSet
	{
		private Map<String, String> hmSlots = new LinkedHashMap<String, String>();

		public void put(String sSlot, String sValue)
			{hmSlots.put(sSlot, sValue);}

		public String get(String sSlot)
			{return hmSlots.get(sSlot);}

		public int size()
			{return hmSlots.size();}

		public List<String> getNames()
			{return new ArrayList<String>(hmSlots.keySet());}
	}
}
