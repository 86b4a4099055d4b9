/*
 * Supplies the app's dark palette with a mint accent, plus helpers that build rounded backgrounds,
 * ripple backgrounds and decorative icons, all sized in dp. Icons are vector drawables drawn by
 * name on a 24-unit grid that is scaled to whatever bounds the view gives them. ShieldView paints
 * a larger shield-and-padlock emblem on a 200-unit grid, centred in the largest square that fits
 * the view. None of it holds state beyond each drawable's own Paint.
 */
package com.talderex.cybervault;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

final class MintUi {
  static final int BG = Color.rgb(9, 15, 18);
  static final int SURFACE = Color.rgb(20, 30, 35);
  static final int BORDER = Color.rgb(46, 61, 66);
  static final int MINT = Color.rgb(81, 233, 190);
  static final int TEXT = Color.rgb(241, 248, 246);
  static final int MUTED = Color.rgb(161, 182, 193);
  static final int TINT = Color.rgb(20, 55, 46);

  /**
   * Converts dp to pixels with rounding: at density 2.75, 16 dp becomes 44 px.
   */
  static int dp(Context c, int value) { return Math.round(value * c.getResources().getDisplayMetrics().density); }

  static GradientDrawable surface(Context c, int color, int stroke, int radius) {
    GradientDrawable d = new GradientDrawable();
    d.setColor(color);
    d.setCornerRadius(dp(c, radius));
    if (stroke != 0) d.setStroke(dp(c, 1), stroke);
    return d;
  }

  static Drawable touch(Context c, int color, int stroke, int radius) {
    // The ripple colour is MINT at low alpha; the white surface is only a mask, so the ripple
    // stays inside the same rounded corners as the background.
    return new RippleDrawable(ColorStateList.valueOf(0x3351E9BE), surface(c, color, stroke, radius), surface(c, 0xFFFFFFFF, 0, radius));
  }

  static ImageView icon(Context c, String name, int color, int size) {
    ImageView view = new ImageView(c);
    view.setImageDrawable(new LineIcon(name, color));
    // Icons are purely decorative, so screen readers skip them and rely on the surrounding labels.
    view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    view.setLayoutParams(new LinearLayout.LayoutParams(dp(c, size), dp(c, size)));
    return view;
  }

  /**
   * Draws stroke-only outline icons picked by name; any name not matched in draw falls back to a
   * document outline with two text lines.
   */
  static class LineIcon extends Drawable {
    final String name;
    final int color;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    LineIcon(String name, int color) { this.name = name; this.color = color; }

    @Override public void draw(Canvas canvas) {
      // Saving, translating and scaling maps the 24x24 design grid onto the bounds, so a 48 px
      // icon draws at 2 px per unit and the 1.7 stroke width scales along with it; restoreToCount
      // undoes this for the caller.
      int count = canvas.save();
      canvas.translate(getBounds().left, getBounds().top);
      canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
      paint.setColor(color);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(1.7f);
      paint.setStrokeCap(Paint.Cap.ROUND);
      paint.setStrokeJoin(Paint.Join.ROUND);
      Path path = new Path();
      switch (name) {
        case "plus": canvas.drawLine(12, 5, 12, 19, paint); canvas.drawLine(5, 12, 19, 12, paint); break;
        case "lock": lock(canvas, 5, 10, 14, 11); break;
        case "search": canvas.drawCircle(10, 10, 6, paint); canvas.drawLine(14.5f, 14.5f, 21, 21, paint); break;
        case "settings":
          // Eight spokes spaced 45 degrees apart run from radius 7 to 10, forming the gear teeth
          // around the outer circle.
          for (int i = 0; i < 8; i++) { double a = i * Math.PI / 4; canvas.drawLine((float) (12 + Math.cos(a) * 7), (float) (12 + Math.sin(a) * 7), (float) (12 + Math.cos(a) * 10), (float) (12 + Math.sin(a) * 10), paint); }
          canvas.drawCircle(12, 12, 7, paint); canvas.drawCircle(12, 12, 3, paint); break;
        case "fingerprint":
          // Four nested arcs of radius 9, 7, 5 and 3, each 3 units taller at the bottom, sweep 290
          // degrees from 195, leaving a 70-degree gap.
          for (int i = 0; i < 4; i++) { float r = 9 - i * 2; canvas.drawArc(new RectF(12 - r, 12 - r, 12 + r, 12 + r + 3), 195, 290, false, paint); }
          break;
        case "backup":
          path.moveTo(3, 7); path.lineTo(12, 3); path.lineTo(21, 7); path.lineTo(12, 11); path.close(); canvas.drawPath(path, paint);
          // The shared Path is reset before each lower chevron so the earlier shapes are not drawn
          // again.
          for (int y : new int[] {12, 17}) { path.reset(); path.moveTo(3, y); path.lineTo(12, y + 4); path.lineTo(21, y); canvas.drawPath(path, paint); }
          break;
        case "audio":
          path.moveTo(9, 17); path.lineTo(9, 5); path.lineTo(20, 3); path.lineTo(20, 15); canvas.drawPath(path, paint);
          canvas.drawOval(3, 15, 9, 20, paint); canvas.drawOval(14, 13, 20, 18, paint); break;
        case "image":
          canvas.drawRoundRect(3, 4, 21, 20, 3, 3, paint); canvas.drawCircle(8, 9, 1.5f, paint);
          path.moveTo(4, 18); path.lineTo(10, 12); path.lineTo(14, 16); path.lineTo(17, 13); path.lineTo(21, 17); canvas.drawPath(path, paint); break;
        case "eye":
          path.moveTo(2, 12); path.quadTo(12, 1, 22, 12); path.quadTo(12, 23, 2, 12); canvas.drawPath(path, paint);
          canvas.drawCircle(12, 12, 3, paint); break;
        case "shield":
          path.moveTo(12, 2); path.lineTo(21, 6); path.lineTo(20, 14); path.quadTo(18, 20, 12, 23); path.quadTo(6, 20, 4, 14); path.lineTo(3, 6); path.close(); canvas.drawPath(path, paint);
          lock(canvas, 8, 10, 8, 7); break;
        case "folder": path.moveTo(3, 6); path.lineTo(9, 6); path.lineTo(11, 8); path.lineTo(21, 8); path.lineTo(21, 20); path.lineTo(3, 20); path.close(); canvas.drawPath(path, paint); break;
        case "back": path.moveTo(15, 5); path.lineTo(8, 12); path.lineTo(15, 19); canvas.drawPath(path, paint); break;
        case "arrow": path.moveTo(9, 5); path.lineTo(16, 12); path.lineTo(9, 19); canvas.drawPath(path, paint); break;
        // Switches the shared paint to fill for the three dots; the next draw sets the style back
        // to stroke.
        case "more": paint.setStyle(Paint.Style.FILL); for (int y : new int[] {5, 12, 19}) canvas.drawCircle(12, y, 1.5f, paint); break;
        default:
          path.moveTo(5, 2); path.lineTo(14, 2); path.lineTo(20, 8); path.lineTo(20, 22); path.lineTo(5, 22); path.close(); canvas.drawPath(path, paint);
          path.reset(); path.moveTo(14, 2); path.lineTo(14, 8); path.lineTo(20, 8); canvas.drawPath(path, paint);
          canvas.drawLine(8, 12, 16, 12, paint); canvas.drawLine(8, 16, 16, 16, paint); break;
      }
      canvas.restoreToCount(count);
    }

    /**
     * Draws a padlock whose body is the rectangle x, y, w, h; the shackle spans 22% to 78% of the
     * width and rises 0.58 of the width above the body. For "lock" (5, 10, 14, 11) it runs from x
     * 8.08 to 15.92 and peaks near y 1.88.
     */
    private void lock(Canvas canvas, float x, float y, float w, float h) {
      canvas.drawRoundRect(x, y, x + w, y + h, 1.5f, 1.5f, paint);
      Path p = new Path();
      p.moveTo(x + w * .22f, y); p.lineTo(x + w * .22f, y - w * .25f);
      p.quadTo(x + w * .22f, y - w * .58f, x + w * .5f, y - w * .58f);
      p.quadTo(x + w * .78f, y - w * .58f, x + w * .78f, y - w * .25f); p.lineTo(x + w * .78f, y); canvas.drawPath(p, paint);
      // The keyhole is a short vertical stroke from 40% to 65% of the body height.
      canvas.drawLine(x + w / 2, y + h * .4f, x + w / 2, y + h * .65f, paint);
    }

    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter f) { paint.setColorFilter(f); }
    /**
     * Strokes cover only part of the bounds, so the drawable is reported as translucent.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
  }

  /**
   * Static emblem view drawn from fixed coordinates on a 200x200 design grid, with no touch
   * handling or accessibility role.
   */
  static final class ShieldView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    ShieldView(Context c) { super(c); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }
    @Override protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      float s = Math.min(getWidth(), getHeight());
      int save = canvas.save();
      // Centres a square of side min(width, height): a 300x200 view gets s = 200, shifts 50 px
      // right and scales by k = 1.
      canvas.translate((getWidth() - s) / 2, (getHeight() - s) / 2);
      float k = s / 200f; canvas.scale(k, k);
      // A soft radial glow sits behind the shield, fading from low-alpha mint to fully transparent
      // at radius 94.
      RadialGradient glow = new RadialGradient(100, 110, 94, new int[] {0x3651E9BE, 0x1251E9BE, 0x0051E9BE}, new float[] {0, .55f, 1}, Shader.TileMode.CLAMP);
      paint.setShader(glow); paint.setStyle(Paint.Style.FILL); canvas.drawCircle(100, 110, 94, paint);
      // The paint is reused, and a set shader would override setColor, so each shader is cleared
      // before solid colours are used.
      paint.setShader(null);
      Path shield = new Path();
      shield.moveTo(100, 24); shield.lineTo(159, 50); shield.lineTo(153, 112);
      shield.cubicTo(147, 143, 123, 166, 100, 179); shield.cubicTo(77, 166, 53, 143, 47, 112); shield.lineTo(41, 50); shield.close();
      paint.setShader(new LinearGradient(45, 30, 160, 175, new int[] {0xFF153D33, 0xFF10261F}, null, Shader.TileMode.CLAMP));
      canvas.drawPath(shield, paint);
      paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(4);
      paint.setShader(new LinearGradient(60, 25, 145, 175, new int[] {0xFFB6FFE5, MINT, 0xFF268569}, null, Shader.TileMode.CLAMP));
      canvas.drawPath(shield, paint); paint.setShader(null); paint.setColor(MINT); paint.setStrokeWidth(6);
      // The padlock shackle is a half circle drawn above the filled body that follows.
      canvas.drawArc(84, 78, 116, 122, 180, 180, false, paint);
      paint.setStyle(Paint.Style.FILL); canvas.drawRoundRect(78, 100, 122, 134, 6, 6, paint);
      // The dark keyhole, a circle over a small rounded bar, is painted on top of the mint body.
      paint.setColor(0xFF0C3025); canvas.drawCircle(100, 113, 4, paint); canvas.drawRoundRect(98, 112, 102, 123, 2, 2, paint);
      canvas.restoreToCount(save);
    }
  }
}
