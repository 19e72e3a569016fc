/*
 * Drives a started agent through Flow's simulated server in three situations. An upload name left
 * in scan_b/data2 before the start is resent and then cleared. The flows pause while the agent is
 * stopped and resume on run. Integrity rounds are skipped while a busy process, recorded in
 * wshield_t2, is above the policy's CPU limit.
 */
package communication;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** What the flows rest on: an upload cut by a restart, the agent stopped, the CPU over its limit. */
class BranchFlowTest extends Flow
{
    @Test
    @Timeout(180)
    void restartInTheMiddleOfAnUploadAndAStoppedAgent() throws Exception
    {
        // data2 written before the start marks an upload of init_type_0 that was cut off.
        Path data2 = dir.toRealPath().resolve("run/data/scan_b/data2");
        write(data2, "init_type_0>>>");
        start("T");
        expect(0x1a, "", 30);
        send(26, "");
        // Each reply repeats the category it answers: 0x1a is 26 and 0x47 is 71.
        expect(0x47, "init_type_0", 30);
        send(71, "");
        assertTrue(Wire.await(data2, false));

        send(16, "S");
        expect(19, "S", 30);
        // After 10 s, no 0x36 may come in the next 12 s while the agent is stopped.
        Thread.sleep(10000);
        assertFalse(comes(0x36, 12), "the flows pause while the agent is stopped");
        send(16, "R");
        expect(0x36, "", 20);
    }

    @Test
    @Timeout(180)
    void cpuOverTheLimitSkipsTheRounds() throws Exception
    {
        // A shell busy loop keeps one core fully in use.
        Process busy = new ProcessBuilder("sh", "-c", "while :; do :; done").start();
        try
        {
            // The busy process's pid goes into wshield_t2 before the agent starts.
            write(dir.toRealPath().resolve("run/data/wshield_t2"), "" + busy.pid());
            start("T");
            write(run.resolve("conf/site.conf"), "Listen 80");
            String policy = policy("RE", 60, site.toString()) + "#@#" + run + "/conf/site.conf#@#/up#@#N#@#M#@#PHP#@#";
            expect(0x1a, "", 30);
            send(26, "");
            // The first policy has an empty configuration field and a limit of 10; data/cinfos
            // shows it was taken.
            send(6, policy("RE", 60, site.toString()) + "#@##@#/up#@#N#@#M#@#PHP#@#10");
            assertTrue(Wire.await(run.resolve("data/cinfos"), true));
            send(6, policy + "10");
            // With the configuration file listed but a limit of 10, no 0x55 round comes within 20
            // s.
            assertFalse(comes(0x55, 20), "no round while the CPU is over the limit");
            assertTrue(Files.exists(run.resolve("data/cinfos")));
            // A limit of 1000 lets the round run and report site.conf.
            send(6, policy + "1000");
            expect(0x55, run + "/conf/site.conf>>>", 30);
        }
        finally
        {
            busy.destroyForcibly();
        }
    }
}
