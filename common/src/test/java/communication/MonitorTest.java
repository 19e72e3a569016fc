/*
 * Runs the CPU and memory monitors in this JVM as daemon threads and checks the static fields of
 * common_2 they publish. Those fields are shared by every thread and test, so each check sets the
 * limit it needs before waiting. The CPU test moves OPT_CPU_MAX below and above the load of a busy
 * shell loop, so the over-limit flag must turn on and then off.
 */
package communication;

import static common.common_2.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import valnoro.CpuData;
import valnoro.RamData;

/** The CPU and memory monitors (Sigar's native library and ps). */
class MonitorTest
{
    @TempDir
    static Path dir;

    static void start(Runnable monitor)
    {
        Thread t = new Thread(monitor);
        t.setDaemon(true);
        t.start();
    }

    @Test
    void cpuOverTheLimitStopsTheAgentUntilItIsBelow() throws Exception
    {
        Wire w = new Wire(dir);
        // a busy traversal: its PID in wshield_t2 is counted with the agent's own
        Process busy = new ProcessBuilder("sh", "-c", "while :; do :; done").start();
        try
        {
            w.write("data/wshield_t2", "" + busy.pid());
            // The busy loop keeps the measured use above 10, the value the assertion on
            // AGENT_CPU_INFO2 compares against.
            OPT_CPU_MAX = 10;
            start(new CpuData());
            assertTrue(w.await("data/cinfos", true));
            assertTrue(CPU_OVER_STOP);
            assertTrue(Integer.parseInt(AGENT_CPU_INFO2) > 10);
            // AGENT_CPU_INFO is a percentage text such as 12.5%.
            assertTrue(AGENT_CPU_INFO.matches("[0-9.]+%"), AGENT_CPU_INFO);
            assertEquals(String.valueOf(ProcessHandle.current().pid()), w.read("data/wshield_u2"));

            // 1000 is out of reach, so the same monitor thread is expected to clear the flag and
            // remove data/cinfos.
            OPT_CPU_MAX = 1000;
            assertTrue(w.await("data/cinfos", false));
            assertFalse(CPU_OVER_STOP);

            // OS types 3 to 5 give ps a comma-separated list
            OS_TYPE = 3;
            OPT_CPU_MAX = 10;
            assertTrue(w.await("data/cinfos", true));
        }
        finally
        {
            busy.destroyForcibly();
        }
    }

    @Test
    void memoryMonitorPublishesUsedPercent() throws Exception
    {
        start(new RamData());
        // Waits up to 100 × 50 ms, 5 s, for the first reading.
        for (int i = 0; i < 100 && AGENT_MEM_INFO.isEmpty(); i++)
        {
            Thread.sleep(50);
        }
        int used = Integer.parseInt(AGENT_MEM_INFO);
        assertTrue(used >= 0 && used <= 100, AGENT_MEM_INFO);
    }
}
