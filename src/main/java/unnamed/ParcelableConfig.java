/*
 * Immutable configuration value that can travel through an Android Parcel. The constructor
 * requires the two main option objects and fills absent extra options with default instances.
 * equals and hashCode compare the stored fields, and writeToParcel writes each field under a
 * numbered field id between a begin header and a finish header.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public final class ParcelableConfig extends SafeParcelableBase {
  public final PrimaryOptions primary;
  public final SecondaryOptions secondary;
  public final String label;
  public final boolean enabled;
  public final int count;

  public final ExtraOptions firstOptions;
  public final AdditionalOptions secondOptions;

  public static final Parcelable.Creator<ParcelableConfig> CREATOR = new ParcelCreator(7);

  public ParcelableConfig(
      PrimaryOptions primary,
      SecondaryOptions secondary,
      String label,
      boolean enabled,
      int count,
      ExtraOptions firstOptions,
      AdditionalOptions secondOptions) {
    // primary and secondary pass through Checks.checkNotNull before they are stored; label may
    // stay null.
    Checks.checkNotNull(primary);
    this.primary = primary;
    Checks.checkNotNull(secondary);
    this.secondary = secondary;
    this.label = label;
    this.enabled = enabled;
    this.count = count;
    // Null option objects are replaced with defaults, so these two fields are never null after
    // construction.
    this.firstOptions = firstOptions == null ? new ExtraOptions(false, null, null) : firstOptions;
    this.secondOptions = secondOptions == null ? new AdditionalOptions(false, null) : secondOptions;
  }

  @Override
  public final boolean equals(Object obj) {
    if (!(obj instanceof ParcelableConfig)) {
      return false;
    }
    ParcelableConfig other = (ParcelableConfig) obj;
    return ObjectUtil.equal(primary, other.primary)
        && ObjectUtil.equal(secondary, other.secondary)
        && ObjectUtil.equal(firstOptions, other.firstOptions)
        && ObjectUtil.equal(secondOptions, other.secondOptions)
        && ObjectUtil.equal(label, other.label)
        && enabled == other.enabled
        && count == other.count;
  }

  @Override
  public final int hashCode() {
    // count is left out of the hash, which stays consistent with equals because equal objects
    // share every hashed field.
    return Arrays.hashCode(
        new Object[] {primary, secondary, firstOptions, secondOptions, label, enabled});
  }

  @Override
  public final void writeToParcel(Parcel dest, int flags) {
    // The position returned here goes to finishHeader after field 7, so these two calls bracket
    // every field.
    int dataPosition = ParcelWriter.beginHeader(20293, dest);
    ParcelWriter.writeParcelable(dest, 1, primary, flags);
    ParcelWriter.writeParcelable(dest, 2, secondary, flags);
    ParcelWriter.writeString(dest, 3, label);
    // Primitive fields get an explicit header of size 4 followed by one int; enabled is stored as
    // 1 or 0.
    ParcelWriter.writeFieldHeader(dest, 4, 4);
    dest.writeInt(enabled ? 1 : 0);
    ParcelWriter.writeFieldHeader(dest, 5, 4);
    dest.writeInt(count);
    ParcelWriter.writeParcelable(dest, 6, firstOptions, flags);
    ParcelWriter.writeParcelable(dest, 7, secondOptions, flags);
    ParcelWriter.finishHeader(dataPosition, dest);
  }
}
