// Stand-in for androidx.lifecycle's LiveData (an AAR): a value told to its observers on the main
// thread; of several quick posts only the latest is delivered, as the real one does.
package androidx.lifecycle;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public abstract class LiveData<T> {
    private static final Object NOT_SET = new Object();
    private final Set<Observer<? super T>> observers = new LinkedHashSet<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private Object pending = NOT_SET;

    public void observeForever(Observer<? super T> observer) {
        observers.add(observer);
    }

    public void removeObserver(Observer<? super T> observer) {
        observers.remove(observer);
    }

    protected void setValue(T value) {
        for (Observer<? super T> observer : new ArrayList<>(observers)) observer.onChanged(value);
    }

    @SuppressWarnings("unchecked")
    protected void postValue(T value) {
        boolean post;
        synchronized (this) {
            post = pending == NOT_SET;
            pending = value;
        }
        if (!post) return;
        main.post(() -> {
            Object latest;
            synchronized (this) {
                latest = pending;
                pending = NOT_SET;
            }
            setValue((T) latest);
        });
    }
}
