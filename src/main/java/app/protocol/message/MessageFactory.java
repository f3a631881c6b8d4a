package app.protocol.message;

import app.protocol.errors.MalformedDataException;
import app.protocol.errors.ProtocolException;

/**
 * Single shared factory; the constructor is private, so INSTANCE is the only instance, created
 * when the class loads.
 */
public class MessageFactory {
    // STATIC
    static public MessageFactory INSTANCE = new MessageFactory();
    private MessageFactory() {

    }

    /**
     * Returns the same INSTANCE every time; the lock adds nothing because the field is already set
     * when the class loads.
     */
    static public synchronized MessageFactory getInstance() {
        return INSTANCE;
    }

    // Picks the message class for the wire type code and decodes the buffer into it
    public Message createMessage(int type, PacketBuffer buffer) throws ProtocolException, MalformedDataException {
        Message m = null;
        switch (type) {
            case 2:     m = new Type2Message();     break;
            case 3:     m = new TimeMessage();      break;
            case 4:     m = new IntMessage();       break;
            case 5:     m = new Type5Message();     break;
            case 6:     m = new Type6Message();     break;
            case 11:    m = new Type11Message();    break;
            case 12:    m = new Type12Message();    break;
            case 14:    m = new Type14Message();    break;
            case 15:    m = new Type15Message();    break;
            case 20:    m = new Type20Message();    break;
            case 21:    m = new Type21Message();    break;
            case 22:    m = new Type22Message();    break;
            case 23:    m = new Type23Message();    break;
            case 25:    m = new Type25Message();    break;
            case 26:    m = new Type26Message();    break;
            case 27:    m = new Type27Message();    break;
            case 28:    m = new Type28Message();    break;
            case 35:    m = new Type35Message();    break;
            case 36:    m = new Type36Message();    break;
            case 39:    m = new SimulateReplayMessage();    break;
            case 40:    m = new Type40Message();    break;
            case 41:    m = new Type41Message();    break;
            case 44:    m = new Type44Message();    break;
            case 45:    m = new Type45Message();    break;
            case 254:   m = new Type254Message();   break;
            case 255:   m = new Type255Message();   break;

            default:
                throw new ProtocolException();
        }
        // Runs after the switch so every type decodes the same way; a short or malformed buffer
        // surfaces here as MalformedDataException.
        m.decode(buffer);
        return m;
    }
}
