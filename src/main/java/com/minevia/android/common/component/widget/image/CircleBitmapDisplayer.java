package com.minevia.android.common.component.widget.image;

/**
 * Shows a loaded image cut to a circle; universal-image-loader's own circle displayer does the
 * drawing.
 */
public class CircleBitmapDisplayer extends com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer {
}
