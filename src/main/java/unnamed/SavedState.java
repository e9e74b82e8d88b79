/*
 * View state saved across recreation: after the parent's state it stores an int value and a
 * boolean flag, with the flag written as 1 or 0.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class SavedState extends android.view.AbsSavedState {

    public static final Parcelable.Creator<SavedState> CREATOR = new ParcelCreator(2);
    public int value;
    public boolean flag;

    public SavedState(Parcel parcel, ClassLoader classLoader) {
        super(parcel, classLoader);
        // The read order must match writeToParcel: parent data, then value, then flag.
        this.value = parcel.readInt();
        this.flag = parcel.readInt() != 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeInt(this.value);
        parcel.writeInt(this.flag ? 1 : 0);
    }

    public SavedState(Parcelable parcelable) {
        super(parcelable);
    }
}
