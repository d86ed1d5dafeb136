// Small working replacement for android-gif-drawable's pl.droidsonroids.gif.GifImageView (its native decoder cannot load here): shows a GIF as a still image.
package pl.droidsonroids.gif;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {

	public GifImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Decodes the resource (a raw GIF or a drawable image) with BitmapFactory: the first frame.
	 */
	@Override
	public void setImageResource(int resId) {
		setImageBitmap(BitmapFactory.decodeResource(getResources(), resId));
	}
}
