package com.m200.jspider;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Start of JSMPSpider: runs the client thread and the Packet Manager thread until Enter is
 * pressed or standard input ends.<br>
 * The Packet Manager prints one line for each message that the client thread hands on.
 */
public class JSMPSpider extends Thread {

    /**
     * Client thread whose messages are printed.
     */
    private final JSMPClientThread client;

    /**
     * Constructor.
     * @param client client thread whose messages are printed
     */
    public JSMPSpider(JSMPClientThread client)
    {
        this.client = client;
    }

    /**
     * Prints each message taken off the client's queue, until an empty message arrives.
     */
    @Override
    public void run()
    {
        try {
            JSMPMessage message;
            while( (message = client.pmQueue.take()).mes != JSMPMessage.SMPMESCLIENT_NONE )
                System.out.println(describe(message));
        } catch (InterruptedException e) {
            // An interrupt ends the Packet Manager.
        }
    }

    /**
     * Returns a message in printable form: its code without the prefix, then the text or the
     * payload bytes in hex.
     */
    private static String describe(JSMPMessage message)
    {
        switch( message.mes )
        {
            case JSMPMessage.SMPMESCLIENT_CONNECT_OK    : return "CONNECT_OK";
            case JSMPMessage.SMPMESCLIENT_CONNECT_ERROR : return "CONNECT_ERROR";
            case JSMPMessage.SMPMESCLIENT_CLOSE         : return "CLOSE";
            case JSMPMessage.SMPMESCLIENT_BADPACKET     : return "BADPACKET";
            case JSMPMessage.SMPMESCLIENT_BINARYMODE_OK : return "BINARYMODE_OK";
            case JSMPMessage.SMPMESCLIENT_BINARYMODE_ER : return "BINARYMODE_ER";
            case JSMPMessage.SMPMESCLIENT_STRING        :
                // The text is zero-terminated.
                return "STRING " + new String(message.data, 0, message.data.length - 1,
                        Charset.forName("Windows-1251"));
            default                                     : // SMPMESCLIENT_PACKET
                StringBuilder line = new StringBuilder("PACKET");
                for( int i = 0; i < message.data.length; i++ )
                    line.append(String.format(" %02X", message.data[i]));
                return line.toString();
        }
    }

    /**
     * Starts JSMPClientThread and the Packet Manager, waits for Enter or the end of standard
     * input, then stops both.
     * @param args server IP address, server port and station password
     * @throws InterruptedException if interrupted while waiting for the threads to end
     */
    public static void main(String[] args) throws InterruptedException
    {
        if( args.length < 3 )
        {
            System.out.println("Usage: JSMPSpider ip port password");
            return;
        }
        JSMPClientThread client = new JSMPClientThread(args[0], Integer.parseInt(args[1]), args[2]);
        JSMPSpider packetManager = new JSMPSpider(client);
        packetManager.start();
        client.start();
        try {
            System.in.read();
        } catch (IOException e) {
            // A failing standard input is taken as its end.
        }
        client.stopThread();
        client.join();
        // The empty message ends the Packet Manager after all that came before it.
        client.pmQueue.add(new JSMPMessage(JSMPMessage.SMPMESCLIENT_NONE));
        packetManager.join();
    }
}
