/*
 * Sizes an ImageView so its height follows the drawable's intrinsic aspect ratio at the offered
 * width, shrinking both sides when that height would exceed a limit. The limit is the display
 * height when the activity field is non-null, otherwise the height from the measure spec.
 */
package com.obvatia.customs;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private Activity activity;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int screenHeight;
		if(activity == null){
			screenHeight = MeasureSpec.getSize(heightMeasureSpec);
		}
		else {
			Display display = activity.getWindowManager().getDefaultDisplay();
			screenHeight = display.getHeight();
		}

		// Without a drawable there is no aspect ratio: measure as a plain ImageView.
		if (getDrawable() == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		int pictureWidth = MeasureSpec.getSize(widthMeasureSpec);
		int originalHeight = getDrawable().getIntrinsicHeight();
		int originalWidth = getDrawable().getIntrinsicWidth();
		// Integer math truncates; e.g. offered width 1000 with a 400x300 drawable gives height
		// 1000*300/400 = 750.
		int pictureFinalHeight = pictureWidth * originalHeight / originalWidth;
		int pictureFinalWidth = pictureWidth;

		// With a limit of 600 the 750 from above is too tall, so the width becomes 600*400/300 =
		// 800 and the height 600.
		if (pictureFinalHeight > screenHeight) {
			// too tall: scale the width down to the available height
			pictureFinalWidth = screenHeight * originalWidth / originalHeight;
			pictureFinalHeight = screenHeight;
		}
		this.setMeasuredDimension(pictureFinalWidth, pictureFinalHeight);
	}
}
