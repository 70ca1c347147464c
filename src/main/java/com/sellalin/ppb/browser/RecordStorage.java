/*
 * Persists string pairs in a MIDP record store, one record per pair, encoded as key, colon, value.
 * Opening the store scans every record and builds an in-memory map from key to record id. put then
 * either overwrites the mapped record or adds a new one and maps it. get reads the record back
 * through the map and splits it at the first colon.
 */
package com.sellalin.ppb.browser;

import java.util.Hashtable;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/** Stores key:value strings, one per record **/

public final class RecordStorage {

	/**
	 * Maps each key to the Integer record id that holds it.
	 */
	private Hashtable keyIndex = new Hashtable();
	private RecordStore store;

	private static String storeName;

	private static RecordStorage instance = null;

	public static RecordStorage getInstance(String sName) {
		// Names are compared by reference, so an equal name held in a different String object also
		// builds and opens a new instance.
		if (instance == null || sName != storeName) {
			instance = new RecordStorage(sName);
		}
		return instance;
	}

	private RecordStorage(String sName) {
		storeName = sName;
		open(sName);
	}

	private void open(String sName) {
		// Open record store
		try {
			store = RecordStore.openRecordStore(sName, true);
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
			return;
		}

		// Enumerate records and index them by key
		RecordEnumeration recordEnum;
		try {
			recordEnum = store.enumerateRecords(null, null, true);
		} catch (RecordStoreNotOpenException ex) {
			ex.printStackTrace();
			return;
		}

		int recordIndex = 0;

		while (recordEnum.hasNextElement()) {
			try {
				recordIndex = recordEnum.nextRecordId();

				String record = new String(store.getRecord(recordIndex));

				int kPos;
				kPos = record.indexOf(":");
				String key = record.substring(0, kPos);
				String value = record.substring(kPos + 1);
				// When two records share a key, the one enumerated later replaces the earlier id.
				keyIndex.put(key, new Integer(recordIndex));
			} catch (InvalidRecordIDException ex) {
				ex.printStackTrace();
			} catch (RecordStoreException ex) {
				ex.printStackTrace();
			}
		}
	}

	public final void put(String key, String value) {

		Integer rindex = (Integer)keyIndex.get(key);
		String rstring = key + ":" + value;
		byte[] data = rstring.getBytes();

		try {
			// A key seen before reuses its record, so repeated puts of one key never add records.
			if (rindex == null) {
				int recordId = store.addRecord(data, 0, data.length);
				keyIndex.put(key, new Integer(recordId));
			} else {
				store.setRecord(rindex.intValue(), data, 0, data.length);
			}
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Parts are joined with a dot, so section "ui" and key "font" become the key "ui.font".
	 */
	public final void putInSection(String section, String key, String value) {
		put(section + "." + key, value);
	}

	public final String get(String key) {
		Integer rindex = (Integer)keyIndex.get(key);
		if (rindex == null) {
			return null;
		}
		try {
			String record = new String(store.getRecord(rindex.intValue()));

			int kPos;

			kPos = record.indexOf(":");

			// A record with no colon is returned whole.
			if (kPos < 0) {
				return record;
			}


			String rkey = record.substring(0, kPos);

			// Keys must not contain a colon: put("a:b", "c") stores "a:b:c", and this split then
			// finds key "a", which differs, so null is returned.
			if (!rkey.equals(key)) {
				return null;
			}
			String rvalue = record.substring(kPos + 1);

			return rvalue;
		} catch (RecordStoreException ex) {
			// A failing read drops the key, so later gets return null without touching the store.
			keyIndex.remove(key);
			return null;
		}

	}

	public final String getInSection(String section, String key) {
		return get(section + "." + key);
	}
}
