/*
 * Drives the agent through its first scan over a loopback socket, answering each prompt in the
 * order the agent asks: the check messages, the exchange on category 26, the policy, the file
 * list, the upload list and the completion check. Each expect waits for one message and each send
 * answers it, so the steps must stay in this order. At the end the state file must read T in field
 * 2 and the scan folders must be gone.
 */
package communication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class FirstScanFlowTest extends Flow
{
    @Test
    @Timeout(300)
    void firstScanUploadsListsCountsAndFiles() throws Exception
    {
        start(null);
        // 0x39 is 57, so each check message is answered on the same category.
        expect(0x39, "CHECK_cleanup__", 30);
        send(6, policy("RE", 60, site.toString()));
        send(57, "clean_comp");
        expect(0x1a, "", 30);
        send(26, "");

        // 22 is the length of index.php's text, <?php echo 'index'; ?>, as written by Flow.start.
        String list = expect(0x50, "init_type_0>>>", 90).text();
        assertTrue(list.contains(site + "/www/index.php>>>22>>>") && list.contains(site + "/www/lib.php>>>"), list);
        expect(0x14, "FILE_COUNT_INFO#@#2#@#1#@#", 30);
        // the step written in between keeps the layout: the server list stays at [14]
        assertEquals("2", state(4));
        assertEquals("127.0.0.1:" + server.getLocalPort(), state(14));
        expect(0x39, "CHECK_upload_list__", 60);
        send(57, "upload_list");

        String meta = expect(0x46, "init_type_0>>>init>>>", 60).text();
        assertTrue(meta.contains(site + "/www/lib.php>>>"));
        assertEquals(site + "/www/index.php>>><?php echo 'index'; ?>", expect(0x4a, site + "/www/index.php", 10).text());
        send(71, "");
        expect(0x39, "CHECK_pe_anly_comp__", 60);
        send(57, "initcomplete");
        // Polls for up to 100 × 100 ms, 10 s, while field 2 still reads F.
        for (int i = 0; i < 100 && state(2).equals("F"); i++)
        {
            Thread.sleep(100);
        }
        assertEquals("T", state(2));
        assertFalse(Files.exists(run.resolve("data/scan/init_type_0")));
        assertFalse(Files.exists(run.resolve("data/scan_b/data2")));
    }
}
