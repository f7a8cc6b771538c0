/*
 * Builds and parses one framed message exchanged with the game server. A packet made from a type
 * alone collects its payload through chained put calls, and write then frames and flushes it. read
 * does the reverse and wraps the payload for the get calls, which must follow the same field order
 * the sender used. Reads past the end give 0, false, an empty string or an empty card list instead
 * of throwing.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One wire message: a type byte, an unsigned short length and the payload. Client packets are
 * 1..18, server packets 101..117; the payload of each is read and written in the order the
 * handlers use.
 */
public final class Packet {

    public static final int JOIN = 1;
    public static final int PING = 2;
    public static final int STATE = 3;
    public static final int READY = 4;
    public static final int DECLARE = 5;
    public static final int END_DECLARE = 6;
    public static final int PASS = 7;
    public static final int BURY = 8;
    public static final int PLAY = 9;
    public static final int AUTO = 10;
    public static final int TIMEOUT = 11;
    public static final int EXIT = 12;
    public static final int ALLOW_WATCH = 13;
    public static final int REQUEST_ANSWER = 14;
    public static final int ANSWER = 15;
    public static final int LEAVE = 16;
    public static final int CHAT = 17;
    public static final int CHAT_JOIN = 18;

    /**
     * Of these, RoomScreen acts on PLAYERS itself and hands every other received type to the open
     * table.
     */
    public static final int PLAYERS = 101;
    public static final int STATUS = 102;
    public static final int TABLE_STATE = 103;
    public static final int DEAL = 104;
    public static final int DECLARED = 105;
    public static final int BOTTOM = 106;
    public static final int TURN = 107;
    public static final int PLAYED = 108;
    public static final int TRICK = 109;
    public static final int ROUND_END = 110;
    public static final int CHAT_MESSAGE = 111;
    public static final int DIALOG = 112;
    public static final int EXIT_OK = 113;
    public static final int HISTORY = 114;
    public static final int PERMISSION = 115;
    public static final int REDEAL = 116;
    public static final int BURIED = 117;

    public int type;
    /**
     * Only the sending constructor sets the output side; a received packet has only in.
     */
    private ByteArrayOutputStream bytes;
    private DataOutputStream out;
    private DataInputStream in;

    public Packet(int type) {
        this.type = type;
        bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);
    }

    public Packet(int type, byte[] data) {
        this.type = type;
        in = new DataInputStream(new ByteArrayInputStream(data));
    }

    /**
     * Writes into memory, which cannot fail, so the IOException is never thrown.
     */
    public final Packet putByte(int value) {
        try {
            out.writeByte(value);
        } catch (IOException e) {
        }
        return this;
    }

    public final Packet putBoolean(boolean value) {
        // One byte, 1 or 0, read back by getBoolean as true for any nonzero byte.
        return putByte(value ? 1 : 0);
    }

    public final Packet putUTF(String value) {
        try {
            // writeUTF puts a two-byte length before the modified UTF-8 bytes, which is the form
            // getUTF reads.
            out.writeUTF(value);
        } catch (IOException e) {
        }
        return this;
    }

    /**
     * A byte count, then one byte id per card.
     */
    public final Packet putCards(int[] ids) {
        // For ids {5, 17} the payload grows by the bytes 0x02, 0x05, 0x11.
        putByte(ids.length);
        for (int i = 0; i < ids.length; i++) {
            putByte(ids[i]);
        }
        return this;
    }

    /**
     * Signed, so the server's -1 for "no seat" reads back as -1. A short payload reads as 0.
     */
    public final int getByte() {
        try {
            return in.readByte();
        } catch (IOException e) {
            return 0;
        }
    }

    public final boolean getBoolean() {
        return getByte() != 0;
    }

    public final int getInt() {
        try {
            // Four bytes, big-endian.
            return in.readInt();
        } catch (IOException e) {
            return 0;
        }
    }

    public final String getUTF() {
        try {
            return in.readUTF();
        } catch (IOException e) {
            return "";
        }
    }

    public final int[] getCards() {
        // A count that reads as negative gives an empty array rather than an exception.
        int[] ids = new int[Math.max(0, getByte())];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = getByte();
        }
        return ids;
    }

    public final void write(DataOutputStream stream) throws IOException {
        // toByteArray copies everything put so far, so a second write would send the same payload
        // again along with any later puts.
        byte[] data = bytes.toByteArray();
        stream.writeByte(type);
        stream.writeShort(data.length);
        stream.write(data);
        // Flushed for each packet so it is sent at once rather than left in a buffer.
        stream.flush();
    }

    public static final Packet read(DataInputStream stream) throws IOException {
        int type = stream.readUnsignedByte();
        // The length is read unsigned (0..65535). readFully blocks until the whole payload has
        // arrived and throws EOFException if the stream ends first, which ends the read loop in
        // RoomScreen.
        byte[] data = new byte[stream.readUnsignedShort()];
        stream.readFully(data);
        return new Packet(type, data);
    }
}
