/*
 * A plain stand-in for the management server, which is not part of this project: it accepts the
 * agent's connections on 127.0.0.1:PORT, prints each message that arrives as
 * "< CATEGORY LENGTH BODY" (for 0x4a only the path and the byte count), and sends each line typed
 * on standard input, "CATEGORY BODY" with CATEGORY in decimal, as one message to the agent that
 * is connected. Run it without a build: java stubs/StubServer.java 10600
 */
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class StubServer
{
    static volatile DataOutputStream agent;

    public static void main(String[] args) throws Exception
    {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 5, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (true)
            {
                try
                {
                    Socket socket = server.accept();
                    System.out.println("# agent connected from " + socket.getRemoteSocketAddress());
                    agent = new DataOutputStream(socket.getOutputStream());
                    new Thread(() -> receive(socket)).start();
                }
                catch (Exception e)
                {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null)
        {
            int space = line.indexOf(' ');
            String category = space < 0 ? line.trim() : line.substring(0, space);
            if (category.isEmpty())
            {
                continue;
            }
            byte[] body = (space < 0 ? "" : line.substring(space + 1)).getBytes(StandardCharsets.UTF_8);
            DataOutputStream out = agent;
            if (out == null)
            {
                System.out.println("# no agent connected");
                continue;
            }
            synchronized (out)
            {
                out.writeInt(body.length);
                out.writeByte(Integer.parseInt(category));
                out.write(body);
                out.flush();
            }
        }
        System.exit(0);
    }

    static void receive(Socket socket)
    {
        try (DataInputStream in = new DataInputStream(socket.getInputStream()))
        {
            while (true)
            {
                int length = in.readInt();
                int category = in.readUnsignedByte();
                byte[] body = new byte[length];
                in.readFully(body);
                String text = new String(body, StandardCharsets.UTF_8);
                if (category == 0x4a)
                {
                    text = text.substring(0, text.indexOf(">>>") + 3) + " (" + length + " bytes)";
                }
                System.out.println("< " + category + " " + length + " " + text);
            }
        }
        catch (Exception e)
        {
            System.out.println("# agent disconnected");
        }
    }
}
