/*
 * Converts byte arrays to and from Base64 text using the standard alphabet (A-Z, a-z, 0-9, '+',
 * '/') with '=' padding. The static initializer fills two lookup tables that encode and decode
 * both rely on: ENCODE_TABLE maps 6-bit values to characters, and DECODE_TABLE maps ASCII codes
 * back to values, or to -1 for anything else. encode reads the input three bytes at a time and
 * pads the tail. decode first strips whitespace in place, requires a multiple of four characters,
 * and then decodes quadruples, allowing padding only in the last one. Both return null for null
 * input, and decode also returns null for malformed text.
 */
package com.pririvan.totalk.util;

public final class Base64 {
   private static final int ASCII_LIMIT = 128;
   private static final int ENCODED_CHARS = 64;
   private static final int BITS_PER_GROUP = 24;
   private static final int BITS_PER_BYTE = 8;
   private static final int BITS_PER_HALF = 16;
   private static final int BITS_PER_NIBBLE = 4;
   private static final int SIGN_MASK = -128;
   private static char PAD_CHAR = '=';
   /**
    * Indexed by char code below 128; any entry the static block leaves at -1 is outside the
    * alphabet, including '='.
    */
   private static byte[] DECODE_TABLE = new byte[128];
   private static char[] ENCODE_TABLE = new char[64];

   private static boolean isPadChar(char c) {
      return c == PAD_CHAR;
   }

   private static boolean isBase64Char(char c) {
      // The c < 128 test keeps the table lookup in bounds for non-ASCII chars, and because '='
      // maps to -1 padding never counts as data.
      return c < 128 && DECODE_TABLE[c] != -1;
   }

   public static String encode(byte[] bytes) {
      if(bytes == null) {
         return null;
      } else {
         int bitsLeft = bytes.length * 8;
         if(bitsLeft == 0) {
            return "";
         } else {
            // This holds leftover bits, not bytes: 0, 8 or 16. For example, 5 bytes give 40 bits,
            // so groupCount is 1 with 16 bits left, and the output is (1+1)*4 = 8 chars.
            int nBytesLeft = bitsLeft % 24;
            int groupCount = bitsLeft / 24;
            int nCharsReturned = (nBytesLeft != 0?groupCount + 1:groupCount) * 4;
            char[] returnBuffer = new char[nCharsReturned];
            int readIndex = 0;
            int writeIndex = 0;

            byte chunk1;
            while(groupCount-- > 0) {
               chunk1 = bytes[readIndex++];
               byte chunk2 = bytes[readIndex++];
               byte chunk3 = bytes[readIndex++];
               // b1 holds the low four bits of byte two and b0 the low two bits of byte one; each
               // becomes the top of the next 6-bit value.
               byte b1 = (byte)(chunk2 & 15);
               byte b0 = (byte)(chunk1 & 3);
               // >> sign-extends negative bytes, so XOR with 192 clears the two copied sign bits.
               // For 0x80 (-128), -128>>2 is 0xFFFFFFE0, XOR 192 gives 0x...20, and the byte cast
               // gives 32, as for unsigned 0x80>>2.
               byte highSack = (byte)((chunk1 & -128) == 0?chunk1 >> 2:(chunk1 >> 2 ^ 192));
               // Same sign cleanup for the top four bits of byte two (mask 240) and, on the next
               // line, the top two bits of byte three (mask 252).
               byte midSack = (byte)((chunk2 & -128) == 0?chunk2 >> 4:(chunk2 >> 4 ^ 240));
               byte lowSack = (byte)((chunk3 & -128) == 0?chunk3 >> 6:(chunk3 >> 6 ^ 252));
               returnBuffer[writeIndex++] = ENCODE_TABLE[highSack];
               returnBuffer[writeIndex++] = ENCODE_TABLE[midSack | b0 << 4];
               returnBuffer[writeIndex++] = ENCODE_TABLE[b1 << 2 | lowSack];
               returnBuffer[writeIndex++] = ENCODE_TABLE[chunk3 & 63];
            }

            // One trailing byte gives two chars followed by "==".
            if(nBytesLeft == 8) {
               chunk1 = bytes[readIndex];
               byte b0 = (byte)(chunk1 & 3);
               byte highSack = (byte)((chunk1 & -128) == 0?chunk1 >> 2:(chunk1 >> 2 ^ 192));
               returnBuffer[writeIndex++] = ENCODE_TABLE[highSack];
               returnBuffer[writeIndex++] = ENCODE_TABLE[b0 << 4];
               returnBuffer[writeIndex++] = PAD_CHAR;
               returnBuffer[writeIndex++] = PAD_CHAR;
            } else if(nBytesLeft == 16) {
               chunk1 = bytes[readIndex];
               byte chunk2 = bytes[readIndex + 1];
               byte b1 = (byte)(chunk2 & 15);
               byte b0 = (byte)(chunk1 & 3);
               byte highSack = (byte)((chunk1 & -128) == 0?chunk1 >> 2:(chunk1 >> 2 ^ 192));
               byte midSack = (byte)((chunk2 & -128) == 0?chunk2 >> 4:(chunk2 >> 4 ^ 240));
               returnBuffer[writeIndex++] = ENCODE_TABLE[highSack];
               returnBuffer[writeIndex++] = ENCODE_TABLE[midSack | b0 << 4];
               returnBuffer[writeIndex++] = ENCODE_TABLE[b1 << 2];
               returnBuffer[writeIndex++] = PAD_CHAR;
            }

            return new String(returnBuffer);
         }
      }
   }

   public static byte[] decode(String encodedString) {
      if(encodedString == null) {
         return null;
      } else {
         char[] base64Data = encodedString.toCharArray();
         // The array is compacted in place, so only its first len chars are meaningful afterwards.
         int len = stripWhitespace(base64Data);
         // A length that is not a multiple of four, such as "QUJ", is rejected with null.
         if(len % 4 != 0) {
            return null;
         } else {
            int numberQuadruple = len / 4;
            if(numberQuadruple == 0) {
               // Empty input, or input that is only whitespace, decodes to an empty array.
               return new byte[0];
            } else {
               int encodedIndex = 0;
               int decodedIndex = 0;
               int lastData = numberQuadruple - 1;
               // Sized for a result with no padding; the padded branches below copy into a shorter
               // array.
               byte[] decodedData = new byte[numberQuadruple * 3];

               char charA;
               char charB;
               char char3;
               char char4;
               byte d3;
               byte d4;
               // Every quadruple except the last is decoded here. An '=' or any other non-alphabet
               // char in these quadruples makes the whole result null.
               for(int quadIndex = 0; quadIndex < lastData; ++quadIndex) {
                  charA = base64Data[encodedIndex++];
                  charB = base64Data[encodedIndex++];
                  char3 = base64Data[encodedIndex++];
                  char4 = base64Data[encodedIndex++];
                  if(!isBase64Char(charA) || !isBase64Char(charB) || !isBase64Char(char3) || !isBase64Char(char4)) {
                     return null;
                  }

                  byte a = DECODE_TABLE[charA];
                  byte b = DECODE_TABLE[charB];
                  byte c = DECODE_TABLE[char3];
                  byte d = DECODE_TABLE[char4];
                  // Byte one is a's six bits plus b's top two. The value b >> 4 cannot exceed 3
                  // because decoded values are at most 63.
                  decodedData[decodedIndex++] = (byte)(a << 2 | b >> 4);
                  decodedData[decodedIndex++] = (byte)((b & 15) << 4 | c >> 2 & 15);
                  // The byte cast drops the high bits of c << 6, leaving c's low two bits above
                  // d's six.
                  decodedData[decodedIndex++] = (byte)(c << 6 | d);
               }

               charA = base64Data[encodedIndex++];
               charB = base64Data[encodedIndex++];
               // The first two chars of the final quadruple must be data; padding there yields
               // null.
               if(isBase64Char(charA) && isBase64Char(charB)) {
                  byte lastA = DECODE_TABLE[charA];
                  byte lastB = DECODE_TABLE[charB];
                  char3 = base64Data[encodedIndex++];
                  char4 = base64Data[encodedIndex++];
                  if(!isBase64Char(char3) || !isBase64Char(char4)) {
                     // "xx==" carries one byte, and lastB's low four bits must be zero. For
                     // example, in "QQ==" both chars are 16, 16 & 15 is 0, and the byte is 16<<2 |
                     // 1 = 65.
                     if(isPadChar(char3) && isPadChar(char4)) {
                        if((lastB & 15) != 0) {
                           return null;
                        } else {
                           // At this point decodedIndex equals lastData * 3, so the final byte
                           // lands just after the copied bytes.
                           byte[] trimmed = new byte[lastData * 3 + 1];
                           System.arraycopy(decodedData, 0, trimmed, 0, lastData * 3);
                           trimmed[decodedIndex] = (byte)(lastA << 2 | lastB >> 4);
                           return trimmed;
                        }
                     } else if(isBase64Char(char3) && isPadChar(char4)) {
                        d3 = DECODE_TABLE[char3];
                        // "xxx=" carries two bytes, so d3's low two bits must be zero.
                        if((d3 & 3) != 0) {
                           return null;
                        } else {
                           byte[] trimmed = new byte[lastData * 3 + 2];
                           System.arraycopy(decodedData, 0, trimmed, 0, lastData * 3);
                           trimmed[decodedIndex] = (byte)(lastA << 2 | lastB >> 4);
                           trimmed[decodedIndex + 1] = (byte)(d3 >> 2 & 15 | (lastB & 15) << 4);
                           return trimmed;
                        }
                     } else {
                        // Any other mix, such as "xx=x", is invalid.
                        return null;
                     }
                  } else {
                     // With no padding, decodedData already has the exact length and is returned
                     // as is.
                     d3 = DECODE_TABLE[char3];
                     d4 = DECODE_TABLE[char4];
                     decodedData[decodedIndex++] = (byte)(lastA << 2 | lastB >> 4);
                     decodedData[decodedIndex++] = (byte)((lastB & 15) << 4 | d3 >> 2 & 15);
                     decodedData[decodedIndex++] = (byte)(d3 << 6 | d4);
                     return decodedData;
                  }
               } else {
                  return null;
               }
            }
         }
      }
   }

   /**
    * Shifts each non-whitespace char left over the removed ones and returns how many remain; a
    * null array gives 0.
    */
   private static int stripWhitespace(char[] base64Data) {
      if(base64Data == null) {
         return 0;
      } else {
         int len = base64Data.length;
         int newPos = 0;

         for(int i = 0; i < len; ++i) {
            char c = base64Data[i];
            if(!isWhitespace(c)) {
               base64Data[newPos++] = c;
            }
         }

         return newPos;
      }
   }

   private static boolean isWhitespace(char c) {
      // Only space, CR, LF and tab are skipped.
      return c == 32 || c == 13 || c == 10 || c == 9;
   }

   static {
      // Every entry starts invalid, so only the ranges set below become decodable.
      for(int i = 0; i < 128; ++i) {
         DECODE_TABLE[i] = -1;
      }

      // Maps 'A'..'Z' to 0..25, then 'a'..'z' to 26..51 and '0'..'9' to 52..61.
      for(int i = 90; i >= 65; --i) {
         DECODE_TABLE[i] = (byte)(i - 65);
      }

      for(int i = 122; i >= 97; --i) {
         DECODE_TABLE[i] = (byte)(i - 97 + 26);
      }

      for(int i = 57; i >= 48; --i) {
         DECODE_TABLE[i] = (byte)(i - 48 + 52);
      }

      DECODE_TABLE[43] = 62;
      DECODE_TABLE[47] = 63;

      // Builds the inverse of DECODE_TABLE, so decoding an encoded value returns it unchanged.
      for(int i = 0; i <= 25; ++i) {
         ENCODE_TABLE[i] = (char)(65 + i);
      }

      for(int i = 26, offset = 0; i <= 51; ++i, ++offset) {
         ENCODE_TABLE[i] = (char)(97 + offset);
      }

      for(int i = 52, offset = 0; i <= 61; ++i, ++offset) {
         ENCODE_TABLE[i] = (char)(48 + offset);
      }

      ENCODE_TABLE[62] = 43;
      ENCODE_TABLE[63] = 47;
   }
}
