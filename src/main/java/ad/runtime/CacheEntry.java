package ad.runtime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

// An ad block from the server, kept in its own record store "ad3" + id (record 1)
final class CacheEntry {

	/**
	 * Stores are named "ad3" + id, and loadAll picks them up by this prefix. Changing it leaves
	 * the old stores unread.
	 */
	private static final String STORE_PREFIX = "ad" + 3;
	/**
	 * The first byte of every record. A record starting with any other byte fails read, and open
	 * then deletes its store.
	 */
	private static final byte LAYOUT_VERSION = 1;

	public long id;
	public int mode;
	public long expiry;       // time in ms after which the block is not shown
	public int count;         // showings left, -1 = no limit
	public int score;         // the block with the highest score is shown
	public int views;         // showings since the last report to the server
	public int reported;      // links followed from the block since the last report
	public String extra;
	public String body;       // screen markup (see ResultScreen)

	private boolean used;     // shown through at least once
	private boolean ready;    // on screen: the next setUsed(true) counts this showing
	private String storeName; // null when the store could not be read

	CacheEntry() {
		this.id = -1L;
		this.count = 0;
		this.expiry = 0L;
		this.extra = "";
		this.body = "";
	}

	// true: the user went on from the block; a showing that was pending counts as a view
	public final void setUsed(boolean used) {
		// Only a showing marked by setReady(true) counts, so repeated calls count one view per
		// showing. Example: ready, count 3, views 0 → count 2, views 1, ready false; a second call
		// changes only used.
		if (used && this.ready) {
			this.views++;
			// Neither -1 (no limit) nor 0 is decremented.
			if (this.count > 0) {
				this.count--;
			}
			this.ready = false;
		}
		this.used = used;
		// Every change is written at once. Once the entry is spent, save deletes its store
		// instead.
		save();
	}

	// true while the block is on screen, waiting for the user to go on
	public final void setReady(boolean ready) {
		this.ready = ready;
		save();
	}

	// A link of the block was followed
	final void addClick() {
		this.reported++;
		save();
	}

	// The stored entries: every record store whose name starts with "ad3"
	public static Vector loadAll() {
		Vector entries = new Vector();
		String[] names = RecordStore.listRecordStores();
		if (names != null) {
			for (int i = 0; i < names.length; i++) {
				if (names[i].startsWith(STORE_PREFIX)) {
					CacheEntry entry = open(names[i]);
					// open leaves storeName null for a store it could not read, so such entries
					// are left out.
					if (entry.storeName != null) {
						entries.addElement(entry);
					}
				}
			}
		}
		return entries;
	}

	// Reads the entry kept in the named store; a store that cannot be read is dropped
	// and an entry that is never shown (count 0, expired) comes back
	public static CacheEntry open(String name) {
		CacheEntry entry = new CacheEntry();
		try {
			entry.read(AdRuntime.readRecord(name));
			// Set only after the whole record was read, so a failed read leaves storeName null.
			entry.storeName = name;
		} catch (Exception e) {
			// count 0 and expiry 0 mean the returned entry is never shown.
			entry.count = 0;
			entry.expiry = 0L;
			entry.extra = "";
			entry.body = "";
			try {
				RecordStore.deleteRecordStore(name);
			} catch (Exception ignore) {
			}
		}
		return entry;
	}

	private void read(byte[] data) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		if (in.readByte() != LAYOUT_VERSION) {
			throw new IOException("layout");
		}
		this.id = in.readLong();
		this.mode = in.readInt();
		this.expiry = in.readLong();
		this.count = in.readInt();
		this.score = in.readInt();
		this.views = in.readInt();
		this.reported = in.readInt();
		this.used = in.readBoolean();
		this.ready = in.readBoolean();
		this.extra = in.readUTF();
		byte[] bodyBytes = new byte[in.readInt()];
		in.readFully(bodyBytes);
		this.body = new String(bodyBytes, "UTF-8");
		in.close();
	}

	private byte[] write() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// read reads the fields in exactly this order. A change to the layout needs a new
		// LAYOUT_VERSION.
		out.writeByte(LAYOUT_VERSION);
		out.writeLong(this.id);
		out.writeInt(this.mode);
		out.writeLong(this.expiry);
		out.writeInt(this.count);
		out.writeInt(this.score);
		out.writeInt(this.views);
		out.writeInt(this.reported);
		out.writeBoolean(this.used);
		out.writeBoolean(this.ready);
		out.writeUTF(this.extra == null ? "" : this.extra);
		// The body gets its own int length because writeUTF cannot encode more than 65535 bytes.
		byte[] bodyBytes = (this.body == null ? "" : this.body).getBytes("UTF-8");
		out.writeInt(bodyBytes.length);
		out.write(bodyBytes);
		out.close();
		return bytes.toByteArray();
	}

	// An entry that can no longer be shown and has nothing left to report is dropped
	private boolean isSpent() {
		// A pending showing (ready) keeps the entry, so a later setUsed(true) can still count it.
		return (this.count == 0 || this.expiry <= System.currentTimeMillis()) && this.views == 0 && this.reported == 0 && !this.ready;
	}

	// Deletes the image stores ("image3" + number) that the I items of the body name
	void deleteImages() {
		Tokenizer items = new Tokenizer(this.body, ';');
		String item;
		while ((item = items.nextToken()) != null) {
			Tokenizer fields = new Tokenizer(item, ':');
			if (!"I".equals(fields.nextToken())) {
				continue;
			}
			// Skips the align field; the third field is the image number.
			fields.nextToken();
			try {
				int image = Integer.parseInt(fields.nextToken());
				// A resource path fails parseInt, and that item is skipped.
				RecordStore.deleteRecordStore(("image" + 3).concat(String.valueOf(image)));
			} catch (Exception ignore) {
			}
		}
	}

	// Writes the entry to record 1 of "ad3" + id, or deletes the store when the entry is spent
	private void save() {
		String name = STORE_PREFIX.concat(String.valueOf(this.id));
		if (isSpent()) {
			try {
				RecordStore.deleteRecordStore(name);
			} catch (Exception ignore) {
			}
			// storeName is cleared below, so the images of an entry are deleted only once.
			if (this.storeName != null) {
				deleteImages();
			}
			this.storeName = null;
			return;
		}
		try {
			// A failed write leaves storeName as it was.
			AdRuntime.writeRecord(write(), name);
			this.storeName = name;
		} catch (IOException ignore) {
		}
	}
}
