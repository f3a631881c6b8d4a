/*
 * Holds a server's WebSocket address, host and port, all set only in the constructor.
 * ServerConnection picks the transport from whether the address is empty, and toUri parses the
 * address again on every call.
 */
package net.melroro;

import java.net.URI;
import java.net.URISyntaxException;

public class ConnectionInfo
{
    private String wsAddress = "";
    private String host = "";
    private int port = 0;

    public ConnectionInfo(String wsAddress, String host, int port) {
        this.wsAddress = wsAddress;
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    /**
     * When the address does not parse as a URI, prints the stack trace and returns null.
     */
    public URI toUri()
    {
        URI uri = null;

        try {
            uri = new URI(wsAddress);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return uri;
    }

    public String getWsAddress() {
        return wsAddress;
    }

    @Override
    public String toString() {
        return "ConnectionInfo{" +
                "mWsAddress='" + wsAddress + '\'' +
                ", mHost='" + host + '\'' +
                ", mPort=" + port +
                '}';
    }
}
