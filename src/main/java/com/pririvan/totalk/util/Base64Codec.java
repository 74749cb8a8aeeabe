package com.pririvan.totalk.util;

public final class Base64Codec {

    private static final int MASK_TABLE_SIZE = 128;
    private static final int ENCODE_TABLE_SIZE = 64;
    private static final int BITS_PER_GROUP = 24;
    private static final int BITS_PER_BYTE = 8;
    private static final int GROUP_SIZE = 4;
    private static final int NIBBLE_BITS = 16;

    private static final int SIGN_BIT_MASK = -128;

    private static char PAD = '=';      /* Pad chararacter                   */
    private static byte decodeTable[] = new byte[MASK_TABLE_SIZE];
    private static char encodeTable[] = new char[ENCODE_TABLE_SIZE];

    static {
        int i, j;

        for (i = 0; i < 128; i++) {
            decodeTable[i] = (byte) (-1);
        }

        for (i = 'A'; i <= 'Z'; i++) {
            decodeTable[i] = (byte) (i - 'A');
        }

        for (i = 'a'; i <= 'z'; i++) {
            decodeTable[i] = (byte) (i - 'a' + 26);
        }

        for (i = '0'; i <= '9'; i++) {
            decodeTable[i] = (byte) (i - '0' + 52);
        }

        decodeTable['+'] = 62;
        decodeTable['/'] = 63;

        for (i = 0; i <= 25; i++) {
            encodeTable[i] = (char) ('A' + i);
        }

        for (i = 26, j = 0; i <= 51; i++, j++) {
            encodeTable[i] = (char) ('a' + j);
        }

        for (i = 52, j = 0; i <= 61; i++, j++) {
            encodeTable[i] = (char) ('0' + j);
        }
        encodeTable[62] = '+';
        encodeTable[63] = '/';
    }

    /**
     * Base64 解码
     */
    public static byte[] decode(String s) {
        if (s == null)
            return null;

        char[] chars = s.toCharArray();

        int sLen = removeWhitespace(chars);

        if (sLen % GROUP_SIZE != 0) {
            return null;   //should be divisible by four
        }

        int numGroups = sLen / GROUP_SIZE;

        if (numGroups == 0) {
            return new byte[0];
        }

        byte[] result = new byte[3 * numGroups];

        int cIndex = 0;
        int rIndex = 0;
        for (int i = 0; i < numGroups - 1; i++) {
            // fill the decode buffer
            char c1 = chars[cIndex++];

            if (!isValidChar(c1))
                return null;

            char c2 = chars[cIndex++];
            if (!isValidChar(c2))
                return null;

            char c3 = chars[cIndex++];
            if (!isValidChar(c3))
                return null;

            char c4 = chars[cIndex++];
            if (!isValidChar(c4))
                return null;


            byte b1 = decodeTable[c1];
            byte b2 = decodeTable[c2];
            byte b3 = decodeTable[c3];
            byte b4 = decodeTable[c4];
            result[rIndex++] = (byte) ((b1 << 2) | (b2 >> 4));
            result[rIndex++] = (byte) (((b2 & 0xf) << 4) | ((b3 >> 2) & 0xf));
            result[rIndex++] = (byte) ((b3 << 6) | b4);
        }

        //     look at the last four chars to see if there is any padding
        char c1 = chars[cIndex++];
        if (!isValidChar(c1))
            return null;

        char c2 = chars[cIndex++];
        if (!isValidChar(c2))
            return null;

        byte b1 = decodeTable[c1];
        byte b2 = decodeTable[c2];

        char c3 = chars[cIndex++];
        char c4 = chars[cIndex++];
        if (!isValidChar(c3) || !isValidChar(c4)) {
            if (isPad(c3) && isPad(c4)) {
                if ((b2 & 0xf) != 0)        // last 4 bits should be zero
                    return null;
                byte[] tmp = new byte[3 * (numGroups - 1) + 1];
                System.arraycopy(result, 0, tmp, 0, 3 * (numGroups - 1));
                tmp[rIndex] = (byte) ((b1 << 2) | (b2 >> 4));
                return tmp;
            } else if (isValidChar(c3) && isPad(c4)) {
                byte b3 = decodeTable[c3];
                if ((b3 & 0x3) != 0)        // last 2 bits should be zero
                    return null;
                byte[] tmp = new byte[3 * (numGroups - 1) + 2];
                System.arraycopy(result, 0, tmp, 0, 3 * (numGroups - 1));
                tmp[rIndex++] = (byte) ((b1 << 2) | (b2 >> 4));
                tmp[rIndex] = (byte) (((b2 & 0xf) << 4) | ((b3 >> 2) & 0xf));
                return tmp;
            } else {
                return null;
            }
        } else { //No PAD e.g 3cQl
            byte b3 = decodeTable[c3];
            byte b4 = decodeTable[c4];
            result[rIndex++] = (byte) ((b1 << 2) | (b2 >> 4));
            result[rIndex++] = (byte) (((b2 & 0xf) << 4) | ((b3 >> 2) & 0xf));
            result[rIndex++] = (byte) (b4 | (b3 << 6));
        }

        return result;
    }

    /**
     * Base64 编码
     */
    public static String encode(byte[] data) {
        if (data == null)
            return null;

        int dataCnt = data.length * 8;
        if (dataCnt == 0) {
            return "";
        }
        int fillerSize = dataCnt % 24;

        // number of complete 3-byte groups
        int groupCnt = dataCnt / 24;
        char[] encodedData = new char[(fillerSize != 0 ? groupCnt + 1 : groupCnt) * 4];

        int dataStart = 0;
        int resultingIndex = 0;
        for (int i = dataStart; i < groupCnt; i++) {
            byte b0 = data[dataStart++];
            byte b1 = data[dataStart++];
            byte b2 = data[dataStart++];

            byte k, l, h0, h1, h2, h3;

            k = (byte) (b1 & 0xf);
            l = (byte) (b0 & 0x3);

            byte tmp0 = (byte) ((b0 & SIGN_BIT_MASK) == 0 ? b0 >> 2 : (b0 >> 2) ^ 0xc0);
            byte tmp1 = (byte) ((b1 & SIGN_BIT_MASK) == 0 ? b1 >> 4 : (b1 >> 4) ^ 0xf0);
            byte tmp2 = (byte) ((b2 & SIGN_BIT_MASK) == 0 ? b2 >> 6 : (b2 >> 6) ^ 0xfc);

            h0 = tmp0;
            h1 = (byte) ((l << 4) | tmp1);
            h2 = (byte) ((k << 2) | tmp2);
            h3 = (byte) (b2 & 0x3f);

            encodedData[resultingIndex++] = encodeTable[h0];
            encodedData[resultingIndex++] = encodeTable[h1];
            encodedData[resultingIndex++] = encodeTable[h2];
            encodedData[resultingIndex++] = encodeTable[h3];

        }

        if (fillerSize == BITS_PER_BYTE) {
            byte b0 = data[dataStart];
            byte l;
            l = (byte) (b0 & 0x3);
            byte tmp0 = (byte) ((b0 & SIGN_BIT_MASK) == 0 ? b0 >> 2 : (b0 >> 2) ^ 0xc0);

            encodedData[resultingIndex++] = encodeTable[tmp0];
            encodedData[resultingIndex++] = encodeTable[l << 4];
            encodedData[resultingIndex++] = PAD;
            encodedData[resultingIndex] = PAD;

        } else if (fillerSize == NIBBLE_BITS) {
            byte b0 = data[dataStart++];
            byte b1 = data[dataStart];
            byte k, l, h0, h1, h2;

            k = (byte) (b1 & 0xf);
            l = (byte) (b0 & 0x3);

            byte tmp0 = (byte) ((b0 & SIGN_BIT_MASK) == 0 ? b0 >> 2 : (b0 >> 2) ^ 0xc0);
            byte tmp1 = (byte) ((b1 & SIGN_BIT_MASK) == 0 ? b1 >> 4 : (b1 >> 4) ^ 0xf0);

            h0 = tmp0;
            h1 = (byte) ((l << 4) | tmp1);
            h2 = (byte) (k << 2);

            encodedData[resultingIndex++] = encodeTable[h0];
            encodedData[resultingIndex++] = encodeTable[h1];
            encodedData[resultingIndex++] = encodeTable[h2];
            encodedData[resultingIndex] = PAD;
        }
        return new String(encodedData);
    }

    private static boolean isValidChar(char octect) {
        return ((octect < 128) && (decodeTable[octect] != (byte) (-1)));
    }

    private static boolean isPad(char octect) {
        return (octect == PAD);
    }

    private static boolean isWhitespace(char octect) {
        return ((octect == 0x20) || (octect == 0xd)
                || (octect == 0xa) || (octect == 0x9));
    }

    /**
     * Remove Whitespace from the Encoded "array"
     *
     * @return length of the data after the white space has been removed
     */
    private static int removeWhitespace(char[] data) {
        if (data == null)
            return 0;

        int newSize = 0;
        int len = data.length;

        for (int i = 0; i < len; i++) {
            if (!isWhitespace(data[i])) {
                data[newSize++] = data[i];
            }
        }
        return newSize;
    }


}
