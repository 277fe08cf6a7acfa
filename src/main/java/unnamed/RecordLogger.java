/*
 * Filters log messages by a level bit mask, then, depending on static flags, echoes them to a
 * capped in-memory buffer and standard output and saves them as records in the "logging" record
 * store. Each record is an 8-byte big-endian timestamp, a 4-byte length and the message bytes,
 * built in a buffer that grows as needed. showLog reads the stored records newest first, using
 * this class as the comparator, deletes the store, then shows the text on a form whose EXIT
 * command ends the MIDlet. The flags are shared by all callers, and the logging methods
 * synchronize on the class.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class RecordLogger implements CommandListener, RecordComparator {

	public static boolean viewing = false;
	public static StringBuffer memoryLog = new StringBuffer();
	public static boolean persist = false;
	public static boolean echo = false;
	/**
	 * A message is kept only if its level shares a bit with this mask, so with the default 1 only
	 * odd levels pass, including the level 1 that log uses.
	 */
	public static int levelMask = 1;

	private static final Command backCommand = new Command("BACK", Command.BACK,
			1);

	private static final Command exitCommand = new Command("EXIT",
			Command.EXIT, 1);

	private Display display;
	private MIDlet midlet;
	private Displayable previous;

	public static boolean showLog(Display display, MIDlet midlet) {
		// hasRecords opens the store with create set, so a missing store is created empty and this
		// returns false.
		if (!hasRecords()) {
			return false;
		}
		viewing = true;
		StringBuffer buffer = new StringBuffer();
		RecordStore store = null;

		try {
			store = RecordStore.openRecordStore("logging", true);

			if (store.getNumRecords() > 0) {
				// Because this class is the comparator, records come back newest first.
				RecordEnumeration enumeration = store
						.enumerateRecords(null, new RecordLogger(null, null),
								true);

				while (enumeration.hasNextElement()) {
					byte[] rec = enumeration.nextRecord();

					long timestamp = readLong(rec, 0);
					String message = readString(rec, 8);
					buffer.append(timestamp);
					buffer.append(" ");
					buffer.append(message);
					buffer.append("\n");
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			buffer.append("ERROR: " + e.getMessage() + "\n");
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception e) {
				e.printStackTrace();
				buffer.append("ERROR: " + e.getMessage() + "\n");
			}
		}

		// The store is deleted even if reading failed, so each stored log is shown at most once.
		clearStore();

		// No back button is offered, so the form's only command is EXIT.
		new RecordLogger(display, midlet).showForm(buffer, false);

		return true;
	}

	private static void clearStore() {
		try {
			RecordStore.deleteRecordStore("logging");
		} catch (RecordStoreNotFoundException e) {
			// Ignored. Just doesn't exist yet.
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * Ids added by logDetailed while this class is loaded, newest at index 0, used to cap the
	 * store at 200 records.
	 */
	private static Vector recordIds = new Vector();

	private static boolean hasRecords() {
		RecordStore store = null;
		boolean has = false;

		try {
			store = RecordStore.openRecordStore("logging", true);

			has = store.getNumRecords() > 0;
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException(e.getMessage());
			}
		}

		return has;
	}

	public static synchronized void log(String message) {
		logDetailed(1, message, null);
		return;
	}

	public static synchronized void logAtLevel(int level, String message) {
		logDetailed(level, message, null);
		return;
	}

	public static synchronized void logDetailed(int level, String message,
			Object object) {
		// For example, level 2 with mask 1 gives 2 & 1 = 0 and is dropped, while level 3 passes.
		if ((level & levelMask) == 0) {
			return;
		}

		// toString is called only when some output is enabled.
		if (object != null && (echo || persist)) {
			message = message + ": " + object.toString();
		}

		if (echo) {
			// Entries are put at the front, so cutting the length to 4000 characters drops the
			// oldest text.
			memoryLog.insert(0, System.currentTimeMillis() + " " + message
					+ "\n");

			if (memoryLog.length() > 4000) {
				memoryLog.setLength(4000);
			}

			System.out.println(message);
		}

		if (persist) {
			RecordStore store = null;

			try {
				store = RecordStore.openRecordStore("logging", true);
				// A one-slot array lets ensureCapacity swap in a larger buffer. For example, a
				// 200-byte message needs 8 + 4 + 200 = 212 bytes, so at offset 12 the buffer grows
				// from 128 to 424.
				byte[][] parray = new byte[][] { new byte[128] };
				int offset = 0;
				offset += writeLong(System.currentTimeMillis(), parray, offset);
				offset += writeString(message, parray, offset);
				// Only the offset bytes actually written are stored, not the spare room in the
				// buffer.
				int recordId = store.addRecord(parray[0], 0, offset);
				recordIds.insertElementAt(new Integer(recordId), 0);

				// Ids past index 199 are the oldest, and their records are deleted.
				while (recordIds.size() > 200) {
					Integer id = (Integer) recordIds.elementAt(200);
					recordIds.removeElementAt(200);
					store.deleteRecord(id.intValue());
				}
			} catch (Exception e) {
				// Failures are only printed, so the caller never sees a failed write.
				e.printStackTrace();
			} finally {
				try {
					if (store != null) {
						store.closeRecordStore();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * showLog builds one with nulls just to use it as a comparator, and another with the display
	 * and MIDlet to show the form.
	 */
	private RecordLogger(Display display, MIDlet midlet) {
		this.display = display;
		this.midlet = midlet;
	}

	private void showForm(StringBuffer message, boolean hasBackButton) {
		Form form = new Form("Log");
		form.append(message.toString());

		if (hasBackButton) {
			previous = display.getCurrent();
			form.addCommand(backCommand);
		} else {
			form.addCommand(exitCommand);
		}

		form.setCommandListener(this);
		display.setCurrent(form);

		return;
	}

	public synchronized void commandAction(Command command, Displayable d) {
		if (command == exitCommand) {
			if (midlet != null) {
				midlet.notifyDestroyed();
			}
		} else if (command == backCommand) {
			if (previous != null) {
				display.setCurrent(previous);
			}
		}

		return;
	}

	/**
	 * Returning FOLLOWS when rec1 is older puts larger timestamps first.
	 */
	public int compare(byte[] rec1, byte[] rec2) {
		long time1 = readLong(rec1, 0);
		long time2 = readLong(rec2, 0);

		if (time1 < time2) {
			return RecordComparator.FOLLOWS;
		} else if (time1 == time2) {
			return RecordComparator.EQUIVALENT;
		} else {
			return RecordComparator.PRECEDES;
		}
	}

	/**
	 * Big-endian: masking each byte with 0xFF stops sign extension before the shift.
	 */
	private static int readInt(byte[] rec, int offset) {
		return (rec[offset++] & 0xFF) << 24 | (rec[offset++] & 0xFF) << 16
				| (rec[offset++] & 0xFF) << 8 | (rec[offset++] & 0xFF) << 0;
	}

	private static int writeInt(int value, byte[][] parray, int offset) {
		ensureCapacity(parray, offset, 4);
		parray[0][offset++] = (byte) ((value >>> 24) & 0xFF);
		parray[0][offset++] = (byte) ((value >>> 16) & 0xFF);
		parray[0][offset++] = (byte) ((value >>> 8) & 0xFF);
		parray[0][offset] = (byte) ((value >>> 0) & 0xFF);
		return 4;
	}

	private static String readString(byte[] rec, int offset) {
		int len = readInt(rec, offset);

		// Decodes with the default encoding, the same one getBytes uses in writeString.
		return new String(rec, offset + 4, len);
	}

	private static int writeString(String string, byte[][] parray, int offset) {
		byte[] bytes = string.getBytes();
		offset += writeInt(bytes.length, parray, offset);
		ensureCapacity(parray, offset, bytes.length);

		for (int i = 0; i < bytes.length; i++) {
			parray[0][offset++] = bytes[i];
		}

		// Returns the byte count so callers can add it to their offset.
		return 4 + bytes.length;
	}

	// parray holds a single buffer so it can be replaced by a larger one
	private static void ensureCapacity(byte[][] parray, int offset, int needed) {
		if (parray[0].length < offset + needed) {
			// Doubling the needed size leaves room for later writes.
			byte[] tmp = new byte[(offset + needed) * 2];

			// Only the first offset bytes hold written data and need copying.
			if (offset > 0) {
				System.arraycopy(parray[0], 0, tmp, 0, offset);
			}

			parray[0] = tmp;
		}
	}

	private static long readLong(byte[] rec, int offset) {
		return (long) (rec[offset++] & 0xFF) << 56
				| (long) (rec[offset++] & 0xFF) << 48
				| (long) (rec[offset++] & 0xFF) << 40
				| (long) (rec[offset++] & 0xFF) << 32
				| (long) (rec[offset++] & 0xFF) << 24
				| (long) (rec[offset++] & 0xFF) << 16
				| (long) (rec[offset++] & 0xFF) << 8
				| (long) (rec[offset++] & 0xFF) << 0;
	}

	private static int writeLong(long value, byte[][] parray, int offset) {
		ensureCapacity(parray, offset, 8);
		// No mask is needed here, because the cast to byte keeps only the low 8 bits.
		parray[0][offset++] = (byte) (value >>> 56);
		parray[0][offset++] = (byte) (value >>> 48 & 0xFF);
		parray[0][offset++] = (byte) (value >>> 40 & 0xFF);
		parray[0][offset++] = (byte) (value >>> 32 & 0xFF);
		parray[0][offset++] = (byte) (value >>> 24 & 0xFF);
		parray[0][offset++] = (byte) (value >>> 16 & 0xFF);
		parray[0][offset++] = (byte) (value >>> 8 & 0xFF);
		parray[0][offset++] = (byte) (value >>> 0 & 0xFF);
		return 8;
	}

}
