/*
 * Turns an incoming wire type code and a PacketBuffer into a decoded Message subclass. One shared
 * instance is created eagerly in the static field and handed out by getInstance, and the private
 * constructor keeps other code from making more. createMessage first picks the class for the code
 * and then asks that object to decode the buffer, so the message it returns is already filled in.
 */
package app.protocol.message;

import app.protocol.errors.MalformedDataException;
import app.protocol.errors.ProtocolException;

public class MessageFactory {
    // STATIC
    static public MessageFactory INSTANCE = new MessageFactory();
    private MessageFactory() {

    }

    static public synchronized MessageFactory getInstance() {
        return INSTANCE;
    }

    // Picks the message class for the wire type code and decodes the buffer into it
    public Message createMessage(int type, PacketBuffer buffer) throws ProtocolException, MalformedDataException {
        Message m = null;
        // Each code maps to exactly one class. A code with no case, such as 1, 7 or 13, throws
        // ProtocolException before decode is called, so this method never reads from the buffer
        // for an unknown type.
        switch (type) {
            case 2:     m = new Ack();     break;
            case 3:     m = new TimeMessage();      break;
            case 4:     m = new IntMessage();       break;
            case 5:     m = new Ping();     break;
            case 6:     m = new ErrorReply();     break;
            case 11:    m = new EmptyResponse();    break;
            case 12:    m = new PointList();    break;
            case 14:    m = new RawPayload();    break;
            case 15:    m = new TimeSync();    break;
            case 20:    m = new TextMessage();    break;
            case 21:    m = new BatchResponse();    break;
            case 22:    m = new ScheduledEvent();    break;
            case 23:    m = new EntryList();    break;
            case 25:    m = new Reminder();    break;
            case 26:    m = new DetailList();    break;
            case 27:    m = new GeoFix();    break;
            case 28:    m = new PlaceUpdate();    break;
            case 35:    m = new Notice();    break;
            case 36:    m = new TransferResult();    break;
            case 39:    m = new SimulateReplayMessage();    break;
            case 40:    m = new LoginRequest();    break;
            case 41:    m = new AccountInfo();    break;
            case 44:    m = new Pong();    break;
            case 45:    m = new Schedule();    break;
            case 254:   m = new StatusReport();   break;
            case 255:   m = new SyncResponse();   break;

            default:
                throw new ProtocolException();
        }
        // A MalformedDataException from the chosen class's decode propagates out, so no partly
        // decoded message is returned.
        m.decode(buffer);
        return m;
    }
}
