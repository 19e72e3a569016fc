/*
 * Runs the agent's realtime mode end to end. The agent is started through Os3, and the test
 * imitates the realtime module, which leaves result files in data/scan and data/ruresult. Files
 * are placed with drop, so each one appears complete under its final name. The test checks a
 * rescan of a newly added root, then rename, deletion and change reports, then the emptying of the
 * scan folder, and finally the ruresult path.
 */
package communication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.codec.TextCodec;
import common.common_2;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class RealtimeFlowTest extends Flow
{
    /** The agent's start, then an OS type above 2, whose realtime module leaves data/ruresult. */
    public static class Os3
    {
        public static void main(String[] args) throws Exception
        {
            new Thread(() -> {
                try
                {
                    CommMain.main(args);
                }
                catch (Exception e)
                {
                }
            }).start();
            // Spins until the agent's own startup sets RUNABLE_JAVA7, then overrides OS_TYPE, so
            // startup runs with the detected OS type and everything after it with 3. The agent
            // thread is not a daemon, so the JVM keeps running after main returns.
            while (common_2.RUNABLE_JAVA7 == false)
            {
                Thread.sleep(1);
            }
            common_2.OS_TYPE = 3;
        }
    }

    /** As the realtime module leaves a file: whole, at once. */
    void drop(String name, String text) throws Exception
    {
        write(run.resolve("drop"), text);
        // A move within one folder is a rename. Without REPLACE_EXISTING it throws if name already
        // exists, so a name can be dropped again only after the agent has taken the last file of
        // that name.
        Files.move(run.resolve("drop"), run.resolve(name));
    }

    boolean listed(String prefix) throws Exception
    {
        try (Stream<Path> files = Files.list(run.resolve("data/scan")))
        {
            return files.anyMatch(f -> f.getFileName().toString().startsWith(prefix));
        }
    }

    @Test
    @Timeout(300)
    void realtimeListsRenamesDeletionsAndRootRescan() throws Exception
    {
        // n.php's text is 25 characters, the size the rescan must report.
        write(dir.resolve("site/new/n.php"), "<?php echo 'new root'; ?>");
        start("T", "communication.RealtimeFlowTest$Os3");
        write(run.resolve("data/wshield_t3"), TextCodec.encode(site + "/www>>>"));
        expect(0x1a, "", 30);
        send(26, "");
        send(6, policy("RT", 60, site + "/www|" + site + "/new"));

        String rescan = expect(0x46, "rt_", 60).text();
        assertTrue(rescan.contains(">>>realtime2>>>" + site + "/new/n.php>>>25>>>"), rescan);
        assertTrue(!rescan.contains("index.php"));

        String www = site + "/www/";
        drop("data/scan/rt_typep_r", www + "old.php>>>" + www + "index.php>>><<<");
        drop("data/scan/rt_typep_d", www + "lib.php>>>0>>>0>>>0>>>0>>>0>>><<<" + www + "gone.php>>>0>>>0>>>0>>>0>>>0>>><<<");
        drop("data/scan/rt_type_2", www + "index.php>>>22>>>2026-01-01 00:00:00>>><<<");
        assertEquals(www + "old.php>>>" + www + "index.php>>><<<", expect(0x53, "", 60).text());
        assertTrue(expect(0x46, "rt_udata_", 60).text().contains(">>>realtime>>>" + www + "index.php>>>22>>>"));
        expect(0x4a, www + "index.php>>>", 10);
        // Only gone.php is reported, because lib.php, though listed as deleted, still exists on
        // disk.
        assertEquals(www + "gone.php>>>0>>>0>>>0>>>0>>>0>>><<<", expect(0x04, "", 60).text());
        // Waits up to 50 × 100 ms, 5 s, for the agent to clear its upload files.
        for (int i = 0; i < 50 && listed("rt_udata_"); i++)
        {
            Thread.sleep(100);
        }
        assertTrue(!listed("rt_udata_") && !listed("rt_type_"));

        // One line holds two paths split by :::. The existing lib.php is uploaded and the missing
        // gone2.php is reported as deleted.
        drop("data/ruresult", www + "lib.php:::" + www + "gone2.php\n");
        assertTrue(expect(0x46, "rt_udata_", 60).text().contains(">>>realtime>>>" + www + "lib.php>>>"));
        assertEquals(www + "gone2.php>>>0>>>0>>>0>>>0>>>0>>><<<", expect(0x04, "", 60).text());
    }
}
