/*
 * Binds the views of the view_watch layout to typed fields: a ScrollView root with sixteen
 * required descendants, namely nine buttons, five text views, one LinearLayout and one Material
 * switch. The inflate methods build the view tree from the layout resource and always pass it to
 * bind. bind can also be called on an already inflated view. It looks up each descendant by ID and
 * returns a binding only when every lookup succeeds, so a binding object never holds a null field.
 */
package fit.thycc.watch.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.switchmaterial.SwitchMaterial;

import fit.thycc.watch.R;

/**
 * ViewBinding for {@code view_watch.xml} layout resource.
 * <p>
 * <strong>Note:</strong> This class is generated automatically based on the XML file, and should not be modified by hand.
 */
public final class ViewWatchBinding implements ViewBinding {
  /**
   * Set by bind from the view it was given, cast to ScrollView; getRoot returns it so a caller can
   * show it or add it to a container.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnConnectKey;

  @NonNull
  public final Button btnGbImport;

  @NonNull
  public final Button btnGbOpen;

  @NonNull
  public final Button btnGbSync;

  @NonNull
  public final Button btnPull;

  @NonNull
  public final Button btnRefreshKey;

  @NonNull
  public final Button btnScan;

  @NonNull
  public final Button btnSimulate;

  @NonNull
  public final Button btnSync;

  @NonNull
  public final TextView deviceStatus;

  @NonNull
  public final TextView gbStatus;

  @NonNull
  public final TextView keyStatus;

  @NonNull
  public final TextView sampleStatus;

  /**
   * Only this container is bound; any views inside it have no fields here and must be found or
   * created by the caller.
   */
  @NonNull
  public final LinearLayout scanList;

  @NonNull
  public final TextView status;

  /**
   * The field type comes from the Material Components library; if the layout puts a different view
   * class under this ID, the typed assignment in bind throws ClassCastException.
   */
  @NonNull
  public final SwitchMaterial switchAutoSync;

  /**
   * Private, so instances come only from bind, after every lookup has returned a non-null view.
   */
  private ViewWatchBinding(@NonNull ScrollView rootView, @NonNull Button btnConnectKey,
      @NonNull Button btnGbImport, @NonNull Button btnGbOpen, @NonNull Button btnGbSync,
      @NonNull Button btnPull, @NonNull Button btnRefreshKey, @NonNull Button btnScan,
      @NonNull Button btnSimulate, @NonNull Button btnSync, @NonNull TextView deviceStatus,
      @NonNull TextView gbStatus, @NonNull TextView keyStatus, @NonNull TextView sampleStatus,
      @NonNull LinearLayout scanList, @NonNull TextView status,
      @NonNull SwitchMaterial switchAutoSync) {
    this.rootView = rootView;
    this.btnConnectKey = btnConnectKey;
    this.btnGbImport = btnGbImport;
    this.btnGbOpen = btnGbOpen;
    this.btnGbSync = btnGbSync;
    this.btnPull = btnPull;
    this.btnRefreshKey = btnRefreshKey;
    this.btnScan = btnScan;
    this.btnSimulate = btnSimulate;
    this.btnSync = btnSync;
    this.deviceStatus = deviceStatus;
    this.gbStatus = gbStatus;
    this.keyStatus = keyStatus;
    this.sampleStatus = sampleStatus;
    this.scanList = scanList;
    this.status = status;
    this.switchAutoSync = switchAutoSync;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewWatchBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root's layout parameters are not resolved against a container,
    // and the returned tree is not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewWatchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here, even when attaching, makes inflate return the inflated root rather than
    // the parent, which is what bind needs.
    View root = inflater.inflate(R.layout.view_watch, parent, false);
    // When attachToParent is true, parent must be non-null, or addView fails with a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewWatchBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each lookup sets id before searching, so a break leaves id naming the first view that is
    // missing. For example, if btnPull is absent, id is R.id.btnPull when control reaches the
    // throw, and the views after it are never searched.
    missingId: {
      id = R.id.btnConnectKey;
      // The search covers the views under rootView; every later lookup uses the same root.
      Button btnConnectKey = ViewBindings.findChildViewById(rootView, id);
      if (btnConnectKey == null) {
        break missingId;
      }

      id = R.id.btnGbImport;
      Button btnGbImport = ViewBindings.findChildViewById(rootView, id);
      if (btnGbImport == null) {
        break missingId;
      }

      id = R.id.btnGbOpen;
      Button btnGbOpen = ViewBindings.findChildViewById(rootView, id);
      if (btnGbOpen == null) {
        break missingId;
      }

      id = R.id.btnGbSync;
      Button btnGbSync = ViewBindings.findChildViewById(rootView, id);
      if (btnGbSync == null) {
        break missingId;
      }

      id = R.id.btnPull;
      Button btnPull = ViewBindings.findChildViewById(rootView, id);
      if (btnPull == null) {
        break missingId;
      }

      id = R.id.btnRefreshKey;
      Button btnRefreshKey = ViewBindings.findChildViewById(rootView, id);
      if (btnRefreshKey == null) {
        break missingId;
      }

      id = R.id.btnScan;
      Button btnScan = ViewBindings.findChildViewById(rootView, id);
      if (btnScan == null) {
        break missingId;
      }

      id = R.id.btnSimulate;
      Button btnSimulate = ViewBindings.findChildViewById(rootView, id);
      if (btnSimulate == null) {
        break missingId;
      }

      id = R.id.btnSync;
      Button btnSync = ViewBindings.findChildViewById(rootView, id);
      if (btnSync == null) {
        break missingId;
      }

      id = R.id.deviceStatus;
      TextView deviceStatus = ViewBindings.findChildViewById(rootView, id);
      if (deviceStatus == null) {
        break missingId;
      }

      id = R.id.gbStatus;
      TextView gbStatus = ViewBindings.findChildViewById(rootView, id);
      if (gbStatus == null) {
        break missingId;
      }

      id = R.id.keyStatus;
      TextView keyStatus = ViewBindings.findChildViewById(rootView, id);
      if (keyStatus == null) {
        break missingId;
      }

      id = R.id.sampleStatus;
      TextView sampleStatus = ViewBindings.findChildViewById(rootView, id);
      if (sampleStatus == null) {
        break missingId;
      }

      id = R.id.scanList;
      LinearLayout scanList = ViewBindings.findChildViewById(rootView, id);
      if (scanList == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.switchAutoSync;
      SwitchMaterial switchAutoSync = ViewBindings.findChildViewById(rootView, id);
      if (switchAutoSync == null) {
        break missingId;
      }

      // Runs only when all sixteen lookups have succeeded; the cast requires that the view given
      // to bind is a ScrollView.
      return new ViewWatchBinding((ScrollView) rootView, btnConnectKey, btnGbImport, btnGbOpen,
          btnGbSync, btnPull, btnRefreshKey, btnScan, btnSimulate, btnSync, deviceStatus, gbStatus,
          keyStatus, sampleStatus, scanList, status, switchAutoSync);
    }
    // Turns the numeric ID into its resource name, so the message identifies which view the layout
    // is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
