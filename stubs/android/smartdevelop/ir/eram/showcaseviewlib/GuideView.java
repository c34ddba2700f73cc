// Stand-in for the GuideView showcase library (smartdevelop.ir.eram.showcaseviewlib.GuideView, old API
// with nested enums), which no reachable registry serves: show() lays a dimmed overlay over the whole
// activity window with a card holding the title and the text next to the target view (below it when
// the target sits in the upper half, above it otherwise) and an outline round the target; a tap
// anywhere removes the overlay and calls GuideListener.onDismiss(target).
package smartdevelop.ir.eram.showcaseviewlib;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class GuideView extends FrameLayout {

    /** Where the card sits across the target: centred on it. */
    public enum Gravity {
        center
    }

    /** What dismisses the guide: a tap anywhere on the overlay. */
    public enum DismissType {
        anywhere
    }

    public interface GuideListener {
        void onDismiss(View view);
    }

    private final View target;
    private final GuideListener listener;
    private final LinearLayout card;
    private final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF targetRect = new RectF();
    private final int gap;
    private boolean shown;

    private GuideView(Context context, View target, String title, String text, GuideListener listener) {
        super(context);
        this.target = target;
        this.listener = listener;
        this.gap = dp(12);
        setWillNotDraw(false);
        // The dim colour covers the target as well, and onDraw only outlines it, whereas the
        // library clears a hole in the overlay so the target shows through undimmed.
        setBackgroundColor(0xB3000000);
        setClickable(true);
        setOnClickListener(v -> dismiss());

        outline.setStyle(Paint.Style.STROKE);
        outline.setStrokeWidth(dp(2));
        outline.setColor(Color.WHITE);

        card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundColor(Color.WHITE);
        card.setPadding(dp(16), dp(12), dp(16), dp(12));
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextColor(Color.BLACK);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(0xFF333333);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        card.addView(titleView);
        card.addView(textView);
        addView(card, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /** Adds the overlay to the activity's window. */
    public void show() {
        Activity activity = activityOf(getContext());
        if (activity == null || shown) {
            return;
        }
        ((ViewGroup) activity.getWindow().getDecorView())
                .addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        shown = true;
    }

    /** Removes the overlay and tells the listener (once). */
    public void dismiss() {
        if (!shown) {
            return;
        }
        shown = false;
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (listener != null) {
            listener.onDismiss(target);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = right - left;
        int height = bottom - top;
        findTarget();
        int cardW = Math.min(card.getMeasuredWidth(), width);
        int cardH = card.getMeasuredHeight();
        int x = Math.round(targetRect.centerX() - cardW / 2f);
        x = Math.max(0, Math.min(width - cardW, x));
        int y;
        if (targetRect.centerY() < height / 2f) {
            y = Math.round(targetRect.bottom) + gap;
        } else {
            y = Math.round(targetRect.top) - gap - cardH;
        }
        y = Math.max(0, Math.min(height - cardH, y));
        card.layout(x, y, x + cardW, y + cardH);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (target != null && targetRect.width() > 0) {
            canvas.drawRect(targetRect, outline);
        }
    }

    // the target's bounds in this overlay's coordinates
    private void findTarget() {
        targetRect.setEmpty();
        if (target == null) {
            return;
        }
        int[] mine = new int[2];
        int[] its = new int[2];
        getLocationInWindow(mine);
        target.getLocationInWindow(its);
        float l = its[0] - mine[0];
        float t = its[1] - mine[1];
        targetRect.set(l, t, l + target.getWidth(), t + target.getHeight());
    }

    private int dp(float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics()));
    }

    private static Activity activityOf(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static class Builder {
        private final Context context;
        private String title;
        private String contentText;
        private View targetView;
        private GuideListener guideListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContentText(String contentText) {
            this.contentText = contentText;
            return this;
        }

        /**
         * The gravity is ignored, so the card is always centred across the target and placed above
         * or below it by onLayout, whereas the library's Gravity also has auto, which picks the
         * placement itself.
         */
        public Builder setGravity(Gravity gravity) {
            return this; // only center exists
        }

        public Builder setTargetView(View view) {
            this.targetView = view;
            return this;
        }

        /**
         * The dismiss type is ignored, so any tap on the overlay dismisses it, whereas the
         * library's DismissType has further values that limit which taps dismiss.
         */
        public Builder setDismissType(DismissType dismissType) {
            return this; // only anywhere exists
        }

        public Builder setGuideListener(GuideListener guideListener) {
            this.guideListener = guideListener;
            return this;
        }

        public GuideView build() {
            return new GuideView(context, targetView, title, contentText, guideListener);
        }
    }
}
