// Stand-in for the wheel widget library's scrolling listener (kankan.wheel.widget.c, obfuscated
// name of its OnWheelScrollListener).
package kankan.wheel.widget;

public interface c {

    /** A drag started moving the wheel. */
    void a(WheelView wheel);

    /** The drag ended; the wheel rests on its current item. */
    void b(WheelView wheel);
}
