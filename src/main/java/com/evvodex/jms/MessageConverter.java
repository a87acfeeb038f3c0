/*
 * Copies a JMS message into a new message of the same body kind. copyMessage builds the new
 * message from this library's own message classes, and copyMessageTo asks a given Session to
 * create it. Both pick a per-kind body copier by testing the source against BytesMessage,
 * StreamMessage, TextMessage, ObjectMessage and MapMessage in that order, with a plain message as
 * the fallback. Both then finish with copyHeaders, which returns the target.
 */
package com.evvodex.jms;

import java.io.Serializable;
import java.util.Enumeration;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageEOFException;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

import message.BytesMessage2;
import message.JmsMessage;
import message.MapMessageImpl;
import message.ObjectMessageImpl;
import message.StreamMessageImpl;
import message.TextMessageImpl;

public class MessageConverter{

  /**
   * Copies the body in 256-byte blocks. For example, a 600-byte body is written as 256, 256 and 88
   * bytes, and then readBytes returns -1.
   */
  private static void copyBytes(BytesMessage msgin, BytesMessage msgout) throws JMSException
  {
    byte[] block = new byte[256];
    try
    {
      // reset moves the source back to the start of its body and makes it read-only, so the whole
      // body is copied even if it was partly read before.
      msgin.reset();
      while (true)
      {
        int length = msgin.readBytes(block);
        if (length == -1)
          break;

        msgout.writeBytes(block, 0, length);
      }
    }
    catch (MessageEOFException ex)
    {
    }
  }

  /**
   * The itemExists check skips any enumerated name that the source no longer reports as present.
   */
  private static void copyMap(MapMessage msgin, MapMessage msgout) throws JMSException
  {
    Enumeration it = msgin.getMapNames();
    while (it.hasMoreElements())
    {
      String key = (String)it.nextElement();
      if (msgin.itemExists(key))
      {
        msgout.setObject(key, msgin.getObject(key));
      }
    }
  }

  private static void copyObject(ObjectMessage msgin, ObjectMessage msgout) throws JMSException
  {
    Serializable obj = msgin.getObject();
    if (obj != null)
      msgout.setObject(obj);
  }

  /**
   * A null returned by readObject ends the loop, so a null entry in the stream also stops the copy
   * at that point.
   */
  private static void copyStream(StreamMessage msgin, StreamMessage msgout) throws JMSException
  {
    try
    {
      msgin.reset();
      while (true)
      {
        Object obj = msgin.readObject();
        if (obj == null)
          break;
        msgout.writeObject(obj);
      }
    }
    catch (MessageEOFException ex)
    {
    }
  }

  private static void copyText(TextMessage msgin, TextMessage msgout) throws JMSException
  {
    String txt = msgin.getText();
    if (txt != null) msgout.setText(txt);
  }

  /**
   * Only the correlation ID, the type and the application properties are carried over. The
   * target's redelivered flag is always cleared and its reply-to is set to null. Priority,
   * delivery mode, expiration and destination are left as the target has them.
   */
  private static Message copyHeaders(Message msgin, Message msgout) throws JMSException
  {
    if (msgin.getJMSCorrelationID() != null)
      msgout.setJMSCorrelationID(msgin.getJMSCorrelationID());
    if (msgin.getJMSType() != null)
      msgout.setJMSType(msgin.getJMSType());
    msgout.setJMSRedelivered(false);
    msgout.setJMSReplyTo(null);
    Enumeration it = msgin.getPropertyNames();
    while (it.hasMoreElements())
    {
      String key = (String)it.nextElement();
      // Properties whose names begin with JMS_ or JMSX in any letter case are not copied.
      if (!key.toUpperCase().startsWith("JMS_") && !key.toUpperCase().startsWith("JMSX"))
        msgout.setObjectProperty(key, msgin.getObjectProperty(key));
    }
    return msgout;
  }

  /**
   * Creates a copy of the initial message
   *
   * @param msgin the message to be copied
   *
   */

  public static Message copyMessage(Message msgin) throws JMSException
  {
    Message msgout = null;
    if (msgin instanceof BytesMessage)
    {
      msgout = new BytesMessage2();
      copyBytes((BytesMessage) msgin, (BytesMessage) msgout);
    }
    else if (msgin instanceof StreamMessage)
    {
      msgout = new StreamMessageImpl();
      copyStream((StreamMessage) msgin, (StreamMessage) msgout);
    }
    else if (msgin instanceof TextMessage)
    {
      msgout = new TextMessageImpl();
      copyText((TextMessage) msgin, (TextMessage) msgout);
    }
    else if (msgin instanceof ObjectMessage)
    {
      msgout = new ObjectMessageImpl();
      copyObject((ObjectMessage) msgin, (ObjectMessage) msgout);
    }
    else if (msgin instanceof MapMessage)
    {
      msgout = new MapMessageImpl();
      copyMap((MapMessage) msgin, (MapMessage) msgout);
    }
    else
      msgout = new JmsMessage();

    return copyHeaders(msgin, msgout);
  }

  /**
   * Creates a copy of the initial message in the session specified.
   *
   * @param msgin the message to be copied
   * @param creator the session which will create the new message object
   *
   */

  public static Message copyMessageTo(Message msgin, Session creator) throws JMSException
  {
    Message msgout = null;
    if (msgin instanceof BytesMessage)
    {
      msgout = creator.createBytesMessage();
      copyBytes((BytesMessage) msgin, (BytesMessage) msgout);
    }
    else if (msgin instanceof StreamMessage)
    {
      msgout = creator.createStreamMessage();
      copyStream((StreamMessage) msgin, (StreamMessage) msgout);
    }
    else if (msgin instanceof TextMessage)
    {
      msgout = creator.createTextMessage();
      copyText((TextMessage) msgin, (TextMessage) msgout);
    }
    else if (msgin instanceof ObjectMessage)
    {
      msgout = creator.createObjectMessage();
      copyObject((ObjectMessage) msgin, (ObjectMessage) msgout);
    }
    else if (msgin instanceof MapMessage)
    {
      msgout = creator.createMapMessage();
      copyMap((MapMessage) msgin, (MapMessage) msgout);
    }
    else
      msgout = creator.createMessage();

    return copyHeaders(msgin, msgout);
  }

}
