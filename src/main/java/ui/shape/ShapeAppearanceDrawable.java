/*
 * Drawable that wraps a MaterialShapeDrawable and paints it only while StateMatcher.shouldDraw
 * accepts the current state set. Every size, tint, alpha, filter and shape setting is forwarded to
 * the inner shape, and the show-or-hide result is kept in a flag named pressed. Both live in a
 * ConstantState that drawables made from it share until mutate gives one its own copy.
 */
package ui.shape;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.google.android.material.shape.Shapeable;

public class ShapeAppearanceDrawable extends Drawable implements Shapeable {
    /**
     * Replaced by mutate; before that it may be shared with other drawables created from the same
     * constant state.
     */
    private ShapeDrawableState state;

    static final class ShapeDrawableState extends Drawable.ConstantState {
        MaterialShapeDrawable shape;
        boolean pressed;

        public ShapeDrawableState(MaterialShapeDrawable shape) {
            this.shape = shape;
            // Starts false, so nothing is drawn until onStateChange first gets a state set that
            // shouldDraw accepts.
            this.pressed = false;
        }

        @Override // android.graphics.drawable.Drawable.ConstantState
        public ShapeAppearanceDrawable newDrawable() {
            // Goes through the copy constructor, so each new drawable gets its own copy of the
            // shape rather than sharing this one.
            return new ShapeAppearanceDrawable(new ShapeDrawableState(this));
        }

        @Override // android.graphics.drawable.Drawable.ConstantState
        public int getChangingConfigurations() {
            // Reports no configuration types that affect this state.
            return 0;
        }

        public ShapeDrawableState(ShapeDrawableState shapeDrawableState) {
            // Clones the shape through its own constant state and mutates the clone, so later
            // changes to the copy do not reach the source shape.
            shape = (MaterialShapeDrawable) shapeDrawableState.shape.getConstantState().newDrawable().mutate();
            pressed = shapeDrawableState.pressed;
        }
    }

    @Override // android.graphics.drawable.Drawable
    public ShapeAppearanceDrawable mutate() {
        // Each call makes a fresh copy, detaching this drawable from any other holder of the
        // previous state.
        this.state = new ShapeDrawableState(this.state);
        return this;
    }

    @Override // android.graphics.drawable.Drawable
    public void draw(Canvas canvas) {
        ShapeDrawableState shapeDrawableState = this.state;
        // When the flag is false, nothing is painted; bounds, tint and shape are still kept on the
        // inner shape.
        if (shapeDrawableState.pressed) {
            shapeDrawableState.shape.draw(canvas);
        }
    }

    @Override // android.graphics.drawable.Drawable
    public Drawable.ConstantState getConstantState() {
        return this.state;
    }

    @Override // android.graphics.drawable.Drawable
    public int getOpacity() {
        return this.state.shape.getOpacity();
    }

    @Override // android.graphics.drawable.Drawable
    public boolean isStateful() {
        // Always true, so the framework delivers state changes to onStateChange.
        return true;
    }

    @Override // android.graphics.drawable.Drawable
    protected void onBoundsChange(Rect rect) {
        super.onBoundsChange(rect);
        // Keeps the inner shape painting in exactly the same rectangle as this drawable.
        this.state.shape.setBounds(rect);
    }

    @Override // android.graphics.drawable.Drawable
    protected boolean onStateChange(int[] stateSet) {
        boolean changed = super.onStateChange(stateSet);
        if (this.state.shape.setState(stateSet)) {
            changed = true;
        }
        boolean shouldDraw = StateMatcher.shouldDraw(stateSet);
        ShapeDrawableState shapeDrawableState = this.state;
        // Returns true if the superclass, the inner shape or the flag changed, which asks for a
        // redraw; for example flag false and shouldDraw true sets the flag and returns true.
        if (shapeDrawableState.pressed == shouldDraw) {
            return changed;
        }
        shapeDrawableState.pressed = shouldDraw;
        return true;
    }

    @Override // android.graphics.drawable.Drawable
    public void setAlpha(int alpha) {
        this.state.shape.setAlpha(alpha);
    }

    @Override // android.graphics.drawable.Drawable
    public void setColorFilter(ColorFilter colorFilter) {
        this.state.shape.setColorFilter(colorFilter);
    }

    @Override // com.google.android.material.shape.Shapeable
    public void setShapeAppearanceModel(ShapeAppearanceModel shapeAppearanceModel) {
        this.state.shape.setShapeAppearanceModel(shapeAppearanceModel);
    }

    @Override // com.google.android.material.shape.Shapeable
    public ShapeAppearanceModel getShapeAppearanceModel() {
        return this.state.shape.getShapeAppearanceModel();
    }

    @Override // android.graphics.drawable.Drawable
    public void setTint(int tintColor) {
        this.state.shape.setTint(tintColor);
    }

    @Override // android.graphics.drawable.Drawable
    public void setTintList(ColorStateList colorStateList) {
        this.state.shape.setTintList(colorStateList);
    }

    @Override // android.graphics.drawable.Drawable
    public void setTintMode(PorterDuff.Mode mode) {
        this.state.shape.setTintMode(mode);
    }

    public ShapeAppearanceDrawable(ShapeAppearanceModel shapeAppearanceModel) {
        // Wraps the model in a new MaterialShapeDrawable inside fresh state with the flag false.
        this(new ShapeDrawableState(new MaterialShapeDrawable(shapeAppearanceModel)));
    }

    private ShapeAppearanceDrawable(ShapeDrawableState shapeDrawableState) {
        this.state = shapeDrawableState;
    }
}
