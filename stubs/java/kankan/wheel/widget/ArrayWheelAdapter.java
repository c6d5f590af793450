// Stand-in for the wheel widget library's array adapter (kankan.wheel.widget.ArrayWheelAdapter):
// the items of a WheelView, shown by their toString().
package kankan.wheel.widget;

public class ArrayWheelAdapter<T> {

    private final T[] items;

    public ArrayWheelAdapter(T[] items) {
        this.items = items;
    }

    public int getItemsCount() {
        return items.length;
    }

    public String getItem(int index) {
        return String.valueOf(items[index]);
    }
}
