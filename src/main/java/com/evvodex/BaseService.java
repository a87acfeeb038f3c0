package com.evvodex;

import com.evvodex.admin.Configuration;

/**
 * A service of the kernel, registered under its name (kernel$...) and started and stopped by the
 * kernel in the order the configuration lists them.
 */
public abstract class BaseService {

    private String name;

    protected Configuration configuration;

    public String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    protected abstract void start(Configuration configuration) throws ServiceException;

    protected abstract void stop() throws ServiceException;
}
