/*
 * Decodes type 23 as a list name followed by a counted run of single-string entries; readBill
 * pairs each string with that list name, so every entry carries the same tag.
 */
package app.protocol.message;

import app.protocol.errors.MalformedDataException;
import app.protocol.model.BillDetails;
import java.util.ArrayList;

public class EntryList extends Message {
  public String listName = "";
  public ArrayList<BillDetails> entries = new ArrayList<>();

  public EntryList() {
    type = 23;
  }

  @Override
  public void decode(PacketBuffer packetBuffer) throws MalformedDataException {
    listName = Message.readString(packetBuffer);
    int readShort = Message.readShort(packetBuffer);
    for (int i = 0; i < readShort; i++) {
      entries.add(Message.readBill(packetBuffer, listName));
    }
  }
}
