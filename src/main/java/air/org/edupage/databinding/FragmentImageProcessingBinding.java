/*
 * Binds the image-processing layout, with a RelativeLayout root, to typed fields for seven
 * children: five ImageViews, a nested RelativeLayout bar and a ProgressView. Both inflate
 * overloads build the tree from R.layout.fragment_image_processing and hand its root to bind. bind
 * checks each child in turn and constructs the object only when all are present; otherwise it
 * throws with the first missing view's name.
 */
package air.org.edupage.databinding;

import air.org.edupage.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zynksoftware.documentscanner.ui.components.ProgressView;

public final class FragmentImageProcessingBinding implements ViewBinding {
  /**
   * Private, and returned by getRoot as a RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout bottomBar;

  @NonNull
  public final ImageView closeButton;

  @NonNull
  public final ImageView confirmButton;

  @NonNull
  public final ImageView imagePreview;

  @NonNull
  public final ImageView magicButton;

  @NonNull
  public final ProgressView progressLayout;

  @NonNull
  public final ImageView rotateButton;

  /**
   * Private constructor; bind is its only caller and passes only views it found.
   */
  private FragmentImageProcessingBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout bottomBar, @NonNull ImageView closeButton,
      @NonNull ImageView confirmButton, @NonNull ImageView imagePreview,
      @NonNull ImageView magicButton, @NonNull ProgressView progressLayout,
      @NonNull ImageView rotateButton) {
    this.rootView = rootView;
    this.bottomBar = bottomBar;
    this.closeButton = closeButton;
    this.confirmButton = confirmButton;
    this.imagePreview = imagePreview;
    this.magicButton = magicButton;
    this.progressLayout = progressLayout;
    this.rotateButton = rotateButton;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentImageProcessingBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentImageProcessingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes inflate return the layout root rather than the parent, which is
    // what bind must search. A given parent still shapes the root's layout params.
    View root = inflater.inflate(R.layout.fragment_image_processing, parent, false);
    // parent is used only here, so passing null is valid only with attachToParent false.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentImageProcessingBinding bind(@NonNull View rootView) {
    // Holds the ID of the first required view that is missing, for the error message.
    int id;
    // id is overwritten before each search, so on a break it holds the ID of the view just found
    // missing. Example: with bottomBar and closeButton present but confirmButton absent, id is
    // R.id.confirmButton when control leaves the block, and the imagePreview to rotateButton
    // lookups are skipped.
    missingId: {
      id = R.id.bottomBar;
      RelativeLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.closeButton;
      ImageView closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.confirmButton;
      ImageView confirmButton = ViewBindings.findChildViewById(rootView, id);
      if (confirmButton == null) {
        break missingId;
      }

      id = R.id.imagePreview;
      ImageView imagePreview = ViewBindings.findChildViewById(rootView, id);
      if (imagePreview == null) {
        break missingId;
      }

      id = R.id.magicButton;
      ImageView magicButton = ViewBindings.findChildViewById(rootView, id);
      if (magicButton == null) {
        break missingId;
      }

      id = R.id.progressLayout;
      ProgressView progressLayout = ViewBindings.findChildViewById(rootView, id);
      if (progressLayout == null) {
        break missingId;
      }

      id = R.id.rotateButton;
      ImageView rotateButton = ViewBindings.findChildViewById(rootView, id);
      if (rotateButton == null) {
        break missingId;
      }

      // Reached only when all seven lookups succeeded. A root that is not a RelativeLayout fails
      // this cast with ClassCastException.
      return new FragmentImageProcessingBinding((RelativeLayout) rootView, bottomBar, closeButton,
          confirmButton, imagePreview, magicButton, progressLayout, rotateButton);
    }
    // Only a break lands here. getResourceName converts the stored ID to package:type/entry text
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
