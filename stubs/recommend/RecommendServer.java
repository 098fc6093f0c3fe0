/*
 * Stand-in for the recommended-apps promotion server (api/www/tj.recommend.example), which is not
 * rebuilt here. It serves, from the files beside it:
 *   /android/v1/androidsms/getrecommend/?sname=NAME  -> NAME.json (the catalogue lists)
 *   /apptj/?id=..&clsid=..&iscom=..                  -> counts the download report, answers "ok"
 *   any other path                                   -> that file under this folder (pictures, .apk)
 * The app's URLs stay as they are: run the app with the standard proxy properties
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), which HttpHelper honours, so those host
 * names reach this server. Start: java stubs/recommend/RecommendServer.java [port] [folder]
 */
package recommend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

public class RecommendServer {
	private final HttpServer server;
	private final File root;
	/** Download reports received. */
	public final AtomicInteger reports = new AtomicInteger();

	public RecommendServer(int port, File root) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				RecommendServer.this.handle(ex);
			}
		});
	}

	public int start() {
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getQuery();
		byte[] body = null;
		if (path.endsWith("/getrecommend/") && query != null && query.startsWith("sname=")) {
			body = read(new File(root, query.substring(6).replaceAll("[^\\w]", "") + ".json"));
		} else if (path.startsWith("/apptj/")) {
			reports.incrementAndGet();
			body = "ok".getBytes();
		} else if (!path.contains("..")) {
			body = read(new File(root, path));
		}
		ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null) {
			OutputStream out = ex.getResponseBody();
			out.write(body);
		}
		ex.close();
	}

	private static byte[] read(File f) throws IOException {
		return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		File root = new File(args.length > 1 ? args[1] : "stubs/recommend");
		System.out.println("recommend stand-in on 127.0.0.1:" + new RecommendServer(port, root).start());
	}
}
