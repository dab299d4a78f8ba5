/*
 * Holds one protocol frame's command byte and payload, and builds the wire bytes only when toBytes
 * asks DataGenerator.buildFrame for them, so the packet never keeps an encoded copy.
 */
package com.melbebex.www.jcprintersdk.data;

/**
 * One frame of the SDK's printer protocol: {@code 55 55 command len data xor AA AA}.
 */
public class NiimbotSppPacket {

    private final byte commandWord;

    private final byte[] data;

    public NiimbotSppPacket(byte commandWord, byte[] data) {
        this.commandWord = commandWord;
        // A null payload becomes an empty array, so getData and toBytes never see null. A non-null
        // array is stored as given, not copied.
        this.data = data == null ? new byte[0] : data;
    }

    /**
     * The frame type as a signed byte, so 0xF4 reads as -12.
     */
    public int getCommandWord() {
        return commandWord;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * The whole frame, head, checksum and tail included.
     */
    public byte[] toBytes() {
        return DataGenerator.buildFrame(commandWord, data);
    }
}
