/*
 * Wraps one RMS record store, opened by name and created if absent, and keeps strings as
 * writeUTF-encoded records. Reads and overwrites both aim at the record whose ID is one below the
 * next ID to be assigned, which is the most recently added record. Every store and stream error is
 * printed and then swallowed, so callers never see an exception from these methods.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class RecordStoreWrapper {

	private RecordStore rs = null;

	public RecordStoreWrapper(String s) {
		try {
			rs = RecordStore.openRecordStore(s, true);
		} catch (RecordStoreException e) {
			System.out.println("[RMS] " + e);
			e.printStackTrace();
		}
	}

	public void close() {
		try {
			rs.closeRecordStore();
		} catch (RecordStoreException e) {
			System.out.println("[RMS] " + e);
			e.printStackTrace();
		}
	}

	public void addRecord(String s) {
		ByteArrayOutputStream oBAOS = new ByteArrayOutputStream();
		DataOutputStream oDOS = new DataOutputStream(oBAOS);
		try {
			// writeUTF prefixes the string with its two-byte encoded length, which readUTF in
			// readLastRecord depends on.
			oDOS.writeUTF(s);
		} catch (IOException e) {
			System.out.println(e);
			e.printStackTrace();
		}
		byte[] bytes = oBAOS.toByteArray();
		try {
			rs.addRecord(bytes, 0, bytes.length);
		} catch (RecordStoreException e) {
			System.out.println(e);
			e.printStackTrace();
		}
	}

	public String readLastRecord() {
		byte[] bytes = null;
		try {
			// After records 1 and 2 are added, getNextRecordID returns 3, so record 2 is read.
			int currentID = rs.getNextRecordID() - 1;
			bytes = rs.getRecord(currentID);
		} catch (RecordStoreException e) {
			System.out.println(e);
			e.printStackTrace();
		}
		ByteArrayInputStream oBAIS = new ByteArrayInputStream(bytes);
		DataInputStream oDIS = new DataInputStream(oBAIS);
		String s = "";
		try {
			s = oDIS.readUTF();
		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
		}

		return s;
	}

	public void replaceLastRecord(String s) {
		ByteArrayOutputStream oBAOS = new ByteArrayOutputStream();
		DataOutputStream oDOS = new DataOutputStream(oBAOS);
		try {
			oDOS.writeUTF(s);
		} catch (IOException e) {
			System.out.println(e);
			e.printStackTrace();
		}
		byte[] bytes = oBAOS.toByteArray();
		try {
			int currentID = rs.getNextRecordID() - 1;
			// setRecord overwrites the existing record in place, so the record count does not
			// change.
			rs.setRecord(currentID, bytes, 0, bytes.length);
		} catch (RecordStoreException e) {
			System.out.println(e);
			e.printStackTrace();
		}
	}

	public int getRecordCount() {
		int result = 0;
		try {
			// Any failure, including a store that never opened, yields 0.
			result = rs.getNumRecords();
		} catch (Exception e) {
		}
		return result;
	}
}
