/*
 * Wraps a value so that take returns it once and then returns null on every later call.
 */
package app.util.event;

public class SingleEvent<T> {
    public boolean consumed = false;
    public final T value;

    public SingleEvent(T value) {
        this.value = value;
    }

    public T take() {
        if(consumed)
            return null;

        consumed = true;
        return value;
    }
}
