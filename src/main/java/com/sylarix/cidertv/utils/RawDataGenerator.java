/*
 * Encodes a tree of RawDataContainer nodes as tag-length-value blocks. Each node is written as its
 * tag bytes, a 4-byte big-endian length, and then either its value or its children in list order.
 * generateDataRec builds every block byte-reversed and adds children last to first, so the single
 * reversal in generateData puts everything back in forward order.
 */
package com.sylarix.cidertv.utils;

import java.nio.ByteBuffer;
import java.util.List;

public class RawDataGenerator {

    public static byte[] generateData(RawDataContainer inputData){
        try {
            return reverseByteArray(generateDataRec(inputData));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Encodes the container tree as reversed tag/length/value blocks
    private static byte[] generateDataRec(RawDataContainer inputData) throws Exception{
        if (inputData.innerData!=null){
            ByteBuffer buffer = ByteBuffer.allocate(0);
            // Walking the children from last to first is what leaves them in list order after the
            // final reversal.
            for (int i=inputData.innerData.size()-1;i>-1;i--){
                RawDataContainer raw = inputData.innerData.get(i);
                byte[] data = generateDataRec(raw);
                if (buffer.remaining()<data.length){
                    // The buffer grows by exactly each child's length, so its capacity always
                    // equals the bytes written and serves as the content length below. With an
                    // empty list, a tagged node gets length 0.
                    ByteBuffer tempBuffer = ByteBuffer.allocate(buffer.capacity()+data.length);
                    tempBuffer.put(buffer.array());
                    buffer =tempBuffer;
                }
                buffer.put(data);
            }
            if (inputData.tag!=null){
                byte[] tagBytes = inputData.tag.getBytes();
                byte[] bufferLength = ByteBuffer.allocate(4).putInt(buffer.capacity()).array();
                ByteBuffer outBuffer = ByteBuffer.allocate(bufferLength.length +buffer.capacity()+tagBytes.length);
                outBuffer.put(buffer.array());
                outBuffer.put(reverseByteArray(bufferLength));
                outBuffer.put(reverseByteArray(tagBytes));
                return outBuffer.array();
            }
            return buffer.array();
        }else if (inputData.data!=null && inputData.tag!=null){
            byte[] tagBytes = inputData.tag.getBytes();
            // With isByte the data is read as a hex string; otherwise its characters are encoded
            // with the platform default charset.
            byte[] dataBytes = inputData.isByte ? hexStringToByteArray(inputData.data) : inputData.data.getBytes();
            byte[] dataSize = ByteBuffer.allocate(4).putInt(dataBytes.length).array();
            ByteBuffer outBuffer = ByteBuffer.allocate(tagBytes.length+dataBytes.length+dataSize.length);
            outBuffer.put(reverseByteArray(dataBytes));
            outBuffer.put(reverseByteArray(dataSize));
            outBuffer.put(reverseByteArray(tagBytes));
            return outBuffer.array();
        }
        throw new Exception("Wrong Data Provided");
    }

    private static byte[] reverseByteArray(byte[] bytes) {
        byte[] res = bytes.clone();
        for (int i = 0; i < res.length / 2; i++) {
            byte temp;
            temp = res[i];
            res[i] = res[res.length - 1 - i];
            res[res.length - 1 - i] = temp;
        }
        return res;
    }

    private static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * A node needs either innerData, where tag is optional and data is ignored, or both tag and
     * data; anything else makes generateDataRec throw.
     */
    public static class RawDataContainer {
        String tag;
        String data;
        boolean isByte;
        List<RawDataContainer> innerData;

        public RawDataContainer(String tag, String data, boolean isByte, List<RawDataContainer> innerData) {
            this.tag = tag;
            this.data = data;
            this.isByte = isByte;
            this.innerData = innerData;
        }
    }
}
