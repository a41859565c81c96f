/*
 * Extends the view saved-state parcel with a map from string keys to Bundles, so several parts of
 * a view can save their own state under separate keys. writeToParcel writes the parent state, then
 * the entry count, the key array and the Bundle array, and the private Parcel constructor reads
 * them back in that same order.
 */
package widget.state;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import androidx.collection.SimpleArrayMap;
import androidx.customview.view.AbsSavedState;

/**
 *
 * 保存多个状态(Bundle)的集合，按键存取<br>
 * 基于{@link AbsSavedState}
 *
 */
public class SavedState extends AbsSavedState {

  public static final Creator<SavedState> CREATOR =
      new ClassLoaderCreator<SavedState>() {
        @NonNull
        @Override
        public SavedState createFromParcel(@NonNull Parcel in) {
          return new SavedState(in, null);
        }

        @NonNull
        @Override
        public SavedState createFromParcel(@NonNull Parcel in, ClassLoader loader) {
          return new SavedState(in, loader);
        }

        @NonNull
        @Override
        public SavedState[] newArray(int size) {
          return new SavedState[size];
        }
      };


  /**
   * The reference is final but the map is mutable; callers add entries after construction and
   * before the state is written.
   */
  public final SimpleArrayMap<String, Bundle> states;

  private SavedState(@NonNull Parcel source, ClassLoader loader) {
    super(source, loader);
    final int size = source.readInt();
    // Both arrays are pre-sized to the written count and filled in place by readStringArray and
    // readTypedArray, with keys[i] paired to bundles[i].
    final String[] keys = new String[size];
    source.readStringArray(keys);
    final Bundle[] bundles = new Bundle[size];
    source.readTypedArray(bundles, Bundle.CREATOR);

    // 按键值对还原各个状态
    this.states = new SimpleArrayMap<>(size);
    for (int i = 0; i < size; i++) {
      this.states.put(keys[i], bundles[i]);
    }

  }


  /**
   * Starts with an empty map; written empty, it stores a count of 0 followed by two empty arrays.
   */
  public SavedState(Parcelable superState) {
    super(superState);
    this.states = new SimpleArrayMap<>();
  }

  @NonNull
  @Override
  public String toString() {
    return "ExtendableSavedState{"
        + Integer.toHexString(System.identityHashCode(this))
        + " states=" + states
        + "}";
  }

  @Override
  public void writeToParcel(@NonNull Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    final int size = states.size();
    dest.writeInt(size);
    final String[] keys = new String[size];
    final Bundle[] bundles = new Bundle[size];
    // 拆分成键数组和值数组分别写入
    for (int i = 0; i < size; i++) {
      // Taking keys and values by the same index keeps keys[i] matched with bundles[i], which the
      // reading constructor relies on.
      keys[i] = states.keyAt(i);
      bundles[i] = states.valueAt(i);
    }
    dest.writeStringArray(keys);
    dest.writeTypedArray(bundles, 0);
  }
}
