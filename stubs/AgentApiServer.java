// A stand-in for the agent API server, not the real one. From the project's folder:
// java stubs/AgentApiServer.java PORT
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AgentApiServer {
	private static final Pattern AGENT = Pattern.compile("/agent(?:/([^/]+))?");
	private static final Pattern GROUP = Pattern.compile("/app/([^/]+)/configuration/[\\w-]+");
	private static final Map<String, String> agents = new ConcurrentHashMap<String, String>();
	
	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", AgentApiServer::handle);
		server.start();
	}
	
	private static void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		System.out.println(method + " " + path + " " + body);
		Matcher agent = AGENT.matcher(path), group = GROUP.matcher(path);
		Path file = Path.of("stubs/groups", path.substring(path.lastIndexOf('/') + 1) + ".json");
		String reply = null;
		if (method.equals("POST") && agent.matches() && agent.group(1) == null)
			reply = register(UUID.randomUUID().toString(), body);
		else if (method.equals("PUT") && agent.matches() && agent.group(1) != null && agents.containsKey(agent.group(1)))
			reply = register(agent.group(1), body);
		else if (method.equals("GET") && group.matches() && agents.containsKey(group.group(1)) && Files.exists(file))
			reply = Files.readString(file);
		
		byte[] out = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(reply == null ? 404 : 200, reply == null ? -1 : out.length);
		exchange.getResponseBody().write(out);
		exchange.close();
	}
	
	/** Keeps the payload and replies with stubs/config.json, the agent's id and the time. */
	private static String register(String id, String payload) throws IOException {
		agents.put(id, payload);
		String config = Files.readString(Path.of("stubs/config.json")).trim();
		return config.substring(0, config.length() - 1).trim() + ",\n\t\"agent_id\": \"" + id + "\",\n\t\"server_time_epoch\": \"" + System.currentTimeMillis() / 1000 + "\"\n}";
	}
}
