/*
 * Exchanges data with a socket peer in 16-byte blocks. Each block passes through AesHelper and
 * carries a length byte followed by up to 15 payload bytes. setSocket must run first. To send,
 * call beginPacket, then the send methods, then finishPacket: writeResult stages bytes in a
 * 960-byte buffer, and flushPacket frames, ciphers and writes them, also running whenever the
 * buffer fills. Every receive method goes through getBytes, which deciphers one block at a time
 * and keeps unused payload bytes for the next call. Integers travel as 4 little-endian bytes.
 */
package de.eltavik.App.ZAARC.RemoteDownload.Telematik;

import de.eltavik.App.ZAARC.RemoteDownload.Helpers.AesHelper;
import de.eltavik.App.ZAARC.RemoteDownload.Helpers.ByteHelper;
import de.eltavik.App.ZAARC.RemoteDownload.Helpers.IntHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.commons.io.Charsets;

public class TZSvcSimpleRequestClass {
    /*
     * static constants
     */
    private static final String TAG = TZSvcSimpleRequestClass.class.getSimpleName();
    private static final boolean D = false;

    /*
     * member variables
     */
    private InputStream mInputStream;
    private OutputStream mOutputStream;
    private Socket mSocket;

    /**
     * 960 = 64 × 15, so a full staging buffer splits into exactly 64 blocks, and 64 × 16 = 1024 is
     * cSimpleRequestBlockSize. The two sizes must change together, or flushPacket runs past
     * mSendBlock.
     */
    private static final int cSimpleRequestBufferSize = 16 * 60;
    private static final int cSimpleRequestBlockCnt = 64;
    private static final int cSimpleRequestBlockSize = 16 * cSimpleRequestBlockCnt;

    private byte[] mSendBuffer = new byte[cSimpleRequestBufferSize];
    private int mSendBufferLength;
    private int mSendBufferPosition;

    private byte[] mSendBlock = new byte[cSimpleRequestBlockSize];
    private int mSendBlockLength;
    private int mSendBlockPosition;

    /**
     * Holds the last deciphered block. mReceiveBufferLength counts its unconsumed payload bytes
     * and mReceiveBufferPosition indexes the next one; both carry over between receive calls.
     */
    private byte[] mReceiveBuffer;
    private int mReceiveBufferLength;
    private int mReceiveBufferPosition;

    private static final int cSvcSimpleRequestPW = 0xAC70FE57;


    /*
     * receive
     */
    private boolean getBytes(final DataWrapper result, int count) {
        // Fills result with exactly count payload bytes, pulling a new block only when the held
        // one is used up. A count of 0 returns true and leaves result alone; a negative count
        // returns false. Otherwise result gets a fresh zeroed array of count bytes, written from
        // index 0.
        boolean wResult = true;
        byte[] wReceiveBuffer = new byte[16];

        if (count <= 0) return count == 0;
        result.zeroMemory(count);

        while (count > 0) {
            if (mReceiveBufferLength <= 0) {
                int wLen = 16;
                int wReceiveBufferPosition = 0;

                // Loops because InputStream.read may return fewer bytes than asked. A return of 0
                // or less, or an IOException, sets wLen to -1 and abandons the block.
                while (wLen > 0) {

                    /*
                     * receive
                     */
                    int wCnt;
                    try {
                        wCnt = mInputStream.read(wReceiveBuffer, wReceiveBufferPosition, wLen);
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        wCnt = -1;
                    }

                    if (wCnt > 0) {
                        wReceiveBufferPosition += wCnt;
                        wLen -= wCnt;
                    }
                    else {
                        wLen = -1;
                    }
                }

                if (wLen == 0) {
                    mReceiveBuffer = AesHelper.invCipher(wReceiveBuffer);

                    // Payload starts at index 1, so a header of 5 means bytes 1–5 are valid.
                    // Headers from 16 to 127 are ignored. Headers of 0x80 and above are negative,
                    // pass this test, then fail the > 0 check. In both cases nothing is copied and
                    // getBytes returns false.
                    if (mReceiveBuffer[0] < 16) {
                        mReceiveBufferLength = mReceiveBuffer[0];
                        mReceiveBufferPosition = 1;
                    }
                }
            }

            int wCnt = 0;

            if (mReceiveBufferLength > 0) {
                // Takes the smaller of what the block holds and what is wanted. For example, a
                // block with 5 bytes serving getLong gives 4 and keeps 1 for the next read.
                if (mReceiveBufferLength < count) wCnt = mReceiveBufferLength;
                else wCnt = count;

                System.arraycopy(mReceiveBuffer, mReceiveBufferPosition, result.buffer, result.bufferPosition, wCnt);
                mReceiveBufferPosition += wCnt;
                mReceiveBufferLength -= wCnt;
            }

            // A wCnt of 0 means no usable block was obtained; count becomes -1 to leave the loop
            // and report failure.
            if (wCnt > 0) {
                result.bufferPosition += wCnt;
                count -= wCnt;
            }
            else count = -1;
        }

        if (count == 0) wResult = true;
        else wResult = false;

        return wResult;
    }

    public boolean getByte(final ByteWrapper result) {
        boolean wResult;
        DataWrapper byteDataWrapper = new DataWrapper(1);

        wResult = getBytes(byteDataWrapper, 1);
        if (wResult) result.setBuffer(byteDataWrapper.getBuffer());

        return wResult;
    }

    /**
     * Reads 4 bytes and assembles them little-endian into an int, the reverse of sendInt and
     * sendLong.
     */
    public boolean getLong(final LongWrapper result) {
        boolean wResult;
        DataWrapper byteDataWrapper = new DataWrapper(4);

        wResult = getBytes(byteDataWrapper, 4);
        if (wResult) result.setBuffer(byteDataWrapper.getBuffer());

        return wResult;
    }

    /**
     * Reads a 4-byte length, then that many bytes if it does not exceed maxLength. A negative
     * length passes the check but makes getBytes fail. A length of 0 succeeds without changing
     * result.
     */
    public boolean getData(final DataWrapper result, final int maxLength) {
        boolean wResult = false;
        LongWrapper longWrapper = new LongWrapper();

        if (getLong(longWrapper)) {
            int wLength = longWrapper.getBuffer();
            if (wLength <= maxLength) wResult = getBytes(result, wLength);
        }

        return wResult;
    }

    /**
     * Reads one length byte, then that many bytes, mirroring sendString. A length of 0 returns
     * true and leaves result unchanged.
     */
    public boolean getString(final StringWrapper result) {
        boolean wResult = false;
        ByteWrapper byteWrapper = new ByteWrapper();

        if (getByte(byteWrapper)) {
            int wLength = ByteHelper.toInt(byteWrapper.getBuffer());

            if (wLength > 0) {
                DataWrapper dataWrapper = new DataWrapper(wLength);
                wResult = getBytes(dataWrapper, wLength);
                if (wResult) result.setBuffer(dataWrapper.getBuffer());
            }
            else wResult = true;
        }
        return wResult;
    }

    /*
     * send
     */
    public void sendByte(final byte buffer) {
        byte[] data = new byte[1];
        data[0] = buffer;

        writeResult(data);
    }

    /**
     * Writes the low byte first, so 0x01020304 goes out as 04 03 02 01.
     */
    public void sendInt(final int buffer) {
        byte[] data = new byte[4];

        data[3] = (byte) ((buffer & 0xFF000000) >> 24);
        data[2] = (byte) ((buffer & 0x00FF0000) >> 16);
        data[1] = (byte) ((buffer & 0x0000FF00) >> 8);
        data[0] = (byte) ((buffer & 0x000000FF) >> 0);

        writeResult(data);
    }

    /**
     * Sends only the low 32 bits, in the same byte order as sendInt.
     */
    public void sendLong(final long buffer) {
        byte[] data = new byte[4];

        data[3] = (byte) ((buffer & 0xFF000000L) >> 24);
        data[2] = (byte) ((buffer & 0x00FF0000L) >> 16);
        data[1] = (byte) ((buffer & 0x0000FF00L) >> 8);
        data[0] = (byte) ((buffer & 0x000000FFL) >> 0);

        writeResult(data);
    }

    /**
     * Cuts strings longer than 255 characters to 255, so the length fits the single prefix byte
     * that getString reads.
     */
    public void sendString(final String buffer) {
        int wLen = buffer.length();
        if (wLen > 255) wLen = 255;

        sendByte(IntHelper.toByte(wLen));
        byte[] wAnsiString = buffer.substring(0, wLen).getBytes(Charsets.US_ASCII);
        writeResult(wAnsiString);
    }

    public void sendData(final byte[] buffer) {
        int wLen = buffer.length;

        sendData(buffer, wLen);
    }

    public void sendData(final byte[] buffer, int bufferLength) {
        sendLong(bufferLength);
        writeResult(buffer, bufferLength);
    }

    public boolean writeResult(final byte[] buffer) {
        return writeResult(buffer, buffer.length);
    }

    public boolean writeResult(final byte[] buffer, int bufferLength) {
        return writeResult(buffer, 0, bufferLength);
    }

    /**
     * Appends to the staging buffer and flushes each time it fills. For example, 1000 bytes into
     * an empty buffer copy 960, flush 64 blocks, then stage the remaining 40. A write that exactly
     * fills the free space flushes at once. If a flush fails, the method returns false.
     */
    public boolean writeResult(final byte[] buffer, int bufferPosition, int bufferLength) {
        int wLen = cSimpleRequestBufferSize - mSendBufferLength;

        while (wLen <= bufferLength) {
            System.arraycopy(buffer, bufferPosition, mSendBuffer, mSendBufferPosition, wLen);

            mSendBufferLength += wLen;
            mSendBufferPosition += wLen;

            bufferPosition += wLen;
            bufferLength -= wLen;

            wLen = cSimpleRequestBufferSize;

            if (!flushPacket()) return false;
        }

        if (bufferLength > 0) {
            System.arraycopy(buffer, bufferPosition, mSendBuffer, mSendBufferPosition, bufferLength);

            mSendBufferLength += bufferLength;
            mSendBufferPosition += bufferLength;
        }

        return true;
    }

    /**
     * Returns true without writing anything when nothing is staged. After a successful write it
     * resets both buffers; after a write error it keeps them and returns false.
     */
    public boolean flushPacket() {
        byte[] wBuffer = new byte[16];
        boolean wResult = true;

        if (mSendBufferLength > 0) {
            mSendBufferPosition = 0;

            int wLen = mSendBufferLength;

            if (wLen > 0) {

                // each 16-byte block carries a length byte followed by up to 15 payload bytes
                while (wLen > 0) {
                    if (wLen > 15) wBuffer[0] = 15;
                    else wBuffer[0] = IntHelper.toByte(wLen);

                    // Always copies 15 bytes, even for a shorter final block; the length byte
                    // tells the receiver how many count. For example, 20 staged bytes give blocks
                    // headed 15 and 5.
                    System.arraycopy(mSendBuffer, mSendBufferPosition, wBuffer, 1, 15);

                    wBuffer = AesHelper.cipher(wBuffer);
                    System.arraycopy(wBuffer, 0, mSendBlock, mSendBlockPosition, 16);

                    mSendBufferPosition += 15;
                    mSendBlockPosition += 16;
                    mSendBlockLength += 16;

                    wLen -= 15;
                }

                if (mSendBlockLength > 0) {
                    try {
                        mOutputStream.write(mSendBlock, 0, mSendBlockLength);
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        wResult = false;
                    }
                }
            }
        }

        if (wResult) resetPacket();
        return wResult;
    }

    public void resetPacket() {
        mSendBufferLength = 0;
        mSendBufferPosition = 0;
        mSendBlockLength = 0;
        mSendBlockPosition = 0;
    }

    public void beginPacket() {
        resetPacket();
    }

    public void finishPacket() {
        flushPacket();
    }

    /**
     * Sends one packet holding the password and version as two little-endian ints, 8 payload bytes
     * in one block.
     */
    public void loginRequest(int password, int version) {
        if (password == 0) password = cSvcSimpleRequestPW;

        beginPacket();
        sendInt(password);
        sendInt(version);
        finishPacket();
    }

    public void logoutRequest() {
        beginPacket();
        sendInt(0);
        finishPacket();
    }

    public static class StringWrapper {
        private String buffer;

        public StringWrapper() {
            buffer = "";
        }

        public String getBuffer() {
            return buffer;
        }

        /**
         * Decodes with the platform default charset.
         */
        public void setBuffer(final byte[] buffer) {
            this.buffer = new String(buffer);
        }
    }

    public static class DataWrapper {
        private byte[] buffer;
        private int bufferPosition;

        public DataWrapper(final int bufferSize) {
            buffer = new byte[bufferSize];
            bufferPosition = 0;
        }

        public byte[] getBuffer() {
            return buffer;
        }

        /**
         * Replaces the array rather than clearing it, so its size becomes length and earlier
         * references keep the old contents.
         */
        public void zeroMemory(final int length) {
            buffer = new byte[length];
            bufferPosition = 0;
        }
    }

    public static class LongWrapper {
        private int buffer;

        public LongWrapper() {
            buffer = 0;
        }

        public int getBuffer() {
            return buffer;
        }

        public void setBuffer(final byte[] buffer) {
            this.buffer = (ByteHelper.toInt(buffer[0])) + (ByteHelper.toInt(buffer[1]) << 8) + (ByteHelper.toInt(buffer[2]) << 16) + (ByteHelper.toInt(buffer[3]) << 24);
        }
    }

    public static class ByteWrapper {
        private byte buffer;

        public ByteWrapper() {
            buffer = 0;
        }

        public byte getBuffer() {
            return buffer;
        }

        public void setBuffer(final byte[] buffer) {
            this.buffer = buffer[0];
        }
    }

    /**
     * Drops staged output, then closes input, output and socket in turn. Each error is printed and
     * skipped, and every field is nulled, so a second close only resets the packet.
     */
    public void close() {
        resetPacket();

        if (mInputStream != null) {
            try {
                mInputStream.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        mInputStream = null;

        if (mOutputStream != null) {
            try {
                mOutputStream.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        mOutputStream = null;

        if (mSocket != null) {
            try {
                mSocket.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        mSocket = null;
    }

    /**
     * If getInputStream throws, both stream fields end up null. If only getOutputStream throws,
     * the input stream is kept and the output stream is null.
     */
    public void setSocket(Socket socket) {
        resetPacket();
        mSocket = socket;

        InputStream tmpIn = null;
        OutputStream tmpOut = null;

        try {
            tmpIn = socket.getInputStream();
            tmpOut = socket.getOutputStream();
        }
        catch (IOException e) {
        }

        mInputStream = tmpIn;
        mOutputStream = tmpOut;
    }
}
