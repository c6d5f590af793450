// Stand-in for the wheel widget library's scrolling listener
// (kankan.wheel.widget.OnWheelScrollListener).
package kankan.wheel.widget;

public interface OnWheelScrollListener {

    /** A drag started moving the wheel. */
    void onScrollingStarted(WheelView wheel);

    /** The drag ended; the wheel rests on its current item. */
    void onScrollingFinished(WheelView wheel);
}
