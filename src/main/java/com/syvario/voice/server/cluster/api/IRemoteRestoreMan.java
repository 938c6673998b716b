package com.syvario.voice.server.cluster.api;

import server.FileInfo;

/**
 * Source of remote file chunks; callers treat the returned int as the number of bytes written into
 * buf.
 */
public interface IRemoteRestoreMan {	
	/**
	 * Get the file chunk for the file - this method is used by the client
	 */
	public int getFileChunk(FileInfo fi, long lStart, byte[] buf, int iLength);
		
}
