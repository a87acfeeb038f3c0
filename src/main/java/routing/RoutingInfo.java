/*
 * Records a route as the ordered list of servers it passes through, starting with the server it
 * was created for, plus an operation code. The same path is kept as a semicolon-joined string,
 * which RoutingConnection uses as its route map key.
 */
package routing;

import java.io.Serializable;
import java.util.ArrayList;

final  class RoutingInfo implements Serializable {
    public final static int OP_CONNECT = 0;
    public final static int OP_RECONNECT = 1;
    String name;
    int op;
    ArrayList servers = new ArrayList();
    StringBuffer serverPath = new StringBuffer();

    RoutingInfo(String name, int op) {
        this.name = name;
        this.op = op;
        this.servers.add(name);
        serverPath.append(name);
    }

    int getOp() {
        return this.op;
    }

    void setOp(int op) {
        this.op = op;
    }

    String getName() {
        return name;
    }

    /**
     * Needs at least two servers and returns the one before the last; for the path A;B;C it
     * returns B.
     */
    String getPreviousHop() {
        return (String) servers.get(servers.size() - 2);
    }

    synchronized int getLastIndex() {
        return this.servers.size() - 1;
    }

    /**
     * Keeps servers and serverPath in step: after new RoutingInfo("A", OP_CONNECT) and
     * addServer("B"), getServerList() gives "A;B".
     */
    synchronized void addServer(String name) {
        this.servers.add(name);
        this.serverPath.append(";");
        this.serverPath.append(name);
    }

    synchronized boolean containsServer(String name) {
        boolean found = false;
        for (int i = 0; i < servers.size(); i++) {
            if ( ( (String) servers.get(i)).equals(name)) {
                found = true;
                break;
            }
        }
        return found;
    }

    String getServerList() {
        return serverPath.toString();
    }

    public String toString() {
        return new StringBuffer().append("routing infomation:").append("op->"). append(this.op).
        append(",serverlist->").append(getServerList()).toString();
    }

}
