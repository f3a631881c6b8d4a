/*
 * Message for wire type 39 that carries a place plus distance, arrival time, price, travel time
 * and a minimum and maximum price multiplier. The constructor gives every field a zero, a fresh
 * TripInfo or the current date, so an undecoded instance has no null fields. decode overwrites all
 * eight fields from the buffer in a fixed order, and toString prints only some of them.
 */
package app.protocol.message;

import app.protocol.errors.MalformedDataException;
import app.protocol.model.TripInfo;

import java.util.Date;

public class SimulateReplayMessage extends Message
{
    public int                      status;
    public TripInfo                 detail;
    public double                   distance;
    public Date                     arrivalTime;
    public double                   price;
    public int                      travelTime;
    public double                   priceMultiplierMin;
    public double                   priceMultiplierMax;

    public SimulateReplayMessage() {
        status = 0;
        detail = new TripInfo();
        distance = 0;
        arrivalTime = new Date();
        price = 0;
        travelTime = 0;
        priceMultiplierMin = 0;
        priceMultiplierMax = 0;
        type = 39;
    }

    @Override
    public void decode(PacketBuffer buffer) throws MalformedDataException {
        // The read order is the wire layout: status, place, distance, arrival date, price, travel
        // time, then the two multipliers. Moving one read shifts every value read after it.
        status = Message.readShort(buffer);
        detail = Message.readLegacyPlace(buffer);
        distance = Message.readDouble(buffer);
        arrivalTime = Message.readDate(buffer);
        price = Message.readDouble(buffer);
        travelTime = Message.readShort(buffer);
        priceMultiplierMin = Message.readDouble(buffer);
        priceMultiplierMax = Message.readDouble(buffer);
    }

    @Override
    public String toString() {
        // Only some fields are listed; detail and the price multipliers are left out of the text.
        String desc = "SimulateReplay [m_status=" + status +
                        ", m_distance=" + distance +
                        ", m_arrival_time=" + arrivalTime +
                        ", m_price=" + price +
                        ", m_travel_time=" + travelTime +
                        "]";
        return desc;
    }
}
