/*
 * Binds the scan-surface layout: a FrameLayout root holding a ScanCanvasView and a CameraX
 * PreviewView, exposed as the fields scanCanvasView and viewFinder. The inflate overloads build
 * the tree from R.layout.scan_surface_view and pass its root to bind. bind finds both children by
 * ID and returns an instance only when both exist.
 */
package air.org.edupage.databinding;

import air.org.edupage.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zynksoftware.documentscanner.ui.components.ScanCanvasView;

public final class ScanSurfaceViewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ScanCanvasView scanCanvasView;

  @NonNull
  public final PreviewView viewFinder;

  /**
   * Private; bind calls it only after both children were found.
   */
  private ScanSurfaceViewBinding(@NonNull FrameLayout rootView,
      @NonNull ScanCanvasView scanCanvasView, @NonNull PreviewView viewFinder) {
    this.rootView = rootView;
    this.scanCanvasView = scanCanvasView;
    this.viewFinder = viewFinder;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ScanSurfaceViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScanSurfaceViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false returns the layout root instead of the parent, so bind sees the
    // FrameLayout it casts. The parent is used only for layout params and, below, for explicit
    // attachment.
    View root = inflater.inflate(R.layout.scan_surface_view, parent, false);
    // Only this branch dereferences parent, so attachToParent true needs a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScanSurfaceViewBinding bind(@NonNull View rootView) {
    // Holds the ID of the first required view that is missing, for the error message.
    int id;
    // scanCanvasView is searched before viewFinder, so if both are missing the error names
    // scanCanvasView. If only viewFinder is missing, id has already been advanced to
    // R.id.viewFinder when the break fires.
    missingId: {
      id = R.id.scanCanvasView;
      ScanCanvasView scanCanvasView = ViewBindings.findChildViewById(rootView, id);
      if (scanCanvasView == null) {
        break missingId;
      }

      id = R.id.viewFinder;
      PreviewView viewFinder = ViewBindings.findChildViewById(rootView, id);
      if (viewFinder == null) {
        break missingId;
      }

      // Fails with ClassCastException if the layout root is not a FrameLayout.
      return new ScanSurfaceViewBinding((FrameLayout) rootView, scanCanvasView, viewFinder);
    }
    // Reached only through a break. getResourceName gives the package:type/entry name of the
    // missing ID for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
