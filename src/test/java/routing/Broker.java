package routing;

import app.core.ConnectionInfo;
import com.evvodex.Kernel;
import com.evvodex.ServicesFixture;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.zaltato.ConnectionMessageEvent;
import net.zaltato.ConnectionStateAdapter;

/**
 * One broker of RoutingTest in a JVM of its own (the Kernel is a singleton): starts the engine,
 * network, routing and sessions of the shipped configuration behind the licence check, under a
 * licence written here, with the store in the directory given (args[0]) and the settings that
 * follow ("path/of/element=value"). Prints "route <broker>" when a route to that broker comes up,
 * then "started"; halts when its standard input closes.
 */
public class Broker {

    public static void main(String[] args) throws Exception {
        ConnectionInfo licence = new ConnectionInfo() {
            public boolean isEnabled() {
                return true;
            }

            public int getMaxConnections() {
                return -1;
            }
        };
        List services = new ArrayList(ServicesFixture.ENGINE);
        services.addAll(Arrays.asList(new String[] {"kernel$network", "kernel$routing", "kernel$jms"}));
        Kernel kernel = ServicesFixture.startServices(services, licence, new File(args[0]),
                (String[]) Arrays.copyOfRange(args, 1, args.length));
        BaseSubsystem routing = (BaseSubsystem) kernel.getService("kernel$routing");
        routing.addConnectionListener(new ConnectionStateAdapter() {
            public void onConnected(ConnectionMessageEvent evt) {
                System.out.println("route " + evt.getMessage());
            }
        });
        RouteTarget[] targets = routing.getRouteTargets();
        for (int i = 0; i < targets.length; i++)
            if (targets[i].isLocal())
                System.out.println("route " + targets[i].getHost());
        System.out.println("started");
        System.out.flush();
        while (System.in.read() != -1)
            ;
        kernel.halt();
        System.exit(0);
    }
}
