/*
 * Wraps an external JNDI service whose settings come from the admin Configuration. The constructor
 * builds the InitialContext environment from a listed set of property keys, then chooses the
 * active context: the root when the subcontext name is empty, otherwise a subcontext path that is
 * walked and created as needed. rebindObject and unbindName act on that active context, and close
 * releases the subcontext and then the root.
 */
package com.evvodex.naming;

import com.evvodex.admin.Configuration;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;

public class ThirdPartyContext {
    Configuration adminConfig;
    String subContextName = null;
    Context activeContext=null;

    Context jndiContext =null;
    Context subContext = null;

    ThirdPartyContext(Configuration conf) throws Exception {
        adminConfig=conf;

        subContextName = adminConfig.getString("jndi#thirdparty#context", "java:comp/env/jms");

        // Each listed key K is read from "jndi#thirdparty#properties#K"; for example, key
        // java.naming.provider.url is read from
        // jndi#thirdparty#properties#java.naming.provider.url, and a single missing value aborts
        // construction.
        String propKeys[] = adminConfig.getStringArray("jndi#thirdparty#properties");
        if (propKeys == null || propKeys.length == 0)
            throw new Exception("The thirdparty JNDI service properties is not defined!");

        Hashtable environment = new Hashtable();
        for (int i = 0; i < propKeys.length; i++) {
            String value = adminConfig.getString("jndi#thirdparty#properties" + "#" +
                                          propKeys[i], null);
            if (value == null)
                throw new Exception("Thirdparty property  '" + propKeys[i] +
                                    "' is not defined!");
            environment.put(propKeys[i], value);
        }

        jndiContext = new InitialContext(environment);


        if (subContextName==null || subContextName.length()==0) {
            activeContext=jndiContext;
        } else {
            try {
                subContext = lookupSubcontext(jndiContext,subContextName);
            } catch (Exception ex) {
                try {
                    jndiContext.close();
                } catch (Exception closeEx) {
                }
                jndiContext = null;
                throw new Exception("Subcontext '" + subContextName + "' not found.");
            }
            activeContext=subContext;
        }

    }

    /**
     * Splits the path with the root's own name parser, then for each component tries to create it,
     * ignoring failure, and looks it up to descend one level; a lookup that fails or returns a
     * non-Context stops the walk with an exception.
     */
    private Context lookupSubcontext(Context ctx,String subname) throws Exception {
        Name name = ctx.getNameParser("").parse(subname);
        Context retctx=ctx;
        for (Enumeration en = name.getAll();en.hasMoreElements(); ) {
            String nm=(String)en.nextElement();
            try {
                // the subcontext may already exist
                retctx.createSubcontext(nm);
            } catch (Exception ex) {
            }
            retctx=(Context)retctx.lookup(nm);
        }
        return retctx;
    }

    /**
     * Any existing binding is removed first, ignoring errors such as the name being absent; errors
     * from the bind itself still propagate.
     */
    void rebindObject(String name, Object obj) throws Exception{
        try {
            unbindName(name);
        }
        catch (Exception ex) {
        }
        activeContext.bind(name, obj);
    }

    void unbindName(String name) throws Exception{
        activeContext.unbind(name);
    }

    /**
     * The subcontext is closed before the root it was obtained from.
     */
    void close() throws Exception {
        if (subContext != null)
            subContext.close();
        subContext = null;
        if (jndiContext != null) {
            jndiContext.close();
        }
        jndiContext = null;
    }
}
