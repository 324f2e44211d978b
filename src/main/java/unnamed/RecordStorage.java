/*
 * Stores and reads back one byte array per named RMS record store, always using the record whose
 * id equals the store's record count. saveRecord adds a first record or overwrites that one and
 * closes the given stream, while loadRecord returns a DataInputStream over it, or null when the
 * store was empty or any exception occurred.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStorage {
    public static void saveRecord(String recordStoreName,
            ByteArrayOutputStream baos) {
        RecordStore rs = null;
        try {
            byte[] buf = baos.toByteArray();
            rs = RecordStore.openRecordStore(recordStoreName, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(buf, 0, buf.length);
            } else {
                // RMS record ids start at 1, so while ids run 1 to n, the count is the id of the
                // last record.
                rs.setRecord(rs.getNumRecords(), buf, 0, buf.length);
            }
        } catch (RecordStoreException e) {
        } finally {
            try {
                baos.close();
            } catch (IOException e) {
            }
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
        }
    }

    public static DataInputStream loadRecord(String recordStoreName) {
        DataInputStream dis = null;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(recordStoreName, true);
            if (rs.getNumRecords() == 0) {
                // An empty store gets a zero-length record and the method returns null, so a later
                // save overwrites record 1 instead of adding a second record.
                rs.addRecord(null, 0, 0);
            } else {
                byte[] buf = rs.getRecord(rs.getNumRecords());
                dis = new DataInputStream(new ByteArrayInputStream(buf));
            }
        } catch (Exception e) {
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
        }
        return dis;
    }
}
