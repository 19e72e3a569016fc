/*
 * Runs app.scan.xxxman as a child java process in a temporary run folder and checks the files it
 * leaves behind: the target lists under data/scan, the counts in data/wshield_t and the encoded
 * roots in data/wshield_t3. It also checks how the child reacts to the wshield_s flag, to a
 * deleted wshield_t2 and to a held UDP port. Each test first writes an encoded policy
 * (data/wshield_p) and, most of the time, a state (data/wshield_u). Of the trees setUp builds,
 * only a.php, b.html and sub/g.php are expected in the lists.
 */
package app.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.codec.TextCodec;
import java.io.File;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the traversal as its users do: its own process, the run folder as working directory. */
class XxxmanTest
{
  @TempDir
  Path tmp;
  Path run;
  Path r1;
  Path r2;

  @BeforeEach
  void setUp() throws Exception
  {
    // Resolves any symbolic links in the temporary folder, so the root paths put into the policy
    // are compared in their real form.
    tmp = tmp.toRealPath();
    run = Files.createDirectories(tmp.resolve("run"));
    Files.createDirectories(run.resolve("data"));
    Files.createDirectories(run.resolve("log"));
    // Links classes to the built classes, so the relative -cp classes in start resolves from the
    // run folder.
    Files.createSymbolicLink(run.resolve("classes"), Paths.get("target/classes").toAbsolutePath());
    r1 = tmp.resolve("r1");
    r2 = tmp.resolve("r2");
    write(r1.resolve("a.php"), "<?php echo 1; ?>");
    write(r1.resolve("b.html"), "<html>hello</html>");
    // c.txt, d.inc.php, skip/f.php, the 5-byte tiny.php and the 1 MiB plus one byte big.php are
    // all absent from the expected lists.
    write(r1.resolve("c.txt"), "not taken by the policy");
    write(r1.resolve("d.inc.php"), "<?php left out ?>");
    write(r1.resolve("skip/f.php"), "<?php excluded dir ?>");
    write(r2.resolve("tiny.php"), "<?php");
    write(r2.resolve("big.php"), "x".repeat(1024 * 1024 + 1));
    write(r2.resolve("sub/g.php"), "<?php echo 2; ?>");
  }

  static void write(Path p, String s) throws Exception
  {
    Files.createDirectories(p.getParent());
    Files.writeString(p, s);
  }

  void policy(String type) throws Exception
  {
    // Policy fields are joined by #@#: the type (RE or RT) is the second, the roots r1|r2 come
    // after an empty field, and r1/skip follows them.
    write(run.resolve("data/wshield_p"), TextCodec.encode("127.0.0.1:10600#@#" + type
        + "#@#PHP|HTML|#@#INC|#@#60#@#1#@#N#@#M#@##@#" + r1 + "|" + r2 + "#@#" + r1 + "/skip#@#0#@#"));
  }

  void state(String scan) throws Exception
  {
    // The third state field is F for a first scan and S for a rescan.
    write(run.resolve("data/wshield_u"), TextCodec.encode("UID>>>2.0>>>" + scan + ">>>R>>>0>>>0>>>0>>>END>>>"));
  }

  Process start() throws Exception
  {
    // Output and errors go to one file, so the child does not stall on a full pipe.
    return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "classes", "app.scan.xxxman")
        .directory(run.toFile()).redirectErrorStream(true).redirectOutput(tmp.resolve("out").toFile()).start();
  }

  void finish(Process p) throws Exception
  {
    assertTrue(p.waitFor(60, TimeUnit.SECONDS), "the traversal ended");
  }

  String read(String name) throws Exception
  {
    return new String(Files.readAllBytes(run.resolve(name)), StandardCharsets.UTF_8);
  }

  boolean exists(String name)
  {
    return new File(run.toFile(), name).exists();
  }

  boolean logHas(String text) throws Exception
  {
    // Searches every file in the log folder, since the test does not know the log file's name.
    for (File f : run.resolve("log").toFile().listFiles())
    {
      if (Files.readString(f.toPath()).contains(text))
      {
        return true;
      }
    }
    return false;
  }

  @Test
  void firstScanWritesTargetListCountsAndRoots() throws Exception
  {
    policy("RE");
    state("F");
    finish(start());
    List<String> lines = Files.readAllLines(run.resolve("data/scan/init_type_0"));
    // a.php and g.php hold 16 bytes and b.html holds 18, the second field of each line.
    assertEquals(3, lines.size(), lines.toString());
    String all = String.join("\n", lines);
    for (String taken : new String[] {r1 + "/a.php>>>16>>>", r1 + "/b.html>>>18>>>", r2 + "/sub/g.php>>>16>>>"})
    {
      assertTrue(all.contains(taken), taken);
    }
    // The last line ends with >>>3>>>, equal to the three files taken.
    assertTrue(lines.get(2).endsWith(">>>3>>>"));
    assertEquals("1>>>3>>>", read("data/wshield_t"));
    assertEquals(r1 + ">>>" + r2 + ">>>", TextCodec.decode(read("data/wshield_t3")));
    assertTrue(exists("data/wshield_t2"));
  }

  @Test
  void rescanWritesPeriodList() throws Exception
  {
    policy("RE");
    state("S");
    finish(start());
    // A rescan writes period_0 instead of init_type_0.
    assertFalse(exists("data/scan/init_type_0"));
    List<String> lines = Files.readAllLines(run.resolve("data/scan/period_0"));
    assertEquals(3, lines.size());
    assertTrue(lines.get(0).endsWith(">>>NON>>>P>>>N>>>"));
    assertEquals("1>>>3>>>", read("data/wshield_t"));
  }

  @Test
  void rootRescanListsOnlyNewRoots() throws Exception
  {
    policy("RT");
    state("S");
    // Only r1 is recorded as a known root, so r2 is the new one.
    write(run.resolve("data/wshield_t3"), TextCodec.encode(r1 + ">>>"));
    finish(start());
    String list = read("data/scan/rt2_type_2");
    // Only g.php is listed, as a single entry ending in >>><<<.
    assertTrue(list.startsWith(r2 + "/sub/g.php>>>16>>>") && list.endsWith(">>><<<"), list);
    assertFalse(list.contains(r1.toString()));
    // An RT rescan writes no counts but adds r2 to the recorded roots.
    assertFalse(exists("data/wshield_t"));
    assertEquals(r1 + ">>>" + r2 + ">>>", TextCodec.decode(read("data/wshield_t3")));
  }

  @Test
  void policyWithoutItsFolderFieldsEndsTheRunCleanly() throws Exception
  {
    // The policy stops at the roots field, without the excluded folder and the fields after it.
    write(run.resolve("data/wshield_p"), TextCodec.encode("127.0.0.1:10600#@#RE#@#PHP|HTML|#@#INC|#@#60#@#1#@#N#@#M#@##@#" + r1));
    state("F");
    Process p = start();
    finish(p);
    assertEquals(0, p.exitValue());
    assertTrue(logHas("CANNOT FIND POLICY"));
    assertFalse(exists("data/scan/init_type_0"));
  }

  Process startHeld() throws Exception
  {
    policy("RE");
    state("F");
    // The same content the agent writes into wshield_s on a stop command, as CommandTest checks.
    write(run.resolve("data/wshield_s"), "SIFXZEEAS23HD2==");
    Process p = start();
    // Polls the log up to 100 times, 100 ms apart, about 10 s in all.
    for (int i = 0; i < 100 && !logHas("STOP PROCESS COMPLETE"); i++)
    {
      Thread.sleep(100);
    }
    assertTrue(logHas("STOP PROCESS COMPLETE"));
    assertFalse(p.waitFor(1, TimeUnit.SECONDS), "held by the stop flag");
    return p;
  }

  @Test
  void stopFlagHoldsScanUntilDeleted() throws Exception
  {
    Process p = startHeld();
    assertFalse(exists("data/wshield_t"));
    Files.delete(run.resolve("data/wshield_s"));
    finish(p);
    assertEquals("1>>>3>>>", read("data/wshield_t"));
    assertTrue(logHas("RUN PROCESS COMPLETE"));
  }

  @Test
  void deletingPidFileEndsScanWithoutCounts() throws Exception
  {
    Process p = startHeld();
    // wshield_t2 is removed before the flag, so it is already gone when the traversal resumes.
    Files.delete(run.resolve("data/wshield_t2"));
    Files.delete(run.resolve("data/wshield_s"));
    finish(p);
    assertFalse(exists("data/wshield_t"));
    assertFalse(exists("data/wshield_t3"));
    assertTrue(logHas("EXIT DETECT"));
  }

  @Test
  void secondInstanceExitsWhileFirstHoldsPort() throws Exception
  {
    policy("RE");
    // Holds the UDP port a second traversal instance would take; the child then leaves without
    // creating wshield_t2 or data/scan.
    try (DatagramSocket first = new DatagramSocket(32173))
    {
      finish(start());
    }
    assertFalse(exists("data/wshield_t2"));
    assertFalse(exists("data/scan"));
  }
}
