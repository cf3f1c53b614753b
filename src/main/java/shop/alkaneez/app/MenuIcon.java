/*
 * Draws a small outline icon chosen by a kind string. The constructor sets up one rounded stroke
 * paint. onDraw fits a 24-unit design grid into the view's smaller side, centres it, and draws the
 * shapes for the kind, using three bars for any kind it does not know. The path helper turns
 * coordinate pairs into an open polyline drawn with the same paint.
 */
package shop.alkaneez.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

public final class MenuIcon extends View {
    /**
     * All shapes share this paint. The 1.7 stroke width is in grid units, so it scales along with
     * the icon.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String kind;

    public MenuIcon(Context context, String kind, int color) {
        super(context);
        this.kind = kind;
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.7f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // The icon is hidden from accessibility services, so any label must come from the
        // surrounding view.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    public MenuIcon(Context context) { this(context, "dashboard", Color.rgb(0, 88, 63)); }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int checkpoint = canvas.save();
        // For a 48×36 view the scale is 1.5, giving a 36-unit square. It is shifted by (48−36)/2 =
        // 6 horizontally and 0 vertically.
        float scale = Math.min(getWidth(), getHeight()) / 24f;
        canvas.translate((getWidth() - 24 * scale) / 2f, (getHeight() - 24 * scale) / 2f);
        canvas.scale(scale, scale);
        // A String switch calls equals on kind, so a null kind throws here.
        switch (kind) {
            case "dashboard":
                canvas.drawRoundRect(3, 3, 10, 10, 1.5f, 1.5f, paint);
                canvas.drawRoundRect(14, 3, 21, 10, 1.5f, 1.5f, paint);
                canvas.drawRoundRect(3, 14, 10, 21, 1.5f, 1.5f, paint);
                canvas.drawRoundRect(14, 14, 21, 21, 1.5f, 1.5f, paint);
                break;
            case "orders":
                canvas.drawRoundRect(4, 7, 20, 21, 2, 2, paint);
                // A start of 180 with a sweep of 180 draws only the upper half of the oval, which
                // forms the handle above the box.
                canvas.drawArc(8, 2, 16, 12, 180, 180, false, paint);
                break;
            case "withdrawals":
                canvas.drawRoundRect(3, 4, 21, 20, 2, 2, paint);
                canvas.drawLine(3, 8, 21, 8, paint);
                path(canvas, 12, 10, 12, 17);
                path(canvas, 8, 14, 12, 18, 16, 14);
                break;
            case "wallet":
                canvas.drawRoundRect(3, 5, 21, 20, 2, 2, paint);
                canvas.drawRoundRect(14, 10, 22, 16, 1, 1, paint);
                canvas.drawCircle(17, 13, 0.6f, paint);
                canvas.drawLine(4, 8, 19, 8, paint);
                break;
            case "referrals":
                canvas.drawCircle(9, 7, 3, paint);
                canvas.drawArc(3, 12, 15, 23, 180, 180, false, paint);
                canvas.drawArc(13, 4, 20, 11, -80, 160, false, paint);
                canvas.drawArc(13, 13, 22, 22, -90, 90, false, paint);
                break;
            case "profile":
                canvas.drawCircle(12, 7, 4, paint);
                // The oval runs from y 13 to 27, past the 24-unit grid. Only its upper half is
                // drawn, though, so the shoulders stay between y 13 and 20.
                canvas.drawArc(4, 13, 20, 27, 180, 180, false, paint);
                break;
            case "tokens":
                canvas.drawCircle(12, 12, 9, paint);
                canvas.drawCircle(12, 12, 5.5f, paint);
                path(canvas, 10, 15, 10, 9, 14, 9, 12, 12, 15, 15);
                break;
            case "earnings":
                canvas.drawLine(4, 20, 4, 5, paint);
                canvas.drawLine(4, 20, 21, 20, paint);
                path(canvas, 7, 15, 12, 10, 15, 12, 21, 5);
                path(canvas, 16, 5, 21, 5, 21, 10);
                break;
            case "password":
                canvas.drawRoundRect(4, 10, 20, 21, 2, 2, paint);
                canvas.drawArc(7, 2, 17, 17, 180, 180, false, paint);
                canvas.drawCircle(12, 15, 1, paint);
                canvas.drawLine(12, 16, 12, 18, paint);
                break;
            case "refresh":
                // The arc sweeps 285 degrees from 45, leaving a gap where the arrowhead path sits.
                canvas.drawArc(4, 4, 20, 20, 45, 285, false, paint);
                path(canvas, 15, 3, 20, 7, 14, 8);
                break;
            case "logout":
                path(canvas, 10, 3, 4, 3, 4, 21, 10, 21);
                path(canvas, 10, 12, 21, 12);
                path(canvas, 17, 8, 21, 12, 17, 16);
                break;
            case "back":
                path(canvas, 15, 5, 8, 12, 15, 19);
                break;
            case "close":
                path(canvas, 6, 6, 18, 18);
                path(canvas, 18, 6, 6, 18);
                break;
            // Any kind missing from the cases above, such as "menu", lands here.
            default:
                canvas.drawLine(4, 6, 20, 6, paint);
                canvas.drawLine(4, 12, 20, 12, paint);
                canvas.drawLine(4, 18, 20, 18, paint);
                break;
        }
        // Restoring to the saved count undoes the translate and scale, so later drawing on the
        // same canvas is not offset.
        canvas.restoreToCount(checkpoint);
    }

    /**
     * Points are x,y pairs, and at least one pair is needed. An odd count makes points[i + 1] read
     * past the end and throw. The path is never closed, so three pairs give two connected open
     * segments.
     */
    private void path(Canvas canvas, float... points) {
        Path path = new Path();
        path.moveTo(points[0], points[1]);
        for (int i = 2; i < points.length; i += 2) path.lineTo(points[i], points[i + 1]);
        canvas.drawPath(path, paint);
    }
}
