/*
 * Packs a fixed number of boolean flags into a byte array, low bit first. Bit pos lives in byte
 * pos/8, at bit pos%8 of that byte.
 */
package lib.util;

public final class
BitArray
   {
   private final byte[] bytes;
   private final int bitCount;
   // Se invalida (-1) en cada escritura.
   private int crc;
   public static int bytesFor(int nBits)
      {
      // Rounds up to whole bytes. 10 bits need 1 + 1 = 2 bytes, and 16 bits need exactly 2.
      int nBytes = nBits / 8;
      if (nBits % 8 > 0)
         ++nBytes;
      return nBytes;
      }
   public BitArray(int nBits)
      {
      bitCount = nBits;
      bytes = new byte[bytesFor(nBits)];
      }
   public void setBit(int pos, boolean bit)
      {
      assert pos < bitCount;
      int i = pos / 8;
      // For pos 10 this picks byte 1 with mask 0x04.
      byte mask = (byte)(1 << (pos % 8));
      bytes[i] = bit ? (byte)(bytes[i] | mask) : (byte)(bytes[i] & ~mask);
      crc = -1;
      }
   public boolean getBit(int pos)
      {
      assert pos < bitCount;
      return (bytes[pos / 8] & (1 << (pos % 8))) != 0;
      }
   public int getBitCount()
      {
      return bitCount;
      }
   public byte[] getBytes()
      {
      // Returns the backing array itself, so writes through it change the bits.
      return bytes;
      }
   }
