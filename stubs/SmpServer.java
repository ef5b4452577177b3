/*
 * Stand-in for the SMP server of the security system, which can't be had here: a small working
 * server to run the station (JSMPSpider) against. It is not part of the Maven build; the JDK runs
 * it as a single source file:
 *
 *     java stubs/SmpServer.java PORT PASSWORD
 *
 * It serves one station at a time. The station's first line "BINARYMODE-<PASSWORD>" is answered
 * "BINARYMODE-OK" and the session is binary; any other line is answered "BINARYMODE-ER" and the
 * session stays text. Each line typed on standard input goes to the station: as a frame (2-byte
 * little-endian length, then the Windows-1251 bytes) in a binary session, as a line ended by
 * "\r\n" in a text session. Lines typed while no station is connected wait, and go to the next
 * station as text lines before its request is answered.
 */

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in SMP server: accepts stations on a port and sends them the lines typed on its input.
 */
public class SmpServer {

    /**
     * Encoding of the SMP protocol's text.
     */
    private static final Charset CP1251 = Charset.forName("Windows-1251");
    /**
     * Guards the answered station, its mode and the waiting lines.
     */
    private static final Object lock = new Object();
    /**
     * Stream to the station whose request has been answered, or null.
     */
    private static OutputStream station = null;
    /**
     * Whether the answered station's session is binary.
     */
    private static boolean binary = false;
    /**
     * Lines typed while no station was answered.
     */
    private static final List<String> pending = new ArrayList<String>();

    /**
     * Listens on the port, serving one station at a time, while a second thread sends the lines
     * typed on standard input.
     * @param args port and station password
     */
    public static void main(String[] args) throws IOException
    {
        if( args.length < 2 )
        {
            System.out.println("Usage: java stubs/SmpServer.java PORT PASSWORD");
            return;
        }
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 1, InetAddress.getLoopbackAddress());
        Thread keyboard = new Thread() {
            @Override
            public void run()
            {
                BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
                try {
                    String line;
                    while( (line = input.readLine()) != null )
                        send(line);
                } catch (IOException e) {
                    System.out.println("Error: " + e);
                }
            }
        };
        keyboard.setDaemon(true);
        keyboard.start();
        System.out.println("SMP server listening on port " + server.getLocalPort());
        while( true )
        {
            Socket socket = server.accept();
            System.out.println("station connected from " + socket.getRemoteSocketAddress());
            try {
                serve(socket, args[1]);
            } catch (IOException e) {
                // A failing connection is a station gone.
            }
            synchronized( lock ) {
                station = null;
            }
            socket.close();
            System.out.println("station gone");
        }
    }

    /**
     * Answers the station's request, then reads until the station goes.
     */
    private static void serve(Socket socket, String password) throws IOException
    {
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        int c;
        while( (c = in.read()) != '\r' && c != '\n' )
        {
            if( c == -1 )
                return;
            request.write(c);
        }
        boolean ok = new String(request.toByteArray(), CP1251).equals("BINARYMODE-" + password);
        synchronized( lock ) {
            OutputStream out = socket.getOutputStream();
            for( int i = 0; i < pending.size(); i++ )
                out.write((pending.get(i) + "\r\n").getBytes(CP1251));
            pending.clear();
            out.write((ok ? "BINARYMODE-OK\r\n" : "BINARYMODE-ER\r\n").getBytes(CP1251));
            station = out;
            binary = ok;
        }
        System.out.println(ok ? "binary mode on" : "password refused, session stays text");
        // The station sends nothing more; what it sends is read and dropped until it goes.
        while( in.read() != -1 )
            ;
    }

    /**
     * Sends a typed line to the answered station, or keeps it for the next one.
     */
    private static void send(String line)
    {
        synchronized( lock ) {
            if( station == null )
            {
                pending.add(line);
                return;
            }
            byte[] text = line.getBytes(CP1251);
            ByteArrayOutputStream packet = new ByteArrayOutputStream();
            if( binary )
            {
                packet.write(text.length);
                packet.write(text.length >> 8);
                packet.write(text, 0, text.length);
            }
            else
            {
                packet.write(text, 0, text.length);
                packet.write('\r');
                packet.write('\n');
            }
            try {
                station.write(packet.toByteArray());
            } catch (IOException e) {
                System.out.println("Error: " + e);
            }
        }
    }
}
