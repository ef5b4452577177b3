/*
 * Checks JSMPClientThread end to end over a real loopback socket. Each test starts the thread and
 * plays the server side with acceptStation, accept and send. It then reads, through expect, what
 * the thread handed to pmQueue. setUp gives every test a fresh listening socket and client, and
 * tearDown stops the client even after a failure. Five-second timeouts make a silent client fail a
 * test instead of hanging it.
 */
package com.m200.jspider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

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
        // Port 0 lets the system pick a free port, and the client is given whatever port it got.
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // Bounds each accept to five seconds, so a client that never connects fails the test
        // instead of blocking it.
        server.setSoTimeout(5000);
        client = new JSMPClientThread("127.0.0.1", server.getLocalPort(), "secret");
    }

    @After
    public void tearDown() throws Exception
    {
        // Runs after every test, also a failed one, so no client thread is left running into the
        // next test.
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
        // The request ends with \n then \r, in that order, so the loop stops only once both have
        // arrived.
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

    /**
     * Takes the next message off the queue and checks its code.
     */
    private JSMPMessage expect(int mes) throws InterruptedException
    {
        // poll returns null after five seconds with nothing queued, which assertNotNull turns into
        // a failure.
        JSMPMessage message = client.pmQueue.poll(5, TimeUnit.SECONDS);
        assertNotNull("no message", message);
        assertEquals(mes, message.mes);
        return message;
    }

    /**
     * Writes the bytes to the station, given as ints for readability.
     */
    private static void send(Socket station, int... bytes) throws IOException
    {
        byte[] buf = new byte[bytes.length];
        for( int i = 0; i < bytes.length; i++ )
            buf[i] = (byte)bytes[i];
        OutputStream out = station.getOutputStream();
        out.write(buf);
        out.flush();
    }

    /**
     * Accepts the station, checks that it reports the connection and writes the reply.
     */
    private Socket accept(String reply) throws Exception
    {
        Socket station = acceptStation(server, "secret");
        // The client's connection is checked through its CONNECT_OK before the reply is written,
        // so every later expect starts after it.
        expect(JSMPMessage.SMPMESCLIENT_CONNECT_OK);
        station.getOutputStream().write(reply.getBytes("Windows-1251"));
        return station;
    }

    @Test
    public void handshakeSwitchesToReadingAndStopEnds() throws Exception
    {
        client.start();
        Socket station = accept("BINARYMODE-OK\r\n");
        expect(JSMPMessage.SMPMESCLIENT_BINARYMODE_OK);
        // After BINARYMODE-OK the test expects the state text to read "reading...".
        assertEquals("reading...", client.getStateString());
        assertStops();
        station.close();
    }

    @Test
    public void stopEndsRetryingWhileNothingListens() throws Exception
    {
        server.close();
        client.start();
        // Leaves the client time to fail connecting to the closed port, so stop is asked while it
        // retries.
        Thread.sleep(1500);
        assertStops();
    }

    @Test
    public void textLinesAndFramesReachThePacketManagerInOrder() throws Exception
    {
        client.start();
        // Two text lines come before the handshake answer, and the second is Cyrillic, so the
        // Windows-1251 decoding is checked too.
        Socket station = accept("first\r\n\u0442\u0435\u043a\u0441\u0442\r\nBINARYMODE-OK\r\n");
        // Each text line is expected with its \r\n removed and a zero byte appended.
        assertArrayEquals("first\0".getBytes("Windows-1251"), expect(JSMPMessage.SMPMESCLIENT_STRING).data);
        assertArrayEquals("\u0442\u0435\u043a\u0441\u0442\0".getBytes("Windows-1251"), expect(JSMPMessage.SMPMESCLIENT_STRING).data);
        expect(JSMPMessage.SMPMESCLIENT_BINARYMODE_OK);
        // A frame is a two-byte little-endian length and then the payload: 3,0 announces three
        // bytes, of which only 1 arrives here.
        send(station, 3, 0, 1);
        // The pause lets the first part of the frame arrive on its own, so joining a frame over
        // two reads is tested.
        Thread.sleep(100);
        // The bytes 2,3 complete the first frame as 1,2,3. Then 1,0 announces the single byte
        // 0xFF, and 2,0 announces the two bytes 7,8, all in one write.
        send(station, 2, 3, 1, 0, 0xFF, 2, 0, 7, 8);
        assertArrayEquals(new byte[] { 1, 2, 3 }, expect(JSMPMessage.SMPMESCLIENT_PACKET).data);
        assertArrayEquals(new byte[] { (byte)0xFF }, expect(JSMPMessage.SMPMESCLIENT_PACKET).data);
        assertArrayEquals(new byte[] { 7, 8 }, expect(JSMPMessage.SMPMESCLIENT_PACKET).data);
        station.close();
    }

    @Test
    public void refusedPasswordAndBadLengthAreReportedAndReadingGoesOn() throws Exception
    {
        client.start();
        // With the password refused, the test still expects frames to be read afterwards.
        Socket station = accept("BINARYMODE-ER\r\n");
        expect(JSMPMessage.SMPMESCLIENT_BINARYMODE_ER);
        // 0x41,0x01 reads as the length 0x0141 = 321, which the test expects to be reported as
        // BADPACKET.
        send(station, 0x41, 0x01);
        expect(JSMPMessage.SMPMESCLIENT_BADPACKET);
        // The frame that follows, length 1 with payload 9, is expected to be read normally.
        send(station, 1, 0, 9);
        assertArrayEquals(new byte[] { 9 }, expect(JSMPMessage.SMPMESCLIENT_PACKET).data);
        station.close();
    }

    @Test
    public void dropIsReportedAndTheNewConnectionStartsClean() throws Exception
    {
        client.start();
        Socket station = accept("BINARYMODE-OK\r\n");
        expect(JSMPMessage.SMPMESCLIENT_BINARYMODE_OK);
        // Half a frame, then the drop: its bytes must not reach the next connection.
        send(station, 5, 0, 1);
        station.close();
        // The drop is expected as CLOSE, after which the client connects again by itself.
        expect(JSMPMessage.SMPMESCLIENT_CLOSE);
        // The second connection must again yield CONNECT_OK and BINARYMODE_OK, just as the first
        // did.
        station = accept("BINARYMODE-OK\r\n");
        expect(JSMPMessage.SMPMESCLIENT_BINARYMODE_OK);
        // The listener is closed before the drop, so the client's next attempt finds nothing
        // listening and is expected to report CONNECT_ERROR after CLOSE.
        server.close();
        station.close();
        expect(JSMPMessage.SMPMESCLIENT_CLOSE);
        expect(JSMPMessage.SMPMESCLIENT_CONNECT_ERROR);
    }
}
