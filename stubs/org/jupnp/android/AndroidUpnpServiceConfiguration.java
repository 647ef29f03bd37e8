// Stand-in for Cling's Android module (org.fourthline.cling.android.AndroidUpnpServiceConfiguration),
// which no registry serves: jUPnP's default configuration with its Android runtime check off, whose
// stream server runs in a Jetty server of its own. (jUPnP's stock JettyServletContainer is one
// server per JVM, so two UPnP services in one JVM would share and stop each other's server.)
package org.jupnp.android;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import javax.servlet.Servlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.transport.impl.ServletStreamServerConfigurationImpl;
import org.jupnp.transport.impl.ServletStreamServerImpl;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.ServletContainerAdapter;
import org.jupnp.transport.spi.StreamServer;

public class AndroidUpnpServiceConfiguration extends DefaultUpnpServiceConfiguration {

    // one per configuration: the stream servers of all its network interfaces share it
    private final ServletContainerAdapter servletContainer = new JettyContainer();

    public AndroidUpnpServiceConfiguration() {
        this(0);
    }

    public AndroidUpnpServiceConfiguration(int streamListenPort) {
        // Unlike Cling's Android configuration, only the stream server is replaced: there is no
        // Android network address factory, no /upnp namespace and no shorter registry maintenance
        // interval.
        super(streamListenPort, 0, false);
    }

    @Override
    public StreamServer createStreamServer(NetworkAddressFactory networkAddressFactory) {
        return new ServletStreamServerImpl(new ServletStreamServerConfigurationImpl(
                servletContainer, networkAddressFactory.getStreamListenPort()));
    }

    /** A Jetty server with one connector per address and the UPnP servlet at the namespace's path. */
    static class JettyContainer implements ServletContainerAdapter {

        private Server server = new Server();

        public void setExecutorService(ExecutorService executorService) {
            // Jetty keeps its own thread pool
        }

        public synchronized int addConnector(String host, int port) throws IOException {
            ServerConnector connector = new ServerConnector(server);
            connector.setHost(host);
            connector.setPort(port);
            connector.open();
            server.addConnector(connector);
            if (server.isStarted()) {
                try {
                    connector.start();
                } catch (Exception e) {
                    throw new IOException("Couldn't start connector " + host + ":" + port, e);
                }
            }
            return connector.getLocalPort();
        }

        public synchronized void registerServlet(String contextPath, Servlet servlet) {
            if (server.getHandler() != null)
                return;
            ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
            if (contextPath != null && !contextPath.isEmpty())
                context.setContextPath(contextPath);
            context.addServlet(new ServletHolder(servlet), "/*");
            server.setHandler(context);
        }

        public synchronized void startIfNotRunning() {
            if (server.isStarted() || server.isStarting())
                return;
            try {
                server.start();
            } catch (Exception e) {
                throw new RuntimeException("Couldn't start Jetty server", e);
            }
        }

        public synchronized void stopIfRunning() {
            if (server.isStopped() || server.isStopping())
                return;
            try {
                server.stop();
            } catch (Exception e) {
                throw new RuntimeException("Couldn't stop Jetty server", e);
            } finally {
                server = new Server();
            }
        }
    }
}
