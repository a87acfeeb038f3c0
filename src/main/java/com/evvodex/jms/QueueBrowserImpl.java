package com.evvodex.jms;

import protocol.BrowseRequest;
import protocol.BrowseResponse;
import protocol.CloseBrowserRequest;

import java.util.Enumeration;
import java.util.NoSuchElementException;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueBrowser;

import dispatch.AckMessage;
import dispatch.RequestChannel;

/**
 * <code>QueueBrowser</code> browses a queue object without removing a message from it.
 *
 */

public class QueueBrowserImpl
    implements QueueBrowser, Enumeration {

  Queue queue;
  String messageSelector;
  int sessionId, browserId;
  RequestChannel connection;
  SessionBase session;
  Message nextMessage = null;
  boolean closed = false;

  /**
   * This also defers to the owning session's own open check.
   */
  protected void checkOpen() throws JMSException {
    if (closed)
      throw new JMSException("Queue browser is closed");

    session.checkOpen();
  }

  public QueueBrowserImpl(SessionBase session, Queue queue, String messageSelector,
      int sessionId, int browserId, RequestChannel connection) {
    this.session = session;
    this.queue = queue;
    this.messageSelector = messageSelector;
    this.sessionId = sessionId;
    this.browserId = browserId;
    this.connection = connection;
  }

  /**
   * Gets the queue to be browsed.
   */

  public Queue getQueue() throws JMSException {
    checkOpen();
    return queue;
  }

  /**
   * Gets the message selector.
   */

  public String getMessageSelector() throws JMSException {
    checkOpen();
    return messageSelector;
  }

  /**
   * Gets an Enumeration of messages in the queue.
   */

  public Enumeration getEnumeration() throws JMSException {
    // The browser is its own Enumeration, so every caller of getEnumeration shares one cursor.
    checkOpen();
    return this;
  }

  /**
   * Closes this browser.
   */

  public void close() throws JMSException {
    if (this.closed)
      return;
    try {
      session.checkOpen();
    } catch (JMSException ex) {
      this.closed = true;
      return;
    }

    // closed is set before the server call, so the browser stays closed even if the request throws
    // or the server reports an error.
    this.closed = true;
    AckMessage resp = null;
    try {
        // contact the server
        resp = connection.sendRequest(new CloseBrowserRequest(
            sessionId, browserId));
    } catch (Exception ex) {
        throw new JMSException(ex.toString());
    }
    if (resp.isSuccess() == false) {
        throw new JMSException(resp.getError().toString());
    }
  }

  /**
   * Returns true if there is at least one more element
   * in this enumeration.
   */

  public boolean hasMoreElements() {
    if (this.closed)
      return false;

    // A message is fetched from the server only when none is buffered, so repeated calls do not
    // consume extra messages.
    if (nextMessage == null) {
      BrowseResponse resp = null;
      try {
          // contact the server
          resp = (BrowseResponse) connection.sendRequest(new BrowseRequest(
              sessionId, browserId));
      } catch (Exception ex) {
		// A transport failure is only printed. The enumeration then reports no more elements
		// instead of throwing.
		ex.printStackTrace();
      }
      if (resp != null && resp.isSuccess() == true) {
        nextMessage = resp.getMessage();
      }
    }

    return nextMessage != null;
  }

  /**
   * Returns the next element in this enumeration.
   */

  public Object nextElement() throws NoSuchElementException {
    if (this.closed || null == this.nextMessage)
      throw new NoSuchElementException();

    Object ret = nextMessage;
    // Clearing the buffer makes the next hasMoreElements fetch again. Calling nextElement without
    // a prior hasMoreElements throws NoSuchElementException.
    nextMessage = null;
    return ret;
  }


}
