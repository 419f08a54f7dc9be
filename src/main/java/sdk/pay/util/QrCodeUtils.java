/*
 * Turns text into a QR code bitmap. The ZXing writer encodes the text into a bit matrix, and the
 * loop copies that matrix into an ARGB pixel array, which becomes the bitmap.
 */
package sdk.pay.util;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

/**
 * Renders QR codes into bitmaps.
 */
public class QrCodeUtils {

    /**
     * Black modules on white, UTF-8 content and a margin of one module. Returns null for empty
     * content or when the content cannot be encoded.
     */
    public static Bitmap createQrCode(String content, int width, int height) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 1);
        try {
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
            // The bitmap takes the matrix size, not the requested one, because the writer enlarges
            // the matrix when the code needs more modules than the requested width and height
            // hold.
            int w = matrix.getWidth();
            int h = matrix.getHeight();
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                // The layout is row-major, so pixel (x, y) sits at y * w + x; in a 200-wide
                // matrix, (3, 2) is index 403.
                int offset = y * w;
                for (int x = 0; x < w; x++) {
                    pixels[offset + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
            return bitmap;
        } catch (WriterException e) {
            Logger.error("createQrCode WriterException = " + e.getMessage());
            return null;
        }
    }
}
