package cn.uc.imagework.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.uc.imagework.client.dto.ImageItem;

import java.net.ServerSocket;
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
		new ImageWorkerExThumbimgClientImpl(",,");
	}

	@Test
	public void unreachableServiceGivesNull() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		IImageWorkerThumbimgClient client = new ImageWorkerExThumbimgClientImpl("http://127.0.0.1:" + port);
		assertNull(client.quadrate(new ImageItem(new byte[] { 1 }, "png"), Arrays.asList(10), null, null));
	}

	@Test
	public void contentTypeFollowsExtension() {
		String[][] cases = { { "png", "image/png" }, { "jpg", "image/jpeg" }, { "jpeg", "image/jpeg" },
				{ ".JPG", "image/jpeg" }, { "JPEG", "image/jpeg" }, { "bmp", "application/x-bmp" },
				{ "gif", "image/gif" }, { "webp", "image/png" }, { "", "image/png" }, { null, "image/png" } };
		for (String[] c : cases) {
			assertEquals(c[0], c[1], new ImageItem(new byte[0], c[0]).getContentType());
		}
	}
}
