/*
 * Holds a peer's version as major, minor, revision, build and protocol numbers, with -1 meaning
 * unset; the no-argument constructor leaves all five at -1, and the single-int constructor sets
 * only the protocol number that compatibility checks compare.
 */
package com.syvario.common.stream;

public class Protocol {
	private int iMajor = -1;
	private int iMinor = -1;
	private int iRevision = -1;
	private int iBuild = -1;

	private int iProtocol = -1;

	public Protocol(int iMajor, int iMinor, int iRevision, int iBuild, int iProtocol) {
		this.iMajor = iMajor;
		this.iMinor = iMinor;
		this.iRevision = iRevision;
		this.iBuild = iBuild;
		this.iProtocol = iProtocol;
	}

	public Protocol() {
	}

	public Protocol(int iProtocol) {
		this.iProtocol = iProtocol;
	}

	public boolean isUnknown() {
		// Only all five fields at -1 count, so new Protocol(5) is not unknown.
		return (-1 == iMajor && -1 == iMinor && -1 == iRevision && -1 == iBuild && -1 == iProtocol);
	}

	public int getMajor() {
		return iMajor;
	}

	public int getMinor() {
		return iMinor;
	}

	public int getRevision() {
		return iRevision;
	}

	public int getBuild() {
		return iBuild;
	}

	public int getProtocol() {
		return iProtocol;
	}
}
