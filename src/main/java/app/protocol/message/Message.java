/*
 * Base of the message classes and home of the shared binary codec, with every multi-byte value
 * big-endian. Subclasses set type in their constructor and override encode to build a body or
 * decode to read one. Each write helper returns a fresh PacketBuffer that callers append in order,
 * and each read helper consumes bytes from the front of the buffer it is given, so the read
 * sequence for a structure must mirror its write sequence exactly. Orders, places and amounts are
 * composed from the primitive short, int, long, fixed-point double, date and string encodings.
 */
package app.protocol.message;

import app.protocol.errors.MalformedDataException;
import app.protocol.model.Amount;
import app.protocol.model.Balance;
import app.protocol.model.BillDetails;
import app.protocol.model.Order;
import app.protocol.model.PositionInfo;
import app.protocol.model.StatusCode;
import app.protocol.model.TripInfo;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;

public class Message {
  /**
   * Numeric message code, set by each subclass constructor and exposed through getType; encode
   * never writes it into the body.
   */
  protected int type;

  /**
   * Reads a place: unsigned short id, name, address and phone strings, fixed-point latitude and
   * longitude, unsigned short level and a note; with empty strings it takes 20 bytes.
   */
  public static TripInfo readPlace(PacketBuffer packetBuffer) throws MalformedDataException {
    TripInfo tripInfo = new TripInfo();
    tripInfo.id = readShort(packetBuffer);
    tripInfo.name = readString(packetBuffer);
    tripInfo.address = readString(packetBuffer);
    tripInfo.phone = readString(packetBuffer);
    tripInfo.latitude = readDouble(packetBuffer);
    tripInfo.longitude = readDouble(packetBuffer);
    tripInfo.level = readShort(packetBuffer);
    tripInfo.note = readString(packetBuffer);
    return tripInfo;
  }

  /**
   * Writes the same eight fields in the order readPlace reads them, so the two must change
   * together.
   */
  public static PacketBuffer writePlace(TripInfo tripInfo) {
    PacketBuffer packetBuffer = new PacketBuffer();
    packetBuffer.append(writeShort(tripInfo.id));
    packetBuffer.append(writeString(tripInfo.name));
    packetBuffer.append(writeString(tripInfo.address));
    packetBuffer.append(writeString(tripInfo.phone));
    packetBuffer.append(writeDouble(tripInfo.latitude));
    packetBuffer.append(writeDouble(tripInfo.longitude));
    packetBuffer.append(writeShort(tripInfo.level));
    packetBuffer.append(writeString(tripInfo.note));
    return packetBuffer;
  }

  /**
   * Default for messages without their own decoder: it throws whatever the buffer holds.
   */
  public void decode(PacketBuffer packetBuffer) throws MalformedDataException {
    throw new MalformedDataException();
  }

  /**
   * Reads an 11-byte point: short code, two fixed-point coordinates and one accuracy byte in
   * 0..255.
   */
  public static PositionInfo readPoint(PacketBuffer packetBuffer) throws MalformedDataException {
    PositionInfo positionInfo = new PositionInfo();
    positionInfo.code = readShort(packetBuffer);
    positionInfo.lat = readDouble(packetBuffer);
    positionInfo.lng = readDouble(packetBuffer);
    positionInfo.accuracy = readByte(packetBuffer);
    return positionInfo;
  }

  /**
   * A balance is just one fixed-point double, four bytes in the buffer.
   */
  public static Balance readBalance(PacketBuffer packetBuffer) throws MalformedDataException {
    Balance balance = new Balance();
    balance.balance = readDouble(packetBuffer);
    return balance;
  }

  /**
   * Reads one string and pairs it with the caller's tag, which is not taken from the buffer.
   */
  public static BillDetails readBill(PacketBuffer packetBuffer, String tag) throws MalformedDataException {
    return new BillDetails(readString(packetBuffer), tag);
  }

  /**
   * Default body for messages without their own encoder: zero bytes.
   */
  public PacketBuffer encode() {
    return new PacketBuffer();
  }

  /**
   * Writing to a ByteArrayOutputStream does not raise IOException, so this helper always yields
   * one byte.
   */
  public static PacketBuffer writeBoolean(boolean value) {
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
    try {
      dataOutputStream.writeBoolean(value);
    } catch (IOException e) {
      e.printStackTrace();
    }
    return new PacketBuffer(byteArrayOutputStream.toByteArray());
  }

  /**
   * Returns the next byte as an unsigned value 0..255 and throws rather than reading past the end.
   */
  public static int readByte(PacketBuffer packetBuffer) throws MalformedDataException {
    if (packetBuffer.size() >= 1) {
      return packetBuffer.pollByte();
    }
    throw new MalformedDataException();
  }

  /**
   * Keeps only the low eight bits, so 300 is written as 44.
   */
  public static PacketBuffer writeByte(int i) {
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
    try {
      dataOutputStream.writeByte(i);
    } catch (IOException e) {
      e.printStackTrace();
    }
    return new PacketBuffer(byteArrayOutputStream.toByteArray());
  }

  /**
   * Dates travel as epoch milliseconds in a signed eight-byte long, so reading back a written Date
   * restores the same millisecond value.
   */
  public static Date readDate(PacketBuffer packetBuffer) throws MalformedDataException {
    return new Date(readLong(packetBuffer));
  }

  public static PacketBuffer writeDate(Date date) {
    return writeLong(date.getTime());
  }

  /**
   * An amount is a label string, an unsigned short unit type and a fixed-point value; with an
   * empty label it takes 8 bytes.
   */
  public static Amount readAmount(PacketBuffer packetBuffer) throws MalformedDataException {
    Amount amount = new Amount();
    amount.label = readString(packetBuffer);
    amount.unitType = readShort(packetBuffer);
    amount.amount = readDouble(packetBuffer);
    return amount;
  }

  public static PacketBuffer writeAmount(Amount amount) {
    PacketBuffer packetBuffer = new PacketBuffer();
    packetBuffer.append(writeString(amount.label));
    packetBuffer.append(writeShort(amount.unitType));
    packetBuffer.append(writeDouble(amount.amount));
    return packetBuffer;
  }

  // Doubles travel as 32-bit fixed-point values scaled by 10^6.
  public static double readDouble(PacketBuffer packetBuffer) throws MalformedDataException {
    // Example: a stored int of -37617300 reads back as -37.6173.
    return ((double) readInt(packetBuffer)) / 1000000.0d;
  }

  /**
   * The cast to int saturates, so magnitudes beyond about 2147.483647 clamp: 3000.0 is sent as
   * 2147483647 and reads back as 2147.483647.
   */
  public static PacketBuffer writeDouble(double d) {
    // Rounded to the nearest millionth, so 0.0000019 encodes as 2 and reads back as 0.000002.
    return writeInt((int) Math.rint(d * 1000000.0d));
  }

  public static int readInt(PacketBuffer packetBuffer) throws MalformedDataException {
    if (packetBuffer.size() >= 4) {
      // Combines four bytes most significant first; int multiplication wraps, so FF FF FF FF gives
      // -1 and negatives written by writeInt come back intact.
      return ((((((packetBuffer.pollByte() * 256) + packetBuffer.pollByte()) * 256) + packetBuffer.pollByte()) * 256) + packetBuffer.pollByte());
    }
    throw new MalformedDataException();
  }

  public static PacketBuffer writeInt(int i) {
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
    try {
      dataOutputStream.writeInt(i);
    } catch (IOException e) {
      e.printStackTrace();
    }
    return new PacketBuffer(byteArrayOutputStream.toByteArray());
  }

  public static long readLong(PacketBuffer packetBuffer) throws MalformedDataException {
    if (packetBuffer.size() >= 8) {
      // Same big-endian scheme in long arithmetic: multiplying by 256L widens the first byte to
      // long, so all eight bytes contribute and the sign bit survives.
      return (((((((((((((packetBuffer.pollByte() * 256L) + packetBuffer.pollByte()) * 256L) + packetBuffer.pollByte()) * 256L) + packetBuffer.pollByte()) * 256L) + packetBuffer.pollByte()) * 256L) + packetBuffer.pollByte()) * 256L) + packetBuffer.pollByte()) * 256L) + packetBuffer.pollByte();
    }
    throw new MalformedDataException();
  }

  public static PacketBuffer writeLong(long value) {
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
    try {
      dataOutputStream.writeLong(value);
    } catch (IOException e) {
      e.printStackTrace();
    }
    return new PacketBuffer(byteArrayOutputStream.toByteArray());
  }

  /**
   * Twenty-two fields; writeOrder must keep exactly this order and these widths.
   */
  public static Order readOrder(PacketBuffer packetBuffer) throws MalformedDataException {
    // With every string empty an order takes 72 bytes: 46 for the long, status, four doubles, two
    // dates and int, plus two length bytes for each of 13 strings.
    Order order = new Order();
    order.id = readLong(packetBuffer);
    order.status = readStatus(packetBuffer);
    order.userLogin = readString(packetBuffer);
    order.dropoffAddress = readString(packetBuffer);
    order.driverName = readString(packetBuffer);
    order.pickupStreet = readString(packetBuffer);
    order.pickupHouseNumber = readString(packetBuffer);
    order.pickupCity = readString(packetBuffer);
    order.latitude = readDouble(packetBuffer);
    order.longitude = readDouble(packetBuffer);
    order.dropoffStreet = readString(packetBuffer);
    order.dropoffHouseNumber = readString(packetBuffer);
    order.dropoffCity = readString(packetBuffer);
    order.dropoffLatitude = readDouble(packetBuffer);
    order.dropoffLongitude = readDouble(packetBuffer);
    order.startTime = readDate(packetBuffer);
    order.endTime = readDate(packetBuffer);
    order.comment = readString(packetBuffer);
    order.options = readString(packetBuffer);
    order.voucher = readString(packetBuffer);
    // corporateLicence is carried in only 32 bits, so writeOrder casts it to int and larger values lose
    // high bits.
    order.corporateLicence = readInt(packetBuffer);
    order.card = readString(packetBuffer);
    return order;
  }

  /**
   * Emits the 22 fields in readOrder's exact sequence; changing one side without the other shifts
   * every later field.
   */
  public static PacketBuffer writeOrder(Order order) {
    PacketBuffer packetBuffer = new PacketBuffer();
    packetBuffer.append(writeLong(order.id));
    packetBuffer.append(writeStatus(order.status));
    packetBuffer.append(writeString(order.userLogin));
    packetBuffer.append(writeString(order.dropoffAddress));
    packetBuffer.append(writeString(order.driverName));
    packetBuffer.append(writeString(order.pickupStreet));
    packetBuffer.append(writeString(order.pickupHouseNumber));
    packetBuffer.append(writeString(order.pickupCity));
    packetBuffer.append(writeDouble(order.latitude));
    packetBuffer.append(writeDouble(order.longitude));
    packetBuffer.append(writeString(order.dropoffStreet));
    packetBuffer.append(writeString(order.dropoffHouseNumber));
    packetBuffer.append(writeString(order.dropoffCity));
    packetBuffer.append(writeDouble(order.dropoffLatitude));
    packetBuffer.append(writeDouble(order.dropoffLongitude));
    packetBuffer.append(writeDate(order.startTime));
    packetBuffer.append(writeDate(order.endTime));
    packetBuffer.append(writeString(order.comment));
    packetBuffer.append(writeString(order.options));
    packetBuffer.append(writeString(order.voucher));
    packetBuffer.append(writeInt((int) order.corporateLicence));
    packetBuffer.append(writeString(order.card));
    return packetBuffer;
  }

  public int getType() {
    return type;
  }

  /**
   * A status is one unsigned short, read here and written by writeStatus as two bytes.
   */
  public static StatusCode readStatus(PacketBuffer packetBuffer) throws MalformedDataException {
    StatusCode statusCode = new StatusCode();
    statusCode.code = readShort(packetBuffer);
    return statusCode;
  }

  public static PacketBuffer writeStatus(StatusCode statusCode) {
    PacketBuffer packetBuffer = new PacketBuffer();
    packetBuffer.append(writeShort(statusCode.code));
    return packetBuffer;
  }

  public static int readShort(PacketBuffer packetBuffer) throws MalformedDataException {
    if (packetBuffer.size() >= 2) {
      // High byte first and unsigned: bytes FF FE give 65534, so a value written with
      // writeShort(-2) reads back as 65534.
      return (packetBuffer.pollByte() * 256) + packetBuffer.pollByte();
    }
    throw new MalformedDataException();
  }

  /**
   * DataOutputStream keeps the low 16 bits, high byte first, so 70000 is written as 4464.
   */
  public static PacketBuffer writeShort(int i) {
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
    try {
      dataOutputStream.writeShort(i);
    } catch (IOException e) {
      e.printStackTrace();
    }
    return new PacketBuffer(byteArrayOutputStream.toByteArray());
  }

  /**
   * Reads a two-byte unsigned length, then that many bytes decoded as UTF-8: 00 03 61 62 63 gives
   * "abc". A length larger than what remains throws partway, after some bytes were already
   * consumed.
   */
  public static String readString(PacketBuffer packetBuffer) throws MalformedDataException {
    int readShort = readShort(packetBuffer);
    byte[] bArr = new byte[readShort];
    for (int i = 0; i < readShort; i++) {
      bArr[i] = (byte) readByte(packetBuffer);
    }
    String str = null;
    try {
      str = new String(bArr, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    if (str == null) {
      return String.valueOf(bArr);
    }
    return str;
  }

  /**
   * writeUTF prefixes a two-byte length and uses modified UTF-8, which matches standard UTF-8
   * except for NUL and characters outside the Basic Multilingual Plane.
   */
  public static PacketBuffer writeString(String str) {
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
    try {
      // A string whose encoded form exceeds 65535 bytes makes writeUTF throw; the exception is
      // only printed, so the caller still receives a buffer.
      dataOutputStream.writeUTF(str);
    } catch (IOException e) {
      e.printStackTrace();
    }
    return new PacketBuffer(byteArrayOutputStream.toByteArray());
  }

  /**
   * Reads the place layout without the trailing note, 18 bytes at minimum; the note field is not
   * assigned here.
   */
  public static TripInfo readLegacyPlace(PacketBuffer packetBuffer) throws MalformedDataException {
    TripInfo tripInfo = new TripInfo();
    tripInfo.id = readShort(packetBuffer);
    tripInfo.name = readString(packetBuffer);
    tripInfo.address = readString(packetBuffer);
    tripInfo.phone = readString(packetBuffer);
    tripInfo.latitude = readDouble(packetBuffer);
    tripInfo.longitude = readDouble(packetBuffer);
    tripInfo.level = readShort(packetBuffer);
    return tripInfo;
  }
}
