// Stand-in for ksoap2's HTTP transport: a small SOAP 1.1 client on HttpURLConnection and the
// JDK's XML parser.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class HttpTransportSE {

	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	private final String url;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	/**
	 * Posts the envelope's request and leaves the text of the result element as its response.
	 * Throws on an HTTP error or a SOAP Fault.
	 */
	public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException {
		SoapObject request = (SoapObject) envelope.bodyOut;
		String ns = envelope.dotNet ? request.namespace : "";
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\""
				+ ENV + "\"><s:Body><n:" + request.name + " xmlns:n=\"" + request.namespace + "\">");
		for (Map.Entry<String, Object> p : request.properties.entrySet()) {
			xml.append("<" + p.getKey() + " xmlns=\"" + ns + "\">" + escape(String.valueOf(p.getValue()))
					+ "</" + p.getKey() + ">");
		}
		xml.append("</n:" + request.name + "></s:Body></s:Envelope>");

		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		con.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
		try (OutputStream out = con.getOutputStream()) {
			out.write(xml.toString().getBytes(StandardCharsets.UTF_8));
		}
		int code = con.getResponseCode();
		Document doc;
		try (InputStream answer = code < 400 ? con.getInputStream() : con.getErrorStream()) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			doc = factory.newDocumentBuilder().parse(answer);
		} catch (Exception e) {
			throw new IOException("HTTP " + code + ", no SOAP answer", e);
		}
		if (doc.getElementsByTagNameNS(ENV, "Fault").getLength() > 0) {
			throw new IOException("SOAP Fault: " + doc.getElementsByTagName("faultstring").item(0).getTextContent());
		}
		// The Body holds the response element, and that holds the result.
		Element body = (Element) doc.getElementsByTagNameNS(ENV, "Body").item(0);
		// Only the first element inside the response element is read, and only its text becomes a
		// SoapPrimitive, whatever its structure; ksoap2 builds a SoapObject for a result that has
		// child elements.
		Node result = body == null ? null : body.getElementsByTagName("*").item(1);
		if (code >= 400 || result == null) {
			throw new IOException("HTTP " + code + ", no result");
		}
		envelope.bodyIn = new SoapPrimitive(result.getTextContent());
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
