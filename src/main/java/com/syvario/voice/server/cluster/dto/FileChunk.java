/*
 * Holds one fetched chunk: its raw byte count, stored bytes and compression flag.
 */
package com.syvario.voice.server.cluster.dto;

public class FileChunk {
	public int bytes;
	public byte [] bya;
	public boolean compressed;
}
