/*
 * Measures AspectRatioImageView with a 200x100 drawable and ancestors built in code, to check how
 * its adjust flags and its parentId bound work together. The bound is half of the named ancestor's
 * size, and it takes effect only once that ancestor has layout params and has been measured. With
 * no image of known size, no flag or no matching ancestor, the view measures like a plain
 * ImageView.
 */
package com.valvotia.seventeentopsongskpop;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

  private final Context context = RuntimeEnvironment.getApplication();

  /** A view with the given adjust flags (none if null), bounded at half of the named ancestor. */
  private AspectRatioImageView view(String adjust, String parentId, Drawable image) {
    Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet();
    if (adjust != null) {
      attrs.addAttribute(R.attr.adjust, adjust);
    }
    if (parentId != null) {
      attrs.addAttribute(R.attr.parentId, parentId)
          .addAttribute(R.attr.widthRatio, "0.5")
          .addAttribute(R.attr.heightRatio, "0.5");
    }
    AspectRatioImageView view = new AspectRatioImageView(context, attrs.build());
    view.setImageDrawable(image);
    return view;
  }

  /**
   * setSize gives the drawable an intrinsic 200x100 size, a 2:1 ratio; a bare ColorDrawable has no
   * intrinsic size.
   */
  private static Drawable image200x100() {
    GradientDrawable d = new GradientDrawable();
    d.setSize(200, 100);
    return d;
  }

  private static String measure(AspectRatioImageView view, int width, int height) {
    view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    return size(view);
  }

  private static String size(android.view.View view) {
    return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
  }

  /**
   * The content-id frame is the grandparent, so the bound is sought past the direct parent; no
   * layout params are set here, and tests add them where needed.
   */
  private FrameLayout ancestor(AspectRatioImageView view) {
    FrameLayout ancestor = new FrameLayout(context);
    ancestor.setId(android.R.id.content);
    FrameLayout frame = new FrameLayout(context);
    frame.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    ancestor.addView(frame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    return ancestor;
  }

  @Test
  public void eachFlagKeepsTheImageRatioWithinHalfOfASizedAncestor() {
    // A 400x300 ancestor bounds the view at 200x150; the flag names the side the other follows.
    String[][] cases = {{"width", "200x100"}, {"height", "300x150"}, {"width|height", "200x100"}};
    // For "height", the 150 bound fixes the height and the 2:1 ratio gives width 300, past the
    // width bound; with both flags the size stays inside both bounds, so 200x100.
    for (String[] c : cases) {
      AspectRatioImageView view = view(c[0], "@android:id/content", image200x100());
      FrameLayout ancestor = ancestor(view);
      ancestor.setLayoutParams(new LayoutParams(400, 300));
      ancestor.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
      assertEquals(c[0], c[1], size(view));
    }
  }

  @Test
  public void anUnmeasuredAncestorLeavesTheSizeUnboundedAMeasuredOneBoundsIt() {
    AspectRatioImageView view = view("width|height", "@android:id/content", image200x100());
    FrameLayout ancestor = ancestor(view);
    ancestor.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    // The ancestor is not yet measured, so only the 400x400 offer applies and the 2:1 ratio gives
    // 400x200.
    assertEquals("400x200", measure(view, 400, 400));
    ancestor.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
    // Measured at 400x300, the ancestor now bounds the view at 200x150, even though 500x500 is
    // offered.
    assertEquals("200x100", measure(view, 500, 500));
  }

  @Test
  public void anAncestorWithoutLayoutParamsSetsNoBound() {
    AspectRatioImageView view = view("width|height", "@android:id/content", image200x100());
    // The returned ancestor is dropped; it only makes a content-id ancestor without layout params
    // exist.
    ancestor(view);
    assertEquals("400x200", measure(view, 400, 400));
  }

  @Test
  public void noMatchingAncestorUpToTheWindowSetsNoBound() {
    AspectRatioImageView view = view("width|height", "@android:id/list", image200x100());
    // No ancestor in the activity window has the list id, so the search finds nothing.
    Robolectric.setupActivity(Activity.class).setContentView(view);
    assertEquals("400x200", measure(view, 400, 400));
  }

  @Test
  public void withoutAnImageASizedImageOrAFlagItMeasuresAsAnImageView() {
    // Each view lacks one thing the ratio needs: a drawable, an intrinsic size or a flag. So the
    // exact 400x400 offer stands.
    AspectRatioImageView[] views = {
      view("width|height", null, null),
      view("width|height", null, new ColorDrawable()),
      view("width", null, new ColorDrawable()),
      view("height", null, new ColorDrawable()),
      view(null, null, image200x100()),
    };
    for (AspectRatioImageView view : views) {
      assertEquals("400x400", measure(view, 400, 400));
    }
  }
}
