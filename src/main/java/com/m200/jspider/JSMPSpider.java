package com.m200.jspider;

import java.io.IOException;

/**
 * Start of JSMPSpider: runs the client thread until Enter is pressed or standard input ends.
 */
public class JSMPSpider {

    /**
     * Starts JSMPClientThread, waits for Enter or the end of standard input, then stops it.
     * @param args server IP address, server port and station password
     * @throws InterruptedException if interrupted while waiting for the thread to end
     */
    public static void main(String[] args) throws InterruptedException
    {
        if( args.length < 3 )
        {
            System.out.println("Usage: JSMPSpider ip port password");
            return;
        }
        JSMPClientThread client = new JSMPClientThread(args[0], Integer.parseInt(args[1]), args[2]);
        client.start();
        try {
            System.in.read();
        } catch (IOException e) {
            // A failing standard input is taken as its end.
        }
        client.stopThread();
        client.join();
    }
}
