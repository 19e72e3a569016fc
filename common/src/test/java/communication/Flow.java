/*
 * Base for the end-to-end tests. start builds a run folder and a two-file site, launches the agent
 * as a separate JVM and accepts its one connection. After that a reader thread collects every
 * framed message into seen. Tests then alternate expect, which takes the first matching message
 * out of seen, and send, which writes one frame back. state reads fields of the encoded file
 * data/wshield_u, and stop kills the agent and its children and closes the server after each test.
 */
package communication;

import static org.junit.jupiter.api.Assertions.fail;

import app.codec.TextCodec;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * End to end: the agent's real start as its own process in a run folder that holds the built
 * app.jar, against a small server on loopback that answers as the management server would.
 */
abstract class Flow
{
    @TempDir
    Path dir;
    Path run;
    Path site;
    Process agent;
    ServerSocket server;
    DataOutputStream out;
    /** What the agent sent and no expect took yet, in order. */
    final List<Wire.Msg> seen = Collections.synchronizedList(new ArrayList<>());

    /** A run folder with a site to scan; state null lets the agent write it from option.ini. */
    void start(String state, String main_class) throws Exception
    {
        // Both folders are built from the resolved temp path, so site's text has no links left in
        // it when tests search for it in the agent's messages.
        run = Files.createDirectories(dir.toRealPath().resolve("run"));
        site = Files.createDirectories(dir.toRealPath().resolve("site"));
        write(site.resolve("www/index.php"), "<?php echo 'index'; ?>");
        write(site.resolve("www/lib.php"), "<?php function f() {} ?>");
        Files.copy(Path.of(System.getProperty("dist.dir"), "app.jar"), run.resolve("app.jar"));
        // Port 0 takes a free port on loopback only, with a backlog of 5. The 30 s timeout makes
        // accept below throw if the agent never connects, so start fails instead of hanging.
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        server.setSoTimeout(30000);
        // Written before the agent starts, since the port is only known once the server socket is
        // bound.
        write(run.resolve("option.ini"), "server=127.0.0.1:" + server.getLocalPort() + "\nuidkey=UIDE\n");
        if (state != null)
        {
            // Fields split by >>>: 0 is UIDE, 2 the given state and 7 END. The seven separators
            // after END leave fields 8 to 13 empty, so the server lands in field 14.
            write(run.resolve("data/wshield_u"), TextCodec.encode("UIDE>>>>>>" + state
                    + ">>>R>>>0>>>0>>>0>>>END>>>>>>>>>>>>>>>>>>>>>127.0.0.1:" + server.getLocalPort() + ">>>"));
        }
        // Uses the same JVM and class path as the test, with native libraries from dist.dir/lib,
        // and run as the working folder; stdout and stderr both go to agent.out.
        agent = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Djava.library.path=" + System.getProperty("dist.dir") + "/lib",
                "-cp", System.getProperty("java.class.path"), main_class)
                .directory(run.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("agent.out").toFile()).start();
        Socket socket = server.accept();
        out = new DataOutputStream(socket.getOutputStream());
        // Each frame is a 4-byte big-endian body length, one category byte, then the body; the
        // length does not count the category byte. The loop ends only when a read throws, as when
        // the socket closes.
        Thread reader = new Thread(() -> {
            try (DataInputStream in = new DataInputStream(socket.getInputStream()))
            {
                while (true)
                {
                    byte[] body = new byte[in.readInt()];
                    int category = in.readByte();
                    in.readFully(body);
                    seen.add(new Wire.Msg(category, body));
                }
            }
            catch (Exception e)
            {
            }
        });
        // Daemon, so a reader blocked on the socket cannot keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    void start(String state) throws Exception
    {
        start(state, "communication.CommMain");
    }

    static String policy(String type, int period, String roots)
    {
        return "127.0.0.1:10600#@#" + type + "#@#PHP|#@#INC|#@#" + period + "#@#10#@#N#@#M#@##@#" + roots + "#@#/none#@#0#@#150";
    }

    static void write(Path p, String text) throws Exception
    {
        Files.createDirectories(p.getParent());
        Files.writeString(p, text);
    }

    String read(String name) throws Exception
    {
        return Files.readString(run.resolve(name));
    }

    /**
     * Decodes the whole file on each call. String.split drops trailing empty strings, so the final
     * >>> adds no field, and an index past the last non-empty field throws.
     */
    String state(int field) throws Exception
    {
        return TextCodec.decode(read("data/wshield_u")).split(">>>")[field];
    }

    /**
     * Same framing as the reader. It is synchronized so frames from two threads never interleave,
     * and the length is the UTF-8 byte count, not the char count.
     */
    synchronized void send(int category, String body) throws Exception
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.writeByte(category);
        out.write(bytes);
        out.flush();
    }

    /** The first message not yet taken of this category whose text starts so. */
    Wire.Msg expect(int category, String start, int seconds) throws Exception
    {
        // Polls every 50 ms until the deadline. Messages are searched oldest first and only the
        // matched one is removed, so the others stay for later expects; an empty start matches any
        // body of the category.
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(50))
        {
            // Iterating a synchronizedList needs its lock, or an add by the reader could break the
            // iterator.
            synchronized (seen)
            {
                for (Iterator<Wire.Msg> it = seen.iterator(); it.hasNext(); )
                {
                    Wire.Msg msg = it.next();
                    if (msg.category() == category && msg.text().startsWith(start))
                    {
                        it.remove();
                        return msg;
                    }
                }
            }
        }
        // fail throws, so the return below is never reached; it only satisfies the compiler.
        fail("no message " + category + " " + start + " in " + seconds + " s");
        return null;
    }

    /** Whether a message of this category comes within the time, from now on. */
    boolean comes(int category, int seconds) throws Exception
    {
        // Clearing first drops every message not yet taken, including ones a later expect might
        // have wanted, so only messages arriving during the sleep count.
        seen.clear();
        Thread.sleep(seconds * 1000L);
        return seen.stream().anyMatch(msg -> msg.category() == category);
    }

    @AfterEach
    void stop() throws Exception
    {
        if (agent != null)
        {
            // Children are killed first, because killing the agent alone would leave them running.
            // waitFor makes sure the process is gone before the temp folder is removed.
            agent.descendants().forEach(ProcessHandle::destroyForcibly);
            agent.destroyForcibly().waitFor();
        }
        if (server != null)
        {
            server.close();
        }
    }
}
