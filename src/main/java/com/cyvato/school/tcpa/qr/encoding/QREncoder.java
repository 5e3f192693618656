package com.cyvato.school.tcpa.qr.encoding;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

/**
 * Draws text as a square barcode bitmap (QR code) through zxing. Only the text type is used:
 * the data is encoded as given, so the bundle is not read.
 */
public class QREncoder {

	private final String contents;
	private final BarcodeFormat format;
	private final int dimension;

	/**
	 * @param format a BarcodeFormat name, e.g. "QR_CODE"
	 * @param dimension edge of the bitmap in pixels
	 */
	public QREncoder(String data, Bundle bundle, String type, String format, int dimension) {
		this.contents = data;
		this.format = BarcodeFormat.valueOf(format);
		this.dimension = dimension;
	}

	public Bitmap encodeAsBitmap() throws WriterException {
		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		BitMatrix matrix = new MultiFormatWriter().encode(contents, format, dimension, dimension, hints);

		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}
}
