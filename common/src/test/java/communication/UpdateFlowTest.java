/*
 * Runs the agent's update paths end to end against Flow's server. It covers an update list with
 * one changed file, the file's download in chunks, the timeout when no file comes, and the
 * download and install of the WFRClient module. requestUpdate carries the exchange up to the
 * agent's request for the file, category 0x40, which is 64, the same number the server sends to
 * end a download.
 */
package communication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class UpdateFlowTest extends Flow
{
    /** The agent's update check, answered with one changed file, up to the agent's request for it. */
    void requestUpdate() throws Exception
    {
        start("T");
        expect(0x1a, "|@|2|@|", 30);
        // With digest field 0, /changed.txt is taken as changed, and its server path
        // /srv/changed.txt is requested next.
        send(9, "VERSION=2.1<<</changed.txt>>>/srv/changed.txt>>>0<<<");
        expect(0x40, "/srv/changed.txt", 30);
    }

    @Test
    @Timeout(120)
    void updateDownloadEndsInARestartRequest() throws Exception
    {
        requestUpdate();
        // Two chunks are joined in order: "new " and "content" give "new content".
        send(82, "new ");
        send(82, "content");
        send(64, "");
        assertTrue(Wire.await(run.resolve("data/wshield_c"), true));
        assertEquals("DB2HSUPD3==", read("data/wshield_c"));
        // minfo holds the version, then after <<< the file entry, whose second >>> field is where
        // the download was stored.
        String[] info = read("update/minfo").split("<<<");
        assertEquals("2.1", info[0]);
        assertEquals("/changed.txt", info[1].split(">>>")[0]);
        assertEquals("new content", Files.readString(Path.of(info[1].split(">>>")[1])));
        // wshield_u2 receives the pid of the agent process.
        assertEquals(String.valueOf(agent.pid()), read("data/wshield_u2"));
    }

    @Test
    @Timeout(180)
    void updateThatNeverArrivesTimesOutAndTheRoundsGoOn() throws Exception
    {
        requestUpdate();
        // no file comes: the wait ends, and the round goes on to the module check
        expect(0x4b, "UIDE#@#", 120);
        assertFalse(Files.exists(run.resolve("data/wshield_c")));
    }

    @Test
    @Timeout(180)
    void wfrModuleUpdateIsDownloadedInstalledAndReported() throws Exception
    {
        start("T");
        expect(0x1a, "", 30);
        send(26, "");
        // The empty field after UIDE is the module digest before WFRClient exists.
        expect(0x4b, "UIDE#@##@#2#@#", 60);
        send(75, "/WFRClient>>>/srv/WFRClient");
        expect(0x40, "/srv/WFRClient", 60);
        send(82, "wfr-binary");
        send(64, "");
        // the module takes its stop flag
        assertTrue(Wire.await(run.resolve("data/kwfrk"), true));
        // Deleting the flag, as the module would when it stops, lets the install go on.
        Files.delete(run.resolve("data/kwfrk"));
        assertTrue(Wire.await(run.resolve("wmon/WFRClient"), true));
        // The next report must carry the lowercase hex MD5 of the installed bytes.
        String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest("wfr-binary".getBytes(StandardCharsets.UTF_8)));
        expect(0x4b, "UIDE#@#" + md5 + "#@#2#@#", 60);
        assertEquals("wfr-binary", read("wmon/WFRClient"));
    }
}
