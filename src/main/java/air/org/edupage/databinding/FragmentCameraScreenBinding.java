/*
 * Binds the camera-screen layout to typed references for its root FrameLayout and nine child
 * views, so callers use fields instead of repeated ID lookups. Both inflate overloads build the
 * tree from R.layout.fragment_camera_screen and pass the root to bind. bind is the only path to
 * the private constructor, so a returned object has all nine fields filled, and a missing view
 * raises an exception instead of leaving a null field.
 */
package air.org.edupage.databinding;

import air.org.edupage.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zynksoftware.documentscanner.ui.components.ProgressView;
import com.zynksoftware.documentscanner.ui.components.scansurface.ScanSurfaceView;

public final class FragmentCameraScreenBinding implements ViewBinding {
  /**
   * Private, and read through getRoot, which narrows the ViewBinding return type to FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView autoButton;

  /**
   * Typed as plain View, like pageOverview, so callers get only View methods from it unless they
   * cast.
   */
  @NonNull
  public final View cameraCaptureButton;

  @NonNull
  public final TextView cancelButton;

  @NonNull
  public final ImageView flashButton;

  @NonNull
  public final ImageView galleryButton;

  @NonNull
  public final View pageOverview;

  @NonNull
  public final ProgressView progressLayout;

  @NonNull
  public final ScanSurfaceView scanSurfaceView;

  @NonNull
  public final RelativeLayout topBar;

  /**
   * Reached only from bind, after bind has found each argument under the same root.
   */
  private FragmentCameraScreenBinding(@NonNull FrameLayout rootView, @NonNull TextView autoButton,
      @NonNull View cameraCaptureButton, @NonNull TextView cancelButton,
      @NonNull ImageView flashButton, @NonNull ImageView galleryButton, @NonNull View pageOverview,
      @NonNull ProgressView progressLayout, @NonNull ScanSurfaceView scanSurfaceView,
      @NonNull RelativeLayout topBar) {
    this.rootView = rootView;
    this.autoButton = autoButton;
    this.cameraCaptureButton = cameraCaptureButton;
    this.cancelButton = cancelButton;
    this.flashButton = flashButton;
    this.galleryButton = galleryButton;
    this.pageOverview = pageOverview;
    this.progressLayout = progressLayout;
    this.scanSurfaceView = scanSurfaceView;
    this.topBar = topBar;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCameraScreenBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no parent-derived layout params and is not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCameraScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes the inflater return the layout root itself, not the parent, so bind
    // searches the right tree. The parent, when given, still supplies layout params, and attaching
    // is done separately below.
    View root = inflater.inflate(R.layout.fragment_camera_screen, parent, false);
    // parent is dereferenced only in this branch, so a null parent works only together with
    // attachToParent false.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCameraScreenBinding bind(@NonNull View rootView) {
    // Holds the ID of the first required view that is missing, for the error message.
    int id;
    // Each step stores its ID in id before searching, so a break skips the return and leaves id
    // naming the first view not found. For example, if autoButton and cameraCaptureButton are
    // found but cancelButton is not, id ends as R.id.cancelButton, and the six later lookups never
    // run.
    missingId: {
      id = R.id.autoButton;
      TextView autoButton = ViewBindings.findChildViewById(rootView, id);
      if (autoButton == null) {
        break missingId;
      }

      id = R.id.cameraCaptureButton;
      View cameraCaptureButton = ViewBindings.findChildViewById(rootView, id);
      if (cameraCaptureButton == null) {
        break missingId;
      }

      id = R.id.cancelButton;
      TextView cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.flashButton;
      ImageView flashButton = ViewBindings.findChildViewById(rootView, id);
      if (flashButton == null) {
        break missingId;
      }

      id = R.id.galleryButton;
      ImageView galleryButton = ViewBindings.findChildViewById(rootView, id);
      if (galleryButton == null) {
        break missingId;
      }

      id = R.id.pageOverview;
      View pageOverview = ViewBindings.findChildViewById(rootView, id);
      if (pageOverview == null) {
        break missingId;
      }

      id = R.id.progressLayout;
      ProgressView progressLayout = ViewBindings.findChildViewById(rootView, id);
      if (progressLayout == null) {
        break missingId;
      }

      id = R.id.scanSurfaceView;
      ScanSurfaceView scanSurfaceView = ViewBindings.findChildViewById(rootView, id);
      if (scanSurfaceView == null) {
        break missingId;
      }

      id = R.id.topBar;
      RelativeLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      // The cast assumes the layout root is a FrameLayout; any other root type fails here with
      // ClassCastException.
      return new FragmentCameraScreenBinding((FrameLayout) rootView, autoButton,
          cameraCaptureButton, cancelButton, flashButton, galleryButton, pageOverview,
          progressLayout, scanSurfaceView, topBar);
    }
    // Reached only through a break. getResourceName turns the numeric ID into its
    // package:type/entry name, so the message shows a readable view name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
