import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads the game's image files. An image file is a big-endian int length, then an image pack of
 * that many bytes. A pack is a big-endian int count c, then c big-endian int record lengths, then,
 * only when c > 1, c boxes of four little-endian shorts (x, y, w, h), then the c records. Each
 * record is a whole PNG file, so its first byte is 0x89.
 */
public class ImageUtil {

	/**
	 * Reads a big-endian int at off: byte off is the highest byte.
	 */
	public static int readInt(byte data[], int off) {
		return (data[off] & 0xff) << 24 | (data[off + 1] & 0xff) << 16
				| (data[off + 2] & 0xff) << 8 | data[off + 3] & 0xff;
	}

	/**
	 * Reads a signed little-endian short at off: byte off is the lower byte.
	 */
	public static int readShortLE(byte data[], int off) {
		return (short) ((data[off + 1] & 0xff) << 8 | data[off] & 0xff);
	}

	/**
	 * Decodes the PNG that starts at off. Its length is found by walking the chunks (length, type,
	 * data, CRC) after the 8-byte signature up to and including IEND. A chunk length that runs past
	 * the array ends the walk, and the rest of the array is passed on.
	 */
	public static Image decodeImage(byte data[], int off) {
		int pos = off + 8;
		while (pos + 8 <= data.length) {
			int len = readInt(data, pos);
			if (len < 0 || len > data.length - pos - 12) {
				pos = data.length;
				break;
			}
			boolean end = data[pos + 4] == 'I' && data[pos + 5] == 'E'
					&& data[pos + 6] == 'N' && data[pos + 7] == 'D';
			pos += 12 + len;
			if (end)
				break;
		}
		return Image.createImage(data, off, pos - off);
	}

	/**
	 * Decodes the image at off, as decodeImage does, and returns it mirrored left to right.
	 */
	public static Image decodeMask(byte data[], int off) {
		Image img = decodeImage(data, off);
		return Image.createImage(img, 0, 0, img.getWidth(), img.getHeight(),
				javax.microedition.lcdui.game.Sprite.TRANS_MIRROR);
	}

	/**
	 * Reads an image file and decodes the first image of its pack, which starts at offset 8 of
	 * the pack (after the count and one length). Returns null if the file cannot be read.
	 */
	public static Image loadImage(String path) {
		try {
			InputStream in = ImageUtil.class.getResourceAsStream(path);
			DataInputStream din = new DataInputStream(in);
			byte data[] = new byte[din.readInt()];
			din.readFully(data);
			din.close();
			return decodeImage(data, 8);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Loads an image as loadImage does and gives every pixel that is not fully transparent the
	 * colour rgb, keeping its alpha. Used for the font strip in drawText's colours.
	 */
	public static Image loadTintedImage(String path, int rgb) {
		Image img = loadImage(path);
		if (img == null)
			return null;
		int w = img.getWidth();
		int h = img.getHeight();
		int pixels[] = new int[w * h];
		img.getRGB(pixels, 0, w, 0, 0, w, h);
		rgb &= 0xffffff;
		for (int i = 0; i < pixels.length; i++) {
			if ((pixels[i] & 0xff000000) != 0)
				pixels[i] = (pixels[i] & 0xff000000) | rgb;
		}
		return Image.createRGBImage(pixels, w, h, true);
	}
}
