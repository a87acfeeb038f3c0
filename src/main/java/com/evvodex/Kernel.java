package com.evvodex;

import app.core.ConnectionInfo;
import app.core.LicenseManager;
import app.kernel.Attribute2;
import app.kernel.Entity;
import app.kernel.RootHolder;
import app.xml.ComponentConfig;
import com.evvodex.admin.Configuration;
import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.log4j.Logger;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import service.ServiceEvent;
import service.ServiceListener;

/**
 * The broker server: loads the configuration, checks the licence, then creates, registers and
 * starts the services that the configuration lists under
 * {@code <kernel><component name="kernel$..." class="..."/></kernel>}, in that order, and stops
 * them in reverse.
 */
public class Kernel {

    static Logger log = Logger.getLogger("com.evvodex.Kernel");

    private static final Kernel instance = new Kernel();

    /** The configuration file of the broker and its JMX agent. */
    public String configPath = "conf/USConfig.xml";

    private ConnectionInfo connectionInfo;
    private final List started = new ArrayList();
    private final Map services = new HashMap();
    private final Map waiting = new HashMap();
    private volatile boolean shuttingDown = false;
    private boolean exitOnHalt = false;

    public static Kernel getInstance() {
        return instance;
    }

    /**
     * Starts the broker with the configuration file given, conf/USConfig.xml by default. Without
     * a valid licence LicenseManager ends the process.
     */
    public static void main(String[] args) throws Exception {
        Kernel kernel = getInstance();
        if (args.length > 0)
            kernel.configPath = args[0];
        Configuration.load(kernel.configPath);
        LicenseManager.initialize();
        kernel.exitOnHalt = true;
        kernel.start(LicenseManager.getInstance().getLicense());
    }

    /**
     * Starts the configured services under the licence given; main calls it once the licence
     * check has passed.
     */
    public synchronized void start(ConnectionInfo licence) throws Exception {
        connectionInfo = licence;
        registerEnvironment();
        Element root = new SAXBuilder().build(new File(configPath)).getRootElement();
        List components = root.getChild("kernel").getChildren("component");
        for (int i = 0; i < components.size(); i++) {
            ComponentConfig config;
            BaseService service;
            try {
                config = new ComponentConfig((Element) components.get(i));
                service = (BaseService) Class.forName(config.getClassName()).newInstance();
            } catch (Exception e) {
                log.error("component " + i + ": " + e, e);
                stopServices();
                throw e;
            }
            service.setName(config.getName());
            service.configuration = new Configuration();
            synchronized (services) {
                services.put(config.getName(), service);
            }
            try {
                service.start(service.configuration);
            } catch (Exception e) {
                log.error(config.getName() + ": " + e, e);
                stopServices();
                throw e;
            }
            synchronized (services) {
                started.add(service);
            }
            log.info(config.getName() + " started");
            List listeners;
            synchronized (services) {
                listeners = (List) waiting.remove(config.getName());
            }
            for (int j = 0; listeners != null && j < listeners.size(); j++)
                ((ServiceListener) listeners.get(j)).onAvailable(new ServiceEvent(service));
        }
    }

    /** The broker's environment in the management tree, as the system monitor shows it. */
    private void registerEnvironment() {
        String host = null;
        try {
            host = InetAddress.getLocalHost().toString();
        } catch (Exception e) {
        }
        String[][] values = {{"host", host},
                {"os", System.getProperty("os.name") + " " + System.getProperty("os.version")},
                {"jvm", System.getProperty("java.vm.name") + " " + System.getProperty("java.version")},
                {"server_name", getHostName()}, {"start_time", new Date().toString()}};
        Entity environment = new Entity("server_enviroment_entity", "environment");
        for (int i = 0; i < values.length; i++) {
            Attribute2 value = new Attribute2(values[i][0]);
            value.setValue(values[i][1]);
            environment.addProperty(values[i][0], value);
        }
        RootHolder.getInstance().addChild(environment);
    }

    /**
     * @return the service registered under the name, or null
     */
    public Object getService(String name) {
        synchronized (services) {
            return services.get(name);
        }
    }

    /**
     * Calls the listener once the named service has started: at once if it has.
     */
    public void getService(String name, ServiceListener listener) {
        Object service;
        synchronized (services) {
            service = services.get(name);
            if (service == null || !started.contains(service)) {
                List listeners = (List) waiting.get(name);
                if (listeners == null)
                    waiting.put(name, listeners = new ArrayList());
                listeners.add(listener);
                return;
            }
        }
        listener.onAvailable(new ServiceEvent(service));
    }

    /**
     * The broker's own name: server#name, or this host's name.
     */
    public String getHostName() {
        String name = null;
        try {
            name = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
        }
        return Configuration.getString("server#name", name);
    }

    public ConnectionInfo getConnectionInfo() {
        return connectionInfo;
    }

    /** The broker always runs under its licence. */
    public boolean isLimited() {
        return true;
    }

    /** The licence's limits are always enforced. */
    public boolean isEnforced() {
        return true;
    }

    public boolean isQueueFilterEnabled() {
        return Configuration.getBoolean("queues#file#queuefilter", false);
    }

    public boolean isShuttingDown() {
        return shuttingDown;
    }

    /**
     * Stops the started services in reverse order; a broker started by main then exits.
     */
    public synchronized void halt() {
        stopServices();
        if (exitOnHalt)
            System.exit(0);
    }

    /**
     * Stops the services, reloads the configuration and starts them again.
     */
    public synchronized void reboot() {
        stopServices();
        try {
            Configuration.load(configPath);
            start(connectionInfo);
        } catch (Exception e) {
            log.error("reboot: " + e, e);
        }
    }

    private void stopServices() {
        shuttingDown = true;
        for (int i = started.size() - 1; i >= 0; i--) {
            BaseService service = (BaseService) started.get(i);
            try {
                service.stop();
            } catch (Exception e) {
                log.error(service.getName() + ": " + e, e);
            }
        }
        synchronized (services) {
            started.clear();
            services.clear();
            waiting.clear();
        }
        shuttingDown = false;
    }
}
