/*
 * Stand-in for the recording server at recorder.example:9099 (JDK only), listening on loopback.
 * GET /tester_check answers the counts and quotas that MainActivity's TesterCheck reads; POST
 * /upload stores a session zip with the speaker's details (query parameters) in the data folder.
 * Run alone: java -Ddata=DIR -DM_MAX=500 -DW_MAX=500 -DSUM_MAX=0 stubs/stub/RecorderServer.java
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.zip.ZipFile;

public class RecorderServer {
	public static void main(String[] args) throws IOException {
		start(new File(System.getProperty("data", "recorder-data")), Integer.getInteger("M_MAX", 500),
				Integer.getInteger("W_MAX", 500), Integer.getInteger("SUM_MAX", 0));
	}

	public static HttpServer start(File data, int maleMax, int femaleMax, int sumMax) throws IOException {
		data.mkdirs();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 9099), 0);
		server.createContext("/tester_check", exchange -> {
			int male = 0, sum = 0;
			for (File file : data.listFiles((dir, name) -> name.endsWith(".properties"))) {
				Properties details = new Properties();
				try (InputStream in = new FileInputStream(file)) {
					details.load(in);
				}
				sum++;
				if ("M".equals(details.getProperty("sex")))
					male++;
			}
			int closed = (sumMax > 0 && sum >= sumMax) ? 1 : 0;
			reply(exchange, 200, String.format("{\"tester_check\":%d,\"M\":%d,\"W\":%d,\"SUM\":%d,\"M_MAX\":%d,\"W_MAX\":%d,\"SUM_MAX\":%d}",
					closed, male, sum - male, sum, maleMax, femaleMax, sumMax));
		});
		server.createContext("/upload", exchange -> {
			File zip = File.createTempFile("upload", ".zip", data);
			Files.copy(exchange.getRequestBody(), zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
			try {
				new ZipFile(zip).close();
			} catch (IOException e) {
				zip.delete();
				reply(exchange, 400, "not a zip");
				return;
			}
			Properties details = new Properties();
			String query = exchange.getRequestURI().getRawQuery();
			for (String pair : (query == null ? "" : query).split("&")) {
				String[] kv = pair.split("=", 2);
				if (kv.length == 2)
					details.setProperty(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
			try (OutputStream out = new FileOutputStream(zip.getPath().replaceAll("\\.zip$", ".properties"))) {
				details.store(out, null);
			}
			reply(exchange, 200, "OK");
		});
		server.start();
		return server;
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
