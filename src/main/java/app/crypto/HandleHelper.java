/*
 * Keeps one static map from numeric handles to SealedBytes and ages the entries by their
 * timestamps. Callers store bytes under a handle and read them back. They call removeStale with
 * the current time to drop each entry whose age has reached PcSyncHelper.TIMEOUT_MILLIS, and
 * resetTimestamps restarts the clock on every entry.
 */
package app.crypto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

public class HandleHelper {

	public static HashMap<Long, SealedBytes> entries = new HashMap<>();

	/**
	 * Recreates the map if the public field was set to null, and every other method reaches the
	 * map through here.
	 */
	public static HashMap<Long, SealedBytes> getEntries() {
		if (entries == null)
			entries = new HashMap<>();
		return entries;
	}

	public static void removeStale(long time) {
		try {
			Set<Long> handles = getEntries().keySet();
			// Stale handles are collected first and removed afterwards, because removing keys
			// while iterating the key set would throw ConcurrentModificationException, which the
			// catch would only log.
			ArrayList<Long> staleHandles = new ArrayList<>();
			for (Long handle : handles) {
				SealedBytes data = getEntries().get(handle);
				if (data != null && !isFresh(data, time))
					staleHandles.add(handle);
			}

			for (Long handle : staleHandles) {
				removeHandle(handle);
			}
		} catch (Exception e) {
			PcLogger.errorWithThrowable("HandleHelper", "Caught exception while checking keys", e);
		}
	}

	public static void storeData(long handle, byte[] data) {
		getEntries().put(handle, new SealedBytes(data));
	}

	public static void removeUserHandles(PCUser user) {
		getEntries().remove(user.passwordHandle);
		getEntries().remove(user.credentialsHandle);
	}

	public static boolean isFresh(SealedBytes data, long time) {
		if (data == null)
			return false;

		long dataTime = data.getTimestamp();
		// An entry is fresh only while its age is strictly below the timeout: with a timeout of
		// 1000, an entry stamped 5000 is fresh at 5999 and stale at 6000.
		long elapsed = time - dataTime;
		return (elapsed < PcSyncHelper.TIMEOUT_MILLIS);
	}

	public static byte[] copyRange(byte[] result, int start, int end) {
		return result == null ? null : Arrays.copyOfRange(result, start, end);
	}

	/**
	 * Returns null both for an unknown handle and for an entry that holds null data.
	 */
	public static byte[] getData(long handle) {
		return getEntries().containsKey(handle)
				? getEntries().get(handle).getData()
				: null;
	}

	public static SealedBytes getHandle(long handle) {
		return getEntries().get(handle);
	}

	public static boolean hasData(long handle) {
		final SealedBytes sealed = getHandle(handle);
		return sealed != null && sealed.getData() != null;
	}

	public static void removeHandle(long handle) {
		getEntries().remove(handle);
	}

	/**
	 * Resets the timestamp of every stored entry to the given time.
	 */
	public static void resetTimestamps(long now) {
		try {
			Set<Long> keys = getEntries().keySet();
			// A null value throws here; the catch logs it, and entries not yet visited keep their
			// old timestamps.
			for (Long key : keys) {
				SealedBytes value = getEntries().get(key);
				value.setTimestamp(now);
			}
		} catch (Exception e) {
			PcLogger.errorWithThrowable("HandleHelper", "Caught exception while saving keys", e);
		}
	}
}
