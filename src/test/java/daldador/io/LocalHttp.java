/*
 * Runs the JDK's built-in HTTP server on the loopback address. One handler for every path answers
 * with the bytes mapped to that exact path, or with 404. close stops it without delay.
 */
package daldador.io;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpServer;

/** Test helper: serves the given bytes by path on 127.0.0.1; url(path) gives the address. */
public final class LocalHttp implements AutoCloseable
{
	private final HttpServer server;
	/** Number of GET requests answered. */
	public final AtomicInteger gets = new AtomicInteger();

	public LocalHttp(Map<String, byte[]> files) throws IOException
	{
		// Port 0 lets the system pick a free port, which url reads back from the bound address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = files.get(exchange.getRequestURI().getPath());
			// HEAD requests get headers only and are left out of gets, so gets counts body
			// downloads alone.
			boolean head = "HEAD".equals(exchange.getRequestMethod());
			if(!head) gets.incrementAndGet();
			// A length of -1 tells HttpServer there is no body; a found GET sends a fixed length.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null || head ? -1 : body.length);
			// Closing the response body ends the exchange, also when nothing was written.
			try(OutputStream os = exchange.getResponseBody())
			{
				if(body != null && !head) os.write(body);
			}
		});
		server.start();
	}

	public String url(String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Override
	public void close()
	{
		server.stop(0);
	}
}
