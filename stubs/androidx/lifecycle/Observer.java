// Stand-in for androidx.lifecycle.Observer (livedata-core, an AAR): receives a changed value.
package androidx.lifecycle;

public interface Observer<T> {
    void onChanged(T value);
}
