/*
 * Fills items by calling readOrder once per counted entry; a count of 0 leaves the list empty, and
 * a buffer that runs out midway throws after the earlier orders were already added.
 */
package app.protocol.message;

import app.protocol.errors.MalformedDataException;
import app.protocol.model.Order;
import java.util.ArrayList;

/**
 * Inbound message of type 26: short count followed by that many orders.
 */
public class DetailList extends Message {
  public ArrayList<Order> items = new ArrayList<>();

  public DetailList() {
    type = 26;
  }

  @Override
  public void decode(PacketBuffer packetBuffer) throws MalformedDataException {
    int readShort = Message.readShort(packetBuffer);
    for (int i = 0; i < readShort; i++) {
      items.add(Message.readOrder(packetBuffer));
    }
  }
}
