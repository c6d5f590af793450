// Stand-in for the wheel widget library's array adapter (kankan.wheel.widget.a, obfuscated name of
// its ArrayWheelAdapter): the items of a WheelView, shown by their toString().
package kankan.wheel.widget;

public class a<T> {

    private final T[] items;

    public a(T[] items) {
        this.items = items;
    }

    public int getItemsCount() {
        return items.length;
    }

    public String getItem(int index) {
        return String.valueOf(items[index]);
    }
}
