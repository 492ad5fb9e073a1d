/*
 * Byte array with separate read and write positions, used both to build and to parse packets with
 * big-endian integers and length-prefixed strings. Bytes between readPos and writePos are unread;
 * writes append at writePos, reads advance readPos, and compact moves the unread part to the
 * front. Only readFrom grows the array.
 */
package app.io;

import core.ColoredText;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public final class PacketBuffer {
   private byte[] data = null;
   /**
    * Unread bytes lie from readPos up to writePos; markPos saves readPos for reset.
    */
   private int readPos = 0;
   private int writePos = 0;
   private int markPos = 0;


   public PacketBuffer() {
      this.data = new byte[1024];
   }


   public PacketBuffer(int capacity) {
      if(capacity < 1) {
         throw new IllegalArgumentException();
      } else {
         this.data = new byte[capacity];
      }
   }


   public final void writeByte(byte value) {
      this.data[this.writePos++] = value;
   }


   public final void writeBytes(byte[] bytes) {
      int length = bytes.length;
      System.arraycopy(bytes, 0, this.data, this.writePos, length);
      this.writePos += length;
   }


   /**
    * Big-endian: the high byte comes first.
    */
   public final void writeShort(short value) {
      this.data[this.writePos++] = (byte)(value >>> 8);
      this.data[this.writePos++] = (byte)(value >>> 0);
   }


   /**
    * Writes at a fixed offset without moving writePos, so a length can be filled in later.
    */
   public final void writeShortAt(int offset, int value) {
      this.data[offset++] = (byte)(value >>> 8);
      this.data[offset] = (byte)(value >>> 0);
   }


   public final void writeInt(int value) {
      this.data[this.writePos++] = (byte)(value >> 24);
      this.data[this.writePos++] = (byte)(value >>> 16);
      this.data[this.writePos++] = (byte)(value >>> 8);
      this.data[this.writePos++] = (byte)(value >>> 0);
   }


   /**
    * The prefix is the UTF-8 byte count as a short; if the charset is unsupported, nothing is
    * written.
    */
   public final void writeUtf8(String text) {
      try {
         byte[] bytes = text.getBytes("UTF-8");
         this.writeShort((short)bytes.length);
         this.writeBytes(bytes);
      } catch (UnsupportedEncodingException e) {
         ;
      }

   }


   /**
    * The prefix is the length in bytes, two per char, so a 2-char string writes 4 and then two
    * 16-bit chars.
    */
   public final void writeUtf16(String text) {
      int length;
      this.writeShort((short)((length = text.length()) << 1));

      for(int i = 0; i < length; ++i) {
         this.writeShort((short)text.charAt(i));
      }

   }


   /**
    * Copies from the source's read position and advances both positions; throws without compacting
    * if the bytes do not fit after writePos.
    */
   public final void writeFrom(PacketBuffer source, int length) {
      if(length <= this.freeSpace()) {
         System.arraycopy(source.data, source.readPos, this.data, this.writePos, length);
         source.readPos += length;
         this.writePos += length;
      } else {
         throw new IllegalArgumentException();
      }
   }


   public final byte readByte() {
      return this.data[this.readPos++];
   }


   public final void readBytes(byte[] target) {
      int length = target.length;
      System.arraycopy(this.data, this.readPos, target, 0, length);
      this.readPos += length;
   }


   /**
    * The masks drop sign extension from the lower three bytes; only the top byte keeps its sign.
    */
   public final int readInt() {
      return this.data[this.readPos++] << 24 | this.data[this.readPos++] << 16 & 16711680 | this.data[this.readPos++] << 8 & '\uff00' | this.data[this.readPos++] & 255;
   }


   public final short readShort() {
      return (short)(this.data[this.readPos++] << 8 & '\uff00' | this.data[this.readPos++] & 255);
   }


   public final long readLong() {
      return (long)this.data[this.readPos++] << 56 | (long)this.data[this.readPos++] << 48 & 71776119061217280L | (long)this.data[this.readPos++] << 40 & 280375465082880L | (long)this.data[this.readPos++] << 32 & 1095216660480L | (long)this.data[this.readPos++] << 24 & 4278190080L | (long)this.data[this.readPos++] << 16 & 16711680L | (long)this.data[this.readPos++] << 8 & 65280L | (long)this.data[this.readPos++] & 255L;
   }


   /**
    * The length prefix is read unsigned; on a decoding failure the bytes are skipped and null is
    * returned.
    */
   public final String readUtf8() {
      int length = this.readShort() & '\uffff';

      try {
         String text = new String(this.data, this.readPos, length, "UTF-8");
         this.readPos += length;
         return text;
      } catch (Exception e) {
         this.readPos += length;
         return null;
      }
   }


   public final String readUtf16() {
      // The prefix counts bytes and is halved to get the char count.
      char[] chars = new char[(this.readShort() & '\uffff') / 2];

      for(int i = 0; i < chars.length; ++i) {
         chars[i] = (char)this.readShort();
      }

      return new String(chars);
   }


   /**
    * A colour index outside either palette falls back to 0; the text then follows in the same
    * layout as readUtf16.
    */
   public final ColoredText readMessage() {
      int colorIndex = this.readByte() & 255;
      if(colorIndex >= ColoredText.PALETTE.length || colorIndex >= ColoredText.PALETTE_SHADOW.length) {
         colorIndex = 0;
      }
      char[] chars = new char[(this.readShort() & '\uffff') / 2];

      for(int i = 0; i < chars.length; ++i) {
         chars[i] = (char)this.readShort();
      }

      return new ColoredText(ColoredText.PALETTE[colorIndex], ColoredText.PALETTE_SHADOW[colorIndex], chars);
   }


   public final void writeTo(OutputStream out) throws IOException {
      if(this.remaining() > 0) {
         out.write(this.data, this.readPos, this.writePos - this.readPos);
      }

   }


   /**
    * Grows to writePos + length when even compacting could not fit the read, e.g. capacity 100
    * with 60 unread and length 50. If the buffer only lacks room after writePos, it compacts
    * first. End of stream clears the buffer and returns -1.
    */
   public final int readFrom(InputStream in, int length) throws IOException {
      if(length > this.data.length - this.remaining()) {
         byte[] grown = new byte[this.writePos + length];
         System.arraycopy(this.data, 0, grown, 0, this.writePos);
         this.data = grown;
      } else if(this.freeSpace() < length) {
         this.compact();
      }

      int read;
      if((read = in.read(this.data, this.writePos, length)) == -1) {
         this.clear();
         return -1;
      } else {
         this.writePos += read;
         return read;
      }
   }


   public final void mark() {
      this.markPos = this.readPos;
   }


   public final void reset() {
      this.readPos = this.markPos;
   }


   public final int getWritePos() {
      return this.writePos;
   }


   public final void setWritePos(int position) {
      this.writePos = position;
   }


   public final void skip(int count) {
      this.readPos += count;
   }


   /**
    * With readPos 4 and writePos 10, the 6 unread bytes move to offset 0, leaving readPos 0 and
    * writePos 6.
    */
   public final void compact() {
      if(this.writePos - this.readPos > 0 && this.readPos > 0) {
         System.arraycopy(this.data, this.readPos, this.data, 0, this.writePos - this.readPos);
      }

      this.writePos -= this.readPos;
      this.readPos = 0;
   }


   /**
    * Also resets the mark.
    */
   public final void clear() {
      this.readPos = 0;
      this.writePos = 0;
      this.markPos = 0;
   }


   public final int remaining() {
      return this.writePos - this.readPos;
   }


   /**
    * Counts room after writePos only; consumed bytes before readPos are not included.
    */
   private int freeSpace() {
      return this.data.length - this.writePos;
   }
}
