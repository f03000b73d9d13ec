// Stand-in for the BITS print-release server, which is also the licence server and never grants a licence:
// answers the printer's HTTP POSTs from a small data file (stubs/printserver.data) and logs what it did.
package printserver;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class PrintReleaseServer {
	private static final String UNKNOWN = "<MOMEAI><RESULT>The user is not known</RESULT></MOMEAI>";
	private List<String[]> users = new ArrayList<String[]>(); // id, name, e-mail, login, password, PIN, cards
	private List<String[]> jobs = new ArrayList<String[]>(); // id, owner, document, pages, submitted
	private Map<String, Map<String, String>> strings = new HashMap<String, Map<String, String>>();
	private HashSet<String> loggedIn = new HashSet<String>();
	private HttpServer server;

	public PrintReleaseServer(int port, String dataFile) throws Exception {
		for (String line : Files.readAllLines(Paths.get(dataFile), java.nio.charset.StandardCharsets.UTF_8)) {
			String[] f = line.split("\\|", -1);
			if (f[0].equals("user")) {
				users.add(new String[] {f[1], f[2], f[3], f[4], f[5], f[6], f[7]});
			} else if (f[0].equals("job")) {
				jobs.add(new String[] {f[1], f[2], f[3], f[4], f[5]});
			} else if (f[0].equals("string")) {
				if (!strings.containsKey(f[1])) {
					strings.put(f[1], new HashMap<String, String>());
				}
				strings.get(f[1]).put(f[2], f[3]);
			}
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
		System.out.println("[server] print-release server on 127.0.0.1:" + getPort() + " with " + users.size() + " users, "
				+ jobs.size() + " jobs");
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) {
		try {
			String operation = exchange.getRequestURI().getPath().substring(1);
			Map<String, List<String>> params = form(exchange.getRequestBody());
			System.out.println("[server] " + operation + " " + params);
			String answer = answer(operation, params);
			byte[] body = (answer == null ? "unknown operation" : answer).getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
			exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			exchange.close();
		}
	}

	private synchronized String answer(String operation, Map<String, List<String>> params) {
		if (operation.equals("IdentifyUser")) {
			String type = param(params, "type");
			String value = param(params, "value");
			String[] user = null;
			for (String[] u : users) {
				if (!value.isEmpty() && (type.equals("CardNumber") && cards(u).contains(value) || type.equals("PIN") && u[5].equals(value))
						|| type.equals("UserNamePassword") && u[3].equals(param(params, "userName")) && u[4].equals(param(params, "password"))) {
					user = u;
				}
			}
			if (user == null) {
				System.out.println("[server] no user matches " + type);
				return UNKNOWN;
			}
			loggedIn.add(user[0]);
			System.out.println("[server] user " + user[0] + " identified by " + type);
			return identification(user);
		} else if (operation.equals("AutoLearnCard")) {
			for (String[] u : users) {
				if (u[3].equals(param(params, "userName")) && u[4].equals(param(params, "password"))) {
					u[6] = u[6].isEmpty() ? param(params, "cardNumber") : u[6] + "," + param(params, "cardNumber");
					loggedIn.add(u[0]);
					System.out.println("[server] card " + param(params, "cardNumber") + " bound to user " + u[0]);
					return identification(u);
				}
			}
			return UNKNOWN;
		} else if (operation.equals("GetJobList")) {
			String xml = "<PRINTJOBS>";
			for (String[] job : jobs) {
				if (job[1].equals(param(params, "userId"))) {
					xml += "<PRINTJOB id=\"" + escape(job[0]) + "\"><USER>" + escape(user(job[1])[1]) + "</USER><NAME>"
							+ escape(job[2]) + "</NAME><PAGES>" + job[3] + "</PAGES><SUBMITTED>" + escape(job[4])
							+ "</SUBMITTED></PRINTJOB>";
				}
			}
			return xml + "</PRINTJOBS>";
		} else if (operation.equals("ReleaseJobList")) {
			String option = param(params, "option");
			boolean all = param(params, "all").equals("true");
			List<String> ids = params.containsKey("jobId") ? params.get("jobId") : new ArrayList<String>();
			for (Iterator<String[]> it = jobs.iterator(); it.hasNext();) {
				String[] job = it.next();
				if (job[1].equals(param(params, "userId")) && (all || ids.contains(job[0]))) {
					if (!option.equals("Delete")) {
						System.out.println("[server] printing job " + job[0] + " of user " + job[1] + ": " + job[2] + ", "
								+ job[3] + " pages");
					}
					if (!option.equals("PrintAndKeep")) {
						it.remove();
						System.out.println("[server] deleted job " + job[0]);
					}
				}
			}
			return "<MOMEAI><RESULT>OK</RESULT></MOMEAI>";
		} else if (operation.equals("Logout")) {
			System.out.println("[server] user " + param(params, "userId")
					+ (loggedIn.remove(param(params, "userId")) ? " logged out" : " was not logged in"));
			return "<MOMEAI><RESULT>OK</RESULT></MOMEAI>";
		} else if (operation.equals("GetLanguageStrings")) {
			String xml = "<STRINGS>";
			Map<String, String> language = strings.get(param(params, "language"));
			if (language != null) {
				for (Map.Entry<String, String> string : language.entrySet()) {
					xml += "<STRING code=\"" + escape(string.getKey()) + "\">" + escape(string.getValue()) + "</STRING>";
				}
			}
			return xml + "</STRINGS>";
		}
		return null;
	}

	private String identification(String[] user) {
		return "<MOMEAI><USER id=\"" + escape(user[0]) + "\"><NAME>" + escape(user[1]) + "</NAME><EMAIL>" + escape(user[2])
				+ "</EMAIL></USER><RESULT>OK</RESULT></MOMEAI>";
	}

	private List<String> cards(String[] user) {
		return java.util.Arrays.asList(user[6].split(","));
	}

	private String[] user(String id) {
		for (String[] u : users) {
			if (u[0].equals(id)) {
				return u;
			}
		}
		return new String[] {id, id};
	}

	private static String param(Map<String, List<String>> params, String name) {
		return params.containsKey(name) ? params.get(name).get(0) : "";
	}

	private static Map<String, List<String>> form(InputStream in) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			body.write(buffer, 0, n);
		}
		Map<String, List<String>> params = new HashMap<String, List<String>>();
		for (String pair : body.toString("UTF-8").split("&")) {
			if (!pair.isEmpty()) {
				String[] nameValue = pair.split("=", 2);
				String name = URLDecoder.decode(nameValue[0], "UTF-8");
				if (!params.containsKey(name)) {
					params.put(name, new ArrayList<String>());
				}
				params.get(name).add(nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
			}
		}
		return params;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// arguments: port (2505), data file (stubs/printserver.data)
	public static void main(String[] args) throws Exception {
		new PrintReleaseServer(args.length > 0 ? Integer.parseInt(args[0]) : 2505, args.length > 1 ? args[1] : "stubs/printserver.data");
	}
}
