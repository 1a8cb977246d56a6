/*
 * Holds a server's name, address and port as public mutable fields, with value equality over all
 * three.
 */
package app.model;

import java.net.InetAddress;

public class ServerInfo {
    public String name;
    public InetAddress address;
    public int port;

    public ServerInfo(String name, InetAddress address, int port) {
        this.name = name;
        this.address = address;
        this.port = port;
    }

    @Override
    public boolean equals(Object serverInfo) {
        if (this == serverInfo) return true;
        if (!(serverInfo instanceof ServerInfo)) return false;

        ServerInfo obj = (ServerInfo) serverInfo;
        return  port == obj.port &&
                address.equals(obj.address) &&
                name.equals(obj.name);
    }

    @Override
    public int hashCode() {
        // For example, name hash 1, address hash 2 and port 80 give 31*(31*1+2)+80 = 1103.
        return 31*(31*name.hashCode() + address.hashCode()) + port;
    }
}
