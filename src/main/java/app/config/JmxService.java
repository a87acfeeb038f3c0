/*
 * Runs as a kernel service that sets up JMX management. start gets an MBean server from
 * MBeanManager, then registers an agent bean under jmxagent:name=ServiceManage and four monitor
 * beans under the ServerMonitor domain. The agent bean receives the shared ConfigManager built
 * from the kernel's config path. Any registration failure during startup is rethrown as
 * IllegalStateException rather than ServiceException. Other code can register, update and
 * unregister dynamic beans through the same MBeanManager, and stop closes the agent bean.
 */
package app.config;

import I18N.I18NTools;

import mx4j.AbstractDynamicMBean;
import com.evvodex.BaseService;
import com.evvodex.Kernel;
import com.evvodex.ServiceException;
import com.evvodex.admin.Configuration;
import com.evvodex.jmx.MBeanManager;
import com.evvodex.jmx.management.JmxAgentMBean;
import com.evvodex.jmx.management.capability.CpuMonitor;
import com.evvodex.jmx.management.capability.JvmMonitorMBean;
import com.evvodex.jmx.management.capability.MemoryMonitor;
import com.evvodex.jmx.management.capability.OperatingSystemMBean;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

public class JmxService extends BaseService
{
  private MBeanServer mbeanServer;
  private ConfigManager agentConfig;
  MBeanManager mbeanManager;
  private JmxAgentMBean agentBean;

  public static final String DOMAIN = "jmxagent";

  public JmxService()
  {
    // ConfigManager is a singleton, so this path takes effect only if no earlier caller has
    // created the instance.
    this.agentConfig = ConfigManager.getInstance(Kernel.getInstance().configPath);

    this.mbeanManager = new MBeanManager();
  }

  private void initServer()
  {
    // The server is fetched once, and a later start call reuses it.
    if (null == this.mbeanServer)
      this.mbeanServer = this.mbeanManager.getServer();
  }

  private void startup()
  {
    try
    {
      // The agent is registered before the monitors. With a null server, the registerMBean call in
      // registerAgent throws before registerMonitors and checkServer run.
      registerAgent();

      registerMonitors();

      checkServer();
    } catch (Exception e) {
      e.printStackTrace();
      // Wrapping in an unchecked exception lets the failure pass through start, which declares
      // only ServiceException.
      throw new IllegalStateException(e);
    }
  }

  private void registerAgent()
  {
    // a missing server is only reported here; registration is still attempted
    if (this.mbeanServer == null) {
      try {
        throw new Exception(I18NTools.getString("com.evvodex.jmx.jmxagent", "JMXService.MBeanServerIsNull"));
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
    this.agentBean = new JmxAgentMBean(this.mbeanServer, this.agentConfig);
    try
    {
      ObjectName objectName = new ObjectName("jmxagent:name=ServiceManage");
      this.mbeanServer.registerMBean(agentBean, objectName);
    }
    catch (MalformedObjectNameException e)
    {
      throw new IllegalStateException(e);
    }
    catch (InstanceAlreadyExistsException e)
    {
      throw new IllegalStateException(e);
    }
    catch (MBeanRegistrationException e)
    {
      throw new IllegalStateException(e);
    }
    catch (NotCompliantMBeanException e)
    {
      throw new IllegalStateException(e);
    }
  }

  private void registerMonitors()
    throws Exception
  {
    if (this.mbeanServer == null) {
      throw new Exception(I18NTools.getString("com.evvodex.jmx.jmxagent", "JMXService.MBeanServerIsNull"));
    }
    // Each monitor has a fixed name. Registering a name that is already present throws
    // InstanceAlreadyExistsException, so a second startup against the same server fails at the
    // first duplicate name.
    JvmMonitorMBean jvmMonitor = new JvmMonitorMBean();
    ObjectName objectName = new ObjectName("ServerMonitor:name=JvmMonitor");

    this.mbeanServer.registerMBean(jvmMonitor, objectName);

    CpuMonitor cpuMonitor = new CpuMonitor();
    objectName = new ObjectName("ServerMonitor:name=CpuMonitor");
    this.mbeanServer.registerMBean(cpuMonitor, objectName);

    objectName = new ObjectName("ServerMonitor:name=MemoryMonitor");
    this.mbeanServer.registerMBean(new MemoryMonitor(), objectName);

    objectName = new ObjectName("ServerMonitor:name=OperatingSystem");
    this.mbeanServer.registerMBean(new OperatingSystemMBean(), objectName);
  }

  private void checkServer()
    throws Exception
  {
    if (this.mbeanServer == null)
      throw new Exception(I18NTools.getString("com.evvodex.jmx.jmxagent", "JMXService.MBeanServerIsNull"));
  }

  public static void main(String[] args)
  {
    // Standalone entry point: starts the service with a new Configuration and prints any
    // ServiceException.
    JmxService service = new JmxService();

    Configuration configuration = new Configuration();
    try {
      service.start(configuration);
    }
    catch (ServiceException e)
    {
      e.printStackTrace();
    }
  }

  protected void start(Configuration configuration)
    throws ServiceException
  {
    initServer();

    startup();
  }

  protected void stop()
    throws ServiceException
  {
    try {
      // agentBean is set only by registerAgent, so stop expects start to have run first. Any
      // failure from close is reported as a ServiceException that carries only the exception's
      // text.
      this.agentBean.close();
    } catch (Exception e) {
      throw new ServiceException(e.toString());
    }
  }

  public void registerBean(String name, AbstractDynamicMBean bean, int type)
  {
    this.mbeanManager.register(name, bean, type);
  }

  public void setBeanAttribute(String name, String attribute, Object value)
  {
    this.mbeanManager.setBeanAttribute(name, attribute, value);
  }

  public void unregisterBean(String name)
  {
    this.mbeanManager.unregister(name);
  }
}
