/*
 * Checks that UserRecord.toString renders its fields as one JSON object whose keys match the field
 * names.
 */
package app.auth.store;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

public class UserRecordTest {
    @Test
    public void toStringGivesTheRecordAsJson() {
        UserRecord record = new UserRecord();
        record.failCount = "2";
        record.salt = "c2FsdA==";
        record.uniqueId = "u-1";
        record.userData = "{\"name\":\"kim\"}";
        JsonObject json = JsonParser.parseString(record.toString()).getAsJsonObject();
        assertEquals("2", json.get("failCount").getAsString());
        assertEquals("c2FsdA==", json.get("salt").getAsString());
        assertEquals("u-1", json.get("uniqueId").getAsString());
        // userData stays a JSON string value, not a nested object, so it reads back as the
        // original escaped text.
        assertEquals("{\"name\":\"kim\"}", json.get("userData").getAsString());
    }
}
