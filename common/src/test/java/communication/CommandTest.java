/*
 * Feeds server commands through one static Wire on a shared temporary run folder and checks each
 * reply's category and text, along with the files left behind. Since the folder and the reply
 * queue are shared, each test reads the replies to its own commands in order, and each answer call
 * consumes one message.
 */
package communication;

import static common.common_2.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.codec.TextCodec;
import dataprocss1.conf_scan;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server's commands, each answered through the agent's own pipeline and sender. */
class CommandTest
{
    @TempDir
    static Path dir;
    static Wire w;
    static String run;

    @BeforeAll
    static void setUp() throws Exception
    {
        w = new Wire(dir);
        run = w.run.toString();
    }

    void answer(int category, String text) throws Exception
    {
        Wire.Msg msg = w.out();
        assertEquals(category, msg.category());
        assertEquals(text, msg.text());
    }

    @Test
    void installStatusAndAgentStopAndRun() throws Exception
    {
        // Category 5 sets RUN_STATUS_INFO and sends no reply.
        w.in(5, "11111");
        w.in(16, "S");
        answer(19, "S");
        assertEquals(11111, RUN_STATUS_INFO);
        assertEquals(STOP_STATUS, AGENT_RUN_STATUS);
        assertEquals("SIFXZEEAS23HD2==", w.read("data/wshield_s"));
        w.in(16, "R");
        // The run command is also answered with 19 and the text S.
        answer(19, "S");
        assertEquals(0, AGENT_RUN_STATUS);
        assertFalse(w.exists("data/wshield_s"));
    }

    @Test
    void privacyDeletionReportsDeletedAndFailedIds() throws Exception
    {
        w.write("p/a.txt", "private");
        // Deletion reply: the head plus UIDKEY, the deleted id 1, then the failed id 2 for the
        // missing file.
        w.in(98, "PH>>>1<<<" + run + "/p/a.txt>>>2<<<" + run + "/p/missing.txt>>>");
        answer(97, "PHU1>>>1>>>2>>>#@#");
        assertFalse(w.exists("p/a.txt"));
    }

    @Test
    void directoryListing() throws Exception
    {
        w.write("d/b/f", "1");
        w.write("d/a/f", "1");
        w.write("d/y.txt", "1");
        w.write("d/x.txt", "1");
        w.in(97, "REQ>>>7>>>" + run + "/d");
        // Written in reverse order, the entries come back sorted: folders a and b, then after <<<
        // the files x.txt and y.txt.
        answer(97, "REQ#@#7#@#a>>>b>>><<<x.txt>>>y.txt>>>#@#");
        w.in(97, "REQ>>>7>>>root");
        String root = w.out().text();
        // "root" lists the file system root, which includes tmp.
        assertTrue(root.startsWith("REQ#@#7#@#") && root.contains(">>>tmp>>>") && root.endsWith("#@#"), root);
        w.sync();
    }

    @Test
    void quarantineAutomaticAndFromTheConsole() throws Exception
    {
        w.write("q/evil.php", "<?php evil ?>");
        w.in(7, "QH>>>11<<<" + run + "/q/evil.php>>>");
        // Category 7 is answered with 0x08, and the file sits in qrnt as 11_evil.php.
        answer(0x08, "QHU1>>>11>>>NOTHING>>>#@#");
        assertFalse(w.exists("q/evil.php"));
        assertEquals("<?php evil ?>", w.read("qrnt/11_evil.php"));
        w.in(17, "CH>>>12<<<" + run + "/q/gone.php>>>");
        // Category 17 is answered with 0x2a (42); the missing file puts id 12 in the failed list.
        answer(0x2a, "CHU1>>>NOTHING>>>12>>>#@#");
    }

    @Test
    void uploadFolderListsAndDeletions() throws Exception
    {
        w.in(59, "/up1|/up2");
        // SUCC commits the staged list to UPDIR_TARGET and removes its temporary file; FAIL below
        // keeps the previous list.
        w.in(27, "SUCC");
        w.sync();
        assertEquals("/up1|/up2", UPDIR_TARGET);
        assertFalse(w.exists("data/temp_updir_list"));
        w.in(59, "/other");
        w.in(27, "FAIL");
        w.sync();
        assertEquals("/up1|/up2", UPDIR_TARGET);

        w.write("u/a.php", "1");
        w.in(63, "H<<<X<<<5>>>" + run + "/u/a.php<<<6>>>" + run + "/u/none.php");
        // Both ids come before __NOTHING__, although u/none.php does not exist.
        answer(30, "5,6>>>__NOTHING__>>>");
        assertFalse(w.exists("u/a.php"));
        w.write("u/b.php", "1");
        w.in(29, "H2<<<X<<<7>>>" + run + "/u/b.php");
        // Category 29 answers with 42, joining head and id with ";".
        answer(42, "H2;7>>>__NOTHING__>>>");
        assertFalse(w.exists("u/b.php"));
    }

    @Test
    void accessListIsSavedEncoded() throws Exception
    {
        w.in(60, "10.0.0.1|10.0.0.2");
        // Category 58 saves the staged list, encoded, in data/aclist.
        w.in(58, "");
        w.sync();
        assertEquals("10.0.0.1|10.0.0.2", TextCodec.decode(w.read("data/aclist")));
        assertFalse(w.exists("data/temp_access_list"));
    }

    @Test
    void configurationSearchFindsServerConfigs() throws Exception
    {
        w.write("httpd.conf", "Listen 80");
        w.in(44, "SID;");
        Wire.Msg msg = w.out();
        assertEquals(42, msg.category());
        // The reply starts with the request's SID; and ends each found path with <<<.
        assertTrue(msg.text().startsWith("SID;") && msg.text().contains(run + "/httpd.conf<<<"), msg.text());
    }

    @Test
    void logRequestAndRestarts() throws Exception
    {
        w.write("log/agent_t_2026-01-01.log", "line 1\r\nline 2\r\n");
        w.in(24, "agent_t_2026-01-01.log");
        // 0x18 is 24: the log name, >>>, then the file's bytes unchanged; a missing log sends only
        // the name.
        answer(0x18, "agent_t_2026-01-01.log>>>line 1\r\nline 2\r\n");
        w.in(24, "none.log");
        answer(0x18, "none.log>>>");
        w.in(24, "restart");
        w.in(24, "wfr_restart");
        w.sync();
        // The two restart commands leave the fixed contents checked here.
        assertEquals("HSPONL4S", w.read("data/wshield_c"));
        assertEquals("4321", w.read("data/wshield_u2"));
        assertEquals("kkkkkkkkkkkkkkk", w.read("data/kwfrk"));
    }

    @Test
    void protectedConfigurationFilesSentOnceAndAfterAChange() throws Exception
    {
        w.write("conf/site.conf", "abc");
        // Set directly, with a second path that does not exist so it gets an empty hash.
        CONF_LIST = run + "/conf/site.conf<<<" + run + "/conf/missing.conf";
        new conf_scan().conf_main_process();
        // 900150983cd24fb0d6963f7d28e17f72 is the MD5 of "abc".
        answer(0x55, run + "/conf/site.conf>>>900150983cd24fb0d6963f7d28e17f72>>><<<" + run + "/conf/missing.conf>>>>>><<<");
        new conf_scan().conf_main_process();
        // Unchanged files send nothing within 300 ms.
        assertNull(w.poll(300));
        w.write("conf/site.conf", "abcd");
        new conf_scan().conf_main_process();
        // Changing the content to "abcd" sends the list again with the new hash.
        assertTrue(w.out().text().contains("site.conf>>>e2fc714c4727ee9395f324cd2e7f331f>>>"));
    }
}
