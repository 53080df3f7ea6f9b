/*
 * Turns a layout resource id and an inflated root view into the binding object for one of six
 * dialog layouts. The static block maps each layout resource id to a local code from 1 to 6.
 * getDataBinder looks up that code, checks the root view's tag against the expected layout tag,
 * and builds the matching binding class. Layouts not in the table yield null. collectDependencies
 * adds the base adapters mapper as this mapper's only dependency.
 */
package com.galsaren.popupdialog;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ProgressBar;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.airbnb.lottie.LottieAnimationView;

import f5.DialogAlertBinding;
import f5.DialogIosBinding;
import f5.DialogLottieBinding;
import f5.DialogProgressBinding;
import f5.DialogStandardBinding;
import f5.DialogStatusBinding;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  private static final int LAYOUT_DIALOGALERT = 1;

  private static final int LAYOUT_DIALOGIOS = 2;

  private static final int LAYOUT_DIALOGLOTTIE = 3;

  private static final int LAYOUT_DIALOGPROGRESS = 4;

  private static final int LAYOUT_DIALOGSTANDARD = 5;

  private static final int LAYOUT_DIALOGSTATUS = 6;

  /**
   * Shared table from layout resource id to local code; its capacity of 6 matches the six entries
   * put in the static block.
   */
  public static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(6);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.galsaren.popupdialog.R.layout.dialog_alert, LAYOUT_DIALOGALERT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.galsaren.popupdialog.R.layout.dialog_ios, LAYOUT_DIALOGIOS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.galsaren.popupdialog.R.layout.dialog_lottie, LAYOUT_DIALOGLOTTIE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.galsaren.popupdialog.R.layout.dialog_progress, LAYOUT_DIALOGPROGRESS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.galsaren.popupdialog.R.layout.dialog_standard, LAYOUT_DIALOGSTANDARD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.galsaren.popupdialog.R.layout.dialog_status, LAYOUT_DIALOGSTATUS);
  }

  @Override
  public final ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // SparseIntArray.get returns 0 for a missing key, and the codes start at 1, so any result of 0
    // means the layout is not one of these six and the method falls through to null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // The root view's tag names the layout it was inflated from; with no tag the layout can't be
      // confirmed, so this throws rather than returning a binding.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_DIALOGALERT: {
          // Only the tag ending in "_0" is accepted; any other tag for this layout throws below
          // instead of returning null.
          if ("layout/dialog_alert_0".equals(tag)) {
            return new DialogAlertBinding(view);
          }
          throw new IllegalArgumentException("The tag for dialog_alert is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGIOS: {
          if ("layout/dialog_ios_0".equals(tag)) {
            return new DialogIosBinding(view);
          }
          throw new IllegalArgumentException("The tag for dialog_ios is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGLOTTIE: {
          if ("layout/dialog_lottie_0".equals(tag)) {
            // The Lottie view is taken from the first slot of the returned array and handed to the
            // binding along with the root.
            DialogLottieBinding binding = new DialogLottieBinding(view,
                (LottieAnimationView) ViewDataBinding.d(view, 1, null)[0]);
            // Dirty flags are all set (-1) while the view is wired up, then reset to 1 under the
            // binding's lock before e() is called.
            binding.mDirtyFlags = -1L;
            binding.lottieAnimationView.setTag(null);
            // Attach the binding to its root view
            view.setTag(2131362196, binding);
            // Writing the flags while holding the binding's monitor makes the write visible to
            // other threads that lock the same binding.
            synchronized (binding) {
              binding.mDirtyFlags = 1L;
            }
            binding.e();
            return binding;
          }
          throw new IllegalArgumentException("The tag for dialog_lottie is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGPROGRESS: {
          if ("layout/dialog_progress_0".equals(tag)) {
            // Same setup as the Lottie case, with a ProgressBar taken from the first array slot.
            DialogProgressBinding binding = new DialogProgressBinding(view,
                (ProgressBar) ViewDataBinding.d(view, 1, null)[0]);
            binding.mDirtyFlags = -1L;
            binding.progressBar.setTag(null);
            // Attach the binding to its root view
            view.setTag(2131362196, binding);
            synchronized (binding) {
              binding.mDirtyFlags = 1L;
            }
            binding.e();
            return binding;
          }
          throw new IllegalArgumentException("The tag for dialog_progress is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGSTANDARD: {
          if ("layout/dialog_standard_0".equals(tag)) {
            return new DialogStandardBinding(view);
          }
          throw new IllegalArgumentException("The tag for dialog_standard is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGSTATUS: {
          if ("layout/dialog_status_0".equals(tag)) {
            return new DialogStatusBinding(view);
          }
          throw new IllegalArgumentException("The tag for dialog_status is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public final List<DataBinderMapper> collectDependencies() {
    // Capacity 1 matches the single mapper added below.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }
}
