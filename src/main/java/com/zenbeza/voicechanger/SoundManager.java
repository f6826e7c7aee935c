/*
 * Registers a saved WAV file with the MediaStore and makes it the default ringtone, alarm or
 * notification sound. The constructor derives a display title from the file name. Each of the
 * three public setters asks MainActivity for write permission, checks the system write-settings
 * grant on Android 6.0 (M) and later, and then passes its RingtoneManager type to SetSoundFile.
 * SetSoundFile replaces any existing media row for the path and sets the new row as the default.
 */
package com.zenbeza.voicechanger;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;

@SuppressLint("InlinedApi")
public class SoundManager {
	
	Context context;
	String soundName;
	ContentResolver mCr;
	File newSoundFile;
	
	
	String soundFile;
	public SoundManager (Context context, String soundFile) {

		this.context = context;
		mCr= context.getContentResolver();
		this.soundFile = soundFile;
		
		// The title is the first four underscore-separated pieces of the path's last segment, so
		// "/dir/a_b_c_d_e.wav" gives "a_b_c_d"; a name with fewer than three underscores throws
		// ArrayIndexOutOfBoundsException.
		String splits[] = soundFile.split("/");
		soundName = splits[splits.length-1];
		splits = soundName.split("_");
		soundName = splits[0] + "_" + splits[1] + "_" + splits[2] + "_" + splits[3];
		
		newSoundFile = new File(soundFile);
	}
	
	
	public void SetSoundRingtone()
	{
			
		((MainActivity) context).requestPermissionWrite();
			
		// The setter goes on only if writePermission is true once requestPermissionWrite returns;
		// otherwise it does nothing.
		if(((MainActivity) context).writePermission) {
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			    // Without the write-settings grant it opens this package's system settings page
			    // and returns without setting anything, so the setter must be triggered again
			    // after granting.
			    if (!android.provider.Settings.System.canWrite(context)) {
			        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
			        intent.setData(Uri.parse("package:" + context.getPackageName()));
			        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        context.startActivity(intent);			        
			      } else {
			      SetSoundFile(RingtoneManager.TYPE_RINGTONE);
			      }
			} else
			{	
				SetSoundFile(RingtoneManager.TYPE_RINGTONE);
			}	
		}
	}
	
	/**
	 * Same flow as SetSoundRingtone, ending in SetSoundFile with TYPE_ALARM.
	 */
	public void SetSoundAlarm()
	{ 
		((MainActivity) context).requestPermissionWrite();
		if(((MainActivity) context).writePermission) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		    if (!android.provider.Settings.System.canWrite(context)) {
		        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
		        intent.setData(Uri.parse("package:" + context.getPackageName()));
		        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        context.startActivity(intent);
		      } else {
		      SetSoundFile(RingtoneManager.TYPE_ALARM);
		      }
		} else
		{	
			SetSoundFile(RingtoneManager.TYPE_ALARM);
		}	
		}
	}
	
	/**
	 * Same flow as SetSoundRingtone, ending in SetSoundFile with TYPE_NOTIFICATION.
	 */
	public void SetSoundNotification()
	{
		((MainActivity) context).requestPermissionWrite();
		
		if(((MainActivity) context).writePermission) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		    if (!android.provider.Settings.System.canWrite(context)) {		        
		        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
		        intent.setData(Uri.parse("package:" + context.getPackageName()));
		        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        context.startActivity(intent);
		      } else {
		      SetSoundFile(RingtoneManager.TYPE_NOTIFICATION);
		      }
		} else
		{	
			SetSoundFile(RingtoneManager.TYPE_NOTIFICATION);
		}	
		}
	}
	
	@SuppressLint("InlinedApi")
	public void SetSoundFile(int contentType) {
		
		ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, newSoundFile.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, soundName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/wav");
        values.put(MediaStore.MediaColumns.SIZE, newSoundFile.length());
        values.put(MediaStore.Audio.Media.ARTIST, context.getString(R.string.app_name));
        
        boolean ring = false;
        boolean notification = false;
        boolean alarm = false;
        boolean music = false;
        // Any type other than ringtone or notification is flagged as an alarm; IS_MUSIC is always
        // false.
        if (contentType == RingtoneManager.TYPE_RINGTONE)
        	ring = true;
        else if (contentType == RingtoneManager.TYPE_NOTIFICATION)
        	notification = true;
        else 
        	alarm = true;

        values.put(MediaStore.Audio.Media.IS_RINGTONE, ring);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, notification);   
        values.put(MediaStore.Audio.Media.IS_ALARM, alarm);   
        values.put(MediaStore.Audio.Media.IS_MUSIC, music);   
                    
        // getContentUriForPath picks the internal or external audio table from the file's path.
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(newSoundFile.getAbsolutePath());
        // remove any existing entry for this file
        mCr.delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[] { newSoundFile.getAbsolutePath() });
        
        
        // Because of the delete above, repeated setter calls leave a single row for this file
        // path; insert returns the new row's Uri.
        Uri newuri = mCr.insert(uri, values);

        // Any Throwable from setting the default ends the method quietly, with no toast and no
        // error shown.
        try {
            
                    RingtoneManager.setActualDefaultRingtoneUri(context, contentType, newuri);
                    
        } catch (Throwable t) {
        	return;
        }    
        
		// The success toast is shown only when the default-sound call above did not throw.
		Toast.makeText(context, context.getResources().getString(R.string.successful), Toast.LENGTH_SHORT).show();

	}
	
}
