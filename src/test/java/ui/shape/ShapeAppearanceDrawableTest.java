/*
 * Robolectric tests that draw ShapeAppearanceDrawable into ShapeCanvas and check how many shapes
 * were drawn, the bounds and the filter. They also use shapeOf to reach the wrapped
 * MaterialShapeDrawable. The first test expects a draw only when enabled is set together with
 * pressed, hovered or focused. In that case the shape should get the drawable's bounds and its
 * tint as an SRC_IN filter. The second test expects copies made from the constant state to own
 * their shape but keep the drawing state, and mutate to return the same drawable.
 */
package ui.shape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.R.attr;
import android.app.Application;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A library piece: runs under a plain Application, not the app's. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ShapeAppearanceDrawableTest {
    /**
     * Enabled plus pressed is the state set the tests use to switch the drawable into drawing.
     */
    static final int[] PRESSED = {attr.state_enabled, attr.state_pressed};

    /** Records the shapes drawn into it, with the bounds and paint filter of the last one. */
    static final class ShapeCanvas extends Canvas {
        /**
         * Counts draws over the canvas's whole life, so the tests compare it before and after each
         * draw to see whether anything was drawn.
         */
        int shapes;
        RectF rect;
        ColorFilter filter;

        @Override
        public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
            shapes++;
            // Copied so the recorded bounds keep their values even if the drawer reuses its RectF
            // afterwards.
            this.rect = new RectF(rect);
            filter = paint.getColorFilter();
        }

        @Override
        public void drawPath(Path path, Paint paint) {
            // A path is counted as a shape too, with empty bounds recorded, so the count holds
            // whichever call draws the shape.
            drawRoundRect(new RectF(), 0, 0, paint);
        }
    }

    static MaterialShapeDrawable shapeOf(Drawable drawable) {
        // Throws ClassCastException for any drawable whose constant state is not a
        // ShapeDrawableState.
        return ((ShapeAppearanceDrawable.ShapeDrawableState) drawable.getConstantState()).shape;
    }

    @Test
    public void drawsTheShapeOnlyInAPressedLikeStateWithBoundsAndTint() {
        ShapeAppearanceDrawable drawable = new ShapeAppearanceDrawable(new ShapeAppearanceModel());
        drawable.setBounds(0, 0, 20, 10);
        drawable.setTint(Color.RED);
        ShapeCanvas canvas = new ShapeCanvas();
        drawable.draw(canvas);
        // No state has been set yet, so nothing is drawn despite the bounds and tint.
        assertEquals(0, canvas.shapes);

        assertTrue(drawable.setState(PRESSED));
        drawable.draw(canvas);
        assertEquals(1, canvas.shapes);
        assertEquals(new RectF(0, 0, 20, 10), canvas.rect);
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), canvas.filter);

        // Pressed without enabled still changes the state (true) but must not draw, and enabled
        // alone must not draw either, so shapes stays 1 across both draws.
        assertTrue(drawable.setState(new int[] {attr.state_pressed}));
        drawable.draw(canvas);
        drawable.setState(new int[] {attr.state_enabled});
        drawable.draw(canvas);
        assertEquals(1, canvas.shapes);
        assertTrue(drawable.setState(new int[] {attr.state_enabled, attr.state_hovered}));
        // The result is false because enabled plus focused leaves the drawing state as enabled
        // plus hovered left it, so the next draw adds a second shape.
        assertFalse(drawable.setState(new int[] {attr.state_enabled, attr.state_focused}));
        drawable.draw(canvas);
        assertEquals(2, canvas.shapes);
    }

    @Test
    public void copiesDoNotShareTheShapeAndKeepThePressedFlag() {
        ShapeAppearanceDrawable drawable = new ShapeAppearanceDrawable(new ShapeAppearanceModel());
        drawable.setState(PRESSED);
        MaterialShapeDrawable shape = shapeOf(drawable);
        Drawable copy = drawable.getConstantState().newDrawable();
        // Tinting the copy must leave the original shape's tint list null, which shows the copy
        // has its own MaterialShapeDrawable.
        copy.setTint(Color.RED);
        assertNotSame(shape, shapeOf(copy));
        assertNull(shape.getTintList());
        ShapeCanvas canvas = new ShapeCanvas();
        copy.setBounds(0, 0, 10, 10);
        copy.draw(canvas);
        // The copy draws without a setState of its own, so the pressed drawing state travels
        // through the constant state.
        assertEquals(1, canvas.shapes);

        // After mutate, tinting the original puts in a shape other than the one read earlier,
        // while the copy stays red.
        assertSame(drawable, drawable.mutate());
        drawable.setTint(Color.BLUE);
        assertNotSame(shape, shapeOf(drawable));
        assertEquals(Color.RED, shapeOf(copy).getTintList().getDefaultColor());
    }
}
