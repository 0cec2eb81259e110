/*
 * Saves and restores a table of DataRequest objects keyed by city id, using record 1 of the
 * "WeatherDB" record store. The record holds an int count followed by three UTF strings per entry:
 * city id, label and url. load and save print any exception instead of throwing it, and load then
 * returns null. On a device with no stored records, load must run before save: readStore creates
 * the store and a blank first record, while writeStore opens without creating and overwrites
 * record 1.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class WeatherStore {

    private static WeatherStore instance = null;

    private WeatherStore() { }

    public static WeatherStore getInstance() {
        if (instance == null) {
            instance = new WeatherStore();
        }
        return instance;
    }

    public final Hashtable load() {
        try {
            return readStore();
        } catch (Exception e) {
            System.out.println("Ongelma kannan lataamisessa " + e);
        }
        return null;
    }

    public final void save(Hashtable h) {
        try {
            writeStore(h);
        } catch (Exception e) {
            System.out.println("Ongelma kannan tallettamisessa " + e);
        }
    }

    private static Hashtable readStore() throws IOException, RecordStoreException {
        Hashtable h = new Hashtable();
        RecordStore store = null;
        ByteArrayInputStream bin = null;
        DataInputStream din = null;

        try {
            store = RecordStore.openRecordStore("WeatherDB", true);

            // A new store gets an empty placeholder record so that record id 1 exists for later
            // setRecord calls.
            if ( store.getNumRecords() == 0 ) {
                store.addRecord(null, 0, 0);
            } else {
                byte[] data = null;
                // The empty placeholder record has no data, so getRecord returns null and an empty
                // table is returned.
                if ((data = store.getRecord(1)) != null) {
                    bin = new ByteArrayInputStream(data);
                    din = new DataInputStream(bin);
                    int count = din.readInt();
                    while (count-- > 0) {
                        String city_id = din.readUTF();
                        String label = din.readUTF();
                        String url = din.readUTF();
                        DataRequest r = new DataRequest(city_id, label, url);
                        // The city id read from storage is both the table key and the request's
                        // id, which matches what writeStore writes.
                        h.put(city_id, r);
                    }
                }
            }
        } finally {
            // Close failures are swallowed so they cannot replace an exception already leaving the
            // try block.
            if (din != null) {
                try {
                    din.close();
                } catch (Exception e) {
                }
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
        return h;
    }

    private static void writeStore(Hashtable h) throws IOException, RecordStoreException {
        RecordStore store = null;
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);
        try {
            dout.writeInt(h.size());
            for (Enumeration e = h.keys(); e.hasMoreElements();) {
                String key = (String) e.nextElement();
                DataRequest r = (DataRequest) h.get(key);
                // The table key is written, not a field of the request. Keys must be Strings,
                // values must be DataRequests, and a null label or url makes writeUTF throw
                // NullPointerException.
                dout.writeUTF(key);
                dout.writeUTF(r.label);
                dout.writeUTF(r.url);
            }
            byte[] data = bout.toByteArray();
            // The store is opened without create, so it throws RecordStoreException if readStore
            // has never created it.
            store = RecordStore.openRecordStore("WeatherDB", false);
            store.setRecord(1, data, 0, data.length);
        } finally {
            try {
                dout.close();
            } catch (Exception e) {
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }
}
