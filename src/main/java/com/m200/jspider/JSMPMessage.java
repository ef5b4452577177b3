package com.m200.jspider;

/**
 * Class describe message from RX thread to JSMP Packet Manager Thread.
 * Is a structure.
 */
class JSMPMessage {
    /**
     * Empty message.
     */
    public static final int SMPMESCLIENT_NONE=0;
    /**
     * Sent to inform PM that session has been opened and PM can authorize.
     */
    public static final int SMPMESCLIENT_CONNECT_OK=1;
    /**
     * Sent to inform PM that session has not opened and PM can't authorize.
     */
    public static final int SMPMESCLIENT_CONNECT_ERROR=2;
    /**
     * Sent to inform PM that session has closed. ?Reconnect? anyway.
     */
    public static final int SMPMESCLIENT_CLOSE=3;
    /**
     * Sent to inform PM that current packet transmitted to PM is broken. ?Reconnect? anyway.
     */
    public static final int SMPMESCLIENT_BADPACKET=5;
    /**
     * on stat packet (terminated \n\r)        , rawdata contain text
     */
    public static final int SMPMESCLIENT_STRING=6;
    /**
     * on smp-packet ( terminated length word ), rawdata contain payload
     */
    public static final int SMPMESCLIENT_PACKET=7;
    /**
     * Бинарный режим включен
     */
    public static final int SMPMESCLIENT_BINARYMODE_OK=8;
    /**
     * Бинарный режим не включен - ошибка пароля
     */
    // todo: add proc
    public static final int SMPMESCLIENT_BINARYMODE_ER=9;
    /* Current command and raw data */
    public int mes=SMPMESCLIENT_NONE;
    /**
     * Payload is null when the single-argument constructor is used.
     */
    public byte[] data=null;
    /**
     * Pairs a SMPMESCLIENT_ code with its payload. The array is stored as given, not copied.
     */
    public JSMPMessage(int mes, byte[] data)
    {
        this.mes=mes;
        this.data=data;
    }
    public JSMPMessage(int mes)
    {
        this.mes=mes;
    }

}
