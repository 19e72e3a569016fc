/*
 * Stands up CommMain's pipeline on an EmbeddedChannel so tests can play the server. in() frames a
 * body with a 4-byte length and a 1-byte category and pushes it inbound, and poll() drives the
 * agent's sender and decodes the same framing from what it wrote outbound. The constructor points
 * the shared static paths and identity fields from common_2 at the given run directory before
 * installing the pipeline, so it must come before any in or poll. A second Wire overwrites the
 * first one's settings. The file helpers resolve names against that run directory.
 */
package communication;

import static common.common_2.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** The agent's own pipeline and sender on an EmbeddedChannel: the server's side of the wire. */
class Wire
{
    record Msg(int category, byte[] body)
    {
        String text()
        {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    final Path run;
    final CommMain main = new CommMain();
    final EmbeddedChannel ch = new EmbeddedChannel();

    Wire(Path dir) throws Exception
    {
        // toRealPath needs dir to exist and resolves links, so every later path is absolute and
        // canonical.
        run = dir.toRealPath();
        CURRENT_RUN_PATH = run.toString();
        LOG_PATH = CURRENT_RUN_PATH + "/log";
        GET_OPTION_FILE_PATH = CURRENT_RUN_PATH + "/data/wshield_c";
        for (String sub : new String[] {"log", "data/scan", "data/scan_b", "update"})
        {
            Files.createDirectories(run.resolve(sub));
        }
        UIDKEY = "U1";
        VERSION = "2.0";
        PID = "4321";
        OS_TYPE = 2;
        CHANNEL_LOCK = LOCK_FREE;
        main.init_pipeline(ch.pipeline());
    }

    static byte[] frame(int category, byte[] body)
    {
        // Example: category 6 with body "abc" gives 8 bytes, 0 0 0 3, then 6, then the three body
        // bytes; the length counts the body only.
        return ByteBuffer.allocate(5 + body.length).putInt(body.length).put((byte) category).put(body).array();
    }

    void in(int category, String body)
    {
        in(category, body.getBytes(StandardCharsets.UTF_8));
    }

    void in(int category, byte[] body)
    {
        ch.writeInbound(Unpooled.wrappedBuffer(frame(category, body)));
    }

    /** The agent's next message, sent through its own sender; null after the wait. */
    Msg poll(long millis) throws Exception
    {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20))
        {
            main.send_upload(ch);
            ByteBuf buf = ch.readOutbound();
            if (buf != null)
            {
                // Decodes the header in the same order that frame writes it.
                byte[] body = new byte[buf.readInt()];
                int category = buf.readByte();
                buf.readBytes(body);
                // Releases the buffer taken from readOutbound once the body has been copied out.
                buf.release();
                return new Msg(category, body);
            }
        }
        return null;
    }

    Msg out() throws Exception
    {
        Msg msg = poll(20000);
        assertNotNull(msg, "an answer from the agent");
        return msg;
    }

    /** Categories are carried out in order: a directory request with too few fields answers last. */
    void sync() throws Exception
    {
        in(97, "x");
        // out returns the next answer, so this fails if an earlier answer was never taken.
        assertEquals("error_input_data", out().text());
    }

    String read(String name) throws Exception
    {
        return Files.readString(run.resolve(name));
    }

    boolean exists(String name)
    {
        return Files.exists(run.resolve(name));
    }

    void write(String name, String text) throws Exception
    {
        Files.createDirectories(run.resolve(name).getParent());
        Files.writeString(run.resolve(name), text);
    }

    /** Waits for a file to appear (or, with false, to go). */
    boolean await(String name, boolean present) throws Exception
    {
        return await(run.resolve(name), present);
    }

    static boolean await(Path file, boolean present) throws Exception
    {
        // At most 600 checks 50 ms apart, about 30 seconds.
        for (int i = 0; i < 600 && Files.exists(file) != present; i++)
        {
            Thread.sleep(50);
        }
        return Files.exists(file) == present;
    }
}
