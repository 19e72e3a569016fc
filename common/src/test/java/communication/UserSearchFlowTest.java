/*
 * Runs one agent through three searches back to back with the Flow helpers: one that finishes
 * normally, one cut short with SID1, and one begun with SID2. Each stop or start must be confirmed
 * by a SUCCESS answer that carries its id.
 */
package communication;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class UserSearchFlowTest extends Flow
{
    @Test
    @Timeout(400)
    void userSearchItsForcedEndAndForcedStart() throws Exception
    {
        start("T");
        expect(0x1a, "", 30);
        // Category 26 is 0x1a, so this replies with the same category that was just expected.
        send(26, "");
        send(6, policy("RE", 60, site.toString()));

        send(65, "");
        expect(0x39, "CHECK_period_init__", 60);
        expect(0x50, "period_0>>>", 30);
        expect(0x14, "FILE_COUNT_INFO#@#2#@#1#@#", 30);
        send(66, "");
        expect(66, "__COMPLETE__", 30);

        // a second search, ended by the console
        send(65, "");
        seen.clear();
        expect(0x36, "", 30);
        send(31, "SID1;");
        expect(42, "SID1;SUCCESS", 60);
        // state(2) must still hold the same value that was passed to start.
        assertEquals("T", state(2));

        // a search started by the console, once the forced end is through
        seen.clear();
        expect(0x36, "", 30);
        seen.clear();
        send(47, "SID2;");
        expect(42, "SID2;SUCCESS", 60);
        expect(0x50, "period_0>>>", 60);
    }
}
