package webServiceInterface;

import java.io.IOException;
import java.net.InetSocketAddress;

import utilityClasses.XmlParser;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Receives the messages that the print-release server POSTs to the printer
 * and hands each one to XmlParser.parseInputStream.
 */
public class NotificationListener {
	// the print-release server listens on 2505, the printer on 2506
	public static final int PORT = 2506;
	private HttpServer server;

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(PORT), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				XmlParser.parseInputStream(exchange.getRequestBody());
				exchange.sendResponseHeaders(200, -1);
				exchange.close();
			}
		});
		server.start();
		System.out.println("Listening for server messages on port " + PORT);
	}

	public void stop() {
		server.stop(0);
	}
}
