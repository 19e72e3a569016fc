/*
 * Feeds policy (6) and policy check (55) messages through Wire into the agent's code in this JVM,
 * and reads the results from the static fields of common_2 and from files under the run folder.
 * All tests share one folder, one Wire and those static fields, so each sets the state it relies
 * on. The first test also runs def as a watchdog thread and checks the file it writes in answer to
 * rtopt.so.
 */
package communication;

import static common.common_2.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.codec.TextCodec;
import common.def;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Categories 6 (policy) and 55 (policy check), and def's answer to rtopt.so. */
class PolicyTest
{
    @TempDir
    static Path dir;
    static Wire w;

    @BeforeAll
    static void setUp() throws Exception
    {
        w = new Wire(dir);
        // Binds UDP port 42172 once for the class and keeps it in isRun; a second bind of that
        // port would throw.
        isRun = new DatagramSocket(42172);
    }

    static String policy(String servers, String type, String dirs)
    {
        return servers + "#@#" + type + "#@#PHP|HTML|#@#INC|#@#60#@#10#@#N#@#M#@##@#" + dirs + "#@#/var/www/cache#@#0#@#150";
    }

    @Test
    void policyIsSavedAppliedAndHandedToTheRealtimeModule() throws Exception
    {
        String p = policy("127.0.0.1:10600", "RE", "/var/www|/srv");
        w.in(6, p);
        w.sync();
        assertEquals(p, TextCodec.decode(w.read("data/wshield_p")));
        assertEquals(p, GET_ORG_STRING);
        assertEquals("RE", DETECT_TYPE);
        assertArrayEquals(new String[] {"/var/www", "/srv"}, DIR_LIST);
        // The extension field PHP|HTML| splits to two entries, because the trailing | adds no
        // empty one.
        assertArrayEquals(new String[] {"PHP", "HTML"}, EXT_INFO_LIST);
        assertArrayEquals(new String[] {"INC"}, EXT_EX_INFO_LIST);
        assertEquals(60, PERIOD_TIME);
        // The size field 10 is expected as megabytes: 10 × 1024 × 1024 = 10485760 bytes.
        assertEquals(10 * 1024 * 1024, MAX_FILE_SIZE);

        Thread watchdog = new Thread(new def());
        watchdog.setDaemon(true);
        watchdog.start();
        // The empty rtopt.so is the request; the test expects def to remove it and leave its
        // answer in rtopt.so.1.
        w.write("data/rtopt.so", "");
        assertTrue(w.await("data/rtopt.so", false));
        // The answer holds the dirs, the cache path, the included and excluded extensions and the
        // size field 10 as sent, joined by #@# with one trailing.
        assertEquals("/var/www|/srv#@#/var/www/cache#@#PHP|HTML|#@#INC|#@#10#@#", w.read("data/rtopt.so.1"));

        // a policy with too few fields changes nothing
        w.in(6, "127.0.0.1:10600#@#RT#@#PHP|#@#");
        w.sync();
        assertEquals("RE", DETECT_TYPE);
        assertEquals(p, TextCodec.decode(w.read("data/wshield_p")));

        // a later policy without extensions to leave out clears the old ones
        w.in(6, p.replace("#@#INC|#@#", "#@##@#"));
        w.sync();
        assertEquals(null, EXT_EX_INFO_LIST);
    }

    @Test
    void realtimePolicyRewritesTheModuleConfigOnlyWhenItChanges() throws Exception
    {
        // OS_TYPE 3 with RUNABLE_JAVA7 set takes the realtime branch that writes confrt.xml.
        // OS_TYPE is put back to 2 in finally because the static field outlives this test.
        OS_TYPE = 3;
        RUNABLE_JAVA7 = true;
        try
        {
            String p = policy("127.0.0.1:10600", "RT", "/var/www");
            w.in(6, p);
            w.sync();
            assertTrue(w.read("confrt.xml").contains("<target>/var/www</target>"));
            // data/rnre appears when the config is written. The test deletes it so that the next,
            // unchanged policy can show that nothing is written.
            assertTrue(w.exists("data/rnre"));
            Files.delete(w.run.resolve("data/rnre"));
            w.in(6, p);
            w.sync();
            assertFalse(w.exists("data/rnre"));
            w.in(6, policy("127.0.0.1:10600", "RT", "/var/www|/srv"));
            w.sync();
            assertTrue(w.read("confrt.xml").contains("<target>/var/www|/srv</target>"));
            assertTrue(w.exists("data/rnre"));
        }
        finally
        {
            OS_TYPE = 2;
        }
    }

    @Test
    void policyCheckRestartsOnlyOnChangeAndKeepsNewServers() throws Exception
    {
        String p = policy("127.0.0.1:10600", "RE", "/var/www");
        w.in(6, p);
        w.write("data/wshield_u", TextCodec.encode("U1>>>2.0>>>T>>>R>>>0>>>0>>>0>>>END>>>>>>>>>>>>>>>>>>>>>127.0.0.1:10600>>>"));
        SERVER_LIST.clear();
        SERVER_LIST.add("127.0.0.1:10600");

        // An unchanged policy followed by the #@#END#@# mark leaves no wshield_c.
        w.in(55, p + "#@#END#@#");
        w.sync();
        assertFalse(w.exists("data/wshield_c"));

        w.in(55, policy("127.0.0.1:10600", "RE", "/var/www|/home") + "#@#END#@#");
        w.sync();
        // A changed directory list writes wshield_c and wshield_u2 with the values the test
        // expects.
        assertEquals("HSPONL4S", w.read("data/wshield_c"));
        assertEquals("4321", w.read("data/wshield_u2"));

        w.in(55, policy("127.0.0.1:10600;127.0.0.2:10601", "RE", "/var/www") + "#@#END#@#");
        w.sync();
        // A changed server list, two entries joined by ;, goes to state field 14 and to
        // SERVER_LIST.
        assertEquals("127.0.0.1:10600;127.0.0.2:10601", TextCodec.decode(w.read("data/wshield_u")).split(">>>")[14]);
        assertEquals(2, SERVER_LIST.size());

        // no end mark: saved as the c option; too short: the c option is dropped
        w.in(55, "OPTION-C");
        w.sync();
        assertEquals("OPTION-C", w.read("data/wshield_c"));
        w.in(55, "x");
        w.sync();
        assertFalse(w.exists("data/wshield_c"));
    }
}
