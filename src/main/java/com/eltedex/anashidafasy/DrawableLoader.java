/*
 * Holds the state shared with IconWorker for loading icons from a resource array: a request queue,
 * an image cache, a handler for results, and weak references to the context and the obtained
 * TypedArray. The weak references let both be reclaimed, and reloadArray obtains the array again
 * from resources when it has been.
 */
package com.eltedex.anashidafasy;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class DrawableLoader {
	/**
	 * Created on the constructing thread, so posted deliveries run on that thread's looper.
	 */
	final Handler handler = new Handler();
	final IconWorker worker = new IconWorker(this);
	final ImageCache cache;
	final ArrayList<LoadRequest> queue;
	WeakReference<Context> contextRef = null;
	WeakReference<TypedArray> iconsRef = null;
	private int iconsResId = 0;
	
	Thread thread = new Thread(worker);
	
	public final void recycleArray() {
		TypedArray icons = iconsRef != null ? iconsRef.get() : null;
		if (icons != null)
			icons.recycle();
	}
	
	public final void reloadArray(Resources res) {
		recycleArray();
		if (res != null)
			iconsRef = new WeakReference<TypedArray>( res.obtainTypedArray(iconsResId) );
	}
	
	DrawableLoader(ImageCache ic, Context ctx) {
		cache = ic;
		queue = new ArrayList<LoadRequest>();
				
		iconsResId = R.array.activity_000_icons;
		contextRef = new WeakReference<Context>(ctx);
		Resources res = ctx.getResources();
		if (res != null)
			iconsRef = new WeakReference<TypedArray>( res.obtainTypedArray(R.array.activity_000_icons) );
	}
}
