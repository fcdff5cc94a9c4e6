/*
 * Plays one recorded video chosen from a list of multimedia fields passed in the fragment
 * arguments. onCreateView reads the arguments, works out the video path, registers this object as
 * the surface callback and as every player listener, and gives the file to a new MediaPlayer. Once
 * the surface exists, surfaceCreated binds it and prepares the player synchronously. The prepared
 * callback then sizes the surface and starts playback. Completion, a failed prepare and the back
 * handler all pop this fragment off the back stack, so the player lives for one viewing.
 */
package com.valvotec.main;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.valvotec.util.Common;
import com.valvotec.util.Field;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * View video records
 */
public class PlayVideoFragment extends Common implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback {
	public static final String LOGTAG = "CUSTOM_VIDEO_PLAYER";
	public String current = null;
	String activity="";
	int videoWidth = 0;
	int videoHeight = 0;
	/**
	 * Set once the player reports it is prepared. surfaceCreated checks it so that a surface
	 * recreated after playback has begun does not call prepare a second time.
	 */
	boolean readyToPlay = false;
	View view = null;
	
	//video player components
	VideoView videoView;
	SurfaceView surfaceView;
	SurfaceHolder surfaceHolder;
	/**
	 * Created in onCreateView and released by onCompletion or onBackClick. After release it cannot
	 * be used until onCreateView builds a new one.
	 */
	MediaPlayer mediaPlayer;
	String SrcPath;
	String exttype = "";
	
	String listitem;
	String getValue;
	String index;
	Field obj;
	String action;
	String attname;
	String attvalue;
	String uuid;
	
	File destination;
	
	private ArrayList<Field> fields = new ArrayList<Field>();
	private ArrayList<Field> fieldsmultimedia = new ArrayList<Field>();
	ArrayList<String> VehicleUUID = new ArrayList<String>();
	Display currentDisplay;

	/**
	 * Inflates the fragment's view and prepares the media player for the selected video.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.playvideo, container, false);
		Bundle bundle = this.getArguments();
		listitem = bundle.getString("LISTITEM");
		exttype = bundle.getString("exttype");
		index =  bundle.getString("Index");
		fields = bundle.getParcelableArrayList("FIELDS-KEYS");
		fieldsmultimedia = bundle.getParcelableArrayList("FIELDS-KEYS-MULTI");
		// Index arrives as a decimal string and must parse and fall inside the multimedia list;
		// for example, "2" selects the third entry. Otherwise parseInt or get throws and the view
		// is never built.
		obj = fieldsmultimedia.get(Integer.parseInt(index));
		getValue = obj.type;
		attname = obj.name;
		attvalue = obj.val;
		uuid = bundle.getString("uuid");
		// A missing action argument makes toString throw here, so callers must always supply it.
		action = bundle.getString("action").toString();

		activity=bundle.getString("activity");
		// The stored value names an image, and every ".png" in it becomes ".mp4", so
		// "/rec/clip.png" plays "/rec/clip.mp4". A value without ".png" is used unchanged.
		SrcPath = attvalue.replace(".png", ".mp4");
		surfaceView = (SurfaceView) view.findViewById(R.id.SurfaceView);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnInfoListener(this);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnSeekCompleteListener(this);
		mediaPlayer.setOnVideoSizeChangedListener(this);
		String PlayPath=SrcPath;
		String PlayPath1="chmod o+r "+ SrcPath;
		try {
			//Make the file accessible for playing for all users
			Runtime.getRuntime().exec(PlayPath1);
		} catch (IOException e) {
			Log.e("SetPermissions", "Couldn't set permissions", e);
		}
		// A failure to open the file is only logged. The player then has no source, so the later
		// prepare fails and surfaceCreated closes the screen.
		try{
			FileInputStream fis = new FileInputStream(SrcPath);
			mediaPlayer.setDataSource(fis.getFD());
		}catch(Exception e){
			Log.v(LOGTAG, e.getMessage());
		}
		currentDisplay = getActivity().getWindowManager().getDefaultDisplay();
		return view;
	}
	
	/**
	 * This callback method is called when the drawing surface is created; the player is attached and prepared.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The display is bound on every surface creation, before the guard, so playback that was
		// already prepared renders onto the new surface.
		mediaPlayer.setDisplay(holder);
		if (readyToPlay) {
			return;
		}
		try {
			// prepare blocks until the player is ready. On success the player calls onPrepared,
			// which starts playback.
			mediaPlayer.prepare();
		} catch (Exception e) {
			getActivity().getSupportFragmentManager().popBackStack();
		}
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
	
	/**
	 * This callback method is called when the video playback is completed.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// Release frees the player before the fragment is popped, and this player cannot be
		// restarted afterwards.
		mp.release();
		getActivity().getSupportFragmentManager().popBackStack();
	}
	
	/**
	 * This callback method is called when an error occurs while audio and video is playing.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {

		if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
			Log.v(LOGTAG, "Media Error, Server Died " + extra);
		} else if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
			Log.v(LOGTAG, "Media Error, Error Unknown " + extra);
		}
		// Returning false tells MediaPlayer the error was not handled, which makes it call
		// onCompletion. Any playback error therefore also releases the player and leaves the
		// screen.
		return false;
	}
	
	/**
	 * This callback method is called to indicate an informational event occurred while playing the audio and video.
	 */
	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		if (what == MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING) {
			Log.v(LOGTAG, "Media Info, Media Info Bad Interleaving " + extra);
		} else if (what == MediaPlayer.MEDIA_INFO_NOT_SEEKABLE) {
			Log.v(LOGTAG, "Media Info, Media Info Not Seekable " + extra);
		} else if (what == MediaPlayer.MEDIA_INFO_UNKNOWN) {
			Log.v(LOGTAG, "Media Info, Media Info Unknown " + extra);
		} else if (what ==   MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING) {
			Log.v(LOGTAG, "MediaInfo, Media Info Video Track Lagging " + extra);
		} else if (what ==   MediaPlayer.MEDIA_INFO_METADATA_UPDATE) {
			Log.v(LOGTAG, "MediaInfo, Media Info Metadata Update " + extra);
		}
		return false;
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		readyToPlay = true;
		videoWidth = mp.getVideoWidth();
		videoHeight = mp.getVideoHeight();
		// The surface is sized to the video's pixel dimensions, so a 640x480 clip gets a 640x480
		// surface with no scaling to the display.
		surfaceView.setLayoutParams(new LinearLayout.LayoutParams(videoWidth,videoHeight));
		mp.start();
	}
	
	@Override
	public void onSeekComplete(MediaPlayer mp) {
	}
	
	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
	}
	
	public void onBackClick(View v)
	{
		// Goes back to the previous screen
		mediaPlayer.stop();
		// Stop runs before release so playback halts before the player's resources are freed and
		// the fragment is removed.
		mediaPlayer.release();
		getActivity().getSupportFragmentManager().popBackStack();
	}
}
