package br.com.belvizo.bigquestions.oxford.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;

import br.com.belvizo.bigquestions.R;

/**
 * The topic wheel of one game level. At degrees 0 the level's first slice is under the pointer,
 * and the slices follow clockwise in SpinFragment's topic order. The art is drawn rotated rather
 * than the view, so touch coordinates stay in the unrotated frame SpinFragment measures in.
 */
public class CustomWheelView extends View {

    /**
     * Degrees turned by one spin step at full speed.
     */
    private static final float SPIN_STEP = 3f;

    /**
     * The current turn, clockwise, in degrees. It is not wrapped to 0..360.
     */
    public float degrees;

    private Drawable wheel;

    /**
     * @param level 0 easy, 1 moderate, 2 challenging
     */
    public CustomWheelView(Context context, int level) {
        super(context);
        switch (level) {
            case 0:
                wheel = ContextCompat.getDrawable(context, R.drawable.wheel_easy);
                break;
            case 2:
                wheel = ContextCompat.getDrawable(context, R.drawable.wheel_challenging);
                break;
            case 1:
            default:
                wheel = ContextCompat.getDrawable(context, R.drawable.wheel_moderate);
                break;
        }
    }

    /**
     * Turns the wheel with the finger. diff is the angle from the new touch point to the old one,
     * so a clockwise drag gives a negative diff.
     */
    public void dragWheel(float diff) {
        degrees -= diff;
        invalidate();
    }

    /**
     * One step of a spin: clockwise when the boolean is true, scaled by speed (1 to 0 as the spin
     * slows down).
     */
    public void rodaARoda(boolean clockwise, float speed) {
        degrees += (clockwise ? SPIN_STEP : -SPIN_STEP) * speed;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int size = Math.min(getWidth(), getHeight());
        int left = (getWidth() - size) / 2;
        int top = (getHeight() - size) / 2;
        wheel.setBounds(left, top, left + size, top + size);
        canvas.save();
        canvas.rotate(degrees, getWidth() / 2f, getHeight() / 2f);
        wheel.draw(canvas);
        canvas.restore();
    }
}
