/*
 * Static helpers around the MIDP record store and classpath resources, plus big-endian int
 * packing. Each record call opens the named store, creating it if it is absent, does one operation
 * and closes it again, so no store handle outlives a call. Failures are caught: writes then do
 * nothing, and readRecord returns null.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.rms.RecordStore;

/**
 * Record stores and resource streams.
 */
public final class ByteUtil
{
    public static boolean exists(String store)
    {
        // listRecordStores returns null when the suite has no stores yet, which is why the loop
        // condition checks for null.
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++)
            if (names[i].equals(store))
                return true;
        return false;
    }

    public static void createRecord(String store)
    {
        try
        {
            RecordStore.openRecordStore(store, true).closeRecordStore();
        }
        catch (Exception e) {}
    }

    /**
     * Adds data as the next record of the store.
     */
    public static void writeRecord(String store, byte[] data)
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore(store, true);
            // addRecord hands out the next record id, and the first record of a new store gets id
            // 1.
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        }
        catch (Exception e) {}
    }

    /**
     * Replaces record id of the store with data.
     */
    public static void writeRecord(String store, int id, byte[] data)
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore(store, true);
            // setRecord throws on an id the store doesn't hold; the catch drops it and the store
            // stays unchanged.
            rs.setRecord(id, data, 0, data.length);
            rs.closeRecordStore();
        }
        catch (Exception e) {}
    }

    public static byte[] readRecord(String store, int id)
    {
        try
        {
            // Because the store is opened with create set, reading a missing store creates it
            // empty; getRecord then throws and null comes back.
            RecordStore rs = RecordStore.openRecordStore(store, true);
            byte[] data = rs.getRecord(id);
            rs.closeRecordStore();
            return data;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public static InputStream resourceStream(String path)
    {
        return ByteUtil.class.getResourceAsStream(path);
    }

    public static DataInputStream openResource(String path)
    {
        return new DataInputStream(resourceStream(path));
    }

    /**
     * Big-endian int of four bytes, the inverse of intToBytes.
     */
    public static int bytesToInt(byte b0, byte b1, byte b2, byte b3)
    {
        // b0 needs no mask because the shift by 24 pushes its sign bits out; the other bytes are
        // masked so their sign extension can't overwrite the higher bytes. For example, FF FF FF
        // FE gives -2.
        return (b0 << 24) | ((b1 & 0xff) << 16) | ((b2 & 0xff) << 8) | (b3 & 0xff);
    }

    public static byte[] intToBytes(int v)
    {
        // Each cast keeps the low eight bits of its shift, so 258 becomes 0, 0, 1, 2.
        return new byte[] {
                (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v
        };
    }
}
