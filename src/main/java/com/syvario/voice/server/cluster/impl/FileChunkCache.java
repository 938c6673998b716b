/*
 * Serves chunks of remote files from an in-memory LRU cache of compressed chunks and fetches
 * misses from IRemoteRestoreMan. A chunk is keyed by the file's local name, start position and
 * length, so only a request with exactly the same triple hits. getFileChunk fetches a miss,
 * compresses it and caches it if the read was full length. When asked, it also posts a Cache event
 * to q that later calls getFileChunk for the following chunk with prefetching off. LRUCache
 * methods are synchronized, so callers and event dispatch share it under one lock.
 */
package com.syvario.voice.server.cluster.impl;

import com.syvario.voice.server.cluster.api.IRemoteRestoreMan;
import com.syvario.voice.server.cluster.dto.FileChunk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import server.FileInfo;
import server.Q;

import util.Util;

public class FileChunkCache {
	private static final Logger log = LoggerFactory.getLogger(FileChunkCache.class);
	
	/**
	 * Access-ordered map, so the least recently read chunk is evicted first. cBytes totals the
	 * compressed bytes that are held.
	 */
	private static class LRUCache {
		private LinkedHashMap<String,FileChunk> map;
		private int cacheSize;
		private long cBytes = 0;
		public LRUCache(int cacheSize) {
			this.cacheSize = cacheSize;
			map = new LinkedHashMap<String, FileChunk>(16*2, (float)0.75, true) {

				protected boolean removeEldestEntry(Map.Entry<String, FileChunk> eldest) {
					log.info("cache size = '{}' bytes='{}'", size(), getByteCount());
					if(size() > LRUCache.this.cacheSize) {
						// Keeps cBytes in step with eviction. This runs inside the synchronized put,
						// so cBytes is updated under the same lock.
						cBytes -= (eldest.getValue().bya.length);
						log.trace("Removing eldest key '{}' of length '{}'.", eldest.getKey(), eldest.getValue().bya.length);
						return true;
					}
					return false;
				}
				
			};
		}
		public synchronized long getByteCount() {
			return cBytes;
		}
		
		public synchronized FileChunk get(String key) {
			return map.get(key);
		}
		
		public synchronized void put(String key, FileChunk value) {
			// Bytes are counted only for a new key; putting an existing key again leaves the total
			// unchanged.
			if(!map.containsKey(key)) {
				cBytes += value.bya.length;
			}
			map.put(key,value);
		}
		
		public synchronized void clear() {
			cBytes = 0;
			map.clear();
		}
	}
	
	LRUCache cache = new LRUCache(240); // holds at most 240 chunks
	
	Q q;
	IRemoteRestoreMan rrm;
	
	public FileChunkCache(IRemoteRestoreMan rrm, Q q) {
		this.rrm = rrm;
		this.q = q;
	}
	
	/**
	 * A queued prefetch request. Its dispatch reads into a throwaway buffer only so that the chunk
	 * lands in the cache.
	 */
	private class Cache extends Q.Event {
		FileInfo fi;
		long pos;
		int length;
		
		public Cache(FileInfo fi, long pos, int length) {
			this.fi = fi;
			this.pos = pos;
			this.length = length;
		}
		
		public void dispatch() {
			byte[] by = new byte[length];
			log.trace("Dispatch for optimistic cache '{}'",fi.getLocalFileName()+"-"+pos+"-"+length);			
			try {
				// Passing false means a prefetch never queues another one.
				FileChunkCache.this.getFileChunk(fi, pos, by, length, false);
			} catch (IOException ex) {
				log.error("Failed to cache file chunk: ", ex);
			}
		}
	}
	
	/**
	 * Get the remote file chunk, using a cache. If optimistic, the following
	 * chunk is fetched into the cache in the background.
	 */
	public FileChunk getFileChunk(FileInfo fi, long pos, byte[] by, int length, boolean optimistic) throws IOException {

		// For local name a.wav, pos 4096 and length 4096, the key is a.wav-4096-4096.
		String key = fi.getLocalFileName()+"-"+pos+"-"+length;
		
		FileChunk fci = cache.get(key);
		
		if(fci != null) {
			log.trace("Returning file info for '{}' from cache.",key);
		} else {
			fci = new FileChunk();
			fci.bytes = rrm.getFileChunk(fi, pos, by, length);
			// Only the first fci.bytes bytes of by are compressed into bya. For a count of zero or
			// less, bya stays null and compressed stays false.
			if(fci.bytes>0) { 
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				baos.write(by, 0, fci.bytes);
				fci.bya = Util.compressByteArray(baos.toByteArray());
				fci.compressed = true;
				log.trace("Compressed remote file chunk request from '{}' bytes to '{}' bytes (by {}%).", fci.bytes, fci.bya.length, String.format("%.1f", (100.0-100.0*fci.bya.length/fci.bytes)));
			}
			// A read shorter than length is returned but not cached, so it is fetched again on the
			// next request.
			if(fci.bytes == length) {
				cache.put(key,fci);
			}
		}
		
		if(optimistic) {
			if(fci.bytes == length) {
				// Prefetches only when the file extends past the end of the next chunk. With pos
				// 4096 and length 4096, a size of 12289 queues pos 8192, but 12288 does not.
				if(fi.getFileSize()>pos+2*length) {
					String nextKey = fi.getLocalFileName()+"-"+(pos+length)+"-"+length;
					FileChunk fci2 = cache.get(nextKey);
					if(fci2 == null) {
						q.post(new Cache(fi,pos+length,length));	
					}
				}
			}	
		}
		
		return fci;
	}

}
