/*
 * Starts the real agent as a separate JVM with only an option.ini and plays the server directly,
 * reading each frame inline instead of through Flow. It checks that the agent retries a refused
 * connect and greets on category 0x35. It also checks that the agent writes its state file and
 * folders, that a second agent in the same folder exits at once, and that the first reconnects
 * after the socket closes.
 */
package communication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.codec.TextCodec;
import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The agent's start, as its own process in a run folder, against a server on loopback. */
class StartTest
{
    @TempDir
    Path dir;

    /**
     * Same command as in Flow.start, but output goes into the run folder under the given name, so
     * two agents can share one folder.
     */
    static Process agent(Path run, String out) throws Exception
    {
        return new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Djava.library.path=" + System.getProperty("dist.dir") + "/lib",
                "-cp", System.getProperty("java.class.path"), "communication.CommMain")
                .directory(run.toFile()).redirectErrorStream(true).redirectOutput(run.resolve(out).toFile()).start();
    }

    /**
     * A frame is a 4-byte body length, a category byte and the body; readFully blocks until the
     * whole body is there or the socket's 20 s timeout fires.
     */
    static Wire.Msg read(DataInputStream in) throws Exception
    {
        byte[] body = new byte[in.readInt()];
        int category = in.readByte();
        in.readFully(body);
        return new Wire.Msg(category, body);
    }

    @Test
    void startWritesStateConnectsAsksForPolicyAndReconnects() throws Exception
    {
        int port;
        // The probe is closed at once, so nothing listens on port when the agent first tries it.
        try (ServerSocket probe = new ServerSocket(0))
        {
            port = probe.getLocalPort();
        }
        Path run = Files.createDirectories(dir.resolve("run"));
        Files.writeString(run.resolve("option.ini"), "server=127.0.0.1:" + port + "\nuidkey=UIDT\n");
        Process first = agent(run, "agent.out");
        try
        {
            // the first connect is refused: the agent waits 5 s and tries again
            Thread.sleep(2000);
            try (ServerSocket server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress()))
            {
                server.setSoTimeout(20000);
                Socket socket = server.accept();
                // Reads time out after 20 s, so a silent agent fails the test instead of hanging
                // it.
                socket.setSoTimeout(20000);
                DataInputStream in = new DataInputStream(socket.getInputStream());
                Wire.Msg msg = read(in);
                assertEquals(0x35, msg.category());
                assertEquals("UIDT>>>>>>2>>>", msg.text());
                assertEquals(0x02, read(in).category());
                // Messages before the first 0x38 are skipped, whatever their category.
                while ((msg = read(in)).category() != 0x38)
                {
                }
                // The body is a percent value, two numbers and two separators after an empty
                // field, such as 12.5%#@#3#@#40#@##@#.
                assertTrue(msg.text().matches("[0-9.]+%#@#[0-9]+#@#[0-9]+#@##@#"), msg.text());
                // Field 2 is F on a fresh start, and the server in field 14 is the one from
                // option.ini.
                assertEquals("UIDT>>>>>>F>>>R>>>0>>>0>>>0>>>END>>>>>>>>>>>>>>>>>>>>>127.0.0.1:" + port + ">>>",
                        TextCodec.decode(Files.readString(run.resolve("data/wshield_u"))));
                assertTrue(Files.isDirectory(run.resolve("data/scan_b")) && Files.isDirectory(run.resolve("log")));

                Process second = agent(run, "second.out");
                // waitFor returns false if the second agent is still running after 20 s.
                assertTrue(second.waitFor(20, TimeUnit.SECONDS), "a second agent ends at once");
                assertEquals(0, second.exitValue());

                // Closing the first socket makes the agent connect again, and its first frame is
                // the same greeting.
                socket.close();
                Socket again = server.accept();
                again.setSoTimeout(20000);
                Wire.Msg hello = read(new DataInputStream(again.getInputStream()));
                assertEquals(0x35, hello.category());
                assertEquals("UIDT>>>>>>2>>>", hello.text());
            }
        }
        finally
        {
            first.destroyForcibly().waitFor();
        }
    }
}
