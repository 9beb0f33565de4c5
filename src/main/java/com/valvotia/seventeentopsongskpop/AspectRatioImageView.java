package com.valvotia.seventeentopsongskpop;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/** Subclass of ImageView that maintains the aspect ratio of its source image. */

public class AspectRatioImageView extends ImageView {

  private final boolean adjustWidth;
  private final boolean adjustHeight;
  private final int parentId;
  private final double widthRatio;
  private final double heightRatio;

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

    // The adjust flags: width = 1, height = 2.
    this.adjustWidth =  (styledAttributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;

    this.adjustHeight = (styledAttributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;

    // View.NO_ID means no bounding ancestor, which turns off the clamp in onMeasure.
    this.parentId = styledAttributes.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);

    this.widthRatio = styledAttributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);

    this.heightRatio = styledAttributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

    styledAttributes.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);

    // Get the padding of the border.
    int pl = getPaddingLeft();
    int pr = getPaddingRight();
    int pt = getPaddingTop();
    int pb = getPaddingBottom();

    // Get the size of the padding, as it has to be subtracted later.
    int hPadding = pl + pr;
    int vPadding = pt + pb;

    // Calculate the available size.
    double width = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
    double height = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

    // If a parent id is set, compute the upper bounds for width/height of this ImageView from that parent.
    if (this.parentId != View.NO_ID && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {

      ViewParent parent = getParent();

      // Only the nearest ancestor with a matching id is used; the loop stops there whether or not
      // it has layout params, or at the window's root, whose parent is no View.
      while (parent instanceof View) {

        View parentView = (View) parent;

        if (parentView.getId() == this.parentId) {

          ViewGroup.LayoutParams parentLayoutParams = parentView.getLayoutParams();

          if (parentLayoutParams != null) {

            double upperWidth = 0.0;
            double upperHeight = 0.0;

            // If height/width parameters are explicitly set, use those, as they might not have been laid out
            // yet.
            if (parentLayoutParams.width > 0) {
              upperWidth = parentLayoutParams.width;
            } else {
              upperWidth = parentView.getMeasuredWidth();
            }

            // For example, a 400 px parent, width ratio 0.5 and 20 px of padding give an upper
            // width of 180.
            upperWidth = upperWidth * this.widthRatio - hPadding;

            if (parentLayoutParams.height > 0) {
              upperHeight = parentLayoutParams.height;
            } else {
              upperHeight = parentView.getMeasuredHeight();
            }

            upperHeight = upperHeight * this.heightRatio - vPadding;

            // A bound of zero or less, such as from a parent not yet measured, leaves the size
            // unclamped.
            if (upperWidth > 0 && width > upperWidth) {
              width = upperWidth;
            }
            if (upperHeight > 0 && height > upperHeight) {
              height = upperHeight;
            }
          }
          break;
        }

        parent = parentView.getParent();
      }
    }

    Drawable drawable = getDrawable();

    if (drawable != null) {

      // Ensure we respect padding by adding it to computed sizes.
      if (this.adjustWidth && this.adjustHeight) {
        double intrinsicWidth = drawable.getIntrinsicWidth();
        double intrinsicHeight = drawable.getIntrinsicHeight();
        if (intrinsicWidth > 0 && intrinsicHeight > 0) {
          // The smaller scale fits both sides: a 200x100 drawable in 300x300 gives scale = min(1.5, 3)
          // = 1.5, so 300x150 plus padding.
          double scale = Math.min(Math.abs(width / intrinsicWidth), Math.abs(height / intrinsicHeight));
          // Adding 0.5 before the int cast rounds to the nearest pixel.
          int newWidth = (int) (intrinsicWidth * scale + 0.5) + hPadding;
          int newHeight = (int) (intrinsicHeight * scale + 0.5) + vPadding;
          super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY),
                          MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
        } else {
          // Drawables without an intrinsic size report -1, so default measuring is used.
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if (this.adjustWidth) {
        double intrinsicWidth = drawable.getIntrinsicWidth();
        if (intrinsicWidth > 0) {
          // Height follows width at the drawable's ratio: width 300 with a 200x100 drawable gives
          // 150. The width is the bounded one, not the spec's.
          int newHeight = (int) (0.5 + width * drawable.getIntrinsicHeight() / intrinsicWidth) + vPadding;
          super.onMeasure(MeasureSpec.makeMeasureSpec((int) (width + 0.5) + hPadding, MeasureSpec.EXACTLY),
                          MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if (this.adjustHeight) {
        double intrinsicHeight = drawable.getIntrinsicHeight();
        if (intrinsicHeight > 0) {
          int newWidth = (int) (0.5 + height * drawable.getIntrinsicWidth() / intrinsicHeight) + hPadding;
          super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY),
                          MeasureSpec.makeMeasureSpec((int) (height + 0.5) + vPadding, MeasureSpec.EXACTLY));
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    } else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
