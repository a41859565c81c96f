/*
 * Round-trips a SavedState that holds a map of named bundles through a Parcel, then checks that
 * each entry comes back with its value.
 */
package widget.state;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Parcel;

import androidx.customview.view.AbsSavedState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SavedStateTest {

  @Test
  public void keyedBundlesSurviveTheParcel() {
    // EMPTY_STATE stands in for the parent's state, since no parent view state exists here.
    SavedState state = new SavedState(AbsSavedState.EMPTY_STATE);
    Bundle first = new Bundle();
    first.putInt("count", 3);
    Bundle second = new Bundle();
    second.putString("name", "甲");
    state.states.put("first", first);
    state.states.put("second", second);
    Parcel parcel = Parcel.obtain();
    state.writeToParcel(parcel, 0);
    // The parcel is rewound so reading starts where writing began.
    parcel.setDataPosition(0);
    // The creator is cast to ClassLoaderCreator so that a class loader is supplied for reading the
    // nested bundles.
    SavedState back = ((android.os.Parcelable.ClassLoaderCreator<SavedState>) SavedState.CREATOR)
        .createFromParcel(parcel, SavedState.class.getClassLoader());
    assertEquals(2, back.states.size());
    assertEquals(3, back.states.get("first").getInt("count"));
    assertEquals("甲", back.states.get("second").getString("name"));
    // The parcel is returned to its pool after the assertions.
    parcel.recycle();
  }
}
