/*
 * Keeps one bar that every screen sets up again in place: reset clears it, then the screen sets
 * the title, buttons and popup listener it needs. A title tap only calls the listener's
 * onPopupInit. The screen answers by calling showPopup with its rows, and each row's tap comes
 * back through onPopupItemClick with that row's index. At most one popup window is held at a time,
 * in the popup field; showPopup, dismissPopup, reset and clearing the listener all close it.
 * setCoverMode also moves the fragment container that shares the bar's parent, so the bar must sit
 * beside it.
 */
package com.zenlavik.fnmulticam.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.R;

/**
 * The bar at the top of MainActivity, shared by every screen: a left button, a title with a
 * message line, a mode button and a right button. A tap on the title asks the screen's
 * PopupListener to fill a popup below the bar; a tap on any popup row goes to that same listener.
 */
public class FNActionBar extends FrameLayout {

    /**
     * One popup row. The colors are color resources; params carry what the screen needs back
     * when the row is tapped.
     */
    public static class PopupItem {
        public int icon;
        public String title;
        public String message;
        public int startBgColor;
        public int endBgColor;
        public int titleColor;
        public int msgColor;
        public Object[] params;

        public PopupItem(int icon, String title, String message, int startBgColor, int endBgColor,
                         int titleColor, int msgColor, Object... params) {
            this.icon = icon;
            this.title = title;
            this.message = message;
            this.startBgColor = startBgColor;
            this.endBgColor = endBgColor;
            this.titleColor = titleColor;
            this.msgColor = msgColor;
            // An explicit null array is swapped for an empty one, so listeners can read
            // params.length without a null check.
            this.params = params != null ? params : new Object[0];
        }
    }

    public interface PopupListener {
        /** The title was tapped; the screen shows its popup with showPopup. */
        void onPopupInit();

        /**
         * index is the row's place in the array passed to showPopup, counted from 0.
         */
        void onPopupItemClick(PopupItem item, int index);
    }

    private ImageView leftButton;
    private View titleArea;
    private TextView titleText;
    private TextView msgText;
    private TextView modeButton;
    private TextView rightButton;

    private PopupListener popupListener;
    /**
     * The title area takes taps only while this flag is set and a listener is present.
     */
    private boolean popupEnabled;
    /**
     * The one popup on screen, or null. showPopup replaces it and dismissPopup drops it.
     */
    private PopupWindow popup;

    public FNActionBar(Context context) {
        this(context, null);
    }

    public FNActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attaching to this view makes the layout's views children of the bar, so the lookups
        // below find them. The casts require those ids to be an ImageView and TextViews in the
        // layout.
        LayoutInflater.from(context).inflate(R.layout.screens_action_bar, this, true);
        leftButton = (ImageView) findViewById(R.id.screens_ab_left);
        titleArea = findViewById(R.id.screens_ab_title_area);
        titleText = (TextView) findViewById(R.id.screens_ab_title);
        msgText = (TextView) findViewById(R.id.screens_ab_msg);
        modeButton = (TextView) findViewById(R.id.screens_ab_mode);
        rightButton = (TextView) findViewById(R.id.screens_ab_right);
        // Set once for the bar's whole life; setPopupListener only changes clickability. The check
        // inside still stops calls before any listener is set, because setting a click listener
        // makes the area clickable.
        titleArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupEnabled && popupListener != null) {
                    popupListener.onPopupInit();
                }
            }
        });
    }

    /**
     * Back to a plain bar: no title, message, buttons or popup, not covering the screen.
     */
    public void reset() {
        // Closing the popup first keeps it from staying on screen after the listener that handles
        // its rows is gone.
        dismissPopup();
        setTitle(null, null);
        setPopupListener(null, false);
        setLeftButton(0, null);
        hideButtons();
        // Restores the container's top margin, so the next screen starts below the bar.
        setCoverMode(false);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    /** Lays the bar out again after its buttons changed. */
    public void update() {
        requestLayout();
        invalidate();
    }

    /**
     * In cover mode the bar lies over the top of the screen, half transparent; otherwise the
     * screen starts below it.
     */
    public void setCoverMode(boolean cover) {
        setBackgroundResource(cover ? R.color.screens_action_bar_cover_bg : R.color.screens_action_bar_bg);
        // The container is found among the bar's siblings. Without a parent, or when the container
        // has no margin params, only the background changes.
        ViewGroup parent = (ViewGroup) getParent();
        View container = parent != null ? parent.findViewById(R.id.fragment_container) : null;
        if (container != null && container.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
            // The margin is the bar's layout height. That height must be an exact size in its
            // layout params for the screen to start right under the bar. Example: height 56 gives
            // topMargin 56, and cover mode gives 0.
            int top = cover ? 0 : getLayoutParams().height;
            // Writing only on a change avoids a layout pass through setLayoutParams each time a
            // screen sets the same mode.
            if (lp.topMargin != top) {
                lp.topMargin = top;
                container.setLayoutParams(lp);
            }
        }
    }

    public void setTitle(String title, String msg) {
        // A null title shows as an empty label rather than the text "null".
        titleText.setText(title != null ? title : "");
        setMsg(msg);
    }

    public void setMsg(String msg) {
        msgText.setText(msg);
        // GONE removes the line from the layout, so an empty message takes no space under the
        // title.
        msgText.setVisibility(msg == null || msg.length() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * The listener gets title taps (while enabled) and popup row taps; null or disabled makes the
     * title a plain label.
     */
    public void setPopupListener(PopupListener listener, boolean enabled) {
        popupListener = listener;
        popupEnabled = enabled;
        // Without clickability the title area gets no taps, so a disabled bar's title cannot start
        // a popup.
        titleArea.setClickable(enabled && listener != null);
        // With no listener, a tap on an open popup's rows could not be delivered, so the popup is
        // closed.
        if (listener == null) {
            dismissPopup();
        }
    }

    /** Icon 0 hides the button. */
    public void setLeftButton(int icon, View.OnClickListener listener) {
        // Resource id 0 stands for no icon. The listener is dropped too, so a hidden button keeps
        // no reference to the screen.
        if (icon == 0) {
            leftButton.setVisibility(View.GONE);
            leftButton.setOnClickListener(null);
        } else {
            leftButton.setImageResource(icon);
            leftButton.setOnClickListener(listener);
            leftButton.setVisibility(View.VISIBLE);
        }
    }

    /** A left button that works like the phone's Back key. */
    public void showBackButton() {
        setLeftButton(R.drawable.back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back action goes through the activity's static instance and does nothing
                // while no instance is set.
                if (MainActivity.instance != null) {
                    MainActivity.instance.onBackPressed();
                }
            }
        });
    }

    public void setModeButton(int icon, View.OnClickListener listener) {
        setModeButton(icon, null, listener);
    }

    /** Icon 0 and no text hide the button. */
    public void setModeButton(int icon, String text, View.OnClickListener listener) {
        setButton(modeButton, icon, text, listener);
    }

    public void setRightButton(int icon, View.OnClickListener listener) {
        setRightButton(icon, null, listener);
    }

    /** Icon 0 and no text hide the button. */
    public void setRightButton(int icon, String text, View.OnClickListener listener) {
        setButton(rightButton, icon, text, listener);
    }

    /** Hides the mode and right buttons. */
    public void hideButtons() {
        setButton(modeButton, 0, null, null);
        setButton(rightButton, 0, null, null);
    }

    /**
     * The button hides only when both the icon and the text are missing. Icon 0 with text gives a
     * text-only button; an icon with null text gives an icon-only one.
     */
    private void setButton(TextView button, int icon, String text, View.OnClickListener listener) {
        if (icon == 0 && (text == null || text.length() == 0)) {
            button.setVisibility(View.GONE);
            button.setOnClickListener(null);
            return;
        }
        button.setText(text);
        // Resource id 0 clears the left drawable, so an earlier icon does not linger.
        button.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        button.setOnClickListener(listener);
        button.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the rows below the bar. A tap on a row goes to the PopupListener; with dismissOnClick
     * the popup closes first.
     */
    public void showPopup(final PopupItem[] items, final boolean dismissOnClick) {
        // Closes any earlier popup, so its window is not left showing with no reference to close
        // it.
        dismissPopup();
        Context context = getContext();
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        LayoutInflater inflater = LayoutInflater.from(context);
        for (int i = 0; i < items.length; i++) {
            final PopupItem item = items[i];
            final int index = i;
            // Inflating against the list without attaching gives the row LinearLayout params;
            // addView attaches it below.
            View row = inflater.inflate(R.layout.screens_popup_item, list, false);
            ImageView icon = (ImageView) row.findViewById(R.id.screens_popup_icon);
            TextView title = (TextView) row.findViewById(R.id.screens_popup_title);
            TextView msg = (TextView) row.findViewById(R.id.screens_popup_msg);
            // Each row is freshly inflated, so a hidden icon never has to be shown again.
            if (item.icon != 0) {
                icon.setImageResource(item.icon);
            } else {
                icon.setVisibility(View.GONE);
            }
            title.setText(item.title);
            msg.setText(item.message);
            // Only null hides the message line. An empty string leaves an empty, visible line,
            // unlike setMsg.
            msg.setVisibility(item.message == null ? View.GONE : View.VISIBLE);
            // A color of 0 keeps the color set in the row layout.
            if (item.titleColor != 0) {
                title.setTextColor(getResources().getColor(item.titleColor));
            }
            if (item.msgColor != 0) {
                msg.setTextColor(getResources().getColor(item.msgColor));
            }
            // The gradient needs both ends. A row with only one of the two colors keeps the
            // layout's background.
            if (item.startBgColor != 0 && item.endBgColor != 0) {
                row.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                        new int[]{getResources().getColor(item.startBgColor), getResources().getColor(item.endBgColor)}));
            }
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissing before calling the listener lets the listener open a new popup in
                    // the same tap without it being closed right after.
                    if (dismissOnClick) {
                        dismissPopup();
                    }
                    // The listener is read at tap time, so a row reaches whichever listener is set
                    // then, not the one set when the popup opened.
                    if (popupListener != null) {
                        popupListener.onPopupItemClick(item, index);
                    }
                }
            });
            list.addView(row);
        }
        // A focusable popup takes the touches and lets the Back key close it. The background with
        // outside touchable lets a tap outside close it too.
        popup = new PopupWindow(list, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
        popup.setOutsideTouchable(true);
        // The popup is anchored under the bar's bottom edge, at full width.
        popup.showAsDropDown(this);
    }

    public void dismissPopup() {
        if (popup != null) {
            // A popup closed by an outside tap is no longer showing but is still held, so
            // isShowing is checked before dismiss.
            if (popup.isShowing()) {
                popup.dismiss();
            }
            popup = null;
        }
    }
}
