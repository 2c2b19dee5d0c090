/*
 * Persists the login account and the sound and vibrate settings in two record stores, opening and
 * closing the store on each call. The account is record 1: a length byte and the account bytes,
 * then a length byte and the password bytes. loadAccount reads it back in that order and also
 * copies both values into Session. The settings are records 1 and 2 of their own store. Every
 * failure is printed and the store released through close, so callers never see an exception.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class RecordStorage {

	public static void saveAccount(String account, String password) {
		RecordStore db = null;
		try {
			db = RecordStore.openRecordStore("DigiDB1", true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			byte[] accountBytes = account.getBytes();
			// Each length is one signed byte, so account and password must each encode to at most
			// 127 bytes for loadAccount to read them back.
			byte accountLength = (byte) accountBytes.length;

			byte[] passwordBytes = password.getBytes();
			byte passwordLength = (byte) passwordBytes.length;

			dos.writeByte(accountLength);
			dos.write(accountBytes);
			dos.writeByte(passwordLength);
			dos.write(passwordBytes);
			dos.flush();

			// The first save adds record 1, and later saves overwrite it, so the store holds one
			// account.
			if (db.getNumRecords() == 0) {
				db.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
			} else {
				db.setRecord(1, baos.toByteArray(), 0, baos.toByteArray().length);
			}

			baos.close();
			dos.close();
			db.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
			close(db);
		}
	}

	public static String[] loadAccount() {
		// With an empty store or a read failure, both entries stay null.
		String[] result = new String[2];

		RecordStore db = null;
		try {
			db = RecordStore.openRecordStore("DigiDB1", true);
			if (db.getNumRecords() != 0) {
				byte[] data = db.getRecord(1);
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(bais);

				byte accountLength = dis.readByte();
				byte[] accountBytes = new byte[accountLength];
				dis.read(accountBytes, 0, accountLength);
				// Decoded with the platform default encoding, matching getBytes in saveAccount.
				String account = new String(accountBytes, 0, accountBytes.length);

				byte passwordLength = dis.readByte();
				byte[] passwordBytes = new byte[passwordLength];
				dis.read(passwordBytes, 0, passwordLength);
				String password = new String(passwordBytes);

				Session.playerAccount = account;
				Session.playerPassword = password;
				result[0] = account;
				result[1] = password;

				bais.close();
				dis.close();
			}
			db.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
			close(db);
		}
		return result;
	}

	public static void saveSettings(String soundSetting, String vibrateSetting) {
		RecordStore db = null;
		try {
			db = RecordStore.openRecordStore("DigiDB6", true);

			// An empty store gets the records in order, so sound becomes record 1 and vibrate
			// record 2; later saves overwrite those ids.
			if (db.getNumRecords() == 0) {
				db.addRecord(soundSetting.getBytes(), 0, soundSetting.getBytes().length);
				db.addRecord(vibrateSetting.getBytes(), 0, vibrateSetting.getBytes().length);
			} else {
				db.setRecord(1, soundSetting.getBytes(), 0, soundSetting.getBytes().length);
				db.setRecord(2, vibrateSetting.getBytes(), 0, vibrateSetting.getBytes().length);
			}
			db.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
			close(db);
		}
	}

	public static String[] loadSettings() {
		String[] result = null;

		RecordStore db = null;
		try {
			db = RecordStore.openRecordStore("DigiDB6", true);
			if (db.getNumRecords() != 0) {
				byte[] soundData = db.getRecord(1);
				byte[] vibrateData = db.getRecord(2);
				result = new String[2];
				result[0] = new String(soundData);
				result[1] = new String(vibrateData);
			}
			db.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
			close(db);
		}

		// With no stored settings or on failure, both values default to "2".
		if (result == null) {
			result = new String[2];
			result[0] = "2";
			result[1] = "2";
		}
		return result;
	}

	/** Releases a store that a failed read or write left open. */
	private static void close(RecordStore db) {
		try {
			if (db != null) {
				db.closeRecordStore();
			}
		} catch (Exception ex) {
		}
	}
}
