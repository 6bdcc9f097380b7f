/*
 * Draws an animated launch screen whose every frame is computed from the seconds elapsed since
 * born. The constructor picks a random palette row and effect style and seeds the star positions.
 * It then starts a long ValueAnimator whose only job is to request redraws. Each onDraw paints
 * drifting glow blobs, the style effect, expanding rings, a spring-scaled logo, rising text and a
 * looping progress bar. dismiss() waits until 450 ms have passed, then fades and enlarges the
 * view, cancels the animator and removes the view from the given parent.
 */
package com.dalsaren.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import java.util.Random;

/**
 * Açılış ekranı: renkli blob'lar, yaylı büyüyen logo, halkalar,
 * kayan yazı ve ilerleme çubuğu çizer.
 */
public class SplashView extends View {

  // rastgele seçilen renk paletleri
  static final int[][] PAL = {
    {-14701687, -12882192, -1652871},
    {-1747073, -8699932, -415707},
    {-12869889, -14691904, -6065673},
    {-1013698, -1748149, -2838266},
    {-6065673, -1747073, -12869889},
    {-13315175, -14494738, -139193}
  };

  /**
   * The three colours of one PAL row, used by blobs, rings, dots, stars and the progress bar.
   */
  final int color1, color2, color3;
  /**
   * Chosen at random in the constructor. Style 0 gets three wave rings and the other styles one;
   * style 1 adds orbit dots and style 2 adds stars.
   */
  final int style;                       // 0 halka · 1 yörünge · 2 yıldız
  final Bitmap logo;
  final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
  final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
  final Paint txt  = new Paint(Paint.ANTI_ALIAS_FLAG);
  final Paint sub  = new Paint(Paint.ANTI_ALIAS_FLAG);
  final Paint bmp  = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
  final Random rnd = new Random();
  /**
   * Star positions are fractions of width and height in [0,1). Speeds are fractions of the height
   * per second, between 0.05 and 0.2.
   */
  final float[] starX = new float[18], starY = new float[18], starSpeed = new float[18];
  /**
   * Time origin for every animation value and for the minimum display time in dismiss().
   */
  final long born = System.currentTimeMillis();
  ValueAnimator anim;

  public SplashView(Context c) {
    super(c);
    setBackgroundColor(0xFF0B0F0D);
    int[] p = PAL[rnd.nextInt(PAL.length)];
    color1 = p[0]; color2 = p[1]; color3 = p[2];
    style = rnd.nextInt(3);
    for (int i = 0; i < starX.length; i++) {
      starX[i] = rnd.nextFloat(); starY[i] = rnd.nextFloat();
      starSpeed[i] = 0.05f + rnd.nextFloat() * 0.15f;
    }
    logo = BitmapFactory.decodeResource(c.getResources(), R.drawable.splash_logo);
    txt.setTextAlign(Paint.Align.CENTER);
    txt.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
    sub.setTextAlign(Paint.Align.CENTER);
    sub.setColor(0xAAFFFFFF);
    // The animator only triggers redraws. All timing comes from `born`, so its long duration just
    // keeps it running until dismiss() or onDetachedFromWindow() cancels it.
    anim = ValueAnimator.ofFloat(0f, 1f).setDuration(1_000_000L);   // sönene dek döngü
    anim.setInterpolator(new LinearInterpolator());
    anim.addUpdateListener(a -> invalidate());
    anim.start();
  }

  // A view removed before dismiss() stops its animator here, so it neither redraws nor holds the
  // view.
  @Override protected void onDetachedFromWindow() { super.onDetachedFromWindow(); anim.cancel(); }

  /**
   * Keeps progress fractions and alphas in 0..1; outBack also clamps its input through this.
   */
  static float clamp01(float v) { return Math.max(0f, Math.min(1f, v)); }
  // easeOutBack
  static float outBack(float x) { x = clamp01(x); float c = 1.70158f; x -= 1; return 1 + (c + 1) * x * x * x + c * x * x; }

  /**
   * Radial gradient from colour c at the given alpha in the centre to fully transparent at radius
   * r. The alpha replaces c's own alpha byte; for example, alpha 0.34 gives (int)86.7 = 86.
   */
  void blob(Canvas g, float cx, float cy, float r, int c, float alpha) {
    glow.setShader(new RadialGradient(cx, cy, r,
        (c & 0x00FFFFFF) | ((int)(clamp01(alpha) * 255) << 24), 0, Shader.TileMode.CLAMP));
    g.drawCircle(cx, cy, r, glow);
  }

  @Override protected void onDraw(Canvas g) {
    final float W = getWidth(), H = getHeight();
    final float cx = W / 2f, cy = H * 0.42f;
    // Scale unit for a 360-unit design size on the shorter side; a 1080×1920 view gives u = 3.
    final float u = Math.min(W, H) / 360f;
    final float t = (System.currentTimeMillis() - born) / 1000f;
    // fade rises linearly from 0 at t=0 to 1 at t=0.35 s.
    final float fade = clamp01(t / 0.35f);                       // perde 350 ms'de açılır
    // Scale oscillates between 0.965 and 1.035 with a period of 2π/4.5 ≈ 1.4 s.
    final float breathe = 1f + (float) Math.sin(t * 4.5f) * 0.035f;      // 0.7 Hz nefes
    final float wave = t * 0.8f;                                  // dalga ilerleyişi

    // 1) canlı arka plan: silik renk alanları köşelerde yavaşça gezinir
    blob(g, W * (0.18f + 0.08f * (float)Math.sin(t * 0.9f)), H * (0.20f + 0.05f * (float)Math.cos(t * 0.7f)),
         340f * u, color1, fade * 0.34f);
    blob(g, W * (0.86f + 0.06f * (float)Math.cos(t * 0.8f)), H * (0.80f + 0.05f * (float)Math.sin(t * 0.6f)),
         380f * u, color2, fade * 0.26f);
    blob(g, W * 0.7f, H * 0.3f, 200f * u, color3, fade * 0.10f);

    // 2) stile özgü efekt
    if (style == 1 && t > 0.3f) {                                 // yörüngede üç nokta
      ring.setStyle(Paint.Style.FILL);
      for (int i = 0; i < 3; i++) {
        // 2.094 rad is about 120°, so the three dots stay evenly spaced around the orbit.
        float ang = t * 2.4f + i * 2.094f;
        float rr = (96f + (float)Math.sin(t * 3f + i) * 6f) * u;
        ring.setColor(i == 0 ? color1 : i == 1 ? color2 : color3);
        // Dot alpha ramps from 0 to 230 between t=0.3 s and t=0.6 s.
        ring.setAlpha((int)(clamp01((t - 0.3f) / 0.3f) * 230));
        // The vertical offset is scaled by 0.78, so the orbit is a flattened ellipse. Each later
        // dot is drawn one unit smaller.
        g.drawCircle(cx + (float)Math.cos(ang) * rr, cy + (float)Math.sin(ang) * rr * 0.78f,
                     (7 - i) * u, ring);
      }
    }
    if (style == 2) {                                             // uzay — parlayan kayan yıldızlar
      ring.setStyle(Paint.Style.FILL);
      for (int i = 0; i < starX.length; i++) {
        // Stars move upward and wrap around. Java's % keeps the sign, so negatives get 1 added;
        // for example, 0.1 − 0.2·1 = −0.1 becomes 0.9.
        float y = (starY[i] - starSpeed[i] * t) % 1f; if (y < 0) y += 1f;
        ring.setColor(i % 3 == 0 ? color1 : i % 3 == 1 ? color2 : color3);
        ring.setAlpha((int)(fade * 200 * clamp01(0.4f + (float)Math.sin(t * 3f + i) * 0.6f)));
        g.drawCircle(starX[i] * W, y * H, (2 + (i % 4)) * u, ring);
      }
    }

    // 3) dalga halkaları — logoyu sarar (t 0.4'te başlar)
    for (int ri = 0; ri < (style == 0 ? 3 : 1) && t >= 0.4f; ri++) {
      // Phase in [0,1), offset by 0.33 per ring. The double modulo handles negatives: at t=0.5,
      // ring 2 gives 0.4 − 0.66 = −0.26, then 0.74. As the phase grows, the ring widens from 62u
      // to 192u while its alpha falls to 0.
      float wp = ((wave - ri * 0.33f) % 1f + 1f) % 1f;
      ring.setStyle(Paint.Style.STROKE);
      ring.setStrokeWidth(2.5f * u);
      ring.setColor(color1);
      ring.setAlpha((int)((1f - wp) * 110 * clamp01((t - 0.4f) / 0.3f)));
      g.drawCircle(cx, cy, (62f + wp * 130f) * u, ring);
    }

    // 4) logo — yaylı büyür, sürekli hafifçe "nefes alır"
    float kb = outBack(t / 0.55f);                                // ilk 0.55 sn'de açılış
    // Breathing starts only after the 0.55 s spring, so the two scales never combine.
    float scl = (t > 0.55f ? breathe : 1f);
    blob(g, cx, cy, 150f * u * scl, color1, fade * 0.34f);        // ışıma, nefesle büyür
    // kb is 0 at t=0, so the 0.01 floor keeps the rect non-empty. Mid-spring outBack overshoots;
    // for example, t=0.275 gives about 1.088, so the logo briefly exceeds full size.
    float size = 124f * u * Math.max(0.01f, kb) * scl;
    bmp.setAlpha((int)(fade * 255));
    g.drawBitmap(logo, null, new RectF(cx - size / 2, cy - size / 2, cx + size / 2, cy + size / 2), bmp);

    // 5) wordmark ve slogan — alttan kayarak belirir
    float ty = clamp01((t - 0.3f) / 0.5f);
    // The text baseline starts 14u lower and rises as ty goes from 0 to 1 between t=0.3 s and
    // t=0.8 s.
    float wy = cy + 112f * u + (1f - ty) * 14f * u;
    txt.setTextSize(34f * u); txt.setColor(0xFFFFFFFF); txt.setAlpha((int)(255 * ty));
    g.drawText("defter", cx, wy, txt);
    sub.setTextSize(12.5f * u); sub.setAlpha((int)(170 * ty));
    g.drawText("fikir ensiklopediyası", cx, wy + 24f * u, sub);

    // 6) ilerleme çubuğu — arkasında kuyruk bırakan akan bölüm
    float pw = 170f * u, ph = 3.5f * u, px = cx - pw / 2f, py = wy + 46f * u;
    // ring is shared with the earlier stroked rings, so its fill style and colour must be reset
    // here.
    ring.setStyle(Paint.Style.FILL);
    ring.setShader(null);
    ring.setColor(0xFFFFFFFF);
    ring.setAlpha((int)(ty * 34));
    g.drawRoundRect(px, py, px + pw, py + ph, ph, ph, ring); // iz
    // head runs 0..1.4 every 1.25 s, so the bar overruns the end and is clamped. tail trails by
    // 0.4; for example, head 1.2 draws 0.8..1.0, and while head < 0.4 the bar grows from the left
    // edge.
    float head = (wave % 1f) * 1.4f,
          tail = clamp01(head - 0.4f);                          // kuyruk imleçten geride
    ring.setColor(color1);
    ring.setAlpha((int)(255 * ty));
    g.drawRoundRect(px + pw * tail, py, px + pw * clamp01(head), py + ph, ph, ph, ring);
  }

  /** En az 450 ms gösterildikten sonra hafifçe büyüyerek solar ve kaldırılır. */
  public void dismiss(ViewGroup root) {
    // Remaining part of the 450 ms minimum display; 0 if the splash has already been shown longer.
    long wait = Math.max(0, 450 - (System.currentTimeMillis() - born));
    // After the 320 ms fade-out, the animator is cancelled so redraws stop, and the view is
    // removed from root.
    postDelayed(() -> animate().alpha(0f).scaleX(1.06f).scaleY(1.06f)
        .setDuration(320).setInterpolator(new DecelerateInterpolator(1.4f))
        .withEndAction(() -> { if (anim != null) anim.cancel(); root.removeView(this); }).start(), wait);
  }
}
