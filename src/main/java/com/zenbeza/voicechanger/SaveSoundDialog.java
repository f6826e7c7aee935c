/*
 * Shows the recordsound_dialog layout in a plain Dialog with no title bar and a transparent window
 * background, so only the inflated layout is visible; show, dismiss and isShowing forward to that
 * dialog.
 */
package com.zenbeza.voicechanger;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.Window;

public class SaveSoundDialog {
	Context context;
	Dialog dialog;
	ViewGroup view;
	MainActivity activity;


	public SaveSoundDialog(Activity activity) {
		// The cast requires the caller to be a MainActivity; any other Activity throws
		// ClassCastException here.
		this.activity = (MainActivity) activity;
		context = activity.getApplicationContext();
		dialog= new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		view =  (ViewGroup) activity.getLayoutInflater().inflate(R.layout.recordsound_dialog, null);
		
		dialog.setContentView(view);
		
	}

	public void show() {
		// Back presses and outside taps cannot close it, so the caller must call dismiss.
		dialog.setCancelable(false);
		dialog.show();
	}
	
	
	public void dismiss() {
		dialog.dismiss();
	}


	public boolean isShowing() {
		return dialog.isShowing();
	}
	
	
}
