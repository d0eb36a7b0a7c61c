/*
 * Reads one image file, asks the thumbnail client for square thumbnails of 100 and 200 pixels as
 * JPEG at quality 85, and writes each decoded reply image beside the input file. A null reply
 * means the request itself failed, and a result other than "true" means the service reported a
 * fault.
 */
package cn.uc.imagework.example;

import cn.uc.imagework.client.IImageWorkerThumbimgClient;
import cn.uc.imagework.client.ImageWorkerExThumbimgClientImpl;
import cn.uc.imagework.client.dto.ImageInfo;
import cn.uc.imagework.client.dto.ImageItem;
import cn.uc.imagework.client.dto.ImageThumbingResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/**
 * Example caller: QuadrateExample <base URL[,base URL...]> <image file>. Asks for two square
 * thumbnails and writes them beside the image.
 */
public class QuadrateExample {

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("usage: QuadrateExample <base URL[,base URL...]> <image file>");
			System.exit(2);
		}
		File input = new File(args[1]);
		String name = input.getName();
		int dot = name.lastIndexOf('.');
		// Splits at the last dot, so "a.b.png" gives extension "png" and base "a.b"; a name with
		// no dot keeps the whole name as base and sends an empty extension.
		String extName = dot < 0 ? "" : name.substring(dot + 1);
		String baseName = dot < 0 ? name : name.substring(0, dot);
		IImageWorkerThumbimgClient client = new ImageWorkerExThumbimgClientImpl(args[0]);
		List<Integer> sizes = Arrays.asList(100, 200);
		ImageThumbingResult result = client.quadrate(new ImageItem(Files.readAllBytes(input.toPath()), extName), sizes,
				"jpg", 85);
		if (result == null) {
			System.out.println("request failed");
			return;
		}
		System.out.println("result: " + result.getResult());
		if (!"true".equals(result.getResult())) {
			System.out.println("fault: " + result.getFault());
			return;
		}
		System.out.println("format: " + result.getFormat());
		// Reply images are matched to sizes by index, so the file names assume the reply keeps the
		// request's order.
		for (int i = 0; i < result.getImglist().size(); i++) {
			ImageInfo info = result.getImglist().get(i);
			// getAbsoluteFile gives a bare name like "cat.png" a parent directory; with format
			// "jpg" the 100-pixel thumbnail is written there as cat_100.jpg.
			File thumbnail = new File(input.getAbsoluteFile().getParentFile(),
					baseName + "_" + sizes.get(i) + "." + result.getFormat());
			OutputStream out = new FileOutputStream(thumbnail);
			out.write(Base64.getDecoder().decode(info.getImgdata()));
			out.close();
			System.out.println("size " + sizes.get(i) + ": " + info.getImgsize() + " bytes, " + thumbnail);
		}
	}
}
