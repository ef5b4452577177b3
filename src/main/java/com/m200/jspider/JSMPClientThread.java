package com.m200.jspider;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * This main thread of JSMPSpider that read or write to stream packets.
 * 
 */
public class JSMPClientThread extends Thread {

    /* Possible state of ClientThread */
    public final static int STATE_NONE      = 0;
    public final static int STATE_IDLE      = 1;
    public final static int STATE_CONNECTING= 2;
    public final static int STATE_SEARCHING = 3;
    public final static int STATE_READING   = 4;

    /**
     * Capacity of the buffer that joins data across reads. An unterminated line or frame longer
     * than this is discarded.
     */
    public final static int MAXSMPBUFFER = 10000;
    /**
     * Largest binary payload length accepted. A larger length prefix is treated as corrupt input.
     */
    public final static int MAXSMPPACKET =   320;
    /**
     * internal state of ClientThread.
     */
    private volatile int state = STATE_NONE;
    /**
     * flag that ClientThread should stop.
     */
    private volatile boolean bStop = false;
    /**
     * flag that ClientThread should reconnect when connection terminated.
     */
    private volatile boolean bReconnect = true;
    /**
     * binary mode of stream.
     */
    private boolean fBinaryMode = false;
    /**
     * Server IP address.
     */
    public String ip;
    /**
     * Server port address.
     */
    public int port;
    /**
     * Server password.
     */
    public String password;
    /**
     * Messages from this thread to the Packet Manager thread.
     */
    public final BlockingQueue<JSMPMessage> pmQueue = new LinkedBlockingQueue<JSMPMessage>();

    /**
     * Switches to idle state and waits before reconnecting.<br>
     * An interrupt while waiting stops the thread.
     */
    private void waitForReconnect() {
	      _changeState(STATE_IDLE);
	      try {
            sleep(1000);     // 1 sec
        } catch (InterruptedException e) {
            // An interrupt during the wait is treated as a stop request.
            bStop = true;
        }
    }


    /**
     * Handles a packet received from server.
     * @param buf byte array with raw message
     * @param offset offset the start position in the array
     * @param length length packet
     */
    private void receivePacket(byte[] buf, int offset, int length)
    {
        if( !fBinaryMode)
        {
            // In text mode an empty line (length 0) is still copied; binary mode ignores empty
            // frames.
            if( length < 0 )
                return;
            /* Copying input flow into zero-terminated buffer */
            byte[] tempBuf=new byte[length+1];
            System.arraycopy(buf,offset,tempBuf,0,length);
            tempBuf[length]=0;
            pmQueue.add(new JSMPMessage(JSMPMessage.SMPMESCLIENT_STRING, tempBuf));
        }
        else
        {
            if( length <= 0 )
                return;
            /* Converting input flow to byte array */
            byte[] tempBuf=new byte[length];
            System.arraycopy(buf,offset,tempBuf,0,length);
            pmQueue.add(new JSMPMessage(JSMPMessage.SMPMESCLIENT_PACKET, tempBuf));
        }

    }
    /**
     * Constructor.
     * @param ip server IP address
     * @param port server port
     * @param password station password
     */
    public JSMPClientThread(String ip, int port, String password)
    {
        this.ip=ip; this.port=port; this.password=password;
    }


    /**
     * Reads data from server.<br>
     * Handle correct termination of the thread.<br>
     * Disconnect from server without error.
     */
    @Override
    public void run()
    {
        int count;
        // smpbuffer receives one read of at most 1000 bytes. buffer keeps unconsumed bytes, so
        // lines or frames split across reads are joined.
        byte[] smpbuffer = new byte[1000];
        byte[] buffer = new byte[MAXSMPBUFFER];

        int buf_len=0;
        int i, skip;

        _changeState(STATE_IDLE);
        while( bReconnect )
        {
            _changeState(STATE_CONNECTING);
            // open connection
            if( ! JSMPSocket.connect(ip, port))
            {
                System.out.println("Warning: Could not open connection to "+ip+":"+port);
                pmQueue.add(new JSMPMessage(JSMPMessage.SMPMESCLIENT_CONNECT_ERROR));
                waitForReconnect();
                continue;
            }
            pmQueue.add(new JSMPMessage(JSMPMessage.SMPMESCLIENT_CONNECT_OK));
            // Every new connection starts in text mode until the server answers the BINARYMODE
            // request.
            fBinaryMode=false;
            buf_len=0;      // bytes left from a dropped connection are not part of this one
            byte[] txBuf = null;
            try {
                // Handshake line is "BINARYMODE-" plus the password, ended by "\n\r".
                txBuf = ("BINARYMODE-"+password +"\n\r").getBytes("Windows-1251");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            _changeState(STATE_SEARCHING);
            if( ! JSMPSocket.write(txBuf) )
                ;
            while( !bStop )
            {
                count = JSMPSocket.read(smpbuffer);
                if( !bStop )
                {
                    // read returns -1 for end of stream, a read error, or no socket.
                    if( count == -1 ) // The socket has been closed or interrupted
                    {
                        pmQueue.add(new JSMPMessage(JSMPMessage.SMPMESCLIENT_CLOSE));
                        JSMPSocket.close();
                        waitForReconnect();
                        break;
                    } else {
                        // Example: buf_len 9500 plus count 600 gives 10100 > 10000, so the held
                        // bytes are dropped. The new read (at most 1000 bytes) always fits.
                        if( buf_len + count > MAXSMPBUFFER )
                            buf_len = 0;    // unterminated data overflows the buffer, drop it
                        System.arraycopy(smpbuffer,0,buffer,buf_len,count);
                        buf_len += count;

                        if( !fBinaryMode )
                        {
                            i = skip = 0;
                            String s = null;
                            // Stops as soon as binary mode is set, so bytes after the reply stay
                            // in buffer for the binary parser below in the same pass.
                            while( (i < buf_len) && !fBinaryMode )
                            {
                                if( buffer[i] == '\n' )
                                {
                                    // A stray '\n' is removed by shifting the rest left. i is not
                                    // advanced, so the byte moved into position i is checked next.
                                    System.arraycopy(buffer, i + 1, buffer, i, buf_len - i - 1);
                                    buf_len--;
                                }
                                else if( buffer[i] == '\r' )
                                {
                                    try {
                                        // Only up to 13 bytes from the line start are compared,
                                        // the length of "BINARYMODE-OK". A longer line starting
                                        // with that text also matches.
                                        s = new String(buffer, skip, Math.min(13, buf_len - skip), "Windows-1251");
                                    } catch (UnsupportedEncodingException e) {
                                        System.out.println("Error: " + e);
                                        e.printStackTrace();
                                    }
                                    if( "BINARYMODE-OK".equalsIgnoreCase(s) ) {
                                        _changeState(STATE_READING);
                                        fBinaryMode=true;
                                        pmQueue.add(new JSMPMessage(JSMPMessage.SMPMESCLIENT_BINARYMODE_OK));
                                    } else if( "BINARYMODE-ER".equalsIgnoreCase(s)) {
                                        // An error reply also switches to binary parsing. The
                                        // state stays SEARCHING.
                                        fBinaryMode=true; // todo: add error hanling (password)
                                        pmQueue.add(new JSMPMessage(JSMPMessage.SMPMESCLIENT_BINARYMODE_ER));
                                    } else
                                    {//  получен пакет
                                        // The line is passed without its '\r'; length is i - skip.
                                        receivePacket(buffer, skip, i - skip);
                                    }
                                    ++i;
                                    // A '\n' directly after '\r' belongs to the same terminator.
                                    if( i < buf_len && buffer[i] == '\n' ) ++i;
                                    skip = i;
                                }
                                else i++;
                            }
                            // Keeps the unterminated tail at the start of buffer for the next
                            // read.
                            if( skip < buf_len )
                            {
                                System.arraycopy(buffer,skip, buffer, 0, buf_len - skip );
                                buf_len -= skip;
                            } else buf_len = 0;
                        }

                        if( fBinaryMode )
                        {
                            // Binary frames are a 2-byte little-endian length followed by that
                            // many payload bytes. Example: 05 00 plus 5 bytes is a 7-byte frame.
                            while( buf_len >=2)
                            {
                                skip = JTypeConverter.bytesToShort(buffer, 0);
                                // A negative or too large length drops everything buffered rather
                                // than searching for the next frame.
                                if( skip < 0 || skip > MAXSMPPACKET )
                                {
                                    pmQueue.add(new JSMPMessage(JSMPMessage.SMPMESCLIENT_BADPACKET));
                                    buf_len = 0;
                                    break;
                                }
                                // An incomplete frame waits for more data.
                                if( buf_len < skip +2 )
                                    break;
                                receivePacket( buffer, 2, skip );
                                if( buf_len > skip + 2 ) {
                                    System.arraycopy(buffer, skip + 2,buffer, 0, buf_len -skip -2);
                                    buf_len -= skip +2;
                                } else buf_len = 0;
                            }
                        }

                    }
                }
            }
        } // cycle (reconnection)
        JSMPSocket.close();     // a socket opened while stopping is not left open
    }

    /**
     * sets a flag that a ClientThread should be stopped
     * @see #run
     */
    public void stopThread()
    {
        bStop = true;
        // Clearing bReconnect ends the outer loop; interrupt wakes waitForReconnect.
        bReconnect = false;         // to exit from reconnecting cycle
        interrupt();
	    // While connecting, the thread only sees the stop after the connection attempt returns.
	    if( state == STATE_CONNECTING ) {
            System.out.println("Preparing for close... It can take several seconds.");
        }
        // Closing the socket makes a blocked read return -1, so the read loop sees bStop.
        JSMPSocket.close();
    }
    /**
     * Changes internal state of ClientThread and prints it.
     */
    private void _changeState(int state)
    {
        this.state = state;
        // Every state change is printed.
        System.out.println(getStateString());
    }

    /**
     * Returns current state of ClientThread in human-readable form.
     */
    public String getStateString()
    {
        String state_str;
	    switch( state )
        {
            case STATE_NONE        : state_str = "uninitilized state"; break;
            case STATE_IDLE        : state_str = "idle state. waiting for timer..."; break;
            case STATE_CONNECTING  : state_str = "connecting..."; break;
            case STATE_SEARCHING   : state_str = "searching..."; break;
            case STATE_READING     : state_str = "reading..."; break;
            // Covers any int outside the defined states.
            default                : state_str = "undefined state"; break;
        }
        return state_str;
    }



}
