/*
 * Shows the actions for a single recording whose full path arrives as an intent extra. The path is
 * copied into FileArrayAdapter.song before the list is built, so whatever waitForChoice runs
 * afterwards acts on that file. The list comes from two parallel resource arrays, with entry 2
 * left out when whatsappInstalled is false. A tap turns the list position into a state code, shows
 * a toast for the first item, and closes the activity.
 */
package com.zenbeza.voicechanger;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists actions for one recording. The choice goes back through FileArrayAdapter.state, which
 * waitForChoice in FileArrayAdapter polls.
 */
public class MoreListActivity extends ListActivity {

    private List<Item> itemList;
    public String[] itemtexts;
    private TypedArray itemimages;
    /**
     * The same key is used by the sender when it puts the path in the intent and here when reading
     * it back.
     */
    public static String RESULT_SONGNAME = "songname";
    private String songName = "";


    @SuppressLint("ShowToast")
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // The toast is created once up front but shown only from the click handler, which is why
        // the lint warning is suppressed.
        final Toast toast = Toast.makeText(this, getResources().getString(R.string.successful), Toast.LENGTH_SHORT);
        
        // It must run before setListAdapter, which installs the list's content view, because
        // window features cannot be requested after content exists.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        Intent intent = getIntent();
        songName = intent.getStringExtra(MoreListActivity.RESULT_SONGNAME);        
        FileArrayAdapter.song = songName;
                
        getWindow().getDecorView().setBackgroundResource(R.drawable.color1);
        
        populateItemList();
        final ArrayAdapter<Item> adapter = new ListArrayAdapter(this, itemList);
        setListAdapter(adapter);
        
        final ListView lv = getListView();
        lv.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) 
            {
            	// For an ArrayAdapter the id equals the position. Positions map to 1 delete, 2
            	// share, then ringtone, notification and alarm. When the share-to-app item is
            	// shown at position 2, it takes state 3 and the later ones move up by one,
            	// matching waitForChoice.
            	if (MainActivity.whatsappInstalled == false)
            	{
            		if (id == 0)
                		FileArrayAdapter.state = 1;
                	else if (id == 1)
                		FileArrayAdapter.state = 2;
                	else if (id == 2)
                		FileArrayAdapter.state = 3;
                	else if (id == 3)
                		FileArrayAdapter.state = 4;
                	else
                		FileArrayAdapter.state = 5;
            		
            		// Shown as soon as item 0 is chosen, before waitForChoice attempts the deletion.
            		if (id == 0)
                		toast.show();
            	}
            	else
            	{
            		if (id == 0)
                		FileArrayAdapter.state = 1;
                	else if (id == 1)
                		FileArrayAdapter.state = 2;
                	else if (id == 2)
                		FileArrayAdapter.state = 3;
                	else if (id == 3)
                		FileArrayAdapter.state = 4;
                	else if (id == 4)
                		FileArrayAdapter.state = 5;
                	else
                		FileArrayAdapter.state = 6;
            		
            		if (id == 0)
                		toast.show();
            	}
                   
                Log.i("songName", songName);
                Log.i("id", id + "");
                // After this returns, waitForChoice picks up the state on its next 20 ms poll.
                finish();
            }
        });
    }

    private void populateItemList() 
    {
        itemList = new ArrayList<Item>();

        // Texts and images are paired by index i, so the two resource arrays must stay in the same
        // order and length.
        itemtexts = getResources().getStringArray(R.array.item_texts);
        itemimages = getResources().obtainTypedArray(R.array.item_images);

        for (int i = 0; i < itemtexts.length; ++i) 
        {
        	// Skipping index 2 shifts every later entry back one position. For example, the fifth
        	// array entry then shows at position 3 and maps to state 4 instead of 5, which is why
        	// the click handler has two mappings.
        	if (i == 2 && MainActivity.whatsappInstalled == false)
        		continue;
        	
            itemList.add(new Item(itemtexts[i], itemimages.getDrawable(i)));
        }
        // The drawables were already taken out of the TypedArray, so recycling it here does not
        // affect the items.
        itemimages.recycle();
    }

    /**
     * Item is an inner, non-static class, so each instance needs an enclosing MoreListActivity and
     * keeps a reference to it.
     */
    public class Item 
    {
        private String name;

        private Drawable image;

        public Item(String name, Drawable image) 
        {
            this.name = name;
            this.image = image;
        }

        public String getName() 
        {
            return name;
        }

        public Drawable getImage() 
        {
            return image;
        }
    }
}
