/*
 * JNDI InitialContextFactory that hands each environment straight to a new ContextImpl, so every
 * getInitialContext call opens its own JMS connection.
 */
package com.evvodex.naming;

import java.io.Serializable;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

public class ILINKContextFactoryImpl implements InitialContextFactory,Serializable {

    public Context getInitialContext(Hashtable environment)
        throws NamingException {
        return new ContextImpl(environment);
    }
}
