/*
 * Builds each row of the voice-effect list in code: an icon chosen by row position, the row's
 * label, and save and play buttons, all sized from MainActivity.heightInPixels. Each row also
 * derives a delay from MainActivity.recordTime (or timeBattery for row 8), which times both the
 * reset of its play button and MainActivity's saveFinished callback. The adapter tracks one
 * playing row: activeView and activePos hold that row's button and index, the play listener swaps
 * them when another row starts, and the resetPlay runnable on handler turns the button back after
 * the delay. Every playback start and stop goes through MainActivity.callPlaySound with a row
 * index.
 */
package com.zenbeza.voicechanger;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SimpleArrayAdapter extends ArrayAdapter<String> {
	/**
	 * Labels indexed by row position; getView reads values[position] both for the text and for the
	 * label passed when saving.
	 */
	private final Context context;   
    private final String[] values;   
    /**
     * Created with the constructing thread's looper, so resetPlay runs on that thread, where the
     * list's views are changed.
     */
    Handler handler = new Handler();
    /**
     * The play button currently showing pause, or null when no row is playing.
     */
    ImageView activeView = null;
    /**
     * Row index of the playing button; a pause tap sets it back to -1, but resetPlay leaves it
     * unchanged, so getView's restore check also tests activeView for null.
     */
    int activePos = -1;
    /**
     * Runs once the playing row's delay has passed: unless MainActivity.released is set, it turns
     * the stored button back to play, calls callPlaySound with the stored index and clears
     * activeView; with activeView already null it does nothing.
     */
    public final Runnable resetPlay = new Runnable() {
		
		@Override
		public void run() {
			if (!MainActivity.released) {
				if(activeView != null){
	                activeView.setTag("play");
	                activeView.setImageResource(R.drawable.play);
	                ((MainActivity) context).callPlaySound(activePos);
	                activeView = null;
			 }		        	
		        }
			}
    };
   
    /**
     * The rowlayout resource is only handed to ArrayAdapter; getView below never inflates it.
     */
    public SimpleArrayAdapter(Context context, String[] values) {   
        super(context, R.layout.rowlayout, values);   
        this.context = context;   
        this.values = values;   
    }   
    @SuppressLint({ "ViewHolder", "InflateParams" })
	@Override   
    public View getView(int position, View convertView, ViewGroup parent) {         	 
        // build the row layout of the listView in code
    	RelativeLayout rowView  = new RelativeLayout(context);
    	// The row's id is its position, while the children use fixed ids 201 to 205; the RIGHT_OF
    	// and LEFT_OF rules below resolve those fixed ids among siblings in this row.
    	rowView.setId(position);
    	rowView.setBackgroundResource(R.drawable.color2);
    	
    	// Every size derives from heightView, two fifteenths of the screen height, with integer
    	// division: with heightInPixels 1500, heightView is 200, margin 20, widthImage 160,
    	// marginTextView 5, TextSize 53, widthIcon 100 and marginIcon 13.
    	int heightView = MainActivity.heightInPixels*2/15;// height view 
    	int margin = heightView/10; // set margin from edge 
    	int widthImage = heightView*4/5; // width of the icon image 
    	int marginTextView = heightView/40; // set margin textview 
    	int TextSize = (heightView*8)/30; // size text 
    	int widthIcon = heightView/2;
    	int marginIcon = heightView/15;
    	
    	  // Left layout holding the icon
        final RelativeLayout leftLayout = new RelativeLayout(context); 
        leftLayout.setId(201);
        leftLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.color2));
        
        // Image icon
    	final ImageView iconImageView = new ImageView(context);   
    	iconImageView.setId(202);
    	
    	// title text view
    	final TextView textView = new TextView(context);   
    	textView.setId(203);
    	// COMPLEX_UNIT_PX makes TextSize a raw pixel value, matching the pixel-based sizes above.
    	textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextSize);
    	textView.setTextColor(context.getResources().getColor(R.color.grey));
    	textView.setTypeface(MainActivity.tf);
    	textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
    	   	    	
    	final ImageView saveImageView = new ImageView(context);
    	saveImageView.setId(204);
    	saveImageView.setImageResource(R.drawable.save);
 
    	
    	final ImageView playImageView = new ImageView(context); 
    	playImageView.setId(205);
    	playImageView.setImageResource(R.drawable.play);
    	playImageView.setTag("play");
    	// A rebuilt row of the playing effect keeps its pause button.
    	if (activeView != null && position == activePos) {
    		playImageView.setTag("pause");
    		playImageView.setImageResource(R.drawable.pause);
    		// Pointing activeView at the new button lets resetPlay and a later tap update the view
    		// on screen rather than the discarded one.
    		activeView = playImageView;
    	}
    	
        // Set layout for views
    	
        RelativeLayout.LayoutParams params_left = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.MATCH_PARENT);
        params_left.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        
    	RelativeLayout.LayoutParams params_icon = new RelativeLayout.LayoutParams(widthImage,widthImage);  
    	params_icon.setMargins(margin, margin, margin, margin);
    	params_icon.addRule(RelativeLayout.CENTER_IN_PARENT);   
	        
    	RelativeLayout.LayoutParams params_text = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    	params_text.setMargins(marginTextView, 0, 0, 0);
    	params_text.addRule(RelativeLayout.CENTER_VERTICAL);
    	params_text.addRule(RelativeLayout.RIGHT_OF, leftLayout.getId());

    	
	    RelativeLayout.LayoutParams params_save = new RelativeLayout.LayoutParams(widthIcon,widthIcon);  
	    params_save.setMargins(marginIcon, 0, marginIcon, 0);
	    params_save.addRule(RelativeLayout.CENTER_VERTICAL);
	    params_save.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);  	        
        
	    // Play sits to the left of save, which is pinned to the right edge, while textView starts
	    // just right of the icon column.
	    RelativeLayout.LayoutParams params_play = new RelativeLayout.LayoutParams(widthIcon,widthIcon);  
	    params_play.addRule(RelativeLayout.CENTER_VERTICAL);
	    params_play.addRule(RelativeLayout.LEFT_OF, saveImageView.getId());
        
        leftLayout.setLayoutParams(params_left);
        iconImageView.setLayoutParams(params_icon);        
        textView.setLayoutParams(params_text); 
        saveImageView.setLayoutParams(params_save);
        playImageView.setLayoutParams(params_play);
        
        leftLayout.addView(iconImageView);
        rowView.addView(leftLayout);
        rowView.addView(textView);
        rowView.addView(saveImageView);
        rowView.addView(playImageView);
        final String label = values[position];
    	// Delay in milliseconds, as passed to postDelayed, before this row's play button resets
    	// and before saveFinished runs; rows above 23 keep 0 and no icon, so their reset is posted
    	// with no delay.
    	long timePlayCancel = 0;
        // Example with recordTime 6000: row 1 gives 12000, row 2 gives 3600, row 4 gives 6003, row
        // 7 gives 6666 and row 21 gives 3333.
        if(position == 0){
	        	timePlayCancel = MainActivity.recordTime;
	        	iconImageView.setImageResource(R.drawable.normal);
	        }else 
	        if(position == 1){
	        	timePlayCancel = MainActivity.recordTime*2;
	        	iconImageView.setImageResource(R.drawable.drunk);
	        }else 
	        if(position == 2){
	        	timePlayCancel = (MainActivity.recordTime*3)/5;
	        	iconImageView.setImageResource(R.drawable.squirrel);
	        }else 
	        if(position == 3){
	        	timePlayCancel = MainActivity.recordTime;
	        	iconImageView.setImageResource(R.drawable.backwards);
	        }else
	        if(position == 4){
	        	timePlayCancel = MainActivity.recordTime + 3 ;
	        	iconImageView.setImageResource(R.drawable.cave);
	        }else
	        if(position == 5){
	        	timePlayCancel = MainActivity.recordTime;
	        	iconImageView.setImageResource(R.drawable.helium);
	        }else
	        if(position == 6){
	        	timePlayCancel = MainActivity.recordTime;
	        	iconImageView.setImageResource(R.drawable.hexafloride);
	        }else
	        if(position == 7){
	        	timePlayCancel = (MainActivity.recordTime*10)/9;
	        	iconImageView.setImageResource(R.drawable.robot);
	        }else 
	        if(position == 8){
	        	// Row 8 reads timeBattery from the activity instance instead of recordTime; the
	        	// cast to long drops any fraction.
	        	timePlayCancel = (long) ((MainActivity) context).timeBattery;
	        	iconImageView.setImageResource(R.drawable.lowbattery);
	        }else
	        if(position == 9){
	        	timePlayCancel = MainActivity.recordTime;
	        	iconImageView.setImageResource(R.drawable.telephone);
	        }else
	        if(position == 10){
	        	timePlayCancel = MainActivity.recordTime;
	        	iconImageView.setImageResource(R.drawable.alien);
	        }else
	        if(position == 11){
	        	timePlayCancel = MainActivity.recordTime*2;
	        	iconImageView.setImageResource(R.drawable.monster);
	        } else 
	        if(position == 12){
	        	timePlayCancel = (MainActivity.recordTime);
	        	iconImageView.setImageResource(R.drawable.kid);
	        }
	        else if(position == 13){
	        	timePlayCancel = MainActivity.recordTime;
	        	iconImageView.setImageResource(R.drawable.bathroom);
	        }
	        else if(position == 14){
	        	timePlayCancel = MainActivity.recordTime;
	        	iconImageView.setImageResource(R.drawable.oldradio);
	        }
	        else if(position == 15){
	        	timePlayCancel = (MainActivity.recordTime*3)/2;
	        	iconImageView.setImageResource(R.drawable.death);
	        }
	        else if(position == 16){
	        	timePlayCancel = (MainActivity.recordTime);
	        	iconImageView.setImageResource(R.drawable.smurf);
	        }
	        else if(position == 17){
	        	timePlayCancel = (MainActivity.recordTime);
	        	iconImageView.setImageResource(R.drawable.chorus);
	        }
	        else if(position == 18){
	        	timePlayCancel = MainActivity.recordTime;
	        	iconImageView.setImageResource(R.drawable.underwater);
	        }
	        else if(position == 19){
	        	timePlayCancel = MainActivity.recordTime/2;
	        	iconImageView.setImageResource(R.drawable.fast);
	        }
	        else if(position == 20){
	        	timePlayCancel = MainActivity.recordTime*2;
	        	iconImageView.setImageResource(R.drawable.wolf);
	        }
	        else if(position == 21){
	        	timePlayCancel = MainActivity.recordTime*5/9;
	        	iconImageView.setImageResource(R.drawable.bee);
	        }
	        else if(position == 22){
	        	timePlayCancel = MainActivity.recordTime;
	        	iconImageView.setImageResource(R.drawable.fan);
	        }
	        else if(position == 23){
	        	timePlayCancel = MainActivity.recordTime;
	        	iconImageView.setImageResource(R.drawable.space);
	        }
	
	        // Copied into a final so both touch listeners can capture it.
	        final long time = timePlayCancel;
	        saveImageView.setOnTouchListener(new View.OnTouchListener() {  
	 	        	
	        	@Override
	        	public boolean onTouch(View v, MotionEvent event) { 
	        		if(event.getAction() == MotionEvent.ACTION_DOWN){
	        				        			
	        		}else if(event.getAction() == MotionEvent.ACTION_UP){
	        	        // Once set, the saving flag is never cleared in this class, so further
	        	        // save taps are ignored until something else clears it. MainActivity's
	        	        // saveFinished is scheduled for this row's time.
	        	        if(!MainActivity.saving){
	        	        	MainActivity.saving = true;
	        	        	((MainActivity) context).saveDialog.show();
	        	        	// Save sound
		        			((MainActivity) context).callSaveSound(position+100, label);// save mean position+100
	        	        	((MainActivity) context).handler.postDelayed(((MainActivity) context).saveFinished, time);
	        	      }
	        		}
	        		      	   		
	        	    
	        	   // Returning true for ACTION_DOWN is what makes this view receive the later
	        	   // ACTION_UP, the only event that acts.
	        	   return true;
	        		}
	        	 });
	        
	        
	        playImageView.setOnTouchListener(new View.OnTouchListener() {  
	        	
	        	@Override
	        	public boolean onTouch(View v, MotionEvent event) { 
	        		if(event.getAction() == MotionEvent.ACTION_DOWN){
	        		        			
	        		}else if(event.getAction() == MotionEvent.ACTION_UP){
	        	        // Compares the tag by identity; this matches because every tag in this
	        	        // class is set from the same interned "play" and "pause" literals.
	        	        if(playImageView.getTag()=="play"){
	        	        	if(activeView != null){
	        	        		// Starting a different row first restores the old row's button,
	        	        		// sends callPlaySound for the old index and cancels its pending
	        	        		// resetPlay, so only the new row's reset stays queued.
	        	        		if(position != activePos) {
	        		                activeView.setTag("play");
	        		                activeView.setImageResource(R.drawable.play);
	        		                ((MainActivity) context).callPlaySound(activePos);
	        	        		handler.removeCallbacks(resetPlay);
	        	        		}
	        	        	 }		        	
	        	            //play sound
	        	        	playImageView.setTag("pause");
	        	        	playImageView.setImageResource(R.drawable.pause);	        	        	
	        	        	((MainActivity) context).callPlaySound(position);
	        	        	activeView = playImageView;
	        	        	activePos = position;	        	        	
	        	        	// Example: with recordTime 6000, a tap on row 1 queues resetPlay 12000
	        	        	// ms later.
	        	        	handler.postDelayed(resetPlay, time);
	        	         }else 
	        	         {
	        	        	 // Tapping pause sends the same callPlaySound(position) call used to
	        	        	 // start, then clears the active-row state and cancels the pending
	        	        	 // reset so it cannot flip a later row.
	        	        	 playImageView.setTag("play");
	        	        	 playImageView.setImageResource(R.drawable.play);	        	        	
	        	        	 ((MainActivity) context).callPlaySound(position);
	        	        	 activeView = null;
	        	        	 activePos = -1;
		        	         handler.removeCallbacks(resetPlay);
	        	         }
	        	        Log.i("play",position + "");	        	          	   		
	        	   }    	
	        	   return true;
	        		}
	        	 });
	        	 
	        // values[position] is the same string captured as label for the save call.
	        textView.setText(values[position]);   
    	
    	return rowView;   
    	}

}
