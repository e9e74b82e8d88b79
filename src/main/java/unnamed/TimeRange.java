/*
 * Parcelable time range of two longs. writeToParcel writes startMillis as field 1 and endMillis as
 * field 2, each with an 8-byte field header, inside a header block it opens first and closes last.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class TimeRange implements SafeParcel {
    public static final Parcelable.Creator<TimeRange> CREATOR = new ParcelCreator(0);
    public final long startMillis;
    public final long endMillis;

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int start = ParcelWriter.beginHeader(20293, out);
        ParcelWriter.writeFieldHeader(out, 1, 8);
        out.writeLong(this.startMillis);
        ParcelWriter.writeFieldHeader(out, 2, 8);
        out.writeLong(this.endMillis);
        ParcelWriter.finishHeader(start, out);
    }

    public TimeRange(long startMillis, long endMillis) {
        this.startMillis = startMillis;
        this.endMillis = endMillis;
    }
}
