package fit.thycc.watch.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fit.thycc.watch.R;

/**
 * ViewBinding for {@code activity_main.xml} layout resource.
 * <p>
 * <strong>Note:</strong> This class is generated automatically based on the XML file, and should not be modified by hand.
 */
public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout content;

  @NonNull
  public final Button tabSite;

  @NonNull
  public final Button tabWatch;

  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout content,
      @NonNull Button tabSite, @NonNull Button tabWatch) {
    this.rootView = rootView;
    this.content = content;
    this.tabSite = tabSite;
    this.tabWatch = tabWatch;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated with attach set to false, so parent only supplies layout
    // params; attaching happens below. Passing true with a null parent throws
    // NullPointerException.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // id keeps the lookup in progress, so after a break it names the first missing view, checked
    // in the order content, tabSite, tabWatch.
    missingId: {
      id = R.id.content;
      FrameLayout content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.tabSite;
      Button tabSite = ViewBindings.findChildViewById(rootView, id);
      if (tabSite == null) {
        break missingId;
      }

      id = R.id.tabWatch;
      Button tabWatch = ViewBindings.findChildViewById(rootView, id);
      if (tabWatch == null) {
        break missingId;
      }

      // The root is cast only after every child is found; a root that is not a LinearLayout throws
      // ClassCastException here.
      return new ActivityMainBinding((LinearLayout) rootView, content, tabSite, tabWatch);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
