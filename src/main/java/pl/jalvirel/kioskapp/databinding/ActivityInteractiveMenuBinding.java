/*
 * Holds typed references to the root ConstraintLayout of the interactive menu layout and to its
 * required child views: the button container, close button, two cards and title image. Callers
 * either call inflate, which always hands the new view to bind, or pass an already inflated root
 * straight to bind. bind looks up each child by id in a fixed order and stops at the first one it
 * cannot find. It then throws a NullPointerException that names that view's resource, so the
 * result never holds a null view.
 */
package pl.jalvirel.kioskapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import pl.jalvirel.kioskapp.R;

public final class ActivityInteractiveMenuBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout buttonContainer;

  @NonNull
  public final MaterialButton closeButton;

  @NonNull
  public final MaterialCardView gameCard;

  @NonNull
  public final MaterialCardView productsCard;

  @NonNull
  public final ConstraintLayout rootLayout;

  @NonNull
  public final ImageView titleText;

  private ActivityInteractiveMenuBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout buttonContainer, @NonNull MaterialButton closeButton,
      @NonNull MaterialCardView gameCard, @NonNull MaterialCardView productsCard,
      @NonNull ConstraintLayout rootLayout, @NonNull ImageView titleText) {
    this.rootView = rootView;
    this.buttonContainer = buttonContainer;
    this.closeButton = closeButton;
    this.gameCard = gameCard;
    this.productsCard = productsCard;
    this.rootLayout = rootLayout;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityInteractiveMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityInteractiveMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is always inflated with attachToParent false, so parent only supplies layout
    // parameters. Attaching is done by hand below. If attachToParent is true while parent is null,
    // addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.activity_interactive_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityInteractiveMenuBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this labelled block while id still holds the id that
    // failed. The code after the block therefore reports exactly that view.
    missingId: {
      id = R.id.buttonContainer;
      LinearLayout buttonContainer = ViewBindings.findChildViewById(rootView, id);
      if (buttonContainer == null) {
        break missingId;
      }

      id = R.id.closeButton;
      MaterialButton closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.gameCard;
      MaterialCardView gameCard = ViewBindings.findChildViewById(rootView, id);
      if (gameCard == null) {
        break missingId;
      }

      id = R.id.productsCard;
      MaterialCardView productsCard = ViewBindings.findChildViewById(rootView, id);
      if (productsCard == null) {
        break missingId;
      }

      // rootLayout is the root view itself and needs no lookup. The cast throws a
      // ClassCastException if the root is not a ConstraintLayout.
      ConstraintLayout rootLayout = (ConstraintLayout) rootView;

      id = R.id.titleText;
      ImageView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      return new ActivityInteractiveMenuBinding((ConstraintLayout) rootView, buttonContainer,
          closeButton, gameCard, productsCard, rootLayout, titleText);
    }
    // getResourceName turns the numeric id into its package:type/name form for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
