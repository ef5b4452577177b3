package com.m200.jspider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs JSMPClientThread against a ServerSocket on 127.0.0.1 that plays the SMP server.
 */
public class JSMPClientThreadTest {

    private ServerSocket server;
    private JSMPClientThread client;

    @Before
    public void setUp() throws IOException
    {
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout(5000);
        client = new JSMPClientThread("127.0.0.1", server.getLocalPort(), "secret");
    }

    @After
    public void tearDown() throws Exception
    {
        client.stopThread();
        client.join(5000);
        server.close();
    }

    /**
     * Accepts the station and reads its request up to the "\n\r" that ends it.
     */
    static Socket acceptStation(ServerSocket server, String password) throws IOException
    {
        Socket station = server.accept();
        station.setSoTimeout(5000);
        InputStream in = station.getInputStream();
        StringBuilder line = new StringBuilder();
        while( !line.toString().endsWith("\n\r") )
            line.append((char)in.read());
        assertEquals("BINARYMODE-" + password + "\n\r", line.toString());
        return station;
    }

    /**
     * Stops the thread and checks that it ends.
     */
    private void assertStops() throws InterruptedException
    {
        client.stopThread();
        client.join(5000);
        assertFalse(client.isAlive());
    }

    @Test
    public void handshakeSwitchesToReadingAndStopEnds() throws Exception
    {
        client.start();
        Socket station = acceptStation(server, "secret");
        station.getOutputStream().write("BINARYMODE-OK\r\n".getBytes("Windows-1251"));
        for( int i = 0; i < 500 && !"reading...".equals(client.getStateString()); i++ )
            Thread.sleep(10);
        assertEquals("reading...", client.getStateString());
        assertStops();
        station.close();
    }

    @Test
    public void stopEndsRetryingWhileNothingListens() throws Exception
    {
        server.close();
        client.start();
        Thread.sleep(1500);
        assertStops();
    }
}
