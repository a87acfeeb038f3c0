package app.endpoint;

import com.evvodex.BaseService;

import listeners.ProtocolHandler;

/**
 * Settings shared by every endpoint kind. Socket buffer sizes start at -1 and the listeners apply
 * a buffer size only when it is above zero, so an unset size leaves the platform default in place.
 */
public class EndpointConfig {
 /** Owner service */
 BaseService owner;

 /** Timeout of a read operation */
 long timeout;

 /** Name of Endpoint */
 String name;

 String description;

 /** Protocol handler attached to the connections of this endpoint. */
 ProtocolHandler handlerFactory;

 /** Backlog size */
 int backlog;

 /** Endpoint label */
 String label;

 /** The send buffer size of the socket */
 int sendBufferSize;

 /** The receive buffer size of the socket */
 int receiveBufferSize;

 /**
  * Create a new EndpointConfig.
  * 
  * @param owner The service owning this endpoint
  * @param timeout the read timeout
  * @param name the endpoint name
  * @param handlerFactory the handler factory
  */
 protected EndpointConfig(BaseService owner, long timeout, String name, ProtocolHandler handlerFactory) {
  // Backlog stays 0 and label null until set. Timeout and name are stored as given, including the
  // -1 and null passed by BoundEndpointConfig.
  this.owner = owner;
  this.timeout = timeout;
  this.name = name;
  this.handlerFactory = handlerFactory;
  // -1 means "not set". Any value at or below zero keeps the listeners from calling the socket
  // buffer setters.
  this.sendBufferSize = -1;
  this.receiveBufferSize = -1;
 }

 /**
  * @return Returns the owner.
  */
 public BaseService getOwner() {
  return owner;
 }

 /**
  * Returns the timeout of this endpoint.
  * 
  * @return the timeout of this Endpoint.
  */
 public long getTimeout() {
  return timeout;
 }

 /**
  * Returns the name of this endpoint.
  * 
  * @return the name of this Endpoint.
  */
 public String getName() {
  return name;
 }

 /**
  * Returns the protocol handler attached to the connections of this endpoint.
  * 
  * @return the protocol handler of this endpoint.
  */
 public ProtocolHandler getHandlerFactory() {
  return handlerFactory;
 }

 /**
  * Set the size of the backlog.
  * 
  * @param backlog the size of the backlog.
  */
 public void setBacklog(int backlog) {
  this.backlog = backlog;
 }

 /**
  * Returns the size of the backlog.
  * 
  * @return the size of the backlog.
  */
 public int getBacklog() {
  return backlog;
 }

 /**
  * Set the send buffer size of the socket.
  * 
  * @param size the send buffer size of the socket.
  */
 public void setSendBufferSize(int size) {
  this.sendBufferSize = size;
 }

 /**
  * Returns the send buffer size of the socket.
  * 
  * @return the send buffer size of the socket.
  */
 public int getSendBufferSize() {
  return sendBufferSize;
 }

 /**
  * Set the receive buffer size of the socket.
  * 
  * @param size the receive buffer size of the socket.
  */
 public void setReceiveBufferSize(int size) {
  this.receiveBufferSize = size;
 }

 /**
  * Returns the receive buffer size of the socket.
  * 
  * @return the receive buffer size of the socket.
  */
 public int getReceiveBufferSize() {
  return receiveBufferSize;
 }

 /**
  * Set the label of the socket.
  * 
  * @param label the label of the socket.
  */
 public void setLabel(String label) {
  this.label = label;
 }

 /**
  * Returns the label of the socket.
  * 
  * @return the label of the socket.
  */
 public String getLabel() {
  return label;
 }
}
