// Stand-in for the two rate servers that MainActivity asks: the SOAP service ConversionRate at
// /currencyconvertor.asmx and the plain-text /currencyws/currencyfromeur.php?NAME=X. Every answer
// comes from a table file of units of each currency per euro (see rates.properties).
// Start: java stubs/rates/RateServer.java stubs/rates.properties [nosoap|noplain]
package rates;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RateServer {

	public static void main(String[] args) throws IOException {
		start(args);
	}

	/**
	 * Serves on port 80 with the rates of the table file args[0]; args[1], if given, is nosoap or
	 * noplain, for the endpoint that stays off.
	 */
	public static HttpServer start(String... args) throws IOException {
		String off = args.length > 1 ? args[1] : "";
		Properties rates = new Properties();
		try (Reader in = new FileReader(args[0])) {
			rates.load(in);
		}
		rates.setProperty("EUR", "1");
		HttpServer server = HttpServer.create(new InetSocketAddress(80), 0);
		if (!off.equals("nosoap")) {
			server.createContext("/currencyconvertor.asmx", ex -> {
				String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				String from = rates.getProperty(find(body, "<(?:\\w+:)?FromCurrency\\b[^>]*>([^<]*)<"));
				String to = rates.getProperty(find(body, "<(?:\\w+:)?ToCurrency\\b[^>]*>([^<]*)<"));
				boolean known = from != null && to != null;
				String inside = !known
						? "<s:Fault><faultcode>s:Client</faultcode><faultstring>unknown currency</faultstring></s:Fault>"
						: "<ConversionRateResponse xmlns=\"http://www.webserviceX.NET/\"><ConversionRateResult>"
								+ Double.parseDouble(to) / Double.parseDouble(from)
								+ "</ConversionRateResult></ConversionRateResponse>";
				answer(ex, known ? 200 : 500, "text/xml; charset=utf-8",
						"<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
								+ inside + "</s:Body></s:Envelope>");
			});
		}
		if (!off.equals("noplain")) {
			server.createContext("/currencyws/currencyfromeur.php", ex -> {
				String rate = rates.getProperty(find(String.valueOf(ex.getRequestURI().getQuery()), "NAME=([^&]*)"));
				answer(ex, rate == null ? 404 : 200, "text/plain", rate == null ? "unknown currency" : rate);
			});
		}
		server.start();
		return server;
	}

	private static String find(String text, String regex) {
		Matcher m = Pattern.compile(regex).matcher(text);
		return m.find() ? m.group(1).trim() : "";
	}

	private static void answer(HttpExchange ex, int code, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
