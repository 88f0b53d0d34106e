package milator.mbglintf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * The cross hair at the centre of the map. Route editing asks for longer arms, since new route
 * points go where it points. It takes no touches, so the map under it still gets them.
 */
public class CrossHairView extends View {

    private static final float SHORT_ARM_DP = 12.0f;
    private static final float LONG_ARM_DP = 40.0f;

    private boolean _longer = false;
    private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CrossHairView(Context context) {
        super(context);
        _paint.setColor(Color.RED);
        _paint.setStrokeWidth(2.0f * getResources().getDisplayMetrics().density);
        setClickable(false);
        setFocusable(false);
    }

    public void setLongerCrossHairs(boolean longer) {
        _longer = longer;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float arm = (_longer ? LONG_ARM_DP : SHORT_ARM_DP) * getResources().getDisplayMetrics().density;
        float cx = getWidth() / 2.0f;
        float cy = getHeight() / 2.0f;
        canvas.drawLine(cx - arm, cy, cx + arm, cy, _paint);
        canvas.drawLine(cx, cy - arm, cx, cy + arm, _paint);
    }
}
