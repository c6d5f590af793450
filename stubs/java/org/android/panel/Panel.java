// Stand-in for the sliding side-panel widget org.android.panel.Panel:
// a LinearLayout whose last child is the handle (a tap opens or closes the panel) and whose other
// children are the content, shown only while the panel is open (a left panel: content, then
// handle). It opens and closes at once, with no animation.
package org.android.panel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class Panel extends LinearLayout {

    /** Told after the panel closed or opened. */
    public interface OnPanelListener {
        void onPanelClosed(Panel panel);

        void onPanelOpened(Panel panel);
    }

    private boolean open = false;
    private OnPanelListener listener;

    public Panel(Context context) {
        super(context);
    }

    public Panel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() > 0) {
            getChildAt(getChildCount() - 1).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setOpen(!open, true);
                }
            });
        }
        showContent();
    }

    public void setOnPanelListener(OnPanelListener listener) {
        this.listener = listener;
    }

    public boolean isOpen() {
        return open;
    }

    /**
     * Opens or closes the panel; animate is ignored. Returns false when it already was in that
     * state (then the listener is not told).
     */
    public boolean setOpen(boolean open, boolean animate) {
        if (this.open == open) {
            return false;
        }
        this.open = open;
        showContent();
        if (listener != null) {
            if (open) {
                listener.onPanelOpened(this);
            } else {
                listener.onPanelClosed(this);
            }
        }
        return true;
    }

    private void showContent() {
        for (int i = 0; i < getChildCount() - 1; i++) {
            getChildAt(i).setVisibility(open ? VISIBLE : GONE);
        }
    }
}
