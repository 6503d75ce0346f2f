package com.mivorio.dev396765.app378077;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the button click listener and the adapter's row-click and row-menu callbacks, so taps
 * on the controls, taps on a row and long-press menus all come back into this activity.
 */
public class Radio68994 extends MivorioActivity implements View.OnClickListener,
                AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener
{
	/**
	 * Answers false to the base activity's window-colour query; the colours of the controls in
	 * this screen are set here instead, through applyToolbarColors.
	 */
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	/**
	 * Cancels a running track-info load (allowing interruption) and drops the pending item and the
	 * audio service reference; the service itself was already unbound in onStop.
	 */
	@Override
	protected void onDestroy()
	{
		if ( mLoadTrackInfoTask != null )
		{
			mLoadTrackInfoTask.cancel( true );
			mLoadTrackInfoTask = null;
		}
		
		mPendingTrackInfoItem = null;
		
		mAudioService = null;
		
		// Stopping the blinker keeps its runnable from toggling the elapsed-time view after the
		// activity is gone.
		if ( mTitleBlinker != null )
		{
		    mTitleBlinker.stop();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Marks that this instance is being kept across a configuration change; the flag is cleared
	 * again on the next onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		mRetainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Inflates the radio controls, wires the control buttons and the list, restores dialog, title
	 * and refresh-action state from the bundle, and then either asks the playlist manager for a
	 * playlist or builds one directly from resource arrays.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		mBroadcastManager = LocalBroadcastManager.getInstance( Radio68994.this );
		
		setToolbarTitle( R.string.Radio68994_activity_title );

	    // The stub exists only until it has been inflated, so the null check makes this block a
	    // no-op if the view is already gone; with NO_ID as inflated id the inflated root keeps the
	    // id from its own layout.
	    ViewStub controls = (ViewStub)findViewById( R.id.music_controls );
	    if ( controls != null )
	    {
	    	controls.setLayoutResource( R.layout.radio_controls );
	    	controls.setInflatedId( View.NO_ID );
	    	if ( controls.inflate() == null )
	    	{
	    		controls.setVisibility( View.GONE );
	    	}
	    }
	
		// Each button is looked up only if not already held, and each gets this activity as click
		// listener, so all three are handled in onClick.
		if ( mPlayButton == null )
		{
			mPlayButton = (ImageButton)findViewById(  R.id.play );
		}
		if ( mPlayButton  != null )
		{
			mPlayButton.setOnClickListener( this );
		}
		if ( mPauseButton == null )
		{
			mPauseButton = (ImageButton)findViewById( R.id.pause );
		}
		if ( mPauseButton != null )
		{
			mPauseButton.setOnClickListener( this );
	    }
		if ( mStopButton == null )
		{
			mStopButton = (ImageButton)findViewById( R.id.stop );
		}
		if ( mStopButton != null )
		{
			mStopButton.setOnClickListener( this );
		}
	
	    // The list's own size does not depend on its contents, so setHasFixedSize lets item
	    // changes skip a full relayout of the RecyclerView.
	    mPlaylistRecyclerView = (RecyclerView)findViewById( R.id.recycler );
	    
	    mPlaylistRecyclerView.setHasFixedSize( true );
	    
	    mLayoutManager = new LinearLayoutManager( this );
	    mPlaylistRecyclerView.setLayoutManager( mLayoutManager );
	
	    // -1 marks the app name id as not yet resolved.
	    if ( mAppNameResId == -1 )
	    {
	        mAppNameResId = AppInfo.getAppNameResId( this );
	    }
	    
	    // Local copy of the restored dialog state; it also turns true when a track-info fetch was
	    // in flight, and it selects the maximum playlist age passed to loadPlaylist below.
	    boolean showingTrackInfo = false;
	    if ( savedInstanceState != null )
	    {
	    	// Every key read here must match the key written in onSaveInstanceState, or the value
	    	// silently comes back as its default.
	    	mShowingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
	    	showingTrackInfo = mShowingTrackInfo;
	    	mLastBad7Html = savedInstanceState.getString( "LastBad7Html" );
	    	// A non-null item means a track-info fetch was running at save time; keeping it lets
	    	// onPrepareDialog start the fetch again when the loading dialog is restored.
	    	mPendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable( "GettingTrackInfo" );
	    	if ( mPendingTrackInfoItem != null )
	    	{
	    		showingTrackInfo = true;
	    	}
	    	mTrackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
	    	mTrackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
	    	mTrackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
	    	mTrackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
	    	mTrackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
	    	mTrackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
	    	mTrackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
	    	
	    	// The restored title is shown at once, before the service reconnects and
	    	// refreshPlayerUi can supply fresh text.
	    	mStatusText = savedInstanceState.getString( "StatusText" );
	    	if ( mStatusText != null )
	    	{
	    		setTrackTitle( mStatusText );
	    	}
	    	
	    	// Carries over a refresh progress request made before the menu existed, so
	    	// onCreateOptionsMenu can start it once the refresh item is available.
	    	mStartProgressWhenMenuActionReady = 
	    	        savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
	    	mNeedRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
	    	mPlaylistIsExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
	    }
	    
		// -1 means no track to start automatically; a non-negative index is played when the
		// service connects or the list is refreshed, and is reset to -1 after that.
		Intent intent = getIntent();
		if ( intent != null )
		{
		    mAutoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
		    intent.getBooleanExtra( "fromNotification", false );
		}
		
	    mAutoPlayPending = false;
	    // If a manager from an earlier instance is still loading or expanding, no new request goes
	    // out; its result arrives through the broadcast receiver registered in onStart.
	    if ( !Radio68994_PlaylistManager.isLoadingOrExpanding( this ) ) 
	    {
		    // An expandable playlist is built by the playlist manager service; a non-expandable
		    // one is assembled right here from the four resource arrays.
		    mPlaylistIsExpandable = Playlist.isExpandable( this, 
		            R.array.Radio68994_track_types, 
		            R.array.Radio68994_track_files );
		    if ( mPlaylistIsExpandable )
		    {
		        mNeedRefreshAction = true;
	            // Asks the manager for the saved playlist with a maximum age of 86,400,000 ms (24
	            // hours), or 0 when a track-info dialog was open or its fetch was pending.
	            loadPlaylist( mShowingTrackInfo || showingTrackInfo ? 0L : 86400000L );
		    }
		    else
		    {
		        // Same path and id as expandPlaylist gives its builder, with repeat off and the
		        // shuffle mode taken from the stored preference.
		        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
		        builder.path = "Radio68994/radio_playlist_378077_396765_68994";
		        // fromResources returns a builder of its own; the source, modes and id are set on
		        // that returned builder, not on the first one.
		        Playlist.PlaylistBuilder resourceBuilder = builder.fromResources( this, 
		                    R.array.Radio68994_track_files, R.array.Radio68994_track_titles, 
		                    R.array.Radio68994_track_descriptions, R.array.Radio68994_track_types );
		        resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		        resourceBuilder.shuffleMode = getPlaylistMode();
		        resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
		        // The class name serves as playlist id, the same value expandPlaylist uses, so
		        // both ways of building give the same id.
		        resourceBuilder.id = getClass().getName();
		        mPlaylist = resourceBuilder.build();
	            // Attaches or updates the adapter at once, since no manager broadcast will follow
	            // on this path.
	            refreshList();
		    }
	    }
	    else
	    {
            // On a fresh start while the manager is busy, the expandable flag and refresh-action
            // need are recomputed; after a restore they already came from the bundle.
            if ( savedInstanceState == null )
            {
                mPlaylistIsExpandable = Playlist.isExpandable( this, 
                        R.array.Radio68994_track_types, 
                        R.array.Radio68994_track_files );
                mNeedRefreshAction = mPlaylistIsExpandable;
            }
            // While expansion is under way the refresh item shows progress, or is marked to do so
            // once the menu is built.
            if ( Radio68994_PlaylistManager.isExpanding( this ) )
            {
                updateRefreshAction();
            }
	    }
		
		// Hardware volume keys change the music stream while this screen is in front.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );
		
        LinearLayout contentAdLayout = (LinearLayout)findViewById( R.id.contentAdLayout );
        AdHelper.loadBanner( this, contentAdLayout );
	
        Display display = ((WindowManager)getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();
        if ( display != null )
        {
        	mRotation = display.getRotation();
        }

		// -1 means no text colour is given, so applyToolbarColors takes it from the toolbar theme.
		applyToolbarColors( -1 );
	}

	/**
	 * Binds the audio and cache services and registers the three receivers; the null and flag
	 * checks stop a repeated start from binding or registering twice, and onStop undoes each step.
	 */
	@Override
	protected void onStart()
	{
	    super.onStart();
	    
	    mPlayerType = PodcastPreferences.getPlayerType( this );
		// mServiceBinding covers the gap between bindService and onServiceConnected, so a second
		// start in that gap doesn't bind again.
		if ( !mServiceBound && !mServiceBinding )
		{
	        mServiceBinding = true;
			// BIND_AUTO_CREATE creates the service if it isn't running; the START action and
			// player type 3 travel on the binding intent.
			Intent playIntent = new Intent( 
		                "com.mivorio.dev396765.app378077.audio.action.START", null, this, AudioService.class );
			playIntent.putExtra( "com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3 );
	        bindService( playIntent, mAudioConnection, Context.BIND_AUTO_CREATE );
		}
		if (!mCacheBound)
		{
	        Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
	        // mCacheBound takes bindService's return value, so a bind that fails leaves it false
	        // and onStop won't try to unbind.
	        mCacheBound = bindService(cacheIntent, mCacheConnection, Context.BIND_AUTO_CREATE);
		}
		
        if ( mAudioReceiver == null )
        {
            // Local broadcasts only; the filter lists the five service actions that
            // AudioServiceReceiver tests for.
            IntentFilter filter = new IntentFilter( "com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED" );
            filter.addAction( "com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.mivorio.dev396765.app378077.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            
            mAudioReceiver = new AudioServiceReceiver();
            if ( mAudioReceiver != null )
            {
                mBroadcastManager.registerReceiver( mAudioReceiver, filter );
            }
        }
        if ( mRingtoneReceiver == null )
        {
            // Result actions of SetRingtoneService, handled by SetRingtoneReceiver.
            IntentFilter rfilter = new IntentFilter( "com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET" );
            rfilter.addAction( "com.mivorio.dev396765.app378077.SetRingtoneService.ERROR" );
            rfilter.addCategory( Intent.CATEGORY_DEFAULT );

            mRingtoneReceiver = new SetRingtoneReceiver();
            if ( mRingtoneReceiver != null )
            {
                mBroadcastManager.registerReceiver( mRingtoneReceiver, rfilter );
            }
        }
        if ( mPlaylistReceiver == null )
        {
            // Result actions of the playlist manager, handled by PlaylistManagerReceiver.
            IntentFilter pfilter = new IntentFilter( "com.mivorio.dev396765.app378077.Radio68994.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            pfilter.addAction( "com.mivorio.dev396765.app378077.Radio68994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            pfilter.addAction( "com.mivorio.dev396765.app378077.Radio68994.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            pfilter.addAction( "com.mivorio.dev396765.app378077.Radio68994.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            pfilter.addAction( "com.mivorio.dev396765.app378077.Radio68994.PlaylistManager.broadcast.ERROR" );
            pfilter.addCategory( Intent.CATEGORY_DEFAULT );

            mPlaylistReceiver = new PlaylistManagerReceiver();
            if ( mPlaylistReceiver != null )
            {
                mBroadcastManager.registerReceiver( mPlaylistReceiver, pfilter );
            }
        }
        
        // Returns without effect if the service hasn't connected yet; onServiceConnected calls it
        // again once the binding completes.
        refreshPlayerUi();
	}
	
	/**
	 * Cache reconciliation task started each time the cache service connects and cancelled in
	 * onStop.
	 */
	private CacheSyncTask mCacheTask;
	
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
	 * the cache task, unbinds both services, unregisters the receivers and drops view references
	 * and the progress loop.
	 */
	@Override
	protected void onStop()
	{
	    super.onStop();
	    
	    if ( mPlaylistIsExpandable && !Radio68994_PlaylistManager.isSavingOrExpanding( this ) )
	    {
	        savePlaylist();
	    }
	    
	    if ( mCacheTask != null )
	    {
	        mCacheTask.cancel( true );
	        mCacheTask = null;
	    }
	
	    // Unbinds even while a bind is still pending, because bindService has already registered
	    // the connection at that point.
	    if ( mServiceBound || mServiceBinding )
	    {
			unbindService( mAudioConnection );
	        mServiceBound = false;
	        mServiceBinding = false;
	    }
	    if (mCacheBound)
	    {
			unbindService(mCacheConnection);
			mCacheBound = false;
	    }
	    
        // Each receiver is unregistered and nulled, so the null checks in onStart register a fresh
        // one on the next start.
        if ( mAudioReceiver != null )
        {
            mBroadcastManager.unregisterReceiver( mAudioReceiver );
            mAudioReceiver = null;
        }
        if ( mRingtoneReceiver != null )
        {
            mBroadcastManager.unregisterReceiver( mRingtoneReceiver );
            mRingtoneReceiver = null;
        }
        if ( mPlaylistReceiver != null )
        {
            mBroadcastManager.unregisterReceiver( mPlaylistReceiver );
            mPlaylistReceiver = null;
        }
	
	    // Nulling mTrackTitle makes the next refreshPlayerUi write the service's now-playing text
	    // again after a restart.
	    mTrackTitle = null;
	    mSeekBar = null;
	    if ( mCurrentTime != null )
	    {
	        // progressUpdater reposts itself every second while playing; removing it here ends
	        // that loop while the screen is stopped.
	        mCurrentTime.removeCallbacks( progressUpdater );
	    }
	    stopRefreshAnimation();
	}
	
	/**
	 * Receives the colours picked for the toolbar; a vibrant colour of -1 leaves the controls
	 * background as it is, and a heading colour of -1 makes applyToolbarColors fall back to the
	 * theme.
	 */
	@Override
	protected void onToolbarSwatchReady( int vibrantColor, int headingTextColor )
	{
		if ( vibrantColor != -1 )
		{
	        mToolbarSwatch = vibrantColor;
	
	        LinearLayout musicControlsContainer = (LinearLayout)findViewById(  R.id.music_controls );
	        if ( musicControlsContainer != null )
	        {
	        	musicControlsContainer.setBackgroundColor( mToolbarSwatch );
	        }
		}
		
		applyToolbarColors( headingTextColor );
	}
	
	/**
	 * On return to this screen an expandable playlist is refreshed by the manager's stored status:
	 * EXPANDED starts a new expansion and SAVED a load with a 24-hour maximum age, while any other
	 * status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if ( mPlaylistIsExpandable )
		{
			AdHelper.reset();
			
			PlaylistStatus status = Radio68994_PlaylistManager.getStoredStatus( this );
			if ( status == PlaylistStatus.EXPANDED )
			{
			    expandPlaylist();
			}
			else if ( status == PlaylistStatus.SAVED )
			{
                loadPlaylist( 86400000L );
			}
		}
	}
	
	/**
	 * Writes the keys that onCreate reads back; the pending item is written only when non-null, so
	 * its absence on restore means no fetch was in flight.
	 */
	@Override
	public void onSaveInstanceState( Bundle outState )
	{
	    super.onSaveInstanceState( outState );
	
	    if ( mPendingTrackInfoItem != null )
	    {
	    	outState.putParcelable( "GettingTrackInfo", mPendingTrackInfoItem );
	    }
	    
	    outState.putString( "LastBad7Html", mLastBad7Html );
	    
	    outState.putBoolean( "ShowingTrackInfo", mShowingTrackInfo );
	    // The scroll offset is read from the live dialog view so the description reopens at the
	    // same place after recreation.
	    if ( mShowingTrackInfo && mTrackInfoDialogView != null )
	    {
	    	View scrollView = mTrackInfoDialogView.findViewById( R.id.scrollview );
	    	if ( scrollView != null )
	    	{
	    		mTrackInfoScrollY = scrollView.getScrollY();
	    		outState.putInt( "TrackInfoScrollY", mTrackInfoScrollY );
	    	}
	    }
	    outState.putString( "TrackInfoTitle", mTrackInfoTitle );
	    outState.putString( "TrackInfoAlbum", mTrackInfoAlbum );
	    outState.putString( "TrackInfoArtist", mTrackInfoArtist );
	    outState.putString( "TrackInfoYear", mTrackInfoYear );
	    outState.putString( "TrackInfoShoutcast", mTrackInfoShoutcast );
	    outState.putString( "TrackInfoDescription", mTrackInfoDescription );
	
	    outState.putBoolean( "StartProgressWhenActionReady", mStartProgressWhenMenuActionReady );
	    outState.putBoolean( "NeedRefreshAction", mNeedRefreshAction );
	    outState.putBoolean( "PlaylistIsExpandable", mPlaylistIsExpandable );
	    
	    outState.putString( "StatusText", mStatusText );
	}
	
	@Override
	protected void onResume()
	{
	    super.onResume();
	}

	/**
	 * Inflates the menu, drops the share and refresh items when this screen doesn't offer them,
	 * and keeps the refresh item so its action view can be expanded as a progress indicator.
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate( R.menu.radio_list_options_menu, menu );

        if ( mShareMenuEnabled )
        {
            MenuItem item;
            item = menu.findItem( R.id.share );
            if ( item != null )
            {
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if ( item != null )
                {
                	item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                	item.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else
        {
            menu.removeItem( R.id.share );
        }
        
        if ( mNeedRefreshAction )
        {
            mRefreshMenuItem = menu.findItem( R.id.refresh );
            // A refresh that asked for progress before the menu existed gets it now that the item
            // is available.
            if ( mStartProgressWhenMenuActionReady )
            {
                updateRefreshAction();
            }
        }
	    else
	    {
	        // With no refresh action, the held item is cleared so updateRefreshAction falls back
	        // to its deferred path.
	        mRefreshMenuItem = null;
	        menu.removeItem( R.id.refresh );
	    }
	    
	    return super.onCreateOptionsMenu( inflater, menu, true );
	}
	
	/**
	 * List scroll position and playback state go to preferences on every pause, and refreshList
	 * restores the scroll from them.
	 */
	@Override
	protected void onPause()
	{
	    super.onPause();
	
	    savePlaybackState();
	    mRetainingInstance = false;
	}
	
	/**
	 * Reloads the banner into the content ad layout when the base activity signals a delayed ad
	 * load.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
	    
        LinearLayout contentAdLayout = (LinearLayout)findViewById( R.id.contentAdLayout );
        AdHelper.loadBanner( this, contentAdLayout );
	}
	
    /**
     * Looks up the elapsed-time view on first use and ignores the call if the layout has no such
     * view.
     */
    private void setCurrentTimeText( String text )
    {
        if ( mCurrentTime == null )
        {
            mCurrentTime = (TextView)findViewById( R.id.time_current );
        }
        if ( mCurrentTime != null )
        {
            mCurrentTime.setText( text );
        }
    }
	
	/**
	 * Moves the playlist's current index, checks the adapter has an item at that index, hands the
	 * playlist to the service and starts it with a play intent carrying the index. If the service
	 * isn't bound it binds with the same intent; otherwise the UI is refreshed at once. With no
	 * service reference no intent is sent, though the index has already moved.
	 */
	private void playTrack( int trackIndex )
	{
		if ( mPlaylist != null )
		{
			mPlaylist.setCurrentIndex( trackIndex );
		}
	
		AudioListAdapter adapter = (AudioListAdapter)mPlaylistRecyclerView.getAdapter();
    	AudioItem item = (adapter == null) ? null : (AudioItem)adapter.getItem( trackIndex );
		if ( item == null )
		{
			// An index past the adapter's items, or no adapter yet, ends the call before anything
			// is sent to the service.
			return;
		}
		
	    if ( mAudioService != null )
	    {
	        mAudioService.setPlaylist( mPlaylist );
	        mAudioService.playerType = 3;

	        mAudioService.setAutoPlay( false );
	        Intent playIntent = new Intent( mAudioService.getPlayAction(), null, this, mAudioService.getClass() );
	        playIntent.putExtra( "com.mivorio.dev396765.app378077.extra.TRACK_INDEX", trackIndex );
	        startService( playIntent );
		    // Nulling the cached title view makes the next refreshPlayerUi write the new track's
		    // now-playing text.
		    mTrackTitle = null;
	
	        if ( !mServiceBound )
	        {
	            mServiceBinding = true;
	            bindService( playIntent, mAudioConnection, Context.BIND_AUTO_CREATE );
	        }
			else
			{
			    refreshPlayerUi();
			}
	    }
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
	    super.onRestoreInstanceState( savedInstanceState );
	}

    /**
     * Expands the refresh item's action view as a progress indicator; if the menu isn't built yet,
     * the flag set here tells onCreateOptionsMenu to do it later.
     */
    private void updateRefreshAction()
	{
	    boolean needPostDelay = true;
	    if ( mRefreshMenuItem != null )
	    {
	        android.support.v4.view.MenuItemCompat.expandActionView( mRefreshMenuItem );
	        
	        needPostDelay = false;
	    }
	    
	    mStartProgressWhenMenuActionReady = needPostDelay;
	}
	
	/**
	 * Collapses the progress view and clears the deferred flag, so a menu built later doesn't
	 * start the progress again.
	 */
	private void stopRefreshAnimation()
	{
	    if ( mRefreshMenuItem != null )
	    {
	        android.support.v4.view.MenuItemCompat.collapseActionView( mRefreshMenuItem );
	    }
	    
	    mStartProgressWhenMenuActionReady = false;
	}
	
	/**
	 * Acts only when the service is playing this activity's playlist. A position of -1 means
	 * unknown and shows 0:00; while playing, any earlier progressUpdater post is removed before a
	 * new one is queued for one second later, so only one polling loop runs.
	 */
	private void refreshPlayerUi()
	{
		if ( mAudioService != null && isPlayingThisPlaylist() )
		{
			if ( mAudioService.hasTrack() )
			{
				if ( mTrackTitle == null )
				{
					setTrackTitle( mAudioService.getNowPlayingText() );
				}
				
				int seekPosition = mAudioService.getPosition();
				String seekTime = (seekPosition != -1) ? TimeFormatter.format(seekPosition) : "0:00";
			    setCurrentTimeText( seekTime );

			    if ( mAudioService.isPlaying() && mCurrentTime != null )
			    {
			        mCurrentTime.removeCallbacks( progressUpdater );
			        mCurrentTime.postDelayed( progressUpdater, 1000 );
			    }
			}
			else
			{
			    setCurrentTimeText( "0:00" );
			}

			updatePlayPauseButtons( mAudioService.isPlaying() );
		}
	}

	/**
	 * Puts the playlist in the manager's static slot before starting the SAVE action, so the
	 * service finds it when it handles the intent.
	 */
	private void savePlaylist()
	{
        Intent savePlaylistIntent = new Intent( 
                "com.mivorio.dev396765.app378077.Radio68994.PlaylistManager.action.SAVE", null, Radio68994.this, 
                Radio68994_PlaylistManager.class );
        savePlaylistIntent.putExtra( "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68994_playlist.json" );
        Radio68994_PlaylistManager.setLoadedPlaylist( mPlaylist );
        startService( savePlaylistIntent );
	}
 
	/**
	 * Dispatches the track context menu; each handled group returns true, and a group whose
	 * permission flag is off breaks out to the final return true without doing anything.
	 */
	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
	    int index = item.getItemId();
	    if ( index == -1 )
	    {
	        return super.onContextItemSelected( item );
	    }
	    
		// The group id selects the action and the item id carries the playlist position, as set up
		// in onCreateTrackMenu. An item id of -1 carries no position and goes straight to
		// the superclass.
		switch ( item.getGroupId() )
		{
			// Set as ringtone, notification sound or alarm sound
			case 1:
			case 2:
			case 3:
			{
                // Each sound type has its own allow flag; a disallowed type ends the case without
                // any action.
                if ( item.getGroupId() == 1 )
                {
                    if ( !mRingtoneAllowed )
                    {
                        break;
                    }
                }
			    else if ( item.getGroupId() == 2 )
			    {
	                if ( !mNotificationAllowed )
	                {
	                    break;
	                }
			    }
			    else
			    {
	                if ( !mAlarmAllowed )
	                {
	                    break;
	                }
			    }
			    
			    // Setting a sound needs write access to system settings first (checked from API
			    // 23), then storage permission; the settings step resumes through
			    // onActivityResult.
			    if ( !canWriteSettings() )
			    {
			        requestSettingsPermissionThenSet( item.getGroupId(), index );
			        return true;
			    }
				
			    requestStoragePermissionThenSet( item.getGroupId(), index );
			    return true;
			}
				
			// Share
			case 4:
			{
			    if ( !mShareAllowed )
			    {
			        break;
			    }
			    
			    // Share builds its text from the item; when buildListeningToText yields nothing, a
			    // generic text with the app name is used instead.
			    Intent intent = null;
				if ( mPlaylist != null )
				{
				    AudioItem trackItem = mPlaylist.getItem( index );
				    if ( trackItem != null )
				    {
				        String itemTextToShare = buildListeningToText( trackItem );
				        
				        if ( "".equals( itemTextToShare ) )
				        {
				            itemTextToShare = 
				                    getString( R.string.listening_to, AppInfo.getAppName( this, mAppNameResId ) );
				        }
				        
					    intent = new Intent( Intent.ACTION_SEND );
					    intent.setType( "text/plain" );
					    intent.putExtra( Intent.EXTRA_TEXT, itemTextToShare );
				    }
				    else
				    {
				        Toast.makeText( 
				                this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
				    }
				}
				else
				{
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}
				if ( intent != null )
				{
					startActivity( intent );
				}
				
				return true;
			}
			
			// Track info
			case 6:
			{
				if ( mPlaylist != null )
				{
					// The item is stored before the loading dialog is shown, because
					// onPrepareDialog reads mPendingTrackInfoItem to choose and start the fetch.
					AudioItem trackItem = mPlaylist.getItem( index );
					if ( trackItem != null )
					{
					    trackItem.type.isLiveStream();
					    mPendingTrackInfoItem = trackItem;
					    showDialog( TRACK_INFO_LOADING_DIALOG );
					}
				}
				return true;
			}
			
			// Download and play
			case 11:
			{
				if ( mPlaylist != null )
				{
				    AudioItem trackItem = mPlaylist.getItem( index );
				    // Live streams and items that can't be downloaded are skipped, so no download
				    // is queued for them.
				    if ( trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream() )
				    {
		                // A fresh request code for each PendingIntent keeps them apart; with an
		                // equal code and an equivalent intent, getService with flags 0 would
		                // return the existing PendingIntent with its old extras.
		                final int callbackRequestCode = IdGenerator.next();
		                final Playlist playlist = mPlaylist;
		                final String requestedItemTitle = trackItem.title;
		                // The autoplay intent carries all the service needs to play once the
		                // download ends without this activity: track index, player type, playlist
		                // id, manager action prefix, title and a PendingIntent that loads the
		                // saved playlist.
		                Intent autoplayIntent = new Intent( 
	                        "com.mivorio.dev396765.app378077.audio.action.PLAY", null, Radio68994.this, AudioService.class );
		                autoplayIntent.putExtra( "com.mivorio.dev396765.app378077.extra.TRACK_INDEX", index );
		                autoplayIntent.putExtra( "com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3 );
		                if ( playlist != null )
		                {
		                    autoplayIntent.putExtra( "com.mivorio.dev396765.app378077.extra.PLAYLIST_ID", playlist.id );
		                }
		                autoplayIntent.putExtra( 
	                        "com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX", 
	                        Radio68994_PlaylistManager.getActionBase() );
		                
		                if ( requestedItemTitle != null && !requestedItemTitle.isEmpty() )
		                {
		                    autoplayIntent.putExtra( "com.mivorio.dev396765.app378077.extra.TITLE", requestedItemTitle );
		                }
		                
		                Intent loadPlaylistIntent = Radio68994_PlaylistManager.createLoadIntent(
		                        Radio68994.this, "Radio68994_playlist.json" );
		                autoplayIntent.putExtra( "com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT", 
		                        PendingIntent.getService( 
		                                Radio68994.this, IdGenerator.next(), loadPlaylistIntent, 0 ) );
		                
		                PendingIntent autoPlayIntent = PendingIntent.getService( 
	                        Radio68994.this, callbackRequestCode, autoplayIntent, 0 );
		                if ( autoPlayIntent == null )
		                {
		                    Toast.makeText( Radio68994.this, 
	                            R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
		                    return true;
		                }
		                
		                // With the cache service bound the download is requested directly;
		                // otherwise the same request goes out as a DOWNLOAD intent that starts the
		                // cache service.
		                if ( mAudioCacheService != null )
		                {
		                    mAudioCacheService.download( 
	                            trackItem.uri, false, true, autoPlayIntent );
		                }
		                else
		                {
			                Intent downloadIntent = new Intent( 
			                        "com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", 
		                            null, getApplicationContext(), AudioCacheService.class );
			                downloadIntent.putExtra( 
			                        "com.mivorio.dev396765.app378077.extra.FROM_URI", trackItem.uri );
			                downloadIntent.putExtra( 
			                        "com.mivorio.dev396765.app378077.extra.AUTOPLAY", true );
			                downloadIntent.putExtra( 
			                        "com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT", autoPlayIntent );
			                startService( downloadIntent );
		                }
	                    
					    getEventName();
					    getActivityTitleForAnalytics();
					    Analytics.trackEvent( "Radio", 
	                        "Play", "Radio68994" );
				    }
				}
				return true;
			}

			// Download
			case 12:
			{
				if ( mPlaylist != null )
				{
		    		// Queues a download without autoplay, under the same downloadable and non-live
		    		// checks as download-and-play.
		    		AudioItem trackItem = mPlaylist.getItem( index );
		    		if ( trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream() )
		    		{
		    			if ( mAudioCacheService != null )
		    			{
		                    mAudioCacheService.queueDownload( trackItem.uri );
		    			}
		    			else
		    			{
			                Intent downloadIntent = new Intent( 
			    					"com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", 
			    					null, getApplicationContext(), AudioCacheService.class );
			                downloadIntent.putExtra( "com.mivorio.dev396765.app378077.extra.FROM_URI", trackItem.uri );
			                downloadIntent.putExtra( "com.mivorio.dev396765.app378077.extra.AUTOPLAY", false );
			                startService( downloadIntent );
		    			}
		    		}
				}
		        
		        return true;
		    }
			
			// Cancel download
			case 13:
			{
				// Cancelling needs the bound cache service; without it the selection does nothing.
				if ( mPlaylist != null && mAudioCacheService != null )
				{
		    		AudioItem trackItem = mPlaylist.getItem( index );
		    		if ( trackItem != null )
		    		{
	                    mAudioCacheService.cancelDownload( trackItem.uri );
		    		}
				}
		        
		        return true;
		    }
			
			// Play
			case 14:
			case 15:
			{
				// Both play groups start the selected row through playTrack.
				playTrack( index );
				
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent( "Radio", 
						"Play", "Radio68994" );
				
				return true;
			}
		
			// Pause
			case 16:
			{
				// Pauses only when the service holds this playlist and the row is its current
				// track, so pausing from another row has no effect.
				if ( mAudioService != null && mPlaylist != null &&
						mPlaylist.isSamePlaylist( mAudioService.getPlaylist() ) &&
						mPlaylist.isCurrentIndex( index ) )
				{
					mAudioService.playerType = 3;
					mAudioService.setAutoPlay( false );
					
					Intent pauseIntent = new Intent( mAudioService.getPauseAction(), 
							null, Radio68994.this, mAudioService.getClass() );
					startService( pauseIntent );
				}
		
				return true;
			}
		    
			// Stop
			case 17:
			{
				if ( mAudioService != null && mPlaylist != null &&
						mPlaylist.isSamePlaylist( mAudioService.getPlaylist() ) &&
						mPlaylist.isCurrentIndex( index ) )
				{
					mAudioService.playerType = 3;
					mAudioService.setAutoPlay( false );
					
					Intent stopIntent = new Intent( mAudioService.getStopAction(), 
							null, Radio68994.this, mAudioService.getClass() );
					startService( stopIntent );
				}
		
				return true;
			}
		
			// Reset playback position
			case 18:
			{
				// Resets the stored position to 0. For the service's current track the player is
				// released first and the cache record reset when possible; for any other row only
				// the cache record changes, which needs the cache service. The list is redrawn
				// only when something was reset.
				boolean restart = false;
				if ( mAudioService != null && mPlaylist != null )
				{
					boolean isServiceTrack = mPlaylist.isSamePlaylist( mAudioService.getPlaylist() ) &&
							mPlaylist.isCurrentIndex( index );
					
					if ( isServiceTrack )
		    		{
		    			mAudioService.playerType = 3;
		    			mAudioService.setAutoPlay( false );
		    			mAudioService.releasePlayer();
						
						if ( mAudioCacheService != null )
						{
			                mAudioCacheService.setProgress( mPlaylist.getUri( index ), 0 );
						}
						restart = true;
		    		}
		    		else
		    		{
		    			if ( mAudioCacheService != null )
		    			{
		    			    mAudioCacheService.setProgress( mPlaylist.getUri( index ), 0 );
							restart = true;
		    			}
		    		}
		        	
		        	if ( restart )
		        	{
						RecyclerView.Adapter adapter = mPlaylistRecyclerView.getAdapter();
						if ( adapter != null )
						{
							adapter.notifyDataSetChanged();
						}
		        	}
				}
		
				return true;
			}
		
			// Delete cached file
			case 19:
			{
				if ( mPlaylist != null )
				{
		    		AudioItem trackItem = mPlaylist.getItem( index );
		    		if ( trackItem != null )
		    		{
		    			if ( mAudioCacheService != null )
		    			{
		                    mAudioCacheService.deleteCached( trackItem.uri );
		    			}
		    			else
		    			{
			                Intent deleteIntent = new Intent( 
			    					"com.mivorio.dev396765.app378077.AudioCache.action.DELETE", 
			    					null, getApplicationContext(), AudioCacheService.class );
			                deleteIntent.putExtra( "com.mivorio.dev396765.app378077.extra.FROM_URI", trackItem.uri );
			                startService( deleteIntent );
		    			}
		    		}
				}
		        
		        return true;
		    }
		
			// These groups and any unknown group are passed to the superclass.
			case 5:
			case 7:
			case 8:
			case 9:
			case 10:
			default:
				return super.onContextItemSelected( item );
		}
		
		return true;
	}

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream and, for a ringtone, a phone radio; each failure shows a toast and stops. The work
     * itself goes to SetRingtoneService with the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setAsSound( int index, int type )
    {
        String state = Environment.getExternalStorageState();
        if ( !Environment.MEDIA_MOUNTED.equals( state ) )
        {
            Toast.makeText( this, getString( 
                    R.string.unable_to_set_no_external_storage, getSoundTypeName( type ) ), 
                    Toast.LENGTH_LONG ).show();
            return;
        }
        
        if ( mPlaylist == null )
        {
            Toast.makeText( this,  
                    R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            return;
        }
        
        AudioItem trackItem = mPlaylist.isValidIndex( index ) ? mPlaylist.getItem( index ) : null;
        if ( trackItem == null )
        {
            Toast.makeText( this, 
                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
            return;
        }
        if ( trackItem.type.isLiveStream() )
        {
            Toast.makeText( this, 
                    getString( R.string.unable_to_set_live_stream, getSoundTypeName( type ) ), 
                    Toast.LENGTH_LONG ).show();
            return;
        }
        if ( !hasPhone() && type == RingtoneManager.TYPE_RINGTONE )
        {
            Toast.makeText( this, 
                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
            return;
        }
        
        Intent ringtoneIntent = new Intent( this, SetRingtoneService.class );
        ringtoneIntent.putExtra( "com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM", trackItem );
        ringtoneIntent.putExtra( "com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder );
        ringtoneIntent.putExtra( "com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE", type );
        startService( ringtoneIntent );
    }
	
    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as none,
     * which setAsSound and onCreateTrackMenu use to rule out ringtones.
     */
    private boolean hasPhone()
    {
        TelephonyManager telephonyManager = 
                (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );
        return (telephonyManager == null || 
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) ? true : false;
    }

	/**
	 * Managed-dialog id of the progress dialog shown while track info loads.
	 */
	private static final int TRACK_INFO_LOADING_DIALOG = 3;
    /**
     * Dialog section texts; onPrepareDialog shows a section only when its string is non-empty, and
     * onSaveInstanceState keeps them across recreation.
     */
    String mTrackInfoShoutcast;
    String mTrackInfoDescription;
	
    String mTrackInfoTitle;
	String mTrackInfoAlbum;
	String mTrackInfoArtist;
	String mTrackInfoYear;
	
	/**
	 * Track whose info is being fetched; set when the menu item is chosen and cleared when the
	 * result arrives, the load fails to start or the dialog is cancelled.
	 */
	AudioItem mPendingTrackInfoItem;
	
	/**
	 * True while the info dialog is open; its OK button and cancel listener set it back to false.
	 */
	boolean mShowingTrackInfo;
	int mTrackInfoScrollY;
	
	/**
	 * URI of the last stream whose info request reported an error; volatile, so a write from the
	 * info task's callback is seen by other threads.
	 */
	volatile String mLastBad7Html;
	
	/**
	 * True for a non-null URI that differs from the recorded one; e.g. with A recorded, A gives
	 * false and B gives true, and with nothing recorded every non-null URI gives true.
	 */
	private boolean isNewBadHtml( String htmlSource )
	{
		return ( htmlSource != null && !htmlSource.equals( mLastBad7Html ) );
	}
	
    /**
     * Clears the task and pending item, then, posted through handler onto the thread that created
     * the activity, removes the loading dialog, builds the header from the stream metadata and
     * shows the info dialog.
     */
    private void showTrackInfo( AudioItem audioItem, final TrackMetadata2 trackInfo )
    {
        mLoadTrackInfoTask = null;
        mPendingTrackInfoItem = null;
        if ( handler != null )
        {
        	final AudioItem finalAudioItem = audioItem;
            
            handler.post( new Runnable()
        	{
        		@Override
        		public void run()
        		{
        			removeDialog( TRACK_INFO_LOADING_DIALOG );
        			String headerText;
                    String headerTitle;
                    // The shared empty-info instance is compared by identity and means no
                    // metadata: the header is just the item title and the stream section stays
                    // empty, so onPrepareDialog hides it.
                    if ( trackInfo != null && trackInfo != TrackMetadata2.getEmptyStreamInfo() )
                    {
                        String lineBreak = System.getProperty( "line.separator" );
                        
                        // When the stream reports a song title, it follows the item title after a
                        // blank line.
                        headerTitle = ( trackInfo.getSongTitle().length() > 0 ) ?
                                    finalAudioItem.title + lineBreak + lineBreak 
                                    + trackInfo.getSongTitle() : finalAudioItem.title;
                        // Joins five lines: online or offline by a nonzero status, current and
                        // unique listeners, peak listeners, maximum listeners and bitrate.
                        headerText = 
                                getString( trackInfo.status != 0
                                    ? R.string.metadata_status_online : R.string.metadata_status_offline ) +
                            lineBreak +                             
                            getString( 
                                R.string.metadata_current_listeners, 
                                trackInfo.currentListeners, trackInfo.uniqueListeners ) +                            
                            lineBreak + 
                            getString( 
                                R.string.metadata_peak_listeners, 
                                trackInfo.peakListeners ) + 
                            lineBreak + 
                            getString( 
                                R.string.metadata_max_listeners, 
                                trackInfo.maxListeners ) + 
                            lineBreak + 
                            getString( 
                                R.string.metadata_bitrate, 
                                trackInfo.bitrate );
                    }
                    else
                    {
                        headerTitle = finalAudioItem.title;
                        headerText = "";
                    }
                    
        			mTrackInfoTitle = headerTitle;
        			mTrackInfoShoutcast = headerText;
        			// Streams have no artist, album or year, so those sections are emptied and
        			// hidden.
        			mTrackInfoArtist = "";
        			mTrackInfoAlbum = "";
        			mTrackInfoYear = "";
        			mTrackInfoDescription = finalAudioItem.description;
        			
        			// A new dialog opens at the top instead of at a scroll offset left from an
        			// earlier track.
        			mTrackInfoScrollY = 0;
        			mShowingTrackInfo = true;
                    showDialog( TRACK_INFO_DIALOG );
                    
                    // The analytics label depends on whether the URI differs from the last one
                    // that failed.
                    Analytics.trackEvent( "Radio", "Show Track Info", 
                    		( isNewBadHtml( finalAudioItem.uri ) ? "Valid 7.html" : "Invalid 7.html" ) );
        		}
        	} );
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, so callers pass only the three sound types.
     */
    private String getSoundTypeName( int type )
    {
        int stringId = R.string.ringtone;
        switch ( type )
        {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
                
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
                
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
                
            default:
                throw new IllegalArgumentException( "Invalid type: " + type );
        }
        return getString( stringId );
    }

    /**
     * Handles toolbar items; processed stays false for unknown items, for the shuffle items and
     * for repeat items without a playlist, so those also go to the superclass.
     */
    @Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
	    boolean processed = false;
	    switch ( item.getItemId() )
		{
            case R.id.goto_current_track:
                Toast.makeText( Radio68994.this, 
                        R.string.no_current_track, Toast.LENGTH_LONG ).show();
                processed = true;
                break;
		    
			case R.id.refresh:
			{
                // Saves scroll position and playback state before expanding, since the resulting
                // list refresh restores the scroll from them.
                savePlaybackState();
			    expandPlaylist();
                
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent( "Radio", "Refresh", "Radio68994" );
                Analytics.trackEvent( "Radio", "Refresh", null );
                processed = true;
				break;
			}
			
			case R.id.stop:
	        {
	            if ( mAudioService != null )
	            {
	                Intent stopIntent = new Intent( mAudioService.getStopAction(), 
	                        null, Radio68994.this, mAudioService.getClass() );
	                startService( stopIntent );
	            }
	            processed = true;
	        	break;
	        }
		
			case R.id.shuffle_mode_on:
			{
			    setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, null );
	        	break;
			}
		
			case R.id.shuffle_mode_off:
			{
			    setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, null );
	        	break;
			}
			
			case R.id.repeat_mode_single:
	        {
	            if ( mPlaylist != null )
	            {
	                setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                    processed = true;
	            }	
	        	
	        	break;
	        }
            
            case R.id.repeat_mode_off:
            {
                if ( mPlaylist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                    processed = true;
                }	
                
                break;
            }
            
            case R.id.repeat_mode_all:
            {
                if ( mPlaylist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                    processed = true;
                }	
                
                break;
            }
            
            // Prefers the service's now-playing text, ignoring the 'no track' placeholder, and
            // appends the URI of a remote current item; e.g. title T with remote URI U gives the
            // listening text for T, a space, then U. Without a service track it uses the
            // playlist's current item.
            case R.id.share:
            {
                String itemTextToShare = "";
                if ( mAudioService != null && mAudioService.hasTrack() )
                {
                    String trackTitle = mAudioService.getNowPlayingText();
                    if ( trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals( getString( R.string.no_track ) ) )
                    {
                        itemTextToShare = getString( R.string.listening_to, trackTitle );
                    }

                    AudioItem currentItem = mAudioService.getCurrentItem();
                    if ( currentItem != null && currentItem.isRemote() )
                    {
                        if ( itemTextToShare.length() > 0 )
                        {
                            itemTextToShare += " ";
                        }
                        itemTextToShare += currentItem.uri;
                    }
                }
                else
                {
                    if ( mPlaylist != null && mPlaylist.getCurrentIndex() != -1 )
                    {
                        itemTextToShare = buildListeningToText( mPlaylist.getCurrentItem() );
                    }
                }
                
                if ( "".equals( itemTextToShare ) )
                {
                    itemTextToShare = 
                            getString( R.string.listening_to, AppInfo.getAppName( this, mAppNameResId ) );
                }
                
                Intent i = new Intent( Intent.ACTION_SEND );
                i.setType( "text/plain" );
                i.putExtra( Intent.EXTRA_TEXT, itemTextToShare );
                startActivity( i );
                processed = true;
                break;
            }
            
		
			default:
				break;
		}
	    
	    if ( !processed )
	    {
	        return super.onOptionsItemSelected( item );
	    }
	    
	    return true;
	}
	
	/**
	 * Overrides the hint with nothing and does not pass it to the superclass.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Managed-dialog id of the track-info dialog.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	/**
	 * Creates the two managed dialogs; the info dialog's view is kept in mTrackInfoDialogView so
	 * onPrepareDialog can fill it and onSaveInstanceState can read its scroll.
	 */
	@Override
	protected Dialog onCreateDialog( int id )
	{
		switch ( id )
		{
		case TRACK_INFO_DIALOG:
		{
			mTrackInfoDialogView = LayoutInflater.from( Radio68994.this ).inflate(
					R.layout.audio_track_info, null );
			return new AlertDialog.Builder( this)
			.setTitle( R.string.track_info_dialog_title )
			.setView( mTrackInfoDialogView )
	        .setPositiveButton(R.string.ok_button,  new DialogInterface.OnClickListener() 
	        {
	            @Override
	            public void onClick( DialogInterface dialog, int which )
	            {
	            	// Clearing the flag on OK and on cancel keeps a closed dialog from being
	            	// reopened after recreation.
	            	mShowingTrackInfo = false;
	            }
	        } )
            .setOnCancelListener( new DialogInterface.OnCancelListener() 
            {
                @Override
                public void onCancel( DialogInterface dialog )
                {
                    mShowingTrackInfo = false;
                }
            } )
			.create();
		}
		
		case TRACK_INFO_LOADING_DIALOG:
		{
			ProgressDialog loadingDialog = new ProgressDialog( this );
			loadingDialog.setMessage( getString( R.string.getting_track_info ) );
			loadingDialog.setIndeterminate( true );
			// Cancelling the progress dialog cancels the running task, forgets the pending item
			// and removes the dialog so it is created fresh next time.
			loadingDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() 
					{
				        @Override
				        public void onCancel( DialogInterface dialog )
				        {
					        if ( mLoadTrackInfoTask != null )
					        {
					        	mLoadTrackInfoTask.cancel( true );
					        	mLoadTrackInfoTask = null;
					            mPendingTrackInfoItem = null;
					        	removeDialog( TRACK_INFO_LOADING_DIALOG );
					        }
				        }
					} );
			
			return loadingDialog;
		}
		
		default:
			return super.onCreateDialog( id );
		}
	}
	
	/**
	 * Fills the info dialog from the mTrackInfo fields, or, for the loading dialog, starts the
	 * fetch fitting the pending item: stream info for a live stream, asset metadata for a bundled
	 * file, remote metadata otherwise.
	 */
	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		super.onPrepareDialog( id, dialog );
		
		switch ( id )
		{
		case TRACK_INFO_DIALOG:
		{
	    	if ( mShowingTrackInfo )
	    	{
	    		if ( mTrackInfoDialogView != null )
	    		{
	    			TextView titleView = 
	    					(TextView)mTrackInfoDialogView.findViewById( R.id.title_text );
	    			if ( titleView != null )
	    			{
	    				// An empty or missing title shows the 'no title' string instead.
	    				String trackTitle = (mTrackInfoTitle != null && mTrackInfoTitle.length() > 0) 
	    						? mTrackInfoTitle : getString( R.string.track_has_no_title );
	    				titleView.setText( trackTitle );
	    			}
	    			
	                // Each section's heading, divider line and text are shown together or hidden
	                // together, depending on whether its text is empty.
	                View heading = mTrackInfoDialogView.findViewById( R.id.artist_heading );
	                View line = mTrackInfoDialogView.findViewById( R.id.artist_line );
	                TextView artistView = 
	                        (TextView)mTrackInfoDialogView.findViewById( R.id.artist_text );
	                if ( mTrackInfoArtist != null && mTrackInfoArtist.length() > 0 )
	                {
	                    if ( heading != null )
	                    {
	                        heading.setVisibility( View.VISIBLE );
	                    }
	                    if ( line != null )
	                    {
	                        line.setVisibility( View.VISIBLE );
	                    }
	                    if ( artistView != null )
	                    {
	                        artistView.setText( mTrackInfoArtist );
	                        artistView.setVisibility( View.VISIBLE );
	                    }
	                }
	                else
	                {
	                    if ( heading != null )
	                    {
	                        heading.setVisibility( View.GONE );
	                    }
	                    if ( line != null )
	                    {
	                        line.setVisibility( View.GONE );
	                    }
	                    if ( artistView != null )
	                    {
	                        artistView.setVisibility( View.GONE );
	                    }
	                }
	                
                    heading = mTrackInfoDialogView.findViewById( R.id.album_heading );
                    line = mTrackInfoDialogView.findViewById( R.id.album_line );
                    TextView albumView = 
                            (TextView)mTrackInfoDialogView.findViewById( R.id.album_text );
                    if ( mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0 )
                    {
                        if ( heading != null )
                        {
                            heading.setVisibility( View.VISIBLE );
                        }
                        if ( line != null )
                        {
                            line.setVisibility( View.VISIBLE );
                        }
                        if ( albumView != null )
                        {
                            albumView.setText( mTrackInfoAlbum );
                            albumView.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if ( heading != null )
                        {
                            heading.setVisibility( View.GONE );
                        }
                        if ( line != null )
                        {
                            line.setVisibility( View.GONE );
                        }
                        if ( albumView != null )
                        {
                            albumView.setVisibility( View.GONE );
                        }
                    }
                    
                    heading = mTrackInfoDialogView.findViewById( R.id.year_heading );
                    line = mTrackInfoDialogView.findViewById( R.id.year_line );
                    TextView yearView = 
                            (TextView)mTrackInfoDialogView.findViewById( R.id.year_text );
                    if ( mTrackInfoYear != null && mTrackInfoYear.length() > 0 )
                    {
                        if ( heading != null )
                        {
                            heading.setVisibility( View.VISIBLE );
                        }
                        if ( line != null )
                        {
                            line.setVisibility( View.VISIBLE );
                        }
                        if ( yearView != null )
                        {
                            yearView.setText( mTrackInfoYear );
                            yearView.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if ( heading != null )
                        {
                            heading.setVisibility( View.GONE );
                        }
                        if ( line != null )
                        {
                            line.setVisibility( View.GONE );
                        }
                        if ( yearView != null )
                        {
                            yearView.setVisibility( View.GONE );
                        }
                    }
                    
                    heading = mTrackInfoDialogView.findViewById( R.id.shoutcast_heading );
                    line = mTrackInfoDialogView.findViewById( R.id.shoutcast_line );
                    TextView shoutcastView = 
                            (TextView)mTrackInfoDialogView.findViewById( R.id.shoutcast_text );
                    if ( mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0 )
                    {
                        if ( heading != null )
                        {
                            heading.setVisibility( View.VISIBLE );
                        }
                        if ( line != null )
                        {
                            line.setVisibility( View.VISIBLE );
                        }
                        if ( shoutcastView != null )
                        {
                            shoutcastView.setText( mTrackInfoShoutcast );
                            shoutcastView.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if ( heading != null )
                        {
                            heading.setVisibility( View.GONE );
                        }
                        if ( line != null )
                        {
                            line.setVisibility( View.GONE );
                        }
                        if ( shoutcastView != null )
                        {
                            shoutcastView.setVisibility( View.GONE );
                        }
                    }
                    
                    heading = mTrackInfoDialogView.findViewById( R.id.description_heading );
                    line = mTrackInfoDialogView.findViewById( R.id.description_line );
                    TextView descriptionView = 
                            (TextView)mTrackInfoDialogView.findViewById( R.id.description_text );
                    if ( mTrackInfoDescription != null && mTrackInfoDescription.length() > 0 )
                    {
                        if ( heading != null )
                        {
                            heading.setVisibility( View.VISIBLE );
                        }
                        if ( line != null )
                        {
                            line.setVisibility( View.VISIBLE );
                        }
                        if ( descriptionView != null )
                        {
                            descriptionView.setText( mTrackInfoDescription );
                            descriptionView.setVisibility( View.VISIBLE );
                            
                            ScrollView scrollView = (ScrollView)mTrackInfoDialogView.findViewById( R.id.scrollview );
                            if ( scrollView != null )
                            {
                                final ScrollView finalScrollView = scrollView;
                                // The scroll is posted so it runs after the new description is
                                // laid out; scrolling before layout would be clamped to the old
                                // content height.
                                scrollView.post( new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        finalScrollView.scrollTo( 0, mTrackInfoScrollY );
                                    }
                                } );
                            }
                        }
                    }
                    else
                    {
                        if ( heading != null )
                        {
                            heading.setVisibility( View.GONE );
                        }
                        if ( line != null )
                        {
                            line.setVisibility( View.GONE );
                        }
                        if ( descriptionView != null )
                        {
                            descriptionView.setVisibility( View.GONE );
                        }
                    }
	    		}
	    	}
	    	break;
		}
		
	    case TRACK_INFO_LOADING_DIALOG:
	    {
	        // The pending item set by the menu or restored from the bundle decides which fetch to
	        // start.
	        AudioItem audioItem = mPendingTrackInfoItem;
	        if ( audioItem != null )
	        {
	            if ( audioItem.type.isLiveStream() )
	            {
	                // A URI that failed last time skips the request and goes straight to the
	                // dialog with empty stream info.
	                if ( isNewBadHtml( audioItem.uri ) )
	                {
                        mPendingTrackInfoItem = audioItem; //  In case activity is killed
	                    final AudioItem finalItem = audioItem;
	                    StreamInfoTask.LoadListener callback = new StreamInfoTask.LoadListener()
                        {
                            public void onLoaded( TrackMetadata2 trackInfo )
                            {
                                showTrackInfo( finalItem, trackInfo );
                            }
                            
                            public void onError( String url, int code )
                            {
                                // The failing URL is recorded, so the next request for it goes
                                // straight to the empty-info dialog.
                                mLastBad7Html = finalItem.uri;
                            }
                        };

                        // The task is kept so that cancelling the dialog or destroying the
                        // activity can stop it.
                        StreamInfoTask streamInfoTask = new StreamInfoTask( callback );
                        mLoadTrackInfoTask = streamInfoTask;
                        streamInfoTask.execute( audioItem.uri );
                        return;
	                }
	                
	                showTrackInfo( audioItem, TrackMetadata2.getEmptyStreamInfo() );
	                return;
            	}
	            
	            mPendingTrackInfoItem = audioItem; //  In case activity is killed
	            final AudioItem finalItem = audioItem;
	            // Does the same cleanup as showTrackInfo but without posting; null metadata leaves
	            // artist, album and year empty.
	            MetadataCallback callback = new MetadataCallback()
	            {
	                public void onMetadata( TrackMetadata metadata )
	                {
	                    mLoadTrackInfoTask = null;
	                    mPendingTrackInfoItem = null;
	                    removeDialog( TRACK_INFO_LOADING_DIALOG );
	                    mTrackInfoTitle = finalItem.title;
	                    mTrackInfoArtist = metadata != null ? metadata.artist : "";
	                    mTrackInfoAlbum = metadata != null ? metadata.album : "";
	                    mTrackInfoYear = metadata != null ? metadata.year : "";
	                    mTrackInfoShoutcast = "";
	                    mTrackInfoDescription = finalItem.description;
	                    mTrackInfoScrollY = 0;
	                    mShowingTrackInfo = true;
	                    showDialog( TRACK_INFO_DIALOG );
	                    Analytics.trackEvent( "Radio", "Show Track Info", "MediaMetadata" );
	                }
	            };
	            
		        // Asset paths are relative to the playlist folder; e.g. folder 'radio' and URI
		        // 'a.mp3' open 'radio/a.mp3'. An IOException when opening ends with a toast and no
		        // dialog.
		        if ( audioItem.isAsset() )
		        {
	                MetadataLoadTask metadataLoadTask = new MetadataLoadTask( callback );
	                mLoadTrackInfoTask = metadataLoadTask;
	                try
	                {
	                    String uri = audioItem.uri;
	                    String folder = ( mPlaylist != null ) ? mPlaylist.folder : null;
	                    if ( folder != null && !"".equals( folder ) )
	                    {
	                        uri = folder + "/" + uri;
	                    }
		                metadataLoadTask.execute( getAssets().openFd( uri ) );
		                return;
	                }
	                catch ( IOException e )
	                {
	                    e.printStackTrace();
	                    mLoadTrackInfoTask = null;
		                mPendingTrackInfoItem = null;
	                    
	                    if ( handler != null )
	                    {
	                        handler.post( new Runnable()
	                        {
	                            @Override
	                            public void run()
	                            {
	                                removeDialog( TRACK_INFO_LOADING_DIALOG );
	                                Toast.makeText( Radio68994.this, 
	                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
	                            }
	                        } );
	                    }
	                    return;
	                }
		        }
		        
	            // Anything that is neither a live stream nor an asset is read from its URI by a
	            // remote metadata task.
	            RemoteInfoTask remoteInfoTask = new RemoteInfoTask( callback );
	            mLoadTrackInfoTask = remoteInfoTask;
	            remoteInfoTask.execute( audioItem.uri );
	            return;
	        }
	        
	        // With no pending item there is nothing to load, so only an error toast is posted.
	        if ( handler != null )
            {
                handler.post( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText( Radio68994.this, 
                                R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                    }
                } );
            }
	        Analytics.trackEvent( "Radio", "Show Track Info", "Error (AudioItem null)" );
	        break;
		}
	    }
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
	    return super.onPrepareOptionsMenu( menu );
	}

	/**
	 * On return from the system write-settings page: if access is now granted and a sound request
	 * is pending, continues with the storage step; otherwise the pending pair is dropped.
	 */
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
	    if ( requestCode == REQUEST_WRITE_SETTINGS )
	    {
	        if ( canWriteSettings() )
	        {
	            if ( mPendingPermissionRequest != -1 && mPendingPermissionTrack != -1 )
	            {
	                requestStoragePermissionThenSet( mPendingPermissionRequest, mPendingPermissionTrack );
	            }
	        }
	        else
	        {
	            mPendingPermissionRequest = -1;
	            mPendingPermissionTrack = -1;
	        }
	    }
		
		super.onActivityResult( requestCode, resultCode, data );
	}

	@Override
	public void onBackPressed()
	{
	    super.onBackPressed();
	}

    /**
     * Applies the repeat mode to the service and to this playlist and stores its enum name in
     * preferences; commit writes synchronously before returning.
     */
    private void setRepeatMode( Playlist.RepeatMode repeatMode, String statusMessage )
    {
        if ( mAudioService != null )
        {
            mAudioService.setRepeatMode( repeatMode );
        }
        if ( mPlaylist != null )
        {
            mPlaylist.repeatMode = repeatMode;
        }
        
        SharedPreferences prefs = getPrefs();
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString( PREFKEY_REPEAT_MODE, repeatMode.name() );
                editor.commit();
            }
        }
        
        if ( statusMessage != null && statusMessage.length() > 0 )
        {
            showToast( statusMessage );
        }
    }

    /**
     * Sets shuffle on this playlist and on the service's playlist object, which may be a different
     * one, and stores the enum name that getPlaylistMode reads back.
     */
    private void setPlaylistMode( Playlist.ShuffleMode shuffleMode, String statusMessage )
    {
        if ( mPlaylist != null )
        {
            mPlaylist.shuffleMode = shuffleMode;
        }
	    Playlist servicePlaylist = (mAudioService != null) ? mAudioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        
        SharedPreferences prefs = getPrefs();
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString( PREFKEY_PLAYLIST_MODE, shuffleMode.name() );
                editor.commit();
            }
        }
        
        if ( statusMessage != null && statusMessage.length() > 0 )
        {
            showToast( statusMessage );
        }
    }

    /**
     * Records the text in mStatusText, which is saved with instance state and compared against the
     * 'no track' string by the service receiver.
     */
    private void setTrackTitle( String trackTitle )
    {
        mStatusText = trackTitle;
        
        if ( mTrackTitle == null )
        {
            mTrackTitle = (TextView)findViewById( R.id.track_title );
        }
        if ( mTrackTitle != null )
        {
            mTrackTitle.setText( trackTitle );
        }
    }

    /**
     * Reuses one Toast, so a new message replaces the one on screen instead of queuing behind it.
     */
    private void showToast( String message )
    {
        if ( message != null && message.length() > 0 )
        {
            if ( mToast == null )
            {
                mToast = Toast.makeText(
                        Radio68994.this, "", Toast.LENGTH_SHORT );
            }
            if ( mToast != null )
            {
                mToast.setText( message );
                mToast.show();
            }
        }
    }
	
	/**
	 * Chooses the control colour: the given one, or the theme's primary colour when -1 is passed
	 * and the theme attribute resolves; otherwise mToolbarColor keeps its earlier value.
	 * mToolbarTint takes the theme's accent where available. The icons and texts are then drawn in
	 * mToolbarColor.
	 */
	private void applyToolbarColors( int textColor )
	{
	    if ( textColor == -1 )
	    {
	        int themeResId = ThemeUtils.resolveThemeAttr( this, R.attr.toolbar_theme );
	        if ( themeResId != 0 )
	        {
	            int themeStyleId = ThemeUtils.getThemeStyle( this, themeResId );
	            textColor = ThemeUtils.getPrimaryColor( themeStyleId );
	            mToolbarColor = textColor;
	        }
	    }
	    else
	    {
	        mToolbarColor = textColor;
	    }
	    
	    mToolbarTint = mToolbarColor;
	    
        int themeResId = ThemeUtils.resolveThemeAttr( this, R.attr.toolbar_theme );
        if ( themeResId != 0 )
        {
            int themeStyleId = ThemeUtils.getThemeStyle( this, themeResId );
            mToolbarTint = ThemeUtils.getAccentColor( themeStyleId, mToolbarColor );
        }

        ImageView playButton = (ImageView)findViewById( R.id.play );
        if ( playButton != null )
        {
            // SRC_IN keeps the icon's shape and replaces its colour with the given one.
            playButton.setColorFilter( mToolbarColor, PorterDuff.Mode.SRC_IN );
        }
        ImageView pauseButton = (ImageView)findViewById( R.id.pause );
        if ( pauseButton != null )
        {
            pauseButton.setColorFilter( mToolbarColor, PorterDuff.Mode.SRC_IN );
        }
        TextView trackTitle = (TextView)findViewById( R.id.track_title );
        if ( trackTitle != null )
        {
            trackTitle.setTextColor( mToolbarColor );
        }
        TextView currentTime = (TextView)findViewById( R.id.time_current );
        if ( currentTime != null )
        {
            currentTime.setTextColor( mToolbarColor );
        }
        ImageView stopButton = (ImageView)findViewById( R.id.stop );
        if ( stopButton != null )
        {
            stopButton.setColorFilter( mToolbarColor, PorterDuff.Mode.SRC_IN );
        }
	}

	/**
	 * Uses the shared audio layout; the radio-specific controls are inflated into its stub in
	 * onCreate.
	 */
	@Override
	protected void setContentView()
	{
        setContentView( R.layout.audio_main );
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString( R.string.Radio68994_activity_title );
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }
    
    /**
     * Yields the string "radio_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }
    
	/**
	 * A negative index, such as a row with no adapter position, is ignored.
	 */
	@Override
	public void onTrackClick( int index )
	{
	    if ( index < 0 )
	    {
	        return;
	    }
	
	    playTrack( index );
	
		getEventName();
	    getActivityTitleForAnalytics();
	    Analytics.trackEvent( "Radio", 
	        "Play", "Radio68994" );
	}
	
	/**
	 * Adds items whose group id picks the action and whose item id carries the position, the
	 * pairing onContextItemSelected reads; the ringtone item also needs a phone radio.
	 */
	@Override
	public void onCreateTrackMenu( ContextMenu menu, int position )
	{
	    if ( mPlaylist != null && mPlaylist.isValidIndex( position ) )
	    {
	        AudioItem item = mPlaylist.getItem( position );
	        if ( item != null )
	        {
	            menu.setHeaderTitle( item.title );
	            menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
	        }
	        else
	        {
	            menu.setHeaderTitle( R.string.audio_context_menu_title );
	        }
	        
	        if ( mRingtoneAllowed && hasPhone() )
	        {
	            menu.add( 1, position, 0, R.string.audio_context_menu_ringtone );
	        }
	
	        if ( mNotificationAllowed )
	        {
	            menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );
	        }
	
	        if ( mAlarmAllowed )
	        {
	            menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );
	        }
	        
	        if ( mShareAllowed )
	        {
	            menu.add( 4, position, 0, R.string.audio_context_menu_share );
	        }
	    }
	}

	/**
	 * Play sends the playlist's current index, or 0 without a playlist. Previous and next go to
	 * the service only when it plays this playlist; otherwise they move the local current index
	 * and redraw the list.
	 */
	@Override
	public void onClick( View v )
	{
		if ( v != null )
		{
			switch ( v.getId() )
			{
				case R.id.play:
				{
				    if ( mAudioService != null )
				    {
				        mAudioService.setPlaylist( mPlaylist );
				        mAudioService.playerType = 3;
				        
				        Intent playIntent = new Intent( 
				                mAudioService.getPlayAction(), null, this, mAudioService.getClass() );
				        playIntent.putExtra( "com.mivorio.dev396765.app378077.extra.TRACK_INDEX", 
				                (mPlaylist != null ) ? mPlaylist.getCurrentIndex() : 0 );
				        playIntent.putExtra( "com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3 );
				        startService( playIntent );
		            
						getEventName();
					    getActivityTitleForAnalytics();
					    Analytics.trackEvent( "Radio", 
				            "Play", "Radio68994" );
				    }
					
					break;
				}
				
				case R.id.pause:
				{
				    if ( mAudioService != null )
				    {
				        Intent pauseIntent = new Intent( mAudioService.getPauseAction(), 
				                null, this, mAudioService.getClass() );
				        startService( pauseIntent );
				    }
				    break;
				}
				
				case R.id.stop:
				{
				    if ( mAudioService != null )
                    {
                        Intent stopIntent = new Intent( mAudioService.getStopAction(), 
                                null, this, mAudioService.getClass() );
                        startService( stopIntent );
                    }
                    break;
                }
				
				case R.id.prev:
                {
                    if ( isPlayingThisPlaylist() )
                    {
                        Intent playIntent = new Intent( 
                                mAudioService.getPreviousAction(), null, this, mAudioService.getClass() );
                        startService( playIntent );
                    }
                    else if ( mPlaylist != null )
                    {
                        mPlaylist.previous();
                        RecyclerView.Adapter adapter = mPlaylistRecyclerView.getAdapter();
                        if ( adapter != null )
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText( Radio68994.this, 
                                R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                    break;
                }
                
                case R.id.next:
                {
                    if ( isPlayingThisPlaylist() )
                    {
                        Intent playIntent = new Intent( 
                                mAudioService.getNextAction(), null, this, mAudioService.getClass() );
                         startService( playIntent );
                    }
                    else if ( mPlaylist != null )
                    {
                        mPlaylist.advance( Playlist.AdvanceReason.MANUAL );
                        RecyclerView.Adapter adapter = mPlaylistRecyclerView.getAdapter();
                        if ( adapter != null )
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText( Radio68994.this, 
                                R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                    break;
                }
                
                // Toggles between sequential and shuffle and shows a toast naming the new state.
                case R.id.indicator_shuffle:
                {
                    if ( getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL )
                    {
                        setPlaylistMode( 
                                Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
                    }
                    else
                    {
                        setPlaylistMode( 
                                Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
                    }
                    break;
                }
                
                case R.id.indicator_repeat:
                {
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing playlist
                    // or mode counts as OFF.
                    switch ( ( mPlaylist != null && mPlaylist.repeatMode != null ) ? mPlaylist.repeatMode : Playlist.RepeatMode.OFF )
                    {
                        case OFF:
                            setRepeatMode( 
                                    Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
                            break;
                            
                        case ALL_TRACKS:
                            setRepeatMode( 
                                    Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
                            break;
                            
                        case ONE_TRACK:
                            setRepeatMode( 
                                    Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
                            break;
                    }
                    break;
                }
                
				default:
					break;
			}
		}
	}

    /**
     * The stored preference wins; otherwise the playlist's mode, then the service's, then
     * SEQUENTIAL. valueOf throws IllegalArgumentException if the stored name isn't a ShuffleMode
     * constant.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        String storedMode = getPrefs().getString( PREFKEY_PLAYLIST_MODE, null );
        Playlist.ShuffleMode playlistMode = ( storedMode != null ) ? Playlist.ShuffleMode.valueOf( storedMode ) : null;
        if ( playlistMode == null )
        {
            if ( mPlaylist != null )
            {
                playlistMode = mPlaylist.shuffleMode;
            }
            else if ( mAudioService != null )
            {
                playlistMode = mAudioService.getShuffleMode();
            }
            else
            {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        
        return playlistMode;
    }
    
	/**
	 * Stores the first fully visible row, with -1 (no row fully visible) saved as 0, and the
	 * playlist's state and current index in the activity's own preferences, apart from getPrefs.
	 */
	private void savePlaybackState()
	{
	    if ( mLayoutManager != null )
	    {
	        int position = mLayoutManager.findFirstCompletelyVisibleItemPosition();
	        if ( position == -1 )
	        {
	            position = 0;
	        }
	        
	        SharedPreferences prefs = getPreferences( 0 );
	        if ( prefs != null )
	        {
	            SharedPreferences.Editor editor = prefs.edit();
	            if ( editor != null )
	            {
	                editor.putInt( "listIndex", position );
	                if ( mPlaylist != null )
	                {
	                    editor.putString( "playerState", mPlaylist.playbackState.name() );
	                    editor.putInt( "currentTrack", mPlaylist.getCurrentIndex() );
	                }
	                editor.commit();
	            }
	        }
	    }
	}

	/**
	 * The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
	 * receiver expand the playlist instead.
	 */
	private void loadPlaylist( long maxAgeMillis )
	{
        Intent loadPlaylistIntent = new Intent( 
                "com.mivorio.dev396765.app378077.Radio68994.PlaylistManager.action.LOAD", 
                null, Radio68994.this, Radio68994_PlaylistManager.class );
        loadPlaylistIntent.putExtra( "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68994_playlist.json" );
        loadPlaylistIntent.putExtra( "com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
        startService( loadPlaylistIntent );
	}

	/**
	 * Places a playlist built with the same path, id and modes in the manager's static slot, then
	 * sends the resource array ids for it to fill; SAVE_AFTER_EXPANDING asks the manager to write
	 * the file too. Progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
	 */
	private void expandPlaylist()
	{
        Intent expandIntent = new Intent( 
                "com.mivorio.dev396765.app378077.Radio68994.PlaylistManager.action.EXPAND", 
                null, getApplicationContext(), Radio68994_PlaylistManager.class );
        
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
        builder.path = "Radio68994/radio_playlist_378077_396765_68994";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio68994_PlaylistManager.setLoadedPlaylist( builder.build() );
        
        expandIntent.putExtra( "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", 
                R.array.Radio68994_track_files );
        expandIntent.putExtra( "com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", 
                R.array.Radio68994_track_titles );
        expandIntent.putExtra( "com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
                R.array.Radio68994_track_descriptions );
        expandIntent.putExtra( "com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
                R.array.Radio68994_track_types );
        expandIntent.putExtra( "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68994_playlist.json" );
        expandIntent.putExtra( "com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService( expandIntent );
        
        updateRefreshAction();
	}

	// Hands the given playlist to the audio service, keeping the current track in step
	// with what the service is playing.
	private void syncServicePlaylist( Playlist playlist )
	{
	    // When the service holds another playlist object with the same identity, the current track
	    // is carried over: the service's index if it still points at the playing item, else the
	    // playing item looked up by equality and then by URI. e.g. service index 3 no longer on
	    // the playing item X, and X at 5 in the new list, gives index 5.
	    if ( mAudioService != null && playlist != null )
	    {
	        Playlist servicePlaylist = mAudioService.getPlaylist();
	        if ( servicePlaylist != null )
	        {
	            Playlist.prepare();
	            if ( !servicePlaylist.matches( mPlaylist ) )
	            {
	                if ( !servicePlaylist.isSamePlaylist( playlist ) )
	                {
	                    // A playlist with another identity is left to the service untouched, and
	                    // the method returns before handing this one over.
	                    return;
	                }
	                int currentTrack = servicePlaylist.getCurrentIndex();
	                if ( currentTrack == -1 || 
	                        !AudioItem.areSame(
	                                servicePlaylist.getItem( currentTrack ), 
	                                mAudioService.getCurrentItem() ) )
	                {
	                    AudioItem currentItem = mAudioService.getCurrentItem();
	                    if ( currentItem != null )
	                    {
	                        currentTrack = playlist.indexOf( currentItem );
	                        if ( currentTrack == -1 )
	                        {
	                            currentTrack = playlist.indexOfUri( currentItem.uri );
	                        }
	                    }
	                    else
	                    {
	                        currentTrack = -1;
	                    }
	                }
	                if ( playlist.isValidIndex( currentTrack ) )
	                {
	                    playlist.setCurrentIndex( currentTrack );
	                }
	            }
	            // The playback state is copied so the rows show what the service is doing.
	            playlist.playbackState = mAudioService.getPlaybackState();
	        }
	        mAudioService.setPlaylist( playlist );
	        mAudioService.playerType = 3;
	    }
	}

    /**
     * Reacts to playlist manager results; replace is computed before mPlaylist is swapped, so it
     * compares the service's playlist with the old one.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	        String action = intent.getAction();
	        if ( "com.mivorio.dev396765.app378077.Radio68994.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
	        {
	            boolean replace = (mAudioService != null && 
	                                (mAudioService.getPlaylist() == null || 
                                    mAudioService.getPlaylist().isSamePlaylist( mPlaylist )));
	    		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	    		Playlist.ShuffleMode shuffleMode = getPlaylistMode();
	    		
	            Playlist loadedPlaylist = Radio68994_PlaylistManager.getLoadedPlaylist();
                if ( loadedPlaylist != null )
                {
                    // A loaded playlist always starts with repeat off and the stored shuffle mode.
                    mPlaylist = loadedPlaylist;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;
                    
                    syncServicePlaylist( mPlaylist );
                    
                    refreshList();
                    // The loaded playlist is written back through the manager after it has been
                    // taken over.
                    savePlaylist();
                    if ( replace )
                    {
                        mAudioService.setPlaylist( mPlaylist );
                        mAudioService.playerType = 3;
                    }
                    refreshPlayerUi();
			  		
                    // A paused service stops the blinker so the elapsed time stays visible.
                    if ( mAudioService != null && isPlayingThisPlaylist() && 
                    		mAudioService.getPlaybackState() == AudioService.PlaybackState.Paused )
  				    {
  			       	    if ( mTitleBlinker != null )
  		                {
  			                mTitleBlinker.stop();
  		                }
  				    }
                }
	        }
	        else if ( "com.mivorio.dev396765.app378077.Radio68994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
	        {
                // No saved playlist to load, so it is built again by expansion.
                expandPlaylist();
	        }
	        else if ( "com.mivorio.dev396765.app378077.Radio68994.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
	        {
	            boolean replace = (mAudioService != null && 
	                                (mAudioService.getPlaylist() == null || 
                                    mAudioService.getPlaylist().isSamePlaylist( mPlaylist )));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
	            
                Playlist loadedPlaylist = Radio68994_PlaylistManager.getLoadedPlaylist();
                if ( loadedPlaylist != null )
                {
                    mPlaylist = loadedPlaylist;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;
                    
                    syncServicePlaylist( mPlaylist );
                    
                    refreshList();
                    if ( replace )
                    {
                        mAudioService.setPlaylist( mPlaylist );
                        mAudioService.playerType = 3;
                    }
                }
                // Ends the refresh progress whether or not a playlist came back.
                stopRefreshAnimation();
	        }
	        else if ( "com.mivorio.dev396765.app378077.Radio68994.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
	        {
	        }
	        else if ( "com.mivorio.dev396765.app378077.Radio68994.PlaylistManager.broadcast.ERROR".equals( action ) )
	        {
	        	String statusName = intent.getStringExtra( "com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS" );
	        	if ( statusName != null )
	        	{
		        	// valueOf throws if the STATUS extra isn't a PlaylistStatus name; only
		        	// ERROR_EXPANDING has an effect, ending the refresh progress.
		        	switch ( PlaylistStatus.valueOf( statusName ) )
		        	{
		        	case ERROR_LOADING:
					    break;
					    
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
						
					case ERROR_SAVING:
						break;
						
					default:
						break;
		        	}
	        	}
	        }
        }
    }

	/**
	 * Named preferences holding the shuffle and repeat modes, separate from the activity
	 * preferences used for list position.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences( "com.mivorio.dev396765.app378077.AudioActivity", Context.MODE_PRIVATE );
	}
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ( "com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET".equals( action ) )
            {
            }
            else if ( "com.mivorio.dev396765.app378077.SetRingtoneService.ERROR".equals( action ) )
            {
            }
        }
    }
    
    /**
     * Ignores every broadcast unless the service is playing this playlist, so playback started
     * elsewhere leaves this screen as it is.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            boolean ignore = !isPlayingThisPlaylist();
            if ( ignore )
            {
            	return;
            }
            
            if ( "com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals( action ) )
            {
                String state = intent.getStringExtra( "com.mivorio.dev396765.app378077.extra.STATE" );
                intent.getIntExtra( "com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 0 );
                
                // The STATE extra must be a PlaybackState name; valueOf throws for a missing or
                // unknown value.
                switch ( AudioService.PlaybackState.valueOf( state ) )
                {
                    case Paused:
                        updatePlayPauseButtons( false );
                        if ( mTitleBlinker != null )
                        {
                            mTitleBlinker.stop();
                        }
                        if ( mCurrentTime != null )
                        {
                            mCurrentTime.setVisibility( View.VISIBLE );
                        }
                        break;
                        
                    // On stop the seek bar and time return to 0, play shows again, and the title
                    // is emptied unless it already reads 'no track'.
                    case Stopped:
                        if ( mSeekBar == null )
                        {
                        	mSeekBar = (SeekBar)findViewById( R.id.seekbar );
                        }
                        if ( mSeekBar != null )
                        {
                            mSeekBar.setProgress( 0 );
                        }
                        setCurrentTimeText( "0:00" );
                        updatePlayPauseButtons( false );
                        if ( mTitleBlinker != null && mCurrentTime != null )
                        {
                            mTitleBlinker.start();
                            mCurrentTime.setVisibility( View.VISIBLE );
                        }
                        if ( mStatusText != null && 
                                !mStatusText.equals( getString( R.string.no_track ) ) )
                        {
                            setTrackTitle( "" );
                        }
                        break;
                        
                    // Preparing already shows pause and takes the title from the service, with the
                    // position reset to 0:00.
                    case Preparing:
                        if ( mAudioService != null )
                        {
                            setTrackTitle( mAudioService.getNowPlayingText() );
                        }
                        updatePlayPauseButtons( true );
                        if ( mTitleBlinker != null && mCurrentTime != null )
                        {
                            mTitleBlinker.start();
                            mCurrentTime.setVisibility( View.VISIBLE );
                        }
                        if ( mSeekBar != null )
                        {
                            mSeekBar.setProgress(0);
                        }
                        setCurrentTimeText( "0:00" );
                        break;
                        
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons( true );
                        if ( mTitleBlinker != null && mCurrentTime != null )
                        {
                            mTitleBlinker.start();
                            mCurrentTime.setVisibility( View.VISIBLE );
                        }
                        break;
                        
                    default:
                        break;
                }
                
                // Redraws all rows on each state change so the rows' indicators follow the
                // service.
                RecyclerView.Adapter adapter = mPlaylistRecyclerView.getAdapter();
                if (adapter != null)
                {
                	adapter.notifyDataSetChanged();
                }
            }
            else if ( "com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals( action ) )
            {
                if ( mSeekBar != null )
                {
                    // The seek bar, if already found, follows the broadcast position; the time
                    // text follows in both branches.
                    int seekPosition = intent.getIntExtra( "com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0 );
                    mSeekBar.setProgress( seekPosition );

                    setCurrentTimeText( TimeFormatter.format( seekPosition ) );
                }
                else
                {
                    int seekPosition = intent.getIntExtra( "com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0 );
                    setCurrentTimeText( TimeFormatter.format( seekPosition ) );
                }
            }
            else if ( "com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
            {
                String text = intent.getStringExtra( "com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT" );
                // Empty text shows 'no track'; while stopped with a title other than 'no track',
                // the text is blanked, matching the Stopped case.
                if ( text == null || text.length() == 0 )
                {
                    text = getString( R.string.no_track );
                }
                else if ( mAudioService != null && 
                        mAudioService.getPlaybackState() == AudioService.PlaybackState.Stopped && 
                        mStatusText != null && 
                        !mStatusText.equals( getString( R.string.no_track ) ) )
                {
                    text = "";
                }
                setTrackTitle( text );
            }
            else if ( "com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals( action ) )
            {
            }
            else if ( "com.mivorio.dev396765.app378077.broadcast.ERROR".equals( action ) )
            {
                // A service error message replaces the title; a broadcast without one changes
                // nothing.
                String errorMessage = intent.getStringExtra( "com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE" );
                if ( errorMessage != null )
                {
                    setTrackTitle( errorMessage );
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
    
    /**
     * Puts the non-empty parts album, artist and year in that order in parentheses after the
     * title, appends the URI for a remote item and wraps it in the listening string; e.g. title T,
     * artist A and year Y give 'T (A, Y)'. Without a title the URI alone is used, and with nothing
     * at all the result is empty.
     */
    private String buildListeningToText( AudioItem item )
    {
        String itemTextToShare = "";
        if ( item != null )
        {
            String trackTitle = item.title;
            if ( trackTitle != null && trackTitle.length() > 0 )
            {
                String album = item.album;
                if ( album == null )
                {
                    album = "";
                }
                String artist = item.artist;
                if ( artist == null )
                {
                    artist = "";
                }
                String year = item.year;
                if ( year == null )
                {
                    year = "";
                }
                
                boolean hasAlbumOrArtistOrYear = 
                        ( album.length() > 0 || artist.length() > 0 || year.length() > 0 );
                if ( hasAlbumOrArtistOrYear )
                {
                    trackTitle += " (";
                    if ( album.length() > 0 )
                    {
                        trackTitle += album;
                        if ( artist.length() > 0 )
                        {
                            trackTitle += ", " + artist;
                        }
                        if ( year.length() > 0 )
                        {
                            trackTitle += ", " + year;
                        }
                    }
                    else
                    {
                        if ( artist.length() > 0 )
                        {
                            trackTitle += artist;
                            if ( year.length() > 0 )
                            {
                                trackTitle += ", " + year;
                            }
                        }
                        else
                        {
                            if ( year.length() > 0 )
                            {
                                trackTitle += year;
                            }
                        }
                    }
                    trackTitle += ")";
                }
                
                itemTextToShare = trackTitle;
                if ( item.isRemote() )
                {
                    if ( itemTextToShare.length() > 0 )
                    {
                        itemTextToShare += " ";
                    }
                    itemTextToShare += item.uri;
                }
            }
            else
            {
                if ( item.uri != null && item.uri.length() > 0 )
                {
                    itemTextToShare = item.uri;
                }
            }
        }
        
        return ( itemTextToShare.length() > 0 ) ? getString( R.string.listening_to, itemTextToShare ) : "";
    }

    /**
     * Records the pending request, then asks whether to open the system write-settings page; the
     * result comes back to onActivityResult under REQUEST_WRITE_SETTINGS. The negative button or a
     * cancel clears the pending pair.
     */
    private void requestSettingsPermissionThenSet( 
            final int requestType, final int index )
    {
        mPendingPermissionRequest = requestType;
        mPendingPermissionTrack = index;
        
        showPermissionDialog( 
            getString( R.string.write_settings_permission_request ), 
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch ( which )
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the settings page for this app alone.
                            intent.setData(Uri.parse("package:com.mivorio.dev396765.app378077"));
                            startActivityForResult( intent, REQUEST_WRITE_SETTINGS );
                            break;
                        }
                        
                        default:
                        {
                            mPendingPermissionRequest = -1;
                            mPendingPermissionTrack = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    mPendingPermissionRequest = -1;
                    mPendingPermissionTrack = -1;
                }
            }
        );
    }

    /**
     * Records the pending request; with storage write permission granted it sets the sound at once
     * and clears the pair. Otherwise it asks, with an explanation dialog first when the system
     * says so, using the sound type 1 to 3 as request code so onRequestPermissionsResult can tell
     * which type was asked.
     */
    private void requestStoragePermissionThenSet( 
            final int requestType, final int index )
    {
        mPendingPermissionRequest = requestType;
        mPendingPermissionTrack = index;
        
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            if ( ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) )
            {
                showPermissionDialog( 
                        getString( R.string.file_save_permission_request ), 
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch ( which )
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // Uses the pending group as request code, the same value a
                                        // direct request would pass.
                                        ActivityCompat.requestPermissions( Radio68994.this, 
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                mPendingPermissionRequest );
                                        break;
                                    }
                                    
                                    default:
                                    {
                                        mPendingPermissionRequest = -1;
                                        mPendingPermissionTrack = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                mPendingPermissionRequest = -1;
                                mPendingPermissionTrack = -1;
                            }
                        }
                );
                return;
            }
            
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestType );
            return;
        }
        
        // Group 1, 2 or 3 maps to ringtone, notification or alarm; any other value sets nothing.
        switch ( requestType )
        {
            case 1:
                setAsSound( index, RingtoneManager.TYPE_RINGTONE );
                break;
                
            case 2:
                setAsSound( index, RingtoneManager.TYPE_NOTIFICATION );
                break;
                
            case 3:
                setAsSound( index, RingtoneManager.TYPE_ALARM );
                break;
                
            default:
                break;
        }
        
        mPendingPermissionRequest = -1;
        mPendingPermissionTrack = -1;
    }
    
    /**
     * Below API 23 no special write-settings access is needed, so the check passes.
     */
    private boolean canWriteSettings()
    {
        return ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) ? 
                Settings.System.canWrite( this ) : true;
    }

    /**
     * The same listener serves both buttons; its which argument tells positive from negative.
     */
    private void showPermissionDialog( String message,
            DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener )
    {
        new AlertDialog.Builder( this )
                .setMessage( message )
                .setPositiveButton(R.string.ok_button,  clickListener )
                .setNegativeButton(R.string.cancel_button,  clickListener )
                .setOnCancelListener( cancelListener )
                .create()
                .show();
    }
    
    /**
     * Holds the pending context-menu group: 1 for ringtone, 2 for
     * notification sound, 3 for alarm. It stays set across the write-settings and
     * storage-permission steps and is also passed as the permission request code, so
     * onRequestPermissionsResult can recover the sound type from the code alone. A value of -1
     * means no sound request is pending.
     */
    private int mPendingPermissionRequest = -1;
    /**
     * Request code for the write-settings activity result, checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Codes 1 to 3 are the sound types requested in requestStoragePermissionThenSet; on a grant
	 * the pending track is set as that sound. The pending pair is cleared afterwards for every
	 * code, including those passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult( int requestCode,
			String permissions[], int[] grantResults )
	{
	    switch ( requestCode )
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if ( grantResults.length > 0 
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setAsSound( mPendingPermissionTrack, RingtoneManager.TYPE_RINGTONE );
                }
                break;
            }
            
            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if ( grantResults.length > 0 
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setAsSound( mPendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION );
                }
                break;
            }
            
            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if ( grantResults.length > 0 
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setAsSound( mPendingPermissionTrack, RingtoneManager.TYPE_ALARM );
                }
                break;
            }
            
        default:
        	super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        	break;
        }

	    mPendingPermissionRequest = -1;
        mPendingPermissionTrack = -1;
	}

	/**
	 * Brings cache entries in line with files and playback. A cached entry stays cached only on
	 * readable storage with its file present. A DOWNLOADED entry becomes cached under the same
	 * test and otherwise goes back to NONE.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
	    /**
	     * Set by the cache connection before execute; the background work reads the activity's
	     * playlist and both services through it.
	     */
	    Radio68994 activity;
	    
        @Override
        protected void onCancelled()
        {
        }
        
        @Override
        protected Boolean doInBackground( Void... params )
        {
            Playlist playlist = activity.mPlaylist;
            AudioService currentService = activity.mAudioService;
            boolean mediaChanged = false;
            // Reconciliation needs both a playlist and a bound cache service; otherwise nothing
            // changes and false comes back.
            if ( playlist != null && activity.mAudioCacheService != null )
            {
    	    	String storageState = Environment.getExternalStorageState();
    	    	// Readable covers storage mounted either read-write or read-only.
    	    	boolean storageReadable = Environment.MEDIA_MOUNTED.equals( storageState )
    	    	        || Environment.MEDIA_MOUNTED_READ_ONLY.equals( storageState );
    	        boolean downloadAllowed = NetworkState.isDownloadAllowed();
    	        
	            if ( currentService != null )
    	        {
        	    	// When the service plays another playlist, an empty item is compared instead,
        	    	// so no row matches the service item.
        	    	boolean playlistIsService = playlist.isSamePlaylist( currentService.getPlaylist() );
        	    	AudioItem serviceAudioItem = (playlistIsService) 
        	    			? currentService.getCurrentItem() : AudioItem.empty();
    	    		int itemCount = playlist.size();
    	    		for ( int i = 0; i < itemCount && !isCancelled(); i++ )
    	    		{
    	    			AudioItem item = playlist.getItem( i );
    	    			if ( item == null )
    	    			{
    	    				continue;
    	    			}
    	    			
    	    			String url = item.uri;
    	    			boolean isServiceItem = item.isSameAs( serviceAudioItem );
    					
    					if ( activity.mAudioCacheService.hasItem( url ) )
    					{
    					    CacheItem cacheItem = activity.mAudioCacheService.getCacheItem( url );
    			    		if ( cacheItem.cached )
    			    		{
    			    			// A cached entry is marked uncached when storage can't be read or
    			    			// its file is missing.
    			    			if ( !( storageReadable && activity.isFileCached( cacheItem.fileName ) ) )
    			    			{
        		                    activity.mAudioCacheService.setItemCached( url, false );
    			    				mediaChanged = true;
    			    			}
    			    		}
    			    		else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                            {
                                if ( storageReadable && activity.isFileCached( cacheItem.fileName ) )
                                {
                                    activity.mAudioCacheService.setItemCached( url, true );
                                }
                                else
                                {
                                    activity.mAudioCacheService.setItemStatus(
                                            url, CacheItem.CacheState.NONE );
                                }
                                mediaChanged = true;
                            }
                            
		    	    		CacheItem.CacheState cacheState = cacheItem.state;
		    	    		// Entries still QUEUED are queued again when downloads are allowed,
		    	    		// except for live streams and items that can't be downloaded.
		    	    		if ( downloadAllowed && cacheState == CacheItem.CacheState.QUEUED )
		    			    {
			    	    		if ( item.isDownloadable() && !item.type.isLiveStream() )
			    	    		{
		                            activity.mAudioCacheService.queueDownload( item.uri );
			    	    		}
		    			    }
                            else if ( ( cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING ) &&
                                      ( !playlistIsService || !isServiceItem ) )
                            {
                                activity.mAudioCacheService.setItemStatus( 
                                        url, CacheItem.CacheState.STOPPED );
                                mediaChanged = true;
                            }
    					}
    					
    					// The service's current row is marked STREAMING or PLAYING while playing,
    					// or PAUSED while paused; a stopped service leaves it as it is.
    					if ( playlistIsService && isServiceItem )
    					{
    						boolean playing = currentService.isPlaying();
    						if ( playing )
    						{
    							boolean streaming = currentService.isStreaming();
    			    			if ( streaming )
    			    			{
	           					     activity.mAudioCacheService.setItemStatus( 
		    						    url, CacheItem.CacheState.STREAMING );
		           					 mediaChanged = true;
    			    			}
    			    			else
    			    			{
	           					     activity.mAudioCacheService.setItemStatus( 
		    						    url, CacheItem.CacheState.PLAYING );
		           					 mediaChanged = true;
    			    			}
    						}
    						else
    						{
    							boolean paused = currentService.isPaused();
    							if ( paused )
    							{
        	           			     activity.mAudioCacheService.setItemStatus( 
    	    						    url, CacheItem.CacheState.PAUSED );
		           					 mediaChanged = true;
    							}
    						}
    					}
    	    		}
    	        }
    	        else
    	        {
    	    		// Without a bound audio service only the file checks run, and no playing marks
    	    		// are touched.
    	    		int itemCount = playlist.size();
    	    		for ( int i = 0; i < itemCount && !isCancelled(); i++ )
    	    		{
    	    			AudioItem item = playlist.getItem( i );
    	    			if ( item == null )
    	    			{
    	    				continue;
    	    			}
    	    			
    	    			String url = item.uri;
    					
    		    		if ( activity.mAudioCacheService.hasItem( url ) )
    		    		{
    		    		    CacheItem cacheItem = 
    		    		            activity.mAudioCacheService.getCacheItem( url );
    		      			if ( cacheItem.cached )
    		      			{
    		      			    if ( !( storageReadable && activity.isFileCached( cacheItem.fileName ) ) )
    		      			    {
	            		            activity.mAudioCacheService.setItemCached( url, false );
	            		            mediaChanged = true;
    		      			    }
    		      			}
    		      			else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                            {
                                if ( storageReadable && activity.isFileCached( cacheItem.fileName ) )
                                {
                                    activity.mAudioCacheService.setItemCached( url, true );
                                }
                                else
                                {
                                    activity.mAudioCacheService.setItemStatus( url, CacheItem.CacheState.NONE );
                                }
                                mediaChanged = true;
                            }
    		      		}
    	    		}
    		    }
            }
            else if ( activity.mPlaylist != null )
            {
              	if ( activity.mAudioCacheService != null )
              	{
              	}
            }
            return new Boolean( mediaChanged );
        }
        
        @Override
        protected void onPostExecute( Boolean mediaChanged )
        {
            // Redraws only when something changed and the task wasn't cancelled.
            if (!isCancelled() && mediaChanged && activity.mPlaylistRecyclerView != null)
            {
    	    	RecyclerView.Adapter adapter = activity.mPlaylistRecyclerView.getAdapter();
    	        if ( adapter != null )
    	        {
    	            adapter.notifyDataSetChanged();
    	        }
            }
        }
	}
	
	private View mTrackInfoDialogView;
	protected RecyclerView mPlaylistRecyclerView;
    protected LinearLayoutManager mLayoutManager;
	
	/**
	 * True keeps the share item in the toolbar, always shown as an action.
	 */
	private boolean mShareMenuEnabled = true;
	
    private MenuItem mRefreshMenuItem;
    private boolean mStartProgressWhenMenuActionReady;
    private boolean mNeedRefreshAction;
    
	private ImageButton mPlayButton;
	private ImageButton mPauseButton;
	private ImageButton mStopButton;
	
	private TextView mCurrentTime;
	
	/**
	 * Track index from the launching intent, played once and then reset to -1.
	 */
	private int mAutoPlayTrack = -1;

	private int mToolbarSwatch;
	private boolean mPlaylistIsExpandable;
    /**
     * When true, track 0 is played on service connection or list refresh if the service is free;
     * cleared once handled.
     */
    private boolean mAutoPlayPending;
    
    private Playlist mPlaylist;
    
	private AudioService mAudioService;
	/**
	 * mServiceBound is true between onServiceConnected and unbind or disconnect; mServiceBinding
	 * is true from bindService until unbind.
	 */
	private boolean mServiceBound = false;
	private boolean mServiceBinding = false;
    
    private AudioCacheService mAudioCacheService;
    private boolean mCacheBound;
    private TrackInfoTask mLoadCacheTask;
    
    TrackInfoTask2 mLoadTrackInfoTask;
	
    /**
     * Allow flags for the sound and share items; onCreateTrackMenu and onContextItemSelected both
     * check them.
     */
    private boolean mRingtoneAllowed = false;
    private boolean mNotificationAllowed = false;
    private boolean mAlarmAllowed = false;
    
    private boolean mShareAllowed = true;
    
    private int mRotation = -1;
    
    private AudioServiceReceiver mAudioReceiver;
    private SetRingtoneReceiver mRingtoneReceiver;
    private PlaylistManagerReceiver mPlaylistReceiver;
    
    private LocalBroadcastManager mBroadcastManager;
	
	private int mToolbarColor = 0xDFFFFFFF;
	private int mToolbarTint = 0xDFFFFFFF;
	/**
	 * Playlist position of the track waiting to be set as a sound while a permission step is in
	 * progress. It pairs with mPendingPermissionRequest, and -1 means none. Both must be cleared
	 * together, or a later grant would act on a stale track.
	 */
	private int mPendingPermissionTrack = -1;

	private SeekBar mSeekBar;
	
	private TextView mTrackTitle;
	
    /**
     * True from a configuration-change retain until the next onPause.
     */
    private boolean mRetainingInstance;

	private static boolean defaultAllowed = true;
	/**
	 * One checker shared by all instances of this activity.
	 */
	private static MivorioActivity.ParentChecker parentCheck = new MivorioActivity.ParentChecker();	

	@Override
	protected boolean isParentReachable()
	{
	    return parentCheck.isReachable( this, "material" );
	}

	@Override
	public String[] getParentClassNamesArray()
	{
        return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected boolean isToolbarEnabled()
	{
	    return true;
	}

    /**
     * -1 until onCreate resolves the app name resource, used for the share fallback text.
     */
    int mAppNameResId = -1;

    private Toast mToast = null;
    
    private static final String PREFKEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFKEY_REPEAT_MODE = "REPEAT_MODE";

    private String mStatusText;
    
    /**
     * On connect: refreshes the UI, then either seeds an empty service with this playlist or, when
     * the service already holds the same playlist, adopts the service's object so both share one
     * current index. A pending autoplay request is handled last.
     */
    private ServiceConnection mAudioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName name, IBinder service )
        {
            mAudioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            
            mServiceBound = true;
            
            refreshPlayerUi();
            
            if ( mAudioService != null && isPlayingThisPlaylist() )
			{
				if ( mAudioService.getPlaybackState() == AudioService.PlaybackState.Paused )
				{
					if (mTitleBlinker != null)
					{
						mTitleBlinker.stop();
					}
				}
			}
            
            if ( mPlaylist != null && mAudioService != null )
            {
                Playlist servicePlaylist = mAudioService.getPlaylist();
                if ( servicePlaylist == null || servicePlaylist.size() == 0 )
                {
            		mAudioService.setPlaylist( mPlaylist );
            		mAudioService.playerType = 3;
            		mAudioService.setAutoPlay( false );
            	}
            	else
            	{
            		if ( mPlaylist.isSamePlaylist( servicePlaylist ) )
            		{
            			// Adopting the service's object means index changes made by the service
            			// show in the list without copying.
            			mPlaylist = servicePlaylist;
            			
            			mAudioService.playerType = 3;
                		mAudioService.setAutoPlay( false );
            			
		    	        AudioListAdapter adapter = (AudioListAdapter)mPlaylistRecyclerView.getAdapter();
		    			if ( adapter != null )
		    			{
		    			    adapter.setPlaylist( servicePlaylist );
		    			}
            		}
            	}
                
                // The launch index takes priority over the generic pending autoplay; both are
                // cleared once a track is started.
                if ( mAutoPlayTrack >= 0 )
                {
                    playTrack( mAutoPlayTrack );
                    mAutoPlayTrack = -1;
                    mAutoPlayPending = false;
                }
                else if ( mAutoPlayPending )
                {
                	playTrack( 0 );
                	mAutoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected( ComponentName name )
		{
		    // Only the bound flag is cleared; mAudioService still refers to the service until
		    // onDestroy.
		    mServiceBound = false;
		}
    };
    
    /**
     * On connect, loads this screen's cache file and starts a CacheSyncTask to bring cache entries
     * in line with files on disk and the service.
     */
    private ServiceConnection mCacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName name, 
                IBinder service )
        {
            mAudioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            mCacheBound = true;
            
            mAudioCacheService.setCurrentFile( "audio_cache.dat" );
            mAudioCacheService.requestLoad( "Radio68994_cache.dat" );
            mCacheTask = new CacheSyncTask();
            mCacheTask.activity = Radio68994.this;
            mCacheTask.execute();
        }

        @Override
        public void onServiceDisconnected( ComponentName name )
		{
            mCacheBound = false;
            mLoadCacheTask = null;
		}
    };
    
    /**
     * Each tick toggles the elapsed-time view between visible and invisible; the timing is set
     * inside BlinkTimer.
     */
    private BlinkTimer mTitleBlinker = new BlinkTimer(
        new Runnable( ) {
            @Override
            public void run() {
            	if (mCurrentTime != null)
            	{
	            	mCurrentTime.setVisibility( mTitleBlinkState ? View.VISIBLE : View.INVISIBLE );
	            	mTitleBlinkState = !mTitleBlinkState;
            	}
            }
        }
    );
    private boolean mTitleBlinkState = false;

	private final Handler handler = new Handler();

    private PlayerType mPlayerType = PlayerType.STREAM;
	
	/**
	 * Creates the adapter on the first call, otherwise swaps its playlist, and restores the saved
	 * scroll. Autoplay then starts only if the service is stopped, or paused on another playlist,
	 * so current playback isn't cut off; the launch index is consumed either way.
	 */
	private void refreshList()
	{
        if ( mPlaylistRecyclerView == null )
        {
            return;
        }
        
    	if ( mPlaylistRecyclerView.getAdapter() == null )
        {
            mPlaylistRecyclerView.setAdapter( 
                    new AudioListAdapter( this, this, this, mPlaylist, R.layout.audio_list_row_radio68994 ) );
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter)mPlaylistRecyclerView.getAdapter();
            if ( adapter != null )
            {
                adapter.setPlaylist( mPlaylist );
            }
        }
        
        SharedPreferences prefs = getPreferences( 0 );
        if ( prefs != null )
        {
            int listIndex = prefs.getInt( "listIndex", 0 );
            if ( mLayoutManager != null )
            {
                mLayoutManager.scrollToPosition( listIndex );
            }
        }
	    
        if ( mPlaylist != null && mAudioService != null )
        {
            if ( mAutoPlayTrack >= 0 )
            {
                boolean samePlaylist = mPlaylist.isSamePlaylist( mAudioService.getPlaylist() );
                if ( mAudioService.isStopped() ||
                        (mAudioService.isPaused() && !samePlaylist) )
                {
                    playTrack( mAutoPlayTrack );
                }
                mAutoPlayTrack = -1;
            }
            else if ( mAutoPlayPending )
            {
                boolean samePlaylist = mPlaylist.isSamePlaylist( mAudioService.getPlaylist() );
                if ( mAudioService.isStopped() ||
                        (mAudioService.isPaused() && !samePlaylist) )
                {
                    playTrack( 0 );
                }
            }
            else
            {
                // No autoplay was requested, so the pending flag is left as it is.
                return;
            }
            
            mAutoPlayPending = false;
        }
    }

    /**
     * True only when both the service and the playlist exist and the service holds this same
     * playlist.
     */
    private boolean isPlayingThisPlaylist()
	{
		return ( mAudioService != null && mPlaylist != null && 
				mPlaylist.isSamePlaylist( mAudioService.getPlaylist() ) );
	}
	
	/**
	 * Exactly one of play and pause is visible; playing counts only for this playlist, so playback
	 * from another screen shows play here.
	 */
	private void updatePlayPauseButtons( boolean playing )
    {
        playing = playing && isPlayingThisPlaylist();

        if ( mPlayButton == null )
        {
        	mPlayButton = (ImageButton)findViewById( R.id.play );
        }
        if ( mPlayButton != null )
        {
        	if ( playing )
        	{
        		mPlayButton.setVisibility( View.GONE );
        	}
            else
            {
        		mPlayButton.setVisibility( View.VISIBLE );
            }
        }
        if ( mPauseButton == null )
        {
        	mPauseButton = (ImageButton)findViewById( R.id.pause );
        }
        if ( mPauseButton != null )
        {
        	if ( playing )
        	{
	    		mPauseButton.setVisibility( View.VISIBLE );
        	}
            else
            {
		        mPauseButton.setVisibility( View.GONE );
	    	}
        }
    }

	/**
	 * True only with a bound cache service, a non-empty path and an existing file at the cache
	 * service's path for it.
	 */
	private boolean isFileCached( String path )
	{
		boolean exists = mAudioCacheService != null &&  path != null && path.length() > 0 &&
				new File( mAudioCacheService.getCachedPath( path ) ).exists();
		
		return exists;
	}
    
    /**
     * Polls the service position and reposts itself every 1000 ms while playing, on the seek bar
     * if it is held, otherwise on the time view; a position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (mAudioService != null)
            {
                if (mSeekBar != null)
                {
                    int seekPosition = mAudioService.getPosition();
                    if (seekPosition != -1)
                    {
                        mSeekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        mSeekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (mAudioService.isPlaying())
                    {
                        mSeekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    int seekPosition = mAudioService.getPosition();
                    if (seekPosition != -1)
                    {
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        setCurrentTimeText("0:00");
                    }

                    if (mAudioService.isPlaying())
                    {
                        mCurrentTime.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

}
