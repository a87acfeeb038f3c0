package auth;

import app.core.TopicMatcher;
import com.evvodex.BaseService;
import com.evvodex.Kernel;
import com.evvodex.ServiceException;
import com.evvodex.admin.Configuration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import org.apache.log4j.Logger;

/**
 * The security service (kernel$security): users, groups with their queue and topic grants and
 * resource groups, read from the auth#... keys at start. The admin commands write or remove those
 * keys themselves and call the mutators here to bring the service in line. While security is off
 * (auth#enabled false) every login and access passes and no limits apply.
 */
public class AuthManager extends BaseService {

    static Logger log = Logger.getLogger("auth.AuthManager");

    /** The limits of a resource group, in the order ConnectionContext counts them. */
    static final String[] LIMITS = {"maxsessions", "maxtempqueues", "maxproducers", "maxconsumers"};

    private static final String[] USER_KEYS = {"password", "group", "resourcegroup", "allowedhosts"};
    private static final String QUEUES = "accessedqueues#";
    private static final String TOPICS = "accessedtopics#";

    private boolean enabled;
    private String localSuffix;
    private final Map users = new HashMap(); // name -> Properties of USER_KEYS
    private final Map groups = new HashMap(); // name -> (QUEUES or TOPICS + name -> Properties of flags)
    private final Map resourceGroups = new HashMap(); // name -> int[] of LIMITS

    protected synchronized void start(Configuration configuration) throws ServiceException {
        enabled = Configuration.getBoolean("auth#enabled", false);
        localSuffix = "@" + Kernel.getInstance().getHostName();
        String[] names = Configuration.getStringArray("auth#groups");
        for (int i = 0; i < names.length; i++)
            createUserGroup(names[i]);
        names = Configuration.getStringArray("auth#resourcegroups");
        for (int i = 0; i < names.length; i++)
            createResourceGroup(names[i]);
        names = Configuration.getStringArray("auth#users");
        for (int i = 0; i < names.length; i++)
            createUser(names[i]);
    }

    protected synchronized void stop() throws ServiceException {
        users.clear();
        groups.clear();
        resourceGroups.clear();
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Reads the group and its grants from the configuration. */
    public synchronized void createUserGroup(String group) {
        groups.put(group, new HashMap());
        String[] names = Configuration.getStringArray("auth#groups#" + group + "#accessedqueues");
        for (int i = 0; i < names.length; i++)
            grantQueueAccess(group, names[i]);
        names = Configuration.getStringArray("auth#groups#" + group + "#accessedtopics");
        for (int i = 0; i < names.length; i++)
            grantTopicAccess(group, names[i]);
    }

    public synchronized void removeUserGroup(String group) {
        groups.remove(group);
    }

    public synchronized boolean groupExists(String group) {
        return groups.containsKey(group);
    }

    public synchronized void grantQueueAccess(String group, String queue) {
        grant(group, QUEUES + queue);
    }

    public synchronized void grantTopicAccess(String group, String topic) {
        grant(group, TOPICS + topic);
    }

    /** Drops the group's grant for the queue. */
    public synchronized void removeQueueEntry(String group, String queue) {
        Map grants = (Map) groups.get(group);
        if (grants != null)
            grants.remove(QUEUES + queue);
    }

    /** Drops the group's grant for the topic. */
    public synchronized void removeGroupEntry(String group, String topic) {
        Map grants = (Map) groups.get(group);
        if (grants != null)
            grants.remove(TOPICS + topic);
    }

    /** Reads a grant: each flag (send, receive, browse, publish, subscribe, durable) absent allows. */
    private void grant(String group, String entry) {
        String key = "auth#groups#" + group + "#" + entry;
        Properties flags = new Properties();
        String[] names = Configuration.getStringArray(key);
        for (int i = 0; i < names.length; i++)
            flags.setProperty(names[i], Configuration.getString(key + "#" + names[i], "true"));
        Map grants = (Map) groups.get(group);
        if (grants == null)
            groups.put(group, grants = new HashMap());
        grants.put(entry, flags);
    }

    public synchronized void createResourceGroup(String resourceGroup) {
        int[] limits = new int[LIMITS.length];
        for (int i = 0; i < limits.length; i++)
            limits[i] = Configuration.getInt("auth#resourcegroups#" + resourceGroup + "#" + LIMITS[i], 0);
        resourceGroups.put(resourceGroup, limits);
    }

    public synchronized void removeResourceGroup(String resourceGroup) {
        resourceGroups.remove(resourceGroup);
    }

    public synchronized boolean resourceGroupExists(String resourceGroup) {
        return resourceGroups.containsKey(resourceGroup);
    }

    public synchronized void createUser(String user) {
        Properties properties = new Properties();
        for (int i = 0; i < USER_KEYS.length; i++) {
            String value = Configuration.getString("auth#users#" + user + "#" + USER_KEYS[i], null);
            if (value != null)
                properties.setProperty(USER_KEYS[i], value);
        }
        users.put(user, properties);
    }

    public synchronized void removeUser(String user) {
        users.remove(user);
    }

    private Properties user(String user) throws AuthException {
        Properties properties = (Properties) users.get(user);
        if (properties == null)
            throw new AuthException("unknown user " + user);
        return properties;
    }

    /** Refuses a user who may not log in from the host (auth#users#u#allowedhosts, comma separated). */
    public synchronized void checkLoginHost(String user, String host) throws AuthException {
        if (!enabled)
            return;
        String allowed = user(user).getProperty("allowedhosts");
        if (allowed == null)
            return;
        TopicMatcher matcher = new TopicMatcher();
        for (StringTokenizer st = new StringTokenizer(allowed, ","); st.hasMoreTokens();) {
            if (matcher.matches(host, st.nextToken().trim()))
                return;
        }
        throw new AuthException("user " + user + " may not log in from " + host);
    }

    /**
     * The secret the user's credentials are checked against: the password ("" if none), or null
     * while security is off.
     */
    public synchronized String resolveUserName(String user) throws AuthException {
        if (!enabled)
            return null;
        return user(user).getProperty("password", "");
    }

    /** The login of a connection, counted against the limits of the user's resource group. */
    public synchronized ConnectionContext createMessage(String user, String type, String description) {
        int[] limits = null;
        Properties properties = (Properties) users.get(user);
        if (enabled && properties != null)
            limits = (int[]) resourceGroups.get(properties.getProperty("resourcegroup", ""));
        if (log.isDebugEnabled())
            log.debug("login " + user + " " + description);
        return new ConnectionContext(user, type, limits);
    }

    /** A login made by the broker itself (e.g. for a restored durable subscription); no limits. */
    public ConnectionContext createSimpleMessage(String name, String type) {
        return new ConnectionContext(name, type, null);
    }

    /**
     * Checked before a client takes a broker resource (client ID, queue): refuses a session whose
     * user is unknown, e.g. removed since the login.
     */
    public synchronized void startSession(SessionContext session) throws AuthException {
        if (enabled)
            user(session.getUserName());
    }

    public void checkSendAccess(String queue, SessionContext session) throws AuthException {
        check(QUEUES, localName(queue), session, "send");
    }

    public void checkReceiveAccess(String queue, SessionContext session) throws AuthException {
        check(QUEUES, localName(queue), session, "receive");
    }

    public void checkBrowseAccess(String queue, SessionContext session) throws AuthException {
        check(QUEUES, localName(queue), session, "browse");
    }

    public void checkPublish(String topic, SessionContext session) throws AuthException {
        check(TOPICS, topic, session, "publish");
    }

    public void checkSubscribeAccess(String topic, SessionContext session) throws AuthException {
        check(TOPICS, topic, session, "subscribe");
    }

    public void checkDurableAccess(String topic, SessionContext session) throws AuthException {
        check(TOPICS, topic, session, "durable");
    }

    /** A queue of this broker is granted under its name without "@host". */
    private String localName(String queue) {
        return queue.endsWith(localSuffix) ? queue.substring(0, queue.length() - localSuffix.length()) : queue;
    }

    /** Passes when a grant of the user's group matches the name (TopicMatcher wildcards) and allows the operation. */
    private synchronized void check(String kind, String name, SessionContext session, String operation)
            throws AuthException {
        if (!enabled)
            return;
        Map grants = (Map) groups.get(user(session.getUserName()).getProperty("group", ""));
        if (grants != null) {
            TopicMatcher matcher = new TopicMatcher();
            for (Iterator it = grants.entrySet().iterator(); it.hasNext();) {
                Map.Entry grant = (Map.Entry) it.next();
                String entry = (String) grant.getKey();
                if (entry.startsWith(kind) && matcher.matches(name, entry.substring(kind.length()))
                        && Boolean.valueOf(((Properties) grant.getValue()).getProperty(operation, "true")).booleanValue())
                    return;
            }
        }
        throw new AuthException("user " + session.getUserName() + " may not " + operation + " " + name);
    }
}
