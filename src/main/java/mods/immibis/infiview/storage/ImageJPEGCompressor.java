/*
 * Converts between RGBA pixel buffers and JPEG bytes, with pixel i at column i%width and row
 * i/width of each half.
 */
package mods.immibis.infiview.storage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

/** RGBA images as JPEG. JPEG has no alpha, so the JPEG is twice as tall: the colour image, with a
 * grey image of the alpha below it. */
public class ImageJPEGCompressor {
	/** Compresses width*height RGBA pixels from the start of the buffer. */
	public static byte[] compressImage(ByteBuffer buffer, int width, int height) {
		BufferedImage image = new BufferedImage(width, height*2, BufferedImage.TYPE_INT_RGB);
		for(int i = 0; i < width*height; i++) {
			// Absolute reads, so the buffer's position is ignored; &255 undoes the sign of Java's
			// bytes.
			int r = buffer.get(i*4) & 255, g = buffer.get(i*4+1) & 255, b = buffer.get(i*4+2) & 255, a = buffer.get(i*4+3) & 255;
			image.setRGB(i % width, i / width, (r << 16) | (g << 8) | b);
			// Alpha becomes a grey of equal channels, e.g. a=0x80 gives 0x808080.
			image.setRGB(i % width, height + i / width, a * 0x010101);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "jpg", out);
		} catch(IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}
	
	/** Replaces the compressed bytes (position to limit) with the RGBA pixels, from index 0. */
	public static void decompressImage(ByteBuffer buffer) throws IOException {
		byte[] data = new byte[buffer.remaining()];
		buffer.get(data);
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
		if(image == null)
			throw new IOException("Not a JPEG image");
		int width = image.getWidth(), height = image.getHeight() / 2;
		// The compressed bytes were already copied out, so the pixels overwrite them from index 0;
		// the buffer must hold width*height*4 bytes.
		buffer.clear();
		for(int i = 0; i < width*height; i++) {
			int rgb = image.getRGB(i % width, i / width);
			buffer.put((byte)(rgb >> 16)).put((byte)(rgb >> 8)).put((byte)rgb);
			// The low byte of the grey, its blue channel, becomes alpha.
			buffer.put((byte)image.getRGB(i % width, height + i / width));
		}
		// Leaves the position at 0 and the limit at the number of bytes written.
		buffer.flip();
	}
}
