/*
 * Stand-in for the Google App Engine host (not available here): serves the console's web
 * application (src/main/webapp) in Jetty on the port that the setting sql4g.port names
 * (default 8080), with the local datastore of LocalAppEngine and App Engine's API
 * environment on every request thread.
 */
package appengine;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.HandlerWrapper;
import org.eclipse.jetty.webapp.WebAppContext;

public class DevServer {

	/** setting (system property) naming the port */
	public static final String PORT = "sql4g.port";

	public static Server start(int port) throws Exception {
		LocalAppEngine.start();
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
		webapp.setParentLoaderPriority(true);
		webapp.setThrowUnavailableOnStartupException(true);
		Server server = new Server(port);
		HandlerWrapper environment = new HandlerWrapper() {
			public void handle(String target, Request baseRequest, HttpServletRequest request,
					HttpServletResponse response) throws IOException, ServletException {
				// Requests share the one environment from start; App Engine gives each request its
				// own.
				LocalAppEngine.enter();
				super.handle(target, baseRequest, request, response);
			}
		};
		environment.setHandler(webapp);
		server.setHandler(environment);
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.getInteger(PORT, 8080);
		Server server = start(port);
		System.out.println("SQL4G console: http://localhost:" + port + "/");
		server.join();
	}
}
