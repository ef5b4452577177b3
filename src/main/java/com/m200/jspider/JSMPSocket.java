package com.m200.jspider;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Creates transport for messages between system and stations.
 */
public class JSMPSocket {
    /**
     * Instance of the implementation of TCP connection
     */
    private static volatile Socket sock = null ;

    /**
     * Open connection to server
     * @param ip server IP address
     * @param port server port
     * @return TRUE if function is success open connection
     */
    public static boolean connect(String ip, int port) {
        boolean result=true;
        try {
            sock = new Socket(ip,port);
        } catch( UnknownHostException e) {
            result=false;
        } catch (IOException e) {
            result=false;
        }
        return result;
    }
    /**
     * Does nothing.
     */
    public static void setBinaryMode() { }
    /**
     * Close previously opened connection.
     */
    public static void close() {
        // The reference is kept after closing, so later write and read fail and return false or
        // -1.
        if( sock!= null) {
            try {
                sock.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Write packet into socket.
     * @param txBuf byte arry to transmit through socket.
     * @return TRUE if the data has been written
     */
    public static boolean write( byte[] txBuf )
    {
        if( sock== null ) {
            // The assert only fires when assertions are enabled; otherwise false is returned.
            assert false;
            return false;
        }
        try {
            sock.getOutputStream().write(txBuf);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    /**
     * Reads available data from the socket into the given buffer.
     * @param readBuf buffer to fill
     * @return number of bytes read, or -1 if there is no connection,
     *         the connection has been closed or reading failed
     */
    public static int read(byte[] readBuf)
    {
        int result = -1;
        if( sock == null ) {
            assert false;
            return result;
        }

        try{
            // Blocks until data arrives. Returns -1 at end of stream; an IOException leaves -1.
            result=sock.getInputStream().read(readBuf);
        } catch (IOException e) {
        }
        return result;
    }



}
