package milator.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

/** Drawing helpers shared by the map overlays. */
public class AbstractMapProvider {
	/** Light yellow, mostly opaque, so dark text stays readable over any map. */
	public static final int BUBBLE_BACKGROUND_COLOR = 0xE6FFFFCC;

	private static final int PADDING = 8;
	private static final int POINTER = 12;

	/**
	 * Draws a speech bubble whose pointer tip is at (x, y) and whose box sits above it, holding
	 * text: filled with bubblePaint, outlined with boundaryPaint.
	 */
	public static void drawFilledBubble(Canvas c, int x, int y, String text, Path path,
			Paint bubblePaint, Paint boundaryPaint, Paint textPaint) {
		Rect bounds = new Rect();
		textPaint.getTextBounds(text, 0, text.length(), bounds);
		int width = bounds.width() + 2 * PADDING;
		int height = bounds.height() + 2 * PADDING;
		float left = x - width / 2f;
		float bottom = y - POINTER;
		float top = bottom - height;

		path.reset();
		path.moveTo(x, y);
		path.lineTo(x - POINTER / 2f, bottom);
		path.lineTo(left, bottom);
		path.lineTo(left, top);
		path.lineTo(left + width, top);
		path.lineTo(left + width, bottom);
		path.lineTo(x + POINTER / 2f, bottom);
		path.close();

		c.drawPath(path, bubblePaint);
		c.drawPath(path, boundaryPaint);
		c.drawText(text, left + PADDING - bounds.left, bottom - PADDING - bounds.bottom, textPaint);
	}
}
