/*
 * Runs a period scan end to end. The agent starts with field 2 already T and gets a one-minute
 * policy, then lists and uploads the site. It is then told of a path that no longer exists and
 * must report it as deleted. The server side answers each request in the order the agent asks.
 */
package communication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class PeriodScanFlowTest extends Flow
{
    @Test
    @Timeout(400)
    void periodScanUploadsRescanAndReportsDeletedFiles() throws Exception
    {
        start("T");
        expect(0x1a, "", 30);
        send(26, "");
        send(6, policy("RE", 1, site.toString()));

        // one minute after the start
        expect(0x39, "CHECK_period_init__", 150);
        String list = expect(0x50, "period_0>>>", 30).text();
        assertTrue(list.contains(site + "/www/index.php>>>22>>>") && list.contains(">>>NON>>>P>>>N>>>"), list);
        expect(0x14, "FILE_COUNT_INFO#@#2#@#1#@#", 30);
        expect(0x39, "CHECK_upload_period_list__", 60);
        send(57, "upload_period");
        expect(0x44, "GET_FILE_LIST", 60);
        // 0x44 is 68, so the file list answer goes back on the same category, and 69 follows it.
        send(68, site + "/www/index.php>>>");
        send(69, "");

        String names = "";
        for (int i = 0; i < 2; i++)
        {
            // Only each body's first line is kept, and both names are checked with contains, so
            // either upload may come first; \r?\n splits on LF or CRLF.
            names += expect(0x46, "", 60).text().split("\r?\n")[0];
            send(71, "");
        }
        assertTrue(names.contains("period_0>>>period>>>") && names.contains("period_result>>>period>>>"), names);

        expect(0x39, "CHECK_pe_anly2_comp__", 60);
        String old = site + "/www/old.php";
        // old.php was never written to the site, so of the two paths only it comes back in the
        // 0x04 report, with five zero fields and the <<< end mark, and state field 4 drops to 0.
        send(106, site + "/www/index.php>>>" + old + ">>>");
        send(107, "");
        assertEquals(old + ">>>0>>>0>>>0>>>0>>>0>>><<<", expect(0x04, "", 60).text());
        assertEquals("0", state(4));
    }
}
