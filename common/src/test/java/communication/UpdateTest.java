/*
 * Calls the agent's message handlers in this JVM through Wire, then checks the static fields of
 * common_2 and files under one shared run folder. It covers the update list (9) with the answer on
 * 26, chunked downloads (82, then 64), and the agent init (99) that resets the state file.
 */
package communication;

import static common.common_2.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.codec.TextCodec;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Update check (9, 26), file download (82, 64) and agent init (99). */
class UpdateTest
{
    @TempDir
    static Path dir;
    static Wire w;

    @BeforeAll
    static void setUp() throws Exception
    {
        w = new Wire(dir);
    }

    @Test
    void updateCheckListsChangedFilesButNotTheRunningOnes() throws Exception
    {
        // The same digest is sent for every entry. The list the agent keeps drops same.txt but
        // keeps changed.txt, whose content differs, and missing.txt, which is not on disk.
        String abc = "900150983cd24fb0d6963f7d28e17f72";
        w.write("same.txt", "abc");
        w.write("changed.txt", "abcd");
        w.write("WShield-srv.exe", "1");
        // WShield-srv.exe is left out although its digest 0 differs, as a running file.
        w.in(9, "VERSION=2.1<<</same.txt>>>/u/same.txt>>>" + abc + "<<</changed.txt>>>/u/changed.txt>>>" + abc
                + "<<</missing.txt>>>/u/missing.txt>>>" + abc + "<<</WShield-srv.exe>>>/u/WShield-srv.exe>>>0<<<");
        w.sync();
        assertEquals(1, UPDATE_INIT_STATUS);
        assertEquals("2.1", NEW_VERSION);
        String list = "/changed.txt>>>/u/changed.txt>>>" + abc + "<<</missing.txt>>>/u/missing.txt>>>" + abc + "<<<";
        assertEquals(list, UPDATE_FILELIST);
        // a second list while one is pending is left alone
        w.in(9, "VERSION=2.2<<</same.txt>>>/u/same.txt>>>0<<<");
        // 26 moves UPDATE_INIT_STATUS from 1 to 2, while the 2.2 list sent when 2.1 was pending
        // changes nothing.
        w.in(26, "");
        w.sync();
        assertEquals(list, UPDATE_FILELIST);
        assertEquals(2, UPDATE_INIT_STATUS);
    }

    @Test
    void downloadChunksAreJoinedAndRecorded() throws Exception
    {
        UPDATE_LOCAL_PATH = "/lib/new.so";
        DOWNLOAD_COMP = false;
        // Chunks {1,2,3} and {4,5} are joined in arrival order into five bytes.
        w.in(82, new byte[] {1, 2, 3});
        w.in(82, new byte[] {4, 5});
        w.in(64, "");
        w.sync();
        assertTrue(DOWNLOAD_COMP);
        assertFalse(w.exists("update/temp"));
        // minfo reads target>>>stored file>>><<<, so the split gives three parts.
        String[] info = w.read("update/minfo").split(">>>");
        assertEquals("/lib/new.so", info[0]);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, Files.readAllBytes(Path.of(info[1])));
        assertEquals("<<<", info[2]);
    }

    @Test
    void agentInitResetsStateThatStillDecodes() throws Exception
    {
        // Fields 2 to 4 start as T, S and 5, so each reset is visible.
        w.write("data/wshield_u", TextCodec.encode("U1>>>2.0>>>T>>>S>>>5>>>0>>>0>>>END>>>>>>>>>>>>>>>>>>>>>127.0.0.1:10600>>>"));
        w.write("data/rnre.1", "1");
        w.in(99, "");
        assertTrue(w.await("data/wshield_c", true));
        String[] state = TextCodec.decode(w.read("data/wshield_u")).split(">>>");
        // After init, field 2 is F, 3 is R and 4 is 0, while the UID, version, END and server are
        // kept.
        assertEquals("U1 2.0 F R 0 END", String.join(" ", state[0], state[1], state[2], state[3], state[4], state[7]));
        assertEquals("127.0.0.1:10600", state[14]);
        assertEquals("HSPONL4S", w.read("data/wshield_c"));
        assertFalse(w.exists("data/rnre.1"));
    }
}
