package com.evvodex.jms;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.jms.Destination;

/**
 *
 * Extend the Destination interface and provide Serializable functional.
 *
 */

public interface SerializableDestination extends Destination
{

  /**
   * Returns destination type.
   */

  public int getType();

  /**
   * Writes this object to an output stream.
   */

  public void write(DataOutputStream os) throws IOException;

  /**
   * Reads this object from an input stream.
   */

  public void read(DataInput is) throws IOException;

}
