/*
 * Connection whose send ignores the request and always returns null.
 */
package net.melroro;

import app.protocol.message.Message;

public class NullConnection implements Connection
{
    @Override
    public Message send(Message message) {
        return null;
    }
}
