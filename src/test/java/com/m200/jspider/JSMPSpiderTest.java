/*
 * Runs JSMPSpider.main on its own thread, with standard input replaced by a pipe and standard
 * output captured. The test checks that a text line and a frame from the server are printed, and
 * that one Enter makes main return.
 */
package com.m200.jspider;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/**
 * Runs the start, JSMPSpider.main, against a ServerSocket on 127.0.0.1 that plays the SMP server.
 */
public class JSMPSpiderTest {

    @Test
    public void startPrintsReceivedFrameAndReturnsOnEnter() throws Exception
    {
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout(5000);
        PipedOutputStream keys = new PipedOutputStream();
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // main waits on System.in, so the pipe lets the test press Enter by writing to keys.
        System.setIn(new PipedInputStream(keys));
        // Autoflush makes each println visible in printed at once.
        System.setOut(new PrintStream(printed, true));
        Thread start = new Thread() {
            @Override
            public void run()
            {
                try {
                    JSMPSpider.main(new String[] { "127.0.0.1", "" + server.getLocalPort(), "secret" });
                } catch (InterruptedException e) {
                    // ends the start
                }
            }
        };
        try {
            start.start();
            Socket station = JSMPClientThreadTest.acceptStation(server, "secret");
            station.getOutputStream().write("\u0442\u0435\u043a\u0441\u0442\r\nBINARYMODE-OK\r\n".getBytes("Windows-1251"));
            // The length 2,0 is followed by the payload 0x41,0xFF, which is expected to be printed
            // as PACKET 41 FF.
            station.getOutputStream().write(new byte[] { 2, 0, 0x41, (byte)0xFF });
            String text = "STRING \u0442\u0435\u043a\u0441\u0442" + System.lineSeparator();
            String frame = "PACKET 41 FF" + System.lineSeparator();
            // Polls up to 500 times 10 ms, five seconds in all, because the printing happens on
            // other threads.
            for( int i = 0; i < 500 && !printed.toString().contains(frame); i++ )
                Thread.sleep(10);
            assertTrue(printed.toString(), printed.toString().contains(text) && printed.toString().contains(frame));
            keys.write('\n');
            keys.flush();
            start.join(5000);
            assertFalse(start.isAlive());
            station.close();
        } finally {
            // Restored in finally, so a failure doesn't leave later tests with the pipe and the
            // buffer.
            System.setIn(in);
            System.setOut(out);
            server.close();
        }
    }
}
