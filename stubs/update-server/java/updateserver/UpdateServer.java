/*
 * Stand-in for the update server behind UpdateManager's downPath and apkUrl: serves the files in
 * stubs/update-server/files (version.json and the apk it names) over HTTP on 127.0.0.1, with the
 * JDK's built-in HTTP server; a file that is not there answers 404.
 */
package updateserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class UpdateServer {
  public static final Path FILES = Paths.get("stubs/update-server/files");
  private static final int PORT = 18686;
  public static final String URL = "http://127.0.0.1:" + PORT + "/";
  private static HttpServer server;

  /** Starts the server once; returns its address, the downPath that points UpdateManager at it. */
  public static synchronized String start() throws IOException {
    if (server == null) {
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
      server.createContext("/", exchange -> {
        Path file = FILES.resolve(exchange.getRequestURI().getPath().substring(1));
        if (Files.isRegularFile(file)) {
          byte[] body = Files.readAllBytes(file);
          exchange.sendResponseHeaders(200, body.length);
          try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
          }
        } else {
          exchange.sendResponseHeaders(404, -1);
        }
        exchange.close();
      });
      server.start();
    }
    return URL;
  }
}
