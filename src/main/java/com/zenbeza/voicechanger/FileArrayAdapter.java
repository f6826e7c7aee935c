package com.zenbeza.voicechanger;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Builds one row per recording file and drives playback on the shared MainActivity.mPlayer. Only
 * one row is active at a time, tracked by activeView, activePos, activeMeterView and activeMeter.
 */
public class FileArrayAdapter extends ArrayAdapter<String> {

	private final Context context;
	private final String[] values;
	
	/**
	 * This is the choice made in MoreListActivity, and waitForChoice reads it. 0 means no choice
	 * yet, and waitForChoice sets it back to 0 after acting.
	 */
	public static int state = 0;
	/**
	 * Full path of the file the chosen action applies to. MoreListActivity sets it, not getView;
	 * the local song in getView only shadows it.
	 */
	public static String song = "";
	
	private Handler handler = new Handler();
	
	ImageView activeView = null;
	TextView activeMeterView = null;
	String activeMeter;
	int activePos = -1;
	
	/**
	 * Every getView call overwrites this and reads it later in the same call. If reading the file
	 * fails, it is 0.
	 */
	int duration = 0;
	
	/**
	 * Countdown tick in milliseconds. countDown subtracts this from the shown time on each tick.
	 */
	int meterStep = 100;

	public FileArrayAdapter(Context context, String[] values) {
		super(context, R.layout.filerowlayout, values);
		this.context = context;
		this.values = values;
	}
	
	/**
	 * Formats milliseconds as mm:ss:mmm, padding the fields to two, two and three digits, so 5007
	 * gives "00:05:007". Hours are not shown. countDown parses this exact format back.
	 */
	public String CalculateText(int value)
	{
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// We set this calendar to the new value
		c.setTimeInMillis(value);
		// Then we read out the minute, second and millisecond values
		String m = c.get(Calendar.MINUTE) + "";
		String s = c.get(Calendar.SECOND) + "";
		String ms = c.get(Calendar.MILLISECOND) + "";
		
		if (m.length() == 1)
			m = "0" + m;
		if (s.length() == 1)
			s = "0" + s;
		if (ms.length() == 1)
			ms = "00" + ms;
		else if (ms.length() == 2)
			ms = "0" + ms;
		
		return m+":"+s+":"+ms;
	}
	
	private void shareSound() {
	    Intent share = new Intent(Intent.ACTION_SEND);
	    share.setType("audio/*");
	    File fileWithinMyDir = new File(song);
	    Uri uri = Uri.fromFile(fileWithinMyDir);
	    share.putExtra(Intent.EXTRA_STREAM, uri);
	    context.startActivity(Intent.createChooser(share, context.getResources().getString(R.string.share)));
	}
	
	private void shareWhatsapp() {
	    Intent share = new Intent(Intent.ACTION_SEND);
	    share.setType("audio/*");
	    // This targets a single app, so unlike shareSound no chooser is shown.
	    share.setPackage("com.whatsapp");
	    File fileWithinMyDir = new File(song);
	    Uri uri = Uri.fromFile(fileWithinMyDir);
	    share.putExtra(Intent.EXTRA_STREAM, uri);
	    context.startActivity(share);
	}
	
	private void deleteSound()
	{
		File file = new File(song);
		// The player and callbacks are touched only when the file was really removed. If the
		// delete fails, nothing changes.
		if (file.delete()) {
			if (MainActivity.mPlayer != null && MainActivity.mPlayer.isPlaying())
	        {
				MainActivity.mPlayer.stop();
				MainActivity.mPlayer.reset();
	        }
			// The end-of-playback and countdown callbacks stop before the list is rebuilt. The
			// cast below needs context to be a MainActivity.
			handler.removeCallbacks(endPlayback);
			handler.removeCallbacks(countDown);
		    ((MainActivity) context).openFileView();
		}
	}
	
	/**
	 * Builds a fresh row on every call instead of reusing convertView, and opens each file once
	 * just to read its length.
	 */
	@SuppressLint("ViewHolder") @Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		// Create Row View
		RelativeLayout rowView = new RelativeLayout(context);
		rowView.setId(position);
		rowView.setBackgroundResource(R.drawable.color2);
		
		// Declare sizes
		int rowHeight = MainActivity.heightInPixels / 8;
		// Sizes are integer pixels derived from an eighth of the screen height. With 1920 px the
		// row is 240, the icon 192 with 24 margins (filling the row), text 60, small text 48, and
		// buttons 120 with 16 margins.
		int picMargin = rowHeight / 10;
		int picSize = rowHeight * 4 / 5;
		int textMargin = rowHeight / 20;
		int textSize = rowHeight / 4;
		int smallTextSize = rowHeight / 5;
		int imageSize = rowHeight / 2;
		int imageMargin = rowHeight / 15;
		
		// Create view holders and layouts
		RelativeLayout leftLayout = new RelativeLayout(context);
		// Fixed ids let the RelativeLayout rules below (RIGHT_OF, ABOVE, BELOW, LEFT_OF) refer to
		// sibling views. They only need to be distinct within one row.
		leftLayout.setId(201);
		leftLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.color2));
		
		ImageView iconView = new ImageView(context);
		iconView.setId(202);
		
		RelativeLayout middleLayout = new RelativeLayout(context);
		middleLayout.setId(203);
		middleLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.color2));
		
		TextView labelView = new TextView(context);
		labelView.setId(204);
		labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		labelView.setTextColor(context.getResources().getColor(R.color.grey));
		labelView.setTypeface(MainActivity.tf);
		
		TextView timeView = new TextView(context);
		timeView.setId(205);
		timeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
		timeView.setTextColor(context.getResources().getColor(R.color.grey));
		timeView.setTypeface(MainActivity.tf);
		
		TextView meterView = new TextView(context);
		meterView.setId(206);
		meterView.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
		meterView.setTextColor(context.getResources().getColor(R.color.grey));
		meterView.setTypeface(MainActivity.tf);
		
		ImageView moreView = new ImageView(context);
		moreView.setId(207);
		moreView.setImageResource(R.drawable.more);
		
		ImageView playView = new ImageView(context);
		playView.setId(208);
		playView.setImageResource(R.drawable.play);
		// The tag holds the button state: "play" when idle and "pause" while this row is playing.
		playView.setTag("play");
		
		// Create and set layout parameters
		// Layouts
		RelativeLayout.LayoutParams leftLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				rowHeight
				);
		leftLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		RelativeLayout.LayoutParams iconViewParams = new RelativeLayout.LayoutParams(
				picSize,
				picSize
				);
		iconViewParams.setMargins(picMargin, picMargin, picMargin, picMargin);
		iconViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		RelativeLayout.LayoutParams middleLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				rowHeight
				);
		middleLayoutParams.setMargins(textMargin, 0, 0, 0);
		middleLayoutParams.addRule(RelativeLayout.RIGHT_OF, leftLayout.getId());
		
		// Labels
		RelativeLayout.LayoutParams labelViewParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT
				);
		labelViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		labelViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		RelativeLayout.LayoutParams timeViewParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT
				);
		timeViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		timeViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		timeViewParams.addRule(RelativeLayout.ABOVE, labelView.getId());
		
		RelativeLayout.LayoutParams meterViewParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT
				);
		meterViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		meterViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		meterViewParams.addRule(RelativeLayout.BELOW, labelView.getId());
		
		// Icons
		RelativeLayout.LayoutParams moreViewParams = new RelativeLayout.LayoutParams(
				imageSize,
				imageSize
				);
		moreViewParams.setMargins(imageMargin, 0 , imageMargin, 0);
		moreViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
		moreViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		
		RelativeLayout.LayoutParams playViewParams = new RelativeLayout.LayoutParams(
				imageSize,
				imageSize
				);
		playViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
		playViewParams.addRule(RelativeLayout.LEFT_OF, moreView.getId());
		
		// Set parameters
		// Logos
		leftLayout.setLayoutParams(leftLayoutParams);
		iconView.setLayoutParams(iconViewParams);
		
		// Labels
		middleLayout.setLayoutParams(middleLayoutParams);
		labelView.setLayoutParams(labelViewParams);
		timeView.setLayoutParams(timeViewParams);
		meterView.setLayoutParams(meterViewParams);
		
		// Icons
		moreView.setLayoutParams(moreViewParams);
		playView.setLayoutParams(playViewParams);
		
		// Add views to layouts
		leftLayout.addView(iconView);
		middleLayout.addView(labelView);
		middleLayout.addView(timeView);
		middleLayout.addView(meterView);
		
		// Add layout to the rowView 
		rowView.addView(leftLayout);
		rowView.addView(middleLayout);
		rowView.addView(moreView);
		rowView.addView(playView);
		
		// Get duration of sound
		String song = MainActivity.mRootPath + MainActivity.fileDirectory + values[position];
        
    	// A throwaway player reads the length. Any exception gives 0 and the row still
    	// builds.
		MediaPlayer mP = new MediaPlayer();
    	try {
	        mP.setDataSource(song);
	        mP.prepare();
	        duration = mP.getDuration();
    	} catch (Exception e) {
    		duration = 0;
    	}
		mP.release();
    	
		// Create click events to buttons
		playView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Acts on release only. Returning true keeps the gesture, so the UP event arrives.
				if(event.getAction() == MotionEvent.ACTION_UP) {
					if(playView.getTag() == "play")
					{
						MainActivity.savePlayed = true;
						
						// Reset the prev player
						if (activeView != null && position != activePos)
						{
							// Another row was playing. Restore its button and full-length meter,
							// and stop the shared player so it can be reused.
							activeView.setTag("play");
							activeView.setImageResource(R.drawable.play);
							activeMeterView.setText(activeMeter);
							if (MainActivity.mPlayer != null && MainActivity.mPlayer.isPlaying())
					        {
								MainActivity.mPlayer.stop();
								MainActivity.mPlayer.reset();
					        }
							handler.removeCallbacks(endPlayback);
							handler.removeCallbacks(countDown);
						}
						
						// Set the play button to pause and start playing
						playView.setImageResource(R.drawable.pause);
						playView.setTag("pause");
						
						// Save the values of the player
						activeView = playView;
						activePos = position;
						activeMeterView = meterView;
						// The full-length text is kept so it can be restored when playback ends or
						// is paused.
						activeMeter = meterView.getText().toString();
						
						// Start playing the sound
						handler.postDelayed(countDown, meterStep);
						
						// setDataSource needs the shared player in its idle state, and the
						// stop/reset calls in this class put it back there. endPlayback is scheduled
						// after the file's length to end playback.
						try {
					    	String song = MainActivity.mRootPath + MainActivity.fileDirectory + values[position];
					        MainActivity.mPlayer.setDataSource(song);
					        MainActivity.mPlayer.prepare();
					        MainActivity.mPlayer.start();
					        handler.postDelayed(endPlayback, MainActivity.mPlayer.getDuration());
				        } catch (Exception e) {
				        	// Nothing plays: the end of playback runs now, so the row goes back to
				        	// play and the player to idle.
				        	endPlayback.run();
				        }
					}
					else
					{
						// If the active player is this player then stop and restart the button/meter
						handler.removeCallbacks(endPlayback);
						handler.removeCallbacks(countDown);
						// Stops this row and returns its meter to the saved full length.
						activeView.setTag("play");
						activeView.setImageResource(R.drawable.play);
						activeView = null;
						activePos = -1;
						activeMeterView.setText(activeMeter);
						if (MainActivity.mPlayer != null && MainActivity.mPlayer.isPlaying())
				        {
							MainActivity.mPlayer.stop();
							MainActivity.mPlayer.reset();
				        }
					}
				}
				return true;
			}
		});
		
		moreView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP) {
					// Passes the full path to the options screen. waitForChoice then polls until a
					// choice is made there.
					final String song = MainActivity.mRootPath + MainActivity.fileDirectory + values[position];
					Intent intent = new Intent(context, MoreListActivity.class);
			    	intent.putExtra(MoreListActivity.RESULT_SONGNAME, song);
			    	context.startActivity(intent);
			    	handler.postDelayed(waitForChoice, 0);
				}
				return true;
			}
		});
		
		// Set title
		String s = values[position]; //file name
		// Only the text before the first dot is used, split on underscores. A single part becomes
		// the label. Otherwise at least eight parts are needed: name, year, month, day, hour,
		// minute, one unread part, and an integer icon index.
		String name = s.split("\\.")[0];
		String[] names = name.split("_"); //parts of file name
		
		// Set different labels and icons depending on the file name format
		if (names.length == 1) {
			labelView.setText(names[0]);
			meterView.setText(CalculateText(duration));
		} else
		{
			// Get name/date/image from sound file
			String recName = names[0]; //recording name
			String recYear = names[1]; //year
			String recMonth = names[2]; //month
			String recDay = names[3]; //day
			String recHour = names[4]; //hour
			String recMin = names[5]; //minute
			// Indexes 0 to 23 each select one drawable below. Any other value leaves the icon
			// empty.
			int recImage = Integer.parseInt(names[7]); //image
			
			// Hour and minute get a leading zero, so 9 becomes 09. Day and month are shown as
			// stored.
			if (recHour.length() == 1)
				recHour = "0" + recHour;
			
			if (recMin.length() == 1)
				recMin = "0" + recMin;
			
			// Build the time of recording
			String recTime = recHour+":"+recMin+" "+recDay+"/"+recMonth+"/"+recYear;
			
			// Calculate duration from miliseconds to minutes and seconds
			String recText = CalculateText(duration);
			
			// Set the data to our row view
			labelView.setText(recName);
			timeView.setText(recTime);
			meterView.setText(recText);
			
			// Set image icon
			if (recImage == 0)
				iconView.setImageResource(R.drawable.normal);
			else if (recImage == 1)
				iconView.setImageResource(R.drawable.drunk);
			else if (recImage == 2)
				iconView.setImageResource(R.drawable.squirrel);
			else if (recImage == 3)
				iconView.setImageResource(R.drawable.backwards);
			else if (recImage == 4)
				iconView.setImageResource(R.drawable.cave);
			else if (recImage == 5)
				iconView.setImageResource(R.drawable.helium);
			else if (recImage == 6)
				iconView.setImageResource(R.drawable.hexafloride);
			else if (recImage == 7)
				iconView.setImageResource(R.drawable.robot);
			else if (recImage == 8)
				iconView.setImageResource(R.drawable.lowbattery);
			else if (recImage == 9)
				iconView.setImageResource(R.drawable.telephone);
			else if (recImage == 10)
				iconView.setImageResource(R.drawable.alien);
			else if (recImage == 11)
				iconView.setImageResource(R.drawable.monster);
			else if (recImage == 12)
				iconView.setImageResource(R.drawable.kid);
			else if (recImage == 13)
				iconView.setImageResource(R.drawable.bathroom);
			else if (recImage == 14)
				iconView.setImageResource(R.drawable.oldradio);
			else if (recImage == 15)
				iconView.setImageResource(R.drawable.death);
			else if (recImage == 16)
				iconView.setImageResource(R.drawable.smurf);
			else if (recImage == 17)
				iconView.setImageResource(R.drawable.chorus);
			else if (recImage == 18)
				iconView.setImageResource(R.drawable.underwater);
			else if (recImage == 19)
				iconView.setImageResource(R.drawable.fast);
			else if (recImage == 20)
				iconView.setImageResource(R.drawable.wolf);
			else if (recImage == 21)
				iconView.setImageResource(R.drawable.bee);
			else if (recImage == 22)
				iconView.setImageResource(R.drawable.fan);
			else if (recImage == 23)
				iconView.setImageResource(R.drawable.space);			
		}
		// A rebuilt row of the playing file keeps its pause button and running meter.
		if (activeView != null && position == activePos) {
			playView.setImageResource(R.drawable.pause);
			playView.setTag("pause");
			meterView.setText(activeMeterView.getText());
			activeView = playView;
			activeMeterView = meterView;
		}
		return rowView;
	}
	
	/**
	 * Fires once playback has run for the file's length, then restores the active row and resets
	 * the player, also when playback has just completed by itself. Does nothing if no row is active.
	 */
	public final Runnable endPlayback = new Runnable()
    {
        public void run() 
        {
        	if (MainActivity.mPlayer != null && activeView != null)
	        {
	        	activeView.setTag("play");
				activeView.setImageResource(R.drawable.play);
				activeView = null;
				activeMeterView.setText(activeMeter);
				handler.removeCallbacks(countDown);
				if (MainActivity.mPlayer.isPlaying())
					MainActivity.mPlayer.stop();
				MainActivity.mPlayer.reset();
	        }
        }
    };
    
    /**
     * Counts the meter down by meterStep per tick by parsing its mm:ss:mmm text, so "00:05:007"
     * becomes "00:04:907". It reschedules itself until removed.
     */
    public final Runnable countDown = new Runnable()
    {
        public void run() 
        {
        	String text = activeMeterView.getText().toString();
        	String[] parts = text.split(":");
        	int time = Integer.parseInt(parts[0])*60*1000 + Integer.parseInt(parts[1])*1000 + Integer.parseInt(parts[2]);
        	time -= meterStep;
        	String recText = CalculateText(time);
        	activeMeterView.setText(recText);
        	handler.postDelayed(countDown, meterStep);
        }
    };
    
    /**
     * Polls every 20 ms until MoreListActivity sets state. Then it runs the chosen action once on
     * song and resets state to 0.
     */
    public final Runnable waitForChoice = new Runnable()
    {
        public void run() 
        {
        	if (state == 0)
        		handler.postDelayed(waitForChoice, 20);
        	else
        	{
        		handler.removeCallbacks(waitForChoice);
        					
        		// Without the share-to-app entry the options list is one shorter. So here 3 to 5
        		// mean ringtone, notification and alarm, while below they shift up by one. This
        		// must match the id mapping in MoreListActivity.
        		if (MainActivity.whatsappInstalled == false)
    			{
        			if (state == 1)
						deleteSound();
    				else if (state == 2)
    					shareSound();
    				else if (state == 3)
    				{
    					SoundManager sm = new SoundManager(context, song);
    					sm.SetSoundRingtone();
    				}
    				else if (state == 4)
    				{
    					SoundManager sm = new SoundManager(context, song);
    					sm.SetSoundNotification();
    				}
    				else
    				{
    					SoundManager sm = new SoundManager(context, song);
    					sm.SetSoundAlarm();
    				}
    			}
    			else
    			{
    				if (state == 1)
						deleteSound();
					else if (state == 2)
						shareSound();
					else if (state == 3)
						shareWhatsapp();
					else if (state == 4)
					{
						SoundManager sm = new SoundManager(context, song);
						sm.SetSoundRingtone();
					}
					else if (state == 5)
					{
						SoundManager sm = new SoundManager(context, song);
    					sm.SetSoundNotification();
					}
					else
					{
						SoundManager sm = new SoundManager(context, song);
    					sm.SetSoundAlarm();
					}
    			}
        		state = 0;
        	}
        }
    };
}
