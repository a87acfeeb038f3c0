/*
 * Tree node for one broker, named by its lease client id. It fetches the broker's configuration
 * once when constructed and cancels the lease right after display.
 */
package com.evvodex.admin.guitool;

import app.kernel.Entity;
import app.kernel.LeaseClient;

public class BrokerNode extends NodeItem {

  LeaseClient broker;
  Entity brokerInfo;

  BrokerNode(LeaseClient broker) {
    super(null, broker.getClientId(), null);
    this.broker = broker;
    brokerInfo = broker.fetchConfiguration();
  }

  public Entity getBrokerInfo() {
    return brokerInfo;
  }

  public String getBrokerName() {
    return broker.getClientId();
  }

  public void display() {
    super.display();
    broker.cancelLease();
  }

}
