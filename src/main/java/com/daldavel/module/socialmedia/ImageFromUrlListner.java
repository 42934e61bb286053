package com.daldavel.module.socialmedia;

import android.graphics.Bitmap;

public interface ImageFromUrlListner
{
	public void onImageFromUrl(String id, Bitmap bitmap);
}
