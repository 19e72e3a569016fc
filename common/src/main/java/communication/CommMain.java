/*
 * Starts the agent: it holds UDP port 42172 as a one-instance guard, fixes the run, log and data
 * paths, loads the saved state from data/wshield_u, starts the worker and connection threads, and
 * then runs the traversal scheduler on the main thread. The connection thread cycles through
 * SERVER_LIST with a 5 s pause after each attempt; while connected, it polls the shared upload
 * slot every 50 ms. Producers such as conf_scan and QrntAction wait for CHANNEL_LOCK to be
 * LOCK_FREE, set LOCK_ALLOCK, fill in a category and text, and then set LOCK_COMP; send_upload
 * sends the message and frees the slot. Each message is a length-prefixed frame whose layout is
 * shared by send and init_pipeline's decoder.
 */
package communication;

import static common.common_2.*;

import app.codec.TextCodec;

import common.def;
import common.filemanager;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.bytes.ByteArrayDecoder;
import io.netty.handler.codec.bytes.ByteArrayEncoder;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.concurrent.DefaultEventExecutorGroup;

import java.io.File;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import valnoro.CpuData;
import valnoro.RamData;

/**
 * The agent's start, its connection to the management server and the sender of the upload slot.
 */
public class CommMain implements Runnable
{
    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Shared by every channel the bootstrap opens, since init_pipeline adds the single handler
     * with this group.
     */
    private final DefaultEventExecutorGroup handler_group = new DefaultEventExecutorGroup(2);
    private final CommHandler handler = new CommHandler(this);
    /**
     * Read by run's send loop: reset to 0 before each connect, and the loop ends once it equals
     * STOP_STATUS.
     */
    public int m_n_status = 0;
    /**
     * Set at construction, so the first periodic traversal waits a full PERIOD_TIME after start;
     * run_traversal moves it to each run's start.
     */
    private long last_run = System.currentTimeMillis();

    public static void main(String[] args) throws Exception
    {
        try
        {
            // one agent at a time: def.run checks the same port
            isRun = new DatagramSocket(42172);
        }
        catch (SocketException e)
        {
            // A second agent leaves here before any path, file or thread is set up.
            return;
        }

        // Backslashes become slashes, so the later "/data/..." and "/log" concatenations also hold
        // on Windows.
        CURRENT_RUN_PATH = new File(".").getCanonicalPath().replace("\\", "/");
        String str_log_path = read_option("logpath");
        // The logpath value is used only when longer than 3 characters; for example, a 2-character
        // value such as "C:" falls back to run/log.
        LOG_PATH = str_log_path.length() > 3 ? str_log_path : CURRENT_RUN_PATH + "/log";
        for (String str_dir : new String[] {"/data/scan", "/data/scan_b", "/update"})
        {
            new File(CURRENT_RUN_PATH + str_dir).mkdirs();
        }
        new File(LOG_PATH).mkdirs();

        GET_OPTION_FILE_PATH = CURRENT_RUN_PATH + "/data/wshield_c";
        JAVA_PATH = System.getProperty("java.home") + "/bin/java";
        // 1 for any os.name containing "win", otherwise 2; it is sent with the UIDKEY message and
        // picks RT_TYPE.
        OS_TYPE = System.getProperty("os.name").toLowerCase().contains("win") ? 1 : 2;
        // The jar manifest's Implementation-Version, which is null when the classes are not run
        // from such a jar; that is why the empty fallback exists.
        String str_version = CommMain.class.getPackage().getImplementationVersion();
        VERSION = str_version == null ? "" : str_version;
        RUNABLE_JAVA7 = true;
        // Must follow the path and VERSION setup, because a missing wshield_u is written with
        // VERSION, and it must precede the threads that read UIDKEY and SERVER_LIST.
        read_state();

        CommMain main = new CommMain();
        // main is one of the five threads and runs run, the connection loop, while the main thread
        // goes on into schedule.
        for (Runnable part : new Runnable[] {new CpuData(), new RamData(), new def(), new Communication(), main})
        {
            new Thread(part).start();
        }
        main.schedule();
    }

    /** The traversal scheduler: the main thread, once a second. */
    void schedule()
    {
        filemanager filemgr = new filemanager();
        // Limits the RT root rescan to one run per agent start.
        boolean b_root_rescan = false;
        while (true)
        {
            if (USER_SEARCH_INIT == 1)
            {
                // USER_SEARCH_INIT goes from 1 to 2 only after the blocking traversal ends, so a
                // request is served once.
                run_traversal(FORCE_SEARCH_ONETIME);
                USER_SEARCH_INIT = 2;
            }
            else if (INIT_SCAN == false && UPLOAD_STEP == 1 && filemgr.file_exist(CURRENT_RUN_PATH + "/data/wshield_p") == 0
                    && filemgr.file_exist(CURRENT_RUN_PATH + "/data/wshield_t") != 0)
            {
                // The first scan: run_traversal blocks, so wshield_t is checked only after the
                // child ends, and a traversal that ends without writing it is started again on a
                // later pass while the other conditions still hold.
                run_traversal(false);
            }
            else if (INIT_SCAN && USER_SEARCH == false && DETECT_TYPE.length() > 0 && DETECT_TYPE.equals("RT") == false
                    && UPLOAD_STEP == 0 && System.currentTimeMillis() - last_run >= PERIOD_TIME * 60 * 1000L)
            {
                UPLOAD_STEP = 1;
                run_traversal(false);
            }
            else if (INIT_SCAN && DETECT_TYPE.equals("RT") && b_root_rescan == false)
            {
                b_root_rescan = true;
                run_traversal(false);
            }
            // Set once, only for RT: 1 on Windows, 2 elsewhere.
            if (DETECT_TYPE.equals("RT") && RT_TYPE == 0)
            {
                RT_TYPE = OS_TYPE == 1 ? 1 : 2;
            }
            wating_millis(1000);
        }
    }

    /** Runs dist/app.jar in the run folder until it ends; FORCE_SEARCH_MAIN stops it through wshield_t2. */
    private void run_traversal(boolean b_onetime)
    {
        // Taken at the start, so the period counts from one run's start to the next, not from a
        // run's end.
        last_run = System.currentTimeMillis();
        logger.info("TRAVERSAL :: RUN" + (b_onetime ? " :: ONETIME" : ""));
        try
        {
            ProcessBuilder builder = new ProcessBuilder(JAVA_PATH, "-jar", CURRENT_RUN_PATH + "/app.jar");
            if (b_onetime)
            {
                builder.command().add("ONETIME");
            }
            // The child shares the agent's standard streams and works in the run folder, as the
            // traversal expects.
            Process process = builder.directory(new File(CURRENT_RUN_PATH)).inheritIO().start();
            // Polls every 500 ms so that a FORCE_SEARCH_MAIN request is seen while the child runs;
            // the delete repeats while the flag stays set, and file_delete does nothing once the
            // file is gone.
            while (process.waitFor(500, TimeUnit.MILLISECONDS) == false)
            {
                if (FORCE_SEARCH_MAIN)
                {
                    new filemanager().file_delete(CURRENT_RUN_PATH + "/data/wshield_t2");
                }
            }
            // exitValue is valid here because waitFor has returned true.
            logger.info("TRAVERSAL :: END :: EXIT CODE = " + process.exitValue());
        }
        catch (Exception e)
        {
            // A failed start is only logged; schedule carries on with its next pass.
            logger.error("TRAVERSAL :: RUN ERROR :: " + e.getMessage());
        }
    }

    /** option.ini as xxxman.readOption reads it: the first line holding the key, after its '='. */
    static String read_option(String str_key)
    {
        try
        {
            // The file is read again on each call; a missing option.ini ends in the catch, and the
            // result is "".
            for (String str_line : Files.readAllLines(new File(CURRENT_RUN_PATH + "/option.ini").toPath()))
            {
                // Matches the key anywhere in the lowercased line, so the key must be lowercase
                // and the first match wins; for example, key "server" also matches an earlier
                // "oldserver=..." line.
                if (str_line.trim().toLowerCase().contains(str_key))
                {
                    String[] tokens = str_line.trim().split("\\=");
                    // The value is the text between the first and second '='; for "a=b=c" it is
                    // "b", and a line without '=' gives "".
                    return tokens.length > 1 ? tokens[1] : "";
                }
            }
        }
        catch (Exception e)
        {
        }
        return "";
    }

    /** data/wshield_u, written from option.ini when missing, then read back. */
    static void read_state()
    {
        filemanager filemgr = new filemanager();
        String str_path = CURRENT_RUN_PATH + "/data/wshield_u";
        if (filemgr.file_exist(str_path) != 0)
        {
            // The default state: the uidkey option, VERSION, F for no first scan yet, R, three
            // zeros, END, six empty fields, and the server option as field 15.
            filemgr.file_write_string(str_path, TextCodec.encode(String.join(">>>", read_option("uidkey"), VERSION,
                    "F", "R", "0", "0", "0", "END", "", "", "", "", "", "", read_option("server")) + ">>>"));
        }
        // split drops trailing empty strings, so a default state with an empty server option
        // yields only 8 tokens; at least five are needed below.
        String[] tokens = TextCodec.decode(filemgr.file_read_string(str_path)).split(">>>");
        UIDKEY = tokens[0];
        // Any value other than F means the first scan is done.
        INIT_SCAN = tokens[2].equals("F") == false;
        AGENT_RUN_STATUS = tokens[3].equals("S") ? STOP_STATUS : 0;
        UPLOAD_STEP = Integer.parseInt(tokens[4]);
        if (tokens.length > 14)
        {
            // Servers are written host:port joined by ";", the form run splits; the first one
            // stands in SERVER_IP_LIST until a connection succeeds.
            SERVER_LIST.addAll(Arrays.asList(tokens[14].split(";")));
            SERVER_IP_LIST = SERVER_LIST.get(0);
        }
        if (filemgr.file_exist(CURRENT_RUN_PATH + "/data/wshield_p") == 0)
        {
            GET_ORG_STRING = TextCodec.decode(filemgr.file_read_string(CURRENT_RUN_PATH + "/data/wshield_p"));
        }
    }

    void init_pipeline(ChannelPipeline pipeline)
    {
        // Raises a reader-idle event after 180 s without incoming data; the writer and all-idle
        // checks are off.
        pipeline.addLast(new IdleStateHandler(180, 0, 0));
        // The 4-byte length excludes the category byte, so the adjustment of 1 adds it, and
        // nothing is stripped. For example, text "S" is framed as length 1, then 4+1+1 = 6 bytes.
        pipeline.addLast(new LengthFieldBasedFrameDecoder(256 * 1024 * 1024, 0, 4, 1, 0));
        // Frames reach the handler as byte arrays, and byte arrays written by send become buffers.
        pipeline.addLast(new ByteArrayDecoder());
        pipeline.addLast(new ByteArrayEncoder());
        // CommHandler's branches wait and sleep: not on the socket's event loop
        pipeline.addLast(handler_group, handler);
    }

    @Override
    public void run()
    {
        // A single I/O thread, with the bootstrap reused for every connect.
        Bootstrap bootstrap = new Bootstrap().group(new NioEventLoopGroup(1)).channel(NioSocketChannel.class)
                .handler(new ChannelInitializer<SocketChannel>()
                {
                    @Override
                    protected void initChannel(SocketChannel ch)
                    {
                        init_pipeline(ch.pipeline());
                    }
                });
        for (int i = 0 ; ; i++)
        {
            if (SERVER_LIST.isEmpty() == false)
            {
                // i rotates the servers: with two servers, attempts alternate between them.
                String str_server = SERVER_LIST.get(i % SERVER_LIST.size());
                try
                {
                    // reset before the connect, so that a close right after it is not missed
                    m_n_status = 0;
                    String[] host_port = str_server.split(":");
                    // The port is trimmed; a missing ':' or a bad number throws, and the error is
                    // logged before the next try.
                    Channel ch = bootstrap.connect(host_port[0], Integer.parseInt(host_port[1].trim())).sync().channel();
                    SERVER_IP_LIST = str_server;
                    CONNECT_STATUS = true;
                    // While the slot is 0, producers keep waiting for LOCK_FREE; the first
                    // connection opens it, and later reconnects leave it as it is, so a message
                    // completed while offline goes out on the next connection.
                    if (CHANNEL_LOCK == 0)
                    {
                        CHANNEL_LOCK = LOCK_FREE;
                    }
                    logger.info("CONNECTION :: CONNECT COMPLETE :: " + str_server);
                    // Each connection first identifies the agent and then asks for the policy.
                    send(ch, MSG_A2S_AGENT_UIDKEY, UIDKEY + ">>>" + VERSION + ">>>" + OS_TYPE + ">>>", new byte[0]);
                    send(ch, MSG_A2S_GET_POLICY, "", new byte[0]);
                    while (m_n_status != STOP_STATUS)
                    {
                        send_upload(ch);
                        // resource_tick is shared state, so the 60 s spacing holds across
                        // reconnects.
                        if (System.currentTimeMillis() - resource_tick >= 60 * 1000)
                        {
                            resource_tick = System.currentTimeMillis();
                            send(ch, MSG_A2S_RESOURCE_INFO, AGENT_CPU_INFO + "#@#" + AGENT_CPU_INFO2 + "#@#"
                                    + AGENT_MEM_INFO + "#@#" + AGENT_DISK_INFO + "#@#", new byte[0]);
                        }
                        wating_millis(50);
                    }
                    logger.info("CONNECTION :: CLOSED :: " + str_server);
                }
                catch (Exception e)
                {
                    logger.error("CONNECTION :: CONNECT ERROR :: " + str_server + " :: " + e.getMessage());
                }
            }
            // The 5 s pause also applies while no server is known.
            wating_millis(5000);
        }
    }

    /** Sends the upload slot's message when a producer has set LOCK_COMP, then frees the slot. */
    boolean send_upload(Channel ch)
    {
        // Leaves the slot untouched unless a producer has finished filling it.
        if (CHANNEL_LOCK != LOCK_COMP)
        {
            return false;
        }
        byte bt_category = get_upload_category();
        String str_data = get_upload_str_info();
        filemanager filemgr = new filemanager();
        if (bt_category == MSG_A2S_ANALISYS_DATA_NON_ZIP)
        {
            // LISTFILE>>>NAME>>>TYPE>>>: the list, then each listed file
            String[] info = str_data.split(">>>");
            // The list name is recorded in scan_b/data2 before anything is sent, so an upload cut
            // by a restart can be found afterwards, as BranchFlowTest relies on.
            filemgr.file_write_string(CURRENT_RUN_PATH + "/data/scan_b/data2", info[1] + ">>>");
            byte[] bt_list = read_bytes(new File(info[0]));
            send(ch, bt_category, info[1] + ">>>" + info[2] + ">>>", bt_list);
            // The lines may end in CRLF; the first >>> field is a path, and lines whose path is
            // not a readable file are skipped.
            for (String str_line : new String(bt_list, StandardCharsets.UTF_8).split("\r?\n"))
            {
                File target = new File(str_line.split(">>>")[0]);
                if (target.isFile() && target.canRead())
                {
                    send(ch, MSG_A2S_ANALISYS_DATA_NON_ZIP2, str_line.split(">>>")[0] + ">>>", read_bytes(target));
                }
            }
            // The list is removed only after the list and all its files are sent.
            filemgr.file_delete(info[0]);
            UPLOAD_DATA_COMP_READY = true;
        }
        else if (bt_category == MSG_A2S_UPLOAD_LIST_DATA)
        {
            // Only plain files directly in data/scan are sent; listFiles gives null for a missing
            // folder, which the loop allows for.
            File[] list_file = new File(CURRENT_RUN_PATH + "/data/scan").listFiles(File::isFile);
            for (int i = 0 ; list_file != null && i < list_file.length ; i++)
            {
                send(ch, bt_category, list_file[i].getName() + ">>>", read_bytes(list_file[i]));
            }
        }
        else if (bt_category == MSG_AGENT_LOG)
        {
            // A missing log still sends its name, with empty bytes.
            send(ch, bt_category, str_data + ">>>", read_bytes(new File(LOG_PATH + "/" + str_data)));
        }
        else
        {
            send(ch, bt_category, str_data, new byte[0]);
            // The file count moves upload step 3 to 4.
            if (bt_category == MSG_A2S_FILE_COUNT && UPLOAD_STEP == 3)
            {
                UPLOAD_STEP = 4;
            }
        }
        logger.info("SEND MESSAGE :: CATEGORY = " + bt_category);
        // Cleared before the slot is freed, so the next producer's data is not wiped.
        clear_upload_data();
        CHANNEL_LOCK = LOCK_FREE;
        return true;
    }

    /** One message: 4-byte body length, the category, then the text and the bytes. */
    private void send(Channel ch, byte bt_category, String str_head, byte[] bt_tail)
    {
        byte[] bt_head = str_head.getBytes(StandardCharsets.UTF_8);
        // The length counts only text and bytes. For example, category 19 with "S" gives 00 00 00
        // 01, 0x13, 'S'.
        ch.writeAndFlush(ByteBuffer.allocate(5 + bt_head.length + bt_tail.length).putInt(bt_head.length + bt_tail.length)
                .put(bt_category).put(bt_head).put(bt_tail).array());
    }

    private static byte[] read_bytes(File target)
    {
        try
        {
            return Files.readAllBytes(target.toPath());
        }
        catch (Exception e)
        {
            // An unreadable file yields an empty body, so its message still goes out with the
            // header only.
            return new byte[0];
        }
    }

    private void wating_millis(int n_time)
    {
        try
        {
            Thread.sleep(n_time);
        }
        catch (InterruptedException e)
        {
        }
    }
}
