package app.listener;

import app.endpoint.TcpEndpointConfig;

import java.io.IOException;

/**
 * Base for listeners on a TCP endpoint. Subclasses bind in start() and release in stop().
 */
public abstract class AbstractListener {
 TcpEndpointConfig config;

 public AbstractListener(TcpEndpointConfig config) {
  this.config = config;
 }
 
 /**
  * Returns the endpoint configuration of this listener.
  * 
  * @return the endpoint configuration of this listener.
  */
 public TcpEndpointConfig getConfig() {
  return config;
 }

 // Start the listener
 public abstract void start() throws IOException;
 // Stop the listener
 public abstract void stop();

 /**
  * @see java.lang.Object#toString()
  */
 public String toString() {
  // Gives owner service name and port; for example, service "broker" on port 5672 gives
  // "broker:5672". Requires a non-null owner.
  StringBuffer buffer = new StringBuffer();
  buffer.append(config.getOwner().getName());
  buffer.append(":");
  buffer.append(config.getPort());
  return buffer.toString();
 }
}
