// Stand-in for amulyakhare's TextDrawable (com.amulyakhare:com.amulyakhare.textdrawable, not served):
// a round ShapeDrawable of the given colour with the text drawn centred on it, made through
// TextDrawable.builder()[.beginConfig().textColor(c).endConfig()].buildRound(text, colour).
package com.amulyakhare.textdrawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

public class TextDrawable extends ShapeDrawable {

    private final String text;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private TextDrawable(Builder builder) {
        super(new OvalShape());
        getPaint().setColor(builder.color);
        text = builder.text == null ? "" : builder.text;
        textPaint.setColor(builder.textColor);
        textPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        textPaint.setTextAlign(Paint.Align.CENTER);
        // No width or height is configured: as the library's drawable, no intrinsic size (-1), so
        // that an ImageView draws it over its bounds (a 0x0 drawable is not drawn at all).
        setIntrinsicWidth(-1);
        setIntrinsicHeight(-1);
    }

    public static IShapeBuilder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect r = getBounds();
        int width = r.width();
        int height = r.height();
        textPaint.setTextSize(Math.min(width, height) / 2f);
        float baseline = r.top + height / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, r.left + width / 2f, baseline, textPaint);
    }

    public interface IConfigBuilder {
        IConfigBuilder textColor(int color);

        IShapeBuilder endConfig();
    }

    public interface IShapeBuilder {
        IConfigBuilder beginConfig();

        TextDrawable buildRound(String text, int color);
    }

    private static class Builder implements IConfigBuilder, IShapeBuilder {
        private String text;
        private int color = Color.GRAY;
        private int textColor = Color.WHITE;

        @Override
        public IConfigBuilder beginConfig() {
            return this;
        }

        @Override
        public IConfigBuilder textColor(int color) {
            this.textColor = color;
            return this;
        }

        @Override
        public IShapeBuilder endConfig() {
            return this;
        }

        @Override
        public TextDrawable buildRound(String text, int color) {
            this.text = text;
            this.color = color;
            return new TextDrawable(this);
        }
    }
}
