/*
 * Exercises the UAF registration store on the host: inserting records, finding them by user and
 * AAID or by unique id, counting failures and uses, and deleting. The store is one shared instance
 * from getInstance, and every call takes the writable database handle obtained once.
 */
package app.auth.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import crypto.CryptoHelper;
import host.HostTest;

/** Lookups and counters of the UAF registration store. */
public class UafDatabaseTest extends HostTest {
    /**
     * Both counters start as cryptValue output under the PINCODE label, so the update calls below
     * must pass the same label to read and rewrite them.
     */
    private static AuthRecord record(String uid, String user, String aaId) throws Exception {
        AuthRecord record = new AuthRecord();
        record.uniqueId = uid;
        record.userName = user;
        record.aaId = aaId;
        record.failCount = CryptoHelper.cryptValue(1, "PINCODE", "0");
        record.count = CryptoHelper.cryptValue(1, "PINCODE", "0");
        return record;
    }

    @Test
    public void recordsAreFoundByUserAndAaidAndCountersKept() throws Exception {
        UafDatabase store = UafDatabase.getInstance(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = store.getWritableDatabase();
        store.insertRecord(db, record("u1", "Ida", "0042#0204"));
        store.insertRecord(db, record("u2", "ida", "0042#0201"));
        store.insertRecord(db, record("u3", "jay", "0042#0204"));
        // A second record reusing unique id u1 is refused with false, even though its user name
        // differs.
        assertFalse(store.insertRecord(db, record("u1", "carol", "0042#0204")));

        // User names match without regard to case: IDA finds the record stored as Ida. The AAID
        // then picks u1 over u2, which shares the name.
        assertEquals("u1", UafDatabase.findByUsernameAndAaId(db, "IDA", "0042#0204").uniqueId);
        // No match yields an empty string from getUniqueId, not null.
        assertEquals("", store.getUniqueId(db, "ida", "0042#0203"));
        assertEquals("jay", UafDatabase.findByUniqueId(db, "u3").userName);

        // The fail counter rises by one per failure, 1 then 2. Passing true resets it to 0, and
        // the next failure starts again at 1.
        assertEquals(1, store.updateFailCount(db, "ida", "0042#0204", "PINCODE", false));
        assertEquals(2, store.updateFailCount(db, "ida", "0042#0204", "PINCODE", false));
        assertEquals(0, store.updateFailCount(db, "ida", "0042#0204", "PINCODE", true));
        assertEquals(1, store.updateFailCount(db, "ida", "0042#0204", "PINCODE", false));
        // The use counter is kept apart from the fail counter, so it starts at 1 even after the
        // fail counter's changes.
        assertEquals(1, store.updateCount(db, "ida", "0042#0204", "PINCODE", false));
        assertEquals(2, store.updateCount(db, "ida", "0042#0204", "PINCODE", false));

        // Deletion removes only the record matching both user and AAID, again ignoring case, so u2
        // (another AAID) and u3 (another user) survive.
        UafDatabase.deleteByUsernameAndAaId(db, "ida", "0042#0204");
        assertNull(UafDatabase.findByUniqueId(db, "u1"));
        assertEquals("u2", store.getUniqueId(db, "ida", "0042#0201"));
        assertEquals("u3", store.getUniqueId(db, "jay", "0042#0204"));
    }
}
