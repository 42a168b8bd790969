/*
 * Pools direct ByteBuffers by exact capacity. getBuffer takes a queued buffer of that size or
 * allocates a new one. recycle clears a buffer and queues it again, unless the pool for that size
 * already holds maxReadyBuffers.
 */
package com.evnodex.monitor.util;

import android.util.Log;
import android.util.SparseArray;

import com.evnodex.monitor.AppPreferences;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ByteBufferRecycler {
	private static final String TAG = "ByteBufferRecycler";
	
	public static int maxReadyBuffers = 5;
	private static SparseArray<CacheObject> map = new SparseArray<CacheObject>();
	
	public static ByteBuffer getBuffer(int size) {
		CacheObject co = map.get(size);
		if(co == null) {
			co = new CacheObject();
			map.put(size, co);
		}
		
		return co.get(size);
	}
	
	/**
	 * A buffer whose capacity was never requested through getBuffer has no pool, so it is dropped.
	 */
	public static void recycle(ByteBuffer buf) {
		buf.clear();
		CacheObject co = map.get(buf.capacity());
		if(co != null && !co.isFull())
			co.put(buf);
	}
	
	static class CacheObject {
		private int idleCount;
		private ConcurrentLinkedQueue<ByteBuffer> bufList = new ConcurrentLinkedQueue<ByteBuffer>();
		
		public ByteBuffer get(int size) {
			ByteBuffer b = bufList.poll();
			if(b == null) {
				// idleCount is resynced to 0 whenever the queue is found empty.
				this.idleCount = 0;
				try {
					b = ByteBuffer.allocateDirect(size);
				} catch(OutOfMemoryError e) {
					// After an out-of-memory failure the method returns null, so callers must
					// handle a missing buffer.
					LoggingAndAnalytics.log(Log.WARN, TAG, "OOM catched; lowering default video stream resolution");
					AppPreferences.lowerInitialResolution();
				}
			} else {
				this.idleCount--;
			}
			return b;
		}
		
		public boolean put(ByteBuffer buffer) {
			this.idleCount++;
			return bufList.offer(buffer);
		}
		
		public boolean isFull() {
			// With the default of 5, a sixth recycle in a row without a get is dropped.
			return this.idleCount >= ByteBufferRecycler.maxReadyBuffers;
		}
	}
}
