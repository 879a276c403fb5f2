/*
 * Wraps the image-crop layout, whose root is a RelativeLayout, with typed fields for seven child
 * views, including the PolygonView and the two FrameLayout holders. The inflate overloads create
 * the tree from R.layout.fragment_image_crop and defer to bind, the single place where children
 * are located and the instance is constructed. If any of the seven is absent, bind throws, so no
 * partly filled binding is ever returned.
 */
package air.org.edupage.databinding;

import air.org.edupage.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zynksoftware.documentscanner.ui.components.polygon.PolygonView;

public final class FragmentImageCropBinding implements ViewBinding {
  /**
   * getRoot returns this field as a RelativeLayout, the type the layout's root must have for
   * bind's cast to succeed.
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
  public final FrameLayout holderImageCrop;

  @NonNull
  public final FrameLayout holderImageView;

  @NonNull
  public final ImageView imagePreview;

  @NonNull
  public final PolygonView polygonView;

  /**
   * Private, so instances come only from bind, which has already found each argument.
   */
  private FragmentImageCropBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout bottomBar, @NonNull ImageView closeButton,
      @NonNull ImageView confirmButton, @NonNull FrameLayout holderImageCrop,
      @NonNull FrameLayout holderImageView, @NonNull ImageView imagePreview,
      @NonNull PolygonView polygonView) {
    this.rootView = rootView;
    this.bottomBar = bottomBar;
    this.closeButton = closeButton;
    this.confirmButton = confirmButton;
    this.holderImageCrop = holderImageCrop;
    this.holderImageView = holderImageView;
    this.imagePreview = imagePreview;
    this.polygonView = polygonView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentImageCropBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attachment, so the root is left detached for the caller
    // to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentImageCropBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the layout root even when a parent is given. The
    // parent only contributes layout params here, and bind then receives the root it expects.
    View root = inflater.inflate(R.layout.fragment_image_crop, parent, false);
    // Only this branch touches parent, so attachToParent true needs a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentImageCropBinding bind(@NonNull View rootView) {
    // Holds the ID of the first required view that is missing, for the error message.
    int id;
    // Lookups run in a fixed order, bottomBar first and polygonView last, and each writes its ID
    // to id before searching. If both closeButton and imagePreview were missing, the break at
    // closeButton leaves id equal to R.id.closeButton, so the error names the earlier one.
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

      id = R.id.holderImageCrop;
      FrameLayout holderImageCrop = ViewBindings.findChildViewById(rootView, id);
      if (holderImageCrop == null) {
        break missingId;
      }

      id = R.id.holderImageView;
      FrameLayout holderImageView = ViewBindings.findChildViewById(rootView, id);
      if (holderImageView == null) {
        break missingId;
      }

      id = R.id.imagePreview;
      ImageView imagePreview = ViewBindings.findChildViewById(rootView, id);
      if (imagePreview == null) {
        break missingId;
      }

      id = R.id.polygonView;
      PolygonView polygonView = ViewBindings.findChildViewById(rootView, id);
      if (polygonView == null) {
        break missingId;
      }

      // Runs only after all seven lookups returned non-null. The cast throws ClassCastException if
      // the root is not a RelativeLayout.
      return new FragmentImageCropBinding((RelativeLayout) rootView, bottomBar, closeButton,
          confirmButton, holderImageCrop, holderImageView, imagePreview, polygonView);
    }
    // Runs only after a break. getResourceName yields the package:type/entry form of the stored ID
    // for a readable message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
