/*
 * Acts as a queue that stores nothing and instead fans each enqueued message out to topic
 * subscribers. Subscription definitions (TopicFilter, from addSubscription) decide which topic
 * names this root accepts. Subscribers are grouped into PredicateNodes by filter name through
 * publish, removeMessage and the remote events applied by handleEvent. enqueueMessage tokenizes
 * the destination name, finds the matching definitions and then the nodes matching their
 * selectors. deliverTo hands the message to each subscriber inside a per-transaction SlotTable,
 * which commit closes and rollback releases. All shared state is guarded by this object's lock.
 */
package app.topic;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;

import javax.jms.Message;

import org.apache.log4j.Logger;

import app.core.GrowableOutputStream;
import app.core.NullTrackingList;
import app.core.TopicMatcher;
import app.queue.AbstractMessageHandler;
import app.queue.BaseQueue;
import app.queue.QueueException2;
import app.queue.QueueOperationException;
import app.queue.QueueSubsystem;
import app.queue.SwapException;
import com.evvodex.Kernel;
import com.evvodex.admin.Configuration;
import com.evvodex.jms.TopicDestination;
import message.JmsMessage;
import selector.node.MessageSelector;

public class RootTopic extends BaseQueue
{
    static Logger log = Logger.getLogger("topic.Root");
    QueueSubsystem queue;
    TopicManager dispatcher;
    /**
     * TopicFilter definitions in insertion order; duplicate names are allowed.
     */
    ArrayList subscriptions = new ArrayList();
    /**
     * Filter name to PredicateNode. publish and handleEvent create nodes, and removeMessage drops
     * a node once isEmpty holds.
     */
    HashMap nodes = new HashMap();
    String name2;
    /**
     * Holds the SlotTable of each open transaction at the index handed out by
     * getTransactionHandle. commit and rollback set that entry back to null.
     */
    NullTrackingList idTable = new NullTrackingList();
    /**
     * Source of subscriber handles. Each use resets it to 0 once it has reached Integer.MAX_VALUE,
     * so handles stay within 0 to MAX_VALUE-1.
     */
    int counter = 0;
    /**
     * Hierarchy mode read once from configuration, default receive_all. PredicateNode.matches uses
     * it to decide how a topic's depth must compare with a node's selectors.
     */
    String mode;

    protected RootTopic(TopicManager dispatcher, String name)
    {
        super();
        this.dispatcher = dispatcher;
        name2 = name;
        queue = (QueueSubsystem)Kernel.getInstance().getService("kernel$queue");
        mode = Configuration.getString("topics#hierarchysubmode", "receive_all");
    }

    protected String getName2()
    {
       return name2;
    }

    /**
     * Appends a new filter without checking for an existing name, then announces the definition
     * through the dispatcher.
     */
    protected synchronized void addSubscription(String name, String[] selectors)
    {
        subscriptions.add(new TopicFilter(name, selectors));
        dispatcher.routeTopicInfo(new TopicInfo(null,
                Kernel.getInstance().getHostName(), name, selectors, true));
    }

    /**
     * Matches by name only: just the first filter with that name is removed, and the loop stops
     * there.
     */
    protected synchronized void removeSubscription(String name, String[] selectors)
    {
        for (int i=0; i<subscriptions.size(); i++)
        {
            TopicFilter filter = (TopicFilter)subscriptions.get(i);
            if (filter.getName().equals(name))
            {
                subscriptions.remove(filter);
                break;
            }
        }
    }

    /**
     * Names come back in subscription order, one per filter, so a duplicated name appears more
     * than once.
     */
    protected synchronized String[] getSubscriptionNames()
    {
        String names[] = new String[subscriptions.size()];
        for (int i=0; i<subscriptions.size(); i++)
        {
            TopicFilter filter = (TopicFilter)subscriptions.get(i);
            names[i] = filter.getName();
        }
        return names;
    }

    /**
     * find the name of the first subscription whose filter matches the selectors
     */
    protected synchronized String findMatchingName(String[] selectors)
    {
        String name = null;
        // Scans in insertion order, so among overlapping filters the earliest added wins. null
        // means no definition accepts the tokens.
        for (int i=0; i<subscriptions.size(); i++)
        {
            TopicFilter filter = (TopicFilter)subscriptions.get(i);
            if (filter.matches(selectors))
            {
                name = filter.getName();
                break;
            }
        }
        return name;
    }

    /**
     * return list of selectors from def node, which match selectors
     */
    protected synchronized ArrayList findSubscriptions(String[] selectors)
    {
        // null selectors give null. filterNodes passes null through, which makes enqueueMessage
        // deliver nothing.
        if (selectors == null)
            return null;
        if (log.isDebugEnabled())
        {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < selectors.length; i++)
            {
                if (i != 0)
                    sb.append(".");
                sb.append(selectors[i]);
            }
        }

        // Each match contributes its selector array rather than its name. The list is created
        // lazily, so no match also yields null.
        ArrayList list = null;
        for (int i=0; i<subscriptions.size(); i++)
        {
            TopicFilter filter = (TopicFilter)subscriptions.get(i);
            if (filter.matches(selectors))
            {
                 if (list == null)
                    list = new ArrayList();
                 list.add(filter.getSelectors());
            }
        }
        return list;
    }

    /**
     * insert in tree if not exist, add message
     */
    protected synchronized void publish(Subscriber tinfo)
    {
        // The first subscriber published under a filter name creates the node, and its filters
        // become the node's selectors; later subscribers under that name reuse them.
        String filterName = tinfo.getQueueName();
        PredicateNode node = (PredicateNode)nodes.get(filterName);

        if (node == null)
        {
            node = new PredicateNode(filterName, tinfo.getFilters());
            nodes.put(filterName, node);
        }
        // Example: after handle MAX_VALUE-1 is issued, counter equals MAX_VALUE, so the next
        // subscriber gets 0 instead of an overflowed negative handle.
        if (counter == Integer.MAX_VALUE)
            counter = 0;
        tinfo.setHandle(counter++);
        node.addMessage(tinfo);
        
        // The open count becomes 1 when the first open subscriber joins, and that is when the
        // sibling nodes are told.
        if (node.getCount() == 1)
        {
            // inform sibling nodes
            dispatcher.routeTopicInfo(
                    new TopicInfo(Kernel.getInstance().getHostName(),
                    filterName, tinfo.getFilters(), node.getCount()));
        }
    }

    /** remove closed subscriber
     */
    protected synchronized void removeMessage(Subscriber tinfo)
    {
        String filterName = tinfo.getQueueName();
        PredicateNode node = (PredicateNode)nodes.get(filterName);
        if (node != null)
        {
            node.removeMessage(tinfo);
            // The node leaves the map once it holds no non-null subscriber. The announcement below
            // still reads the node's count, so losing the last open subscriber is reported with
            // count 0 whether or not the node was dropped.
            if (node.isEmpty())
            {
                nodes.remove(filterName);
            }
            if (node.getCount() == 0)
            {
                // inform sibling nodes
                dispatcher.routeTopicInfo(
                new TopicInfo(Kernel.getInstance().getHostName(),
                          filterName, tinfo.getFilters(), node.getCount()));
            }
        }
    }

    /**
     * from each node with an active subscriber return 1 TopicInfo
     */
    public synchronized ArrayList getSubscribers(String sname)
    {
        // Passes null selectors, so every node qualifies.
        return collectSubscribers(null, sname);
    }

    /**
     * collect a TopicInfo for each node with an active subscriber
     * @param selectors  may filter result
     * @param name  name for source queue
     * @return ArrayList of TopicInfo
     */
    public synchronized ArrayList collectSubscribers(String[] selectors, String name)
    {
        ArrayList result = new ArrayList();

        // A node is reported only if it has an open subscriber, yet its TopicInfo carries
        // node.size(), which also counts closed subscribers. The given name becomes the
        // TopicInfo's first argument.
        for (Iterator it = nodes.entrySet().iterator(); it.hasNext(); )
        {
            Map.Entry en = (Map.Entry)it.next();
            PredicateNode node = (PredicateNode)en.getValue();
            if (selectors == null || (selectors != null && node.matches(selectors)))
            {
                if (node.hasActiveMessage())
                {

                    result.add(new TopicInfo(name,
                        Kernel.getInstance().getHostName(), node.getName(), node.getSelectors(), node.size()));
                }
            }
        }
        return result;
    }

    /**
     * scan and delete all closed sub where clientName matches
     */
    public synchronized void removeMessagesFor(String clientId)
    {
        // Only closed subscribers of that client are dropped. Nodes are not removed from the map
        // here.
        for (Iterator it = nodes.entrySet().iterator(); it.hasNext(); )
        {
            Map.Entry en = (Map.Entry)it.next();
            PredicateNode node = (PredicateNode)en.getValue();
            node.removeMessagesFor(clientId);
        }
    }

    /**
     * change predicate
     */
    protected synchronized void handleEvent(TopicInfo info)
    {
        // A no-local event is a query: the local subscribers matching its tokens are routed back,
        // each tagged with the event's topic name. Any other event applies only when some
        // subscription definition accepts its tokens.
        if (info.isNoLocal())
        {
            ArrayList al = collectSubscribers(info.getTokens(), info.getTopicName());
            for (int i=0; i<al.size(); i++)
                dispatcher.routeTopicInfo((TopicInfo)al.get(i));
        }
        else if (findMatchingName(info.getTokens()) != null)
        {
            // find node
            PredicateNode node = (PredicateNode)nodes.get(info.getFilter());
            // new subs.
            if (node == null)
            {
                // create this route
                if (info.getPriority() > 0)
                {
                    // A missing node is created only for a positive priority. An event with
                    // priority 0 for an unknown filter changes nothing.
                    node = new PredicateNode(info.getFilter(), info.getTokens());
                    nodes.put(info.getFilter(), node);
                    if (counter == Integer.MAX_VALUE)
                        counter = 0;
                    Subscriber subs = new Subscriber(info, this);
                    subs.setHandle(counter++);
                    node.addMessage(subs);
                }
            }
            else
            {
                // The membership test relies on Subscriber equality. A known subscriber is removed
                // when the event carries priority 0 and is otherwise left as it is. A new
                // subscriber gets the next handle.
                Subscriber subs = new Subscriber(info, this);
                if (!node.containsMessage(subs))
                {

                    if (counter == Integer.MAX_VALUE)
                        counter = 0;
                    subs.setHandle(counter++);
                    node.addMessage(subs);
                }
                else
                {
                    if (info.getPriority() == 0)
                    {
                        node.removeMessage(subs);
                    }
                }
            }
        }
    }

    // base methods

    public void start() throws QueueOperationException
    {
    }

    public void stop() throws QueueOperationException
    {

    }

    public boolean isRunning()
    {
        return true;
    }

    /**
     * The index is reserved first with a null entry and then filled with the SlotTable built for
     * that id, so the table's id equals its idTable position. The SlotTable itself serves as the
     * transaction handle.
     */
    public synchronized Object getTransactionHandle() throws QueueOperationException
    {
        Object obj = null;
        int id = idTable.addFillingNull(obj);
        SlotTable slots = new SlotTable(id);
        idTable.set(id, slots);
        return slots;
    }

    /**
     * Only transaction handles are supported; this root never hands out sessions.
     */
    public Object getSessionHandle() throws QueueOperationException
    {
        throw new QueueOperationException("RootTopic does not support this operation!");
    }

    public synchronized void commit(Object tHandle) throws QueueOperationException
    {
        try
        {
            SlotTable slots = (SlotTable)tHandle;
            // closeAll acts on the subscriber deliveries opened during the transaction and returns
            // the delay that is passed to the listener below.
            long delay = slots.closeAll();
            // The listener must be a DelayHint or null. Any other type fails the cast and surfaces
            // as a QueueOperationException. The idTable entry is cleared only if everything succeeds.
            DelayHint hint = (DelayHint)getListener();
            if (hint != null)
                hint.setDelay(delay);
            idTable.set(slots.getId(), null);
        }
        catch (Exception e)
        {
            // Only the cause's message is kept. A failed commit leaves the idTable entry in place.
            throw new QueueOperationException(e.getMessage());
        }
    }

    public synchronized void rollback(Object tHandle, boolean redeliver) throws QueueOperationException
    {
        try {
            // Releases the delivery slots instead of closing them, then frees the transaction's
            // idTable entry.
            SlotTable slots = (SlotTable)tHandle;
            slots.releaseAll();
            idTable.set(slots.getId(), null);
        }
        catch (Exception e)
        {
            throw new QueueOperationException(e.getMessage());
        }
    }
    public void expireMessages() throws QueueOperationException
    {

    }

    public long getTimeout() throws QueueOperationException
    {
        return 0;
    }

    public long getMessageCount() throws QueueOperationException
    {
        return 0;
    }

    /**
     * Consumers never read from the root: each receive, acknowledge and browse call fails with an
     * exception.
     */
    public Message receiveNoWait(Object handle) throws QueueOperationException
    {
        throw new QueueOperationException("not support");
    }

    public Message receiveSelected(Object handle, MessageSelector messageSelector) throws QueueOperationException
    {
        throw new QueueOperationException("not support");
    }

    public Message receiveTimed(Object handle, long timeout) throws QueueOperationException, QueueException2
    {
        throw new QueueOperationException("not support");
    }

    public Message receiveSelectedTimed(Object handle, MessageSelector messageSelector, long timeout) throws QueueOperationException, QueueException2
    {
        throw new QueueOperationException("not support");
    }

    public void dispatchRequest(AbstractMessageHandler abstractMessageHandler)
    {

    }

    public void removeRequest(AbstractMessageHandler abstractMessageHandler)
    {

    }

    public void onTimeout(long sequence, int id)
    {

    }

    public void acknowledge(Object handle, String msgId) throws QueueOperationException
    {
        throw new QueueOperationException("not support");
    }

    public String getAsid(Object handle, Message message) throws QueueOperationException
    {
        throw new QueueOperationException("not support");
    }

    private JmsMessage copyMessage(JmsMessage from) throws Exception
    {
        // Makes a deep copy by round trip: writeTo serializes the message, and the reader takes
        // the leading int type code, creates an instance of that type and fills it from the rest.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(new GrowableOutputStream(bos));
        from.writeTo(dos);
        dos.flush();
        dos.close();

        byte out[] = bos.toByteArray();

        ByteArrayInputStream bis = new ByteArrayInputStream(out);
        DataInputStream inp = new DataInputStream(new BufferedInputStream(bis));
        int msgType = inp.readInt();
        JmsMessage jmsMsg = JmsMessage.create(msgType); //create instance of correct type

        jmsMsg.readFrom(inp);
        inp.close();
        return jmsMsg;
    }

    /**
     * deliver the message to every matching subscriber of the node
     * @param slots  delivery slots of the transaction
     * @param msg
     * @param node
     * @param alwaysAccept  also deliver to closed subscribers
     * @param inFlush  skip suspended subscribers
     * @throws QueueOperationException
     */
    private void deliverTo(SlotTable slots, JmsMessage msg, PredicateNode node,
                           boolean alwaysAccept, boolean inFlush) throws QueueOperationException
    {
        // Iterates the node's live list; null entries are skipped.
        ArrayList ms = node.getMessages();
        for (int u=0; u<ms.size(); u++)
        {
          Subscriber subs = (Subscriber)ms.get(u);
          if (subs == null)
              continue;
          // During a flush suspended subscribers are skipped; outside a flush every subscriber is
          // considered.
          if ((inFlush && !subs.isSuspended()) || !inFlush)
          {
            // Closed subscribers receive only when alwaysAccept is set, which enqueueMessage does
            // for messages without a sender id.
            if (!subs.isClosed() || (subs.isClosed() && alwaysAccept))
            {
                MessageSelector ms2 = subs.getProperties();
                if (ms2 == null || (ms2 != null && ms2.matches(msg)))
                {
                   String compClientID = null;
                   try
                   {
                        compClientID = msg.getStringProperty("JMS_ILINK_CID");
                   }
                   catch (Exception e)
                   {
                   }
                   // An exclusive subscriber skips messages whose JMS_ILINK_CID equals its
                   // destination's client id: with CID A, a subscriber of client A is skipped and
                   // one of client B receives it. A message without a CID always passes, while one
                   // with a CID never reaches an exclusive subscriber that has no destination.
                   String myClient = subs.getDestination() == null ? null : subs.getDestination().getClientId();
                   // ok put in
                   if (!subs.isExclusive() ||
                      (subs.isExclusive() && (compClientID == null ||
                             (subs.getDestination() != null &&
                              !compClientID.equals(myClient)))))
                   {
                       // Each transaction holds one SubTransaction per subscriber handle. It is
                       // created when the first message reaches that subscriber and reused for
                       // later ones.
                       SubTransaction sub = slots.getSlot(subs.getHandle());
                       if (sub == null)
                       {
                         try
                         {
                           sub = subs.createDelivery();
                         }
                         catch (Exception e)
                         {
                           throw new QueueOperationException(e.getMessage());
                         }
                         slots.setSlot(subs.getHandle(), sub);
                       }
                       try
                       {
                          // The first delivery of an enqueue gets the original message and marks
                          // the table active. Every later subscriber gets a copy, so no two
                          // deliveries share one object.
                          if (slots.isActive())
                              sub.deliver(copyMessage(msg));
                          else
                          {
                             sub.deliver(msg);
                             slots.setActive(true);
                          }
                       }
                       catch (SwapException e1)
                       {
                           // A SwapException clears only this slot, so the subscriber's next
                           // message opens a fresh delivery. Any other failure aborts the rest of
                           // this delivery pass.
                           slots.setSlot(subs.getHandle(), null);
                       }
                       catch (Exception e)
                       {
                            throw new QueueOperationException(e.getMessage());
                       }
                   }
                }
            }
          }
        }
    }

    /**
     * find all nodes in predicate tree which match result
     */
    private ArrayList filterNodes(ArrayList result)
    {
        // Each node is listed at most once, at its first matching selector array; the order
        // follows HashMap iteration.
        if (result == null)
            return null;
        ArrayList filterList = null;

        for (Iterator it = nodes.entrySet().iterator(); it.hasNext(); )
        {
            Map.Entry en = (Map.Entry)it.next();
            PredicateNode node = (PredicateNode)en.getValue();

            for (int i=0; i<result.size(); i++)
            {
                String selectors[] = (String[])result.get(i);
                if (node.matches(selectors))
                {
                   if (filterList == null)
                       filterList = new ArrayList();
                   filterList.add(node);
                   break; // for
                }
            }
        }
        return filterList;
    }

    public synchronized void enqueueMessage(Object tHandle, Message msg) throws QueueOperationException
    {
        // With no nodes there are no subscribers, so the message is dropped before any lookup.
        if (nodes.size() == 0) // no subscriber
            return;

        JmsMessage jmsMsg = (JmsMessage)msg;
        SlotTable slots = (SlotTable)tHandle;
        // Reset so that deliverTo gives the original message to the first subscriber of this
        // enqueue and copies to the rest.
        slots.setActive(false);

        // initialise origin if not set
        if (jmsMsg.getOrigin() == null)
        {
            // Origin defaults to the queue name up to its first '@', e.g. a@b gives a. The name
            // must contain '@' or substring throws.
            String name = getName();
            jmsMsg.setOrigin(name.substring(0, name.indexOf('@')));
        }

        // A message without a sender id also reaches closed subscribers, as alwaysAccept in
        // deliverTo.
        boolean noLocal = jmsMsg.getSenderId() == null;

        String filterName  = null;
        try
        {
            // Stays null if the destination is not a TopicDestination or cannot be read; tokenize
            // then receives null.
            filterName = ((TopicDestination)msg.getJMSDestination()).getTopicName();
        }
        catch (Exception e)
        {}
        // find selectors of definition nodes
        ArrayList result = findSubscriptions(TopicManager.tokenize(filterName));
        // find predicate nodes
        ArrayList filterList = filterNodes(result);

        // send to matching nodes
        if (filterList != null)
        {
           for (int i=0; i<filterList.size(); i++)
               deliverTo(slots, jmsMsg, (PredicateNode)filterList.get(i),
                            noLocal, jmsMsg.isInFlush());
        }
    }

    public SortedSet getAllMessageIds() throws QueueOperationException
    {
        throw new QueueOperationException("not support");
    }

    public Message getMessageFromCache(Comparable comparable) throws QueueOperationException
    {
        throw new QueueOperationException("not support");
    }

    public void deleteContent() throws QueueOperationException
    {
    }

    public long getDispatchedCount()
    {
        return 0;
    }

    /**
     * Subscription definition: a name plus one selector per topic level.
     */
    private class TopicFilter
    {
       String name;
       String selectors[];

       TopicFilter(String name, String[] selectors)
       {
           this.name = name;
           this.selectors = selectors;
       }

       String getName()
       {
           return name;
       }

       String[] getSelectors()
       {
           return selectors;
       }

       boolean matches(String[] tokens)
       {
          if (log.isDebugEnabled())
          {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < tokens.length; i++)
            {
                if (i != 0)
                    sb.append(".");
                sb.append(tokens[i]);
            }
          }
          boolean filter = true;

          // Depth must match exactly, so two selectors accept only two-token names. Each level is
          // then checked with TopicMatcher, selector first and token second.
          if (selectors.length != tokens.length)
              return false;
          else
          {
            TopicMatcher fm = new TopicMatcher();
            for (int i = 0; i < tokens.length; i++)
            {
                if (!fm.matches(selectors[i], tokens[i]))
                {
                    filter = false;
                    break;
                }
            }
          }
          return filter;
       }
    }

    /**
     * Groups the subscribers that share one filter name. count tracks subscribers that were open
     * when added or removed, while size() counts every entry.
     */
    private class PredicateNode
    {
        String topicName;
        String selectors[];
        ArrayList messages = new ArrayList();
        int count;

        PredicateNode(String topicName, String[] selectors)
        {
            super();
            this.topicName = topicName;
            this.selectors = selectors;
            count = 0;
        }

        String getName()
        {
            return topicName;
        }

        String[] getSelectors()
        {
            return selectors;
        }

        /**
         * The open count changes only for a subscriber that is not closed at that moment, so add
         * and remove must see the same closed state for count to stay balanced.
         */
        void addMessage(Subscriber msg)
        {
            messages.add(msg);
            if (!msg.isClosed())
                count++;
        }
        void removeMessage(Subscriber msg)
        {
            messages.remove(msg);
            if (!msg.isClosed())
                count--;
        }

        void removeMessagesFor(String clientId)
        {
            // Walks backwards so that removing index i does not shift entries still to be visited.
            for (int i=messages.size()-1; i>=0; i--)
            {
                Subscriber sub = (Subscriber)messages.get(i);
                // Only closed subscribers are removed, so count stays unchanged, in line with
                // removeMessage skipping the count for closed ones.
                if (sub.isClosed() && sub.getConsumerName().equals(clientId))
                {
                    messages.remove(i);
                }
            }
        }

        boolean containsMessage(Subscriber msg)
        {
            return messages.contains(msg);
        }

        /**
         * True as soon as one entry is open; an empty list or one with only closed entries gives
         * false.
         */
        boolean hasActiveMessage()
        {
            for (int i=0; i<messages.size(); i++)
            {
                Subscriber sub = (Subscriber)messages.get(i);
                if (sub.isClosed())
                    continue;
                return true;
            }
            return false;
        }

        ArrayList getMessages()
        {
            return messages;
        }

        int size()
        {
            return messages.size();
        }

        int getCount()
        {
            return count;
        }

        boolean matches(String[] tokens)
        {
          if (log.isDebugEnabled())
          {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < tokens.length; i++)
            {
                if (i != 0)
                    sb.append(".");
                sb.append(tokens[i]);
            }
          }
          boolean filter = true;

          // receive_only requires equal depth, receive_upper at least the node's depth and
          // receive_lower at most; receive_all or any other value imposes no depth rule. E.g. two
          // selectors against three tokens pass under receive_upper and fail under receive_lower.
          if (!mode.equalsIgnoreCase("receive_all")) {
       {     if (mode.equalsIgnoreCase("receive_only")) {                     // exactly all
                  if (tokens.length != selectors.length)
                       filter = false;
              }
              else if (mode.equalsIgnoreCase("receive_upper")) {                // at least
                  if (tokens.length < selectors.length)
                       filter = false;
              }
              else if (mode.equalsIgnoreCase("receive_lower")) {                // not more
                  if (tokens.length > selectors.length)
                       filter = false;
              }
        }

              }
          if (filter)
          {
            TopicMatcher fm = new TopicMatcher();
            // Only the shared prefix is compared, token first and selector second. Without a depth
            // rule, a longer or shorter name matches when its common levels do.
            for (int i = 0; i < tokens.length && i<selectors.length; i++)
            {
                if (!fm.matches(tokens[i], selectors[i]))
                {
                    filter = false;
                    break;
                }
            }
          }
          return filter;
        }

        /**
         * Closed subscribers count as present; only an empty list or one holding nothing but nulls
         * is empty.
         */
        boolean isEmpty()
        {
            boolean subsExist = true;
            for (int i=0; i<messages.size(); i++)
            {
                Subscriber sub = (Subscriber)messages.get(i);
                if (sub != null)
                {
                    subsExist = false;
                    break;
                }
            }
            return subsExist;
        }

        public String toString()
        {
            StringBuffer sb = new StringBuffer();
            sb.append("PredicateNode: ");
            sb.append(topicName);
            return sb.toString();
        }
    }
}
