// Stand-in for the barcode server (BcRdrActivity.DEFAULT_SERVER), which can't be reached here.
// Start: java stubs/BarcodeServer.java PORT FILE. It listens on 127.0.0.1:PORT, decodes each posted
// form, appends it as one line to FILE and answers 200; a form with an empty barcode gets 400.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.Map;

public class BarcodeServer {

	public static HttpServer start(int port, Path file) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			Map<String, String> form = new LinkedHashMap<String, String>();
			for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1).split("&")) {
				String[] nv = pair.split("=", 2);
				form.put(URLDecoder.decode(nv[0], StandardCharsets.ISO_8859_1), nv.length > 1 ? URLDecoder.decode(nv[1], StandardCharsets.ISO_8859_1) : "");
			}
			String barcode = form.getOrDefault("barcode", "");
			int status = 400;
			String body = "Kein Barcode.";
			if (!barcode.isEmpty()) {
				Files.writeString(file, form + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
				status = 200;
				body = "Barcode " + barcode + " gespeichert.";
			}
			byte[] out = body.getBytes(StandardCharsets.ISO_8859_1);
			exchange.sendResponseHeaders(status, out.length);
			exchange.getResponseBody().write(out);
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), Path.of(args[1]));
	}
}
