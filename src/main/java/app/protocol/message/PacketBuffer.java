/*
 * Holds bytes as a Vector of ints kept in 0..255 by masking on entry; encoders build it with
 * append or prepend, and decoders consume it from the front with pollByte, so reading empties it.
 */
package app.protocol.message;

import java.util.Vector;

public class PacketBuffer {
  private Vector<Integer> bytes = new Vector<>();

  public PacketBuffer() {
  }

  public int byteAt(int i) {
    if (bytes.size() > 0) {
      return bytes.elementAt(i);
    }
    return 0;
  }

  public int pollByte() {
    if (bytes.size() > 0) {
      Integer firstElement = bytes.firstElement();
      bytes.removeElementAt(0);
      return firstElement & 255;
    }
    // Message's readers check size() before polling, so they never receive this -1.
    return -1;
  }

  public void writeByte(int i) {
    bytes.addElement(new Integer(i & 255));
  }

  public void append(PacketBuffer packetBuffer) {
    for (int i = 0; i < packetBuffer.size(); i++) {
      bytes.addElement(new Integer(packetBuffer.byteAt(i)));
    }
  }

  public void prepend(PacketBuffer packetBuffer) {
    for (int size = packetBuffer.size() - 1; size >= 0; size--) {
      // Inserting from the last byte backwards keeps the block's order: prepending [A,B] to [C]
      // gives [B,C], then [A,B,C].
      bytes.insertElementAt(new Integer(packetBuffer.byteAt(size)), 0);
    }
  }

  public int size() {
    return bytes.size();
  }

  public byte[] toByteArray() {
    byte[] bArr = new byte[bytes.size()];
    for (int i = 0; i < bytes.size(); i++) {
      bArr[i] = (byte) (bytes.elementAt(i) & 255);
    }
    return bArr;
  }

  public PacketBuffer(byte[] bArr) {
    for (int i = 0; i < bArr.length; i++) {
      bytes.addElement(new Integer(bArr[i] & 255));
    }
  }
}
