/*
 * A VideoView subclass that adds only the two-argument constructor, which lets a layout file
 * inflate it with its XML attributes.
 */
package com.almevia;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class CustomVideoView extends VideoView {

	public CustomVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
