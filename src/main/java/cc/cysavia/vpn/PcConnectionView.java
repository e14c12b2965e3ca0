/*
 * Draws a fixed picture: a globe-like grid with a glow, dashed rings and dots, and a tile tilted
 * by -7 degrees. The tile holds a spinning arc when busy and a shield icon otherwise. connected
 * only changes the tile gradient and the shield tint. Both flags are final, so a state change
 * needs a new view, and the view is hidden from accessibility.
 */
package cc.cysavia.vpn;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.LinearInterpolator;

final class PcConnectionView extends View {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); final boolean connected, busy;
    final Drawable shield; ValueAnimator animator; float phase;
    PcConnectionView(Context context, boolean connected, boolean busy) { super(context); this.connected = connected; this.busy = busy;
        // mutate gives this view its own drawable state, so the tint does not reach other users of
        // the same resource.
        shield = context.getDrawable(R.drawable.pc_shield_check).mutate(); shield.setTint(Color.parseColor(connected ? "#d1f0db" : "#b1dec2")); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }
    /**
     * The arc turns once per 2500 ms only when busy and system animations are enabled. Otherwise
     * phase stays 0 and the arc is drawn still.
     */
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); if (busy && ValueAnimator.areAnimatorsEnabled()) { animator = ValueAnimator.ofFloat(0, 360); animator.setDuration(2500); animator.setRepeatCount(ValueAnimator.INFINITE); animator.setInterpolator(new LinearInterpolator()); animator.addUpdateListener(value -> { phase = (Float) value.getAnimatedValue(); invalidate(); }); animator.start(); } }
    /**
     * Cancelling stops update callbacks from invalidating a detached view.
     */
    @Override protected void onDetachedFromWindow() { if (animator != null) animator.cancel(); super.onDetachedFromWindow(); }
    /**
     * All coordinates below are in a 260 by 214 design space centred on (130, 107). The scale
     * stretches unevenly when the view's aspect ratio differs.
     */
    @Override protected void onDraw(Canvas canvas) { super.onDraw(canvas); canvas.save(); canvas.scale(getWidth() / 260f, getHeight() / 214f);
        paint.setStyle(Paint.Style.FILL); paint.setShader(new RadialGradient(111, 70, 155, new int[]{0x42a9ddbf, 0x09204a37}, null, Shader.TileMode.CLAMP)); canvas.drawCircle(130, 107, 89, paint); paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(.8f); paint.setShader(new LinearGradient(50, 30, 210, 200, new int[]{0x70b7e4c7, 0x1871ad8a}, null, Shader.TileMode.CLAMP));
        // The circle, two meridian ovals, two latitude ovals and the axes share one stroke
        // gradient.
        canvas.drawCircle(130, 107, 89, paint); canvas.drawOval(new RectF(91, 18, 169, 196), paint); canvas.drawOval(new RectF(60, 18, 200, 196), paint); canvas.drawOval(new RectF(41, 76, 219, 138), paint); canvas.drawOval(new RectF(41, 43, 219, 171), paint);
        canvas.drawLine(41, 107, 219, 107, paint); canvas.drawLine(130, 18, 130, 196, paint); paint.setShader(null);
        paint.setColor(0x1889b699); paint.setPathEffect(new DashPathEffect(new float[]{3, 6}, 0)); canvas.drawCircle(130, 107, 118, paint); paint.setPathEffect(null);
        paint.setColor(0x10b6e5c8); canvas.drawCircle(130, 107, 102, paint); paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xffb4dfc5); canvas.drawCircle(66, 59, 3, paint); canvas.drawCircle(206, 139, 2.5f, paint); canvas.drawCircle(130, 18, 2, paint);
        paint.setColor(0x90b6d8c2); canvas.drawCircle(17, 70, 2.5f, paint); canvas.drawCircle(220, 194, 1.5f, paint);
        // The tile is drawn in a frame rotated -7 degrees around the centre.
        canvas.save(); canvas.rotate(-7, 130, 107); RectF body = new RectF(89.5f, 62, 170.5f, 152); paint.setShader(new LinearGradient(90, 62, 170, 152, connected ? new int[]{0xff4c8861, 0xff2a573d} : new int[]{0xff315940, 0xff16291f}, null, Shader.TileMode.CLAMP)); canvas.drawRoundRect(body, 25, 25, paint); paint.setShader(null); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1); paint.setColor(0x40a8d8b5); canvas.drawRoundRect(body, 25, 25, paint);
        // Rotating back by 7 keeps the arc and the shield upright, and the arc then turns by
        // phase. The shield is 38 units square in design coordinates. The two restores match the
        // two saves.
        canvas.rotate(7, 130, 107); if (busy) { canvas.rotate(phase, 130, 107); paint.setColor(0xffb1dec2); paint.setStrokeWidth(2); canvas.drawArc(new RectF(115, 92, 145, 122), -70, 290, false, paint); }
        else { shield.setBounds(130 - 19, 107 - 19, 130 + 19, 107 + 19); shield.draw(canvas); } canvas.restore(); canvas.restore(); }
}
