// Stand-in for the currency rates service that GetCurrencyRates calls (apilayer's convert API,
// which can't be had here). It answers GET /api/convert?from=X&to=Y&amount=N with
// {"info":{"quote":Q},"result":R}, computed from the small table of rates below, and with no
// "info" for a currency it doesn't know. Run: java stubs/rates/RatesServer.java [port, 8088]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class RatesServer {
	/** Units of each currency that one US dollar buys. */
	static final Map<String, BigDecimal> PER_USD = new HashMap<>();
	static {
		String[] table = {"USD", "1", "EUR", "0.92", "GBP", "0.79", "INR", "83.20", "JPY", "150.5",
				"AUD", "1.52", "CAD", "1.36", "CHF", "0.88", "SGD", "1.34", "AED", "3.6725"};
		for (int i = 0; i < table.length; i += 2)
			PER_USD.put(table[i], new BigDecimal(table[i + 1]));
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/api/convert", RatesServer::convert);
		server.start();
		System.out.println("rates stand-in on http://127.0.0.1:" + port + "/api/convert");
	}

	static void convert(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null)
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		BigDecimal from = PER_USD.get(query.get("from")), to = PER_USD.get(query.get("to"));
		String body;
		if (from == null || to == null)
			body = "{\"success\":false,\"error\":{\"code\":402,\"type\":\"invalid_currency\"}}";
		else {
			BigDecimal quote = to.divide(from, MathContext.DECIMAL64);
			BigDecimal amount = new BigDecimal(query.getOrDefault("amount", "1"));
			body = "{\"success\":true,\"info\":{\"quote\":" + quote.toPlainString() + "},\"result\":"
					+ quote.multiply(amount).toPlainString() + "}";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
