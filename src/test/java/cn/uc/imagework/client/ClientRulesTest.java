/*
 * Checks client behaviour that needs no working image service: URL lists the constructor rejects,
 * a null result when nothing is listening, the connection being closed after a reply, and content
 * types picked from extensions. The connection test acts as the server itself on a background
 * thread.
 */
package cn.uc.imagework.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.uc.imagework.client.dto.ImageItem;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.Test;

/**
 * Rules of the client that need no service.
 */
public class ClientRulesTest {

	@Test(expected = NullPointerException.class)
	public void refusesNullUrls() {
		new ImageWorkerExThumbimgClientImpl(null);
	}

	@Test(expected = NullPointerException.class)
	public void refusesOnlyCommas() {
		// Commas with nothing between them leave no URL, which the constructor rejects the same
		// way as null.
		new ImageWorkerExThumbimgClientImpl(",,");
	}

	@Test
	public void unreachableServiceGivesNull() throws Exception {
		// Binding port 0 and closing it again gives a port that most likely has no listener, so
		// the connection is refused.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		IImageWorkerThumbimgClient client = new ImageWorkerExThumbimgClientImpl("http://127.0.0.1:" + port);
		assertNull(client.quadrate(new ImageItem(new byte[] { 1 }, "png"), Arrays.asList(10), null, null));
	}

	@Test
	public void connectionIsClosedAfterReply() throws Exception {
		final ServerSocket server = new ServerSocket(0);
		// A one-element array lets the anonymous thread set the flag, and the join below makes
		// that write visible here.
		final boolean[] closed = new boolean[1];
		Thread thread = new Thread() {
			public void run() {
				try (Socket socket = server.accept()) {
					// If the client never closes its side, the drain loop times out after 3
					// seconds and the exception is swallowed. The flag then stays false and the
					// test fails.
					socket.setSoTimeout(3000);
					InputStream in = socket.getInputStream();
					StringBuilder head = new StringBuilder();
					// Reads the request head one byte at a time until the blank line that ends the
					// headers, or until end of stream.
					for (int b; !head.toString().endsWith("\r\n\r\n") && (b = in.read()) != -1;) {
						head.append((char) b);
					}
					socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\n{}".getBytes("US-ASCII"));
					// Drain the rest of the body, then wait for the client to close its side.
					while (in.read() != -1) {
					}
					closed[0] = true;
				} catch (Exception ex) {
				}
			}
		};
		thread.start();
		IImageWorkerThumbimgClient client = new ImageWorkerExThumbimgClientImpl("http://127.0.0.1:" + server.getLocalPort());
		client.quadrate(new ImageItem(new byte[] { 1 }, "png"), Arrays.asList(10), null, null);
		thread.join();
		server.close();
		assertTrue(closed[0]);
	}

	@Test
	public void contentTypeFollowsExtension() {
		// A leading dot and letter case are ignored; "webp", the empty string and null all fall
		// back to image/png.
		String[][] cases = { { "png", "image/png" }, { "jpg", "image/jpeg" }, { "jpeg", "image/jpeg" },
				{ ".JPG", "image/jpeg" }, { "JPEG", "image/jpeg" }, { "bmp", "application/x-bmp" },
				{ "gif", "image/gif" }, { "webp", "image/png" }, { "", "image/png" }, { null, "image/png" } };
		for (String[] c : cases) {
			assertEquals(c[0], c[1], new ImageItem(new byte[0], c[0]).getContentType());
		}
	}
}
