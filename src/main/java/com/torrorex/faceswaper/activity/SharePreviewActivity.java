/*
 * Shows a saved photo or video and lets the user share it, delete it, or post it to the community.
 * onCreate reads the path and kind from the intent, then initViews shows either a decoded bitmap
 * or a TextureView for video. For video, each onStart builds a fresh MediaPlayer. The surface
 * listener, or onStart itself when a texture is still kept, gives that player the file and a
 * Surface. onPrepared then starts looping playback and letterboxes the view. onPause stops the
 * player and onStop releases it. A gold-award listener added during intent parsing and removed in
 * onDestroy shows a tip and adds the award to a daily counter.
 */
package com.torrorex.faceswaper.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.arcsoft.faceswap.app.R;
import com.torrorex.faceswaper.dialog.DeleteTipsDialog;
import com.torrorex.faceswaper.dialog.GiftAdDialog;
import com.torrorex.faceswaper.manager.AccountListener;
import com.torrorex.faceswaper.manager.AccountListenerAdapter;
import com.torrorex.faceswaper.manager.UserManager;
import com.torrorex.faceswaper.prefs.DailyCounterPrefs;
import com.torrorex.faceswaper.share.ShareDialog2;
import com.torrorex.faceswaper.share.ShareHelper;
import com.torrorex.faceswaper.util.AnimationUtil;
import com.torrorex.faceswaper.util.DateUtil;
import com.torrorex.faceswaper.util.PageTracker;
import com.torrorex.faceswaper.util.ScreenUtil;
import com.torrorex.faceswaper.util.StorageUtils;
import com.torrorex.video.camera.util.CameraUtils;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;

import java.io.File;
import java.util.Date;

public class SharePreviewActivity extends BaseActivity implements MediaPlayer.OnPreparedListener, View.OnClickListener {
	private ImageView facebookButton,
			twitterButton,
			instagramButton,
			moreButton,
			imagePreview,
			backButton,
			deleteButton,
			playButton;
	private TextureView videoView;
	private MediaPlayer mediaPlayer;
	/**
	 * Used only as the log tag for the size trace in adjustVideoTransform.
	 */
	private static final String uriTag = "uri";
	/**
	 * Path of the shared file; initViews may switch it to a cached .mp4 copy when the screen is
	 * opened from the community.
	 */
	private String sharePath;
	/**
	 * "image" selects photo handling everywhere in this class; any other value is treated as
	 * video.
	 */
	private String shareKind;
	private RelativeLayout imagePreviewParent;

	private RelativeLayout videoPreviewParent;

	/**
	 * Set in onPause and cleared in onStart, so it stays true only through a pause that has no
	 * stop; onResume and the delayed autostart both read it.
	 */
	private boolean paused = false;
	private boolean autoPlay = true;

	private int surfaceWidth;
	private int surfaceHeight;

	private ImageView giftButton;
	Handler uiHandler = new Handler();

	private TextView tipsText;
	private AnimationDrawable giftAnimation;
	DeleteTipsDialog deleteDialog;
	LinearLayout bbsLayout;
	private CallbackManager facebookCallbackManager;

	/**
	 * Decoded only for the image kind and recycled in onDestroy.
	 */
	private Bitmap previewBitmap;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onRestoreInstanceState runs after onCreate and onStart, so these saved values replace
		// the ones read from the intent.
		outState.putString("sharepath", sharePath);
		outState.putString("sharekind", shareKind);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		sharePath = savedInstanceState.getString("sharepath");
		shareKind = savedInstanceState.getString("sharekind");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PageTracker.onEvent(context, "MAIN_CAMERA_SAVE");
		// A failed SDK init or a missing path or kind closes the screen before any layout is set.
		if (!initFromIntent()) {
			finish();
		} else {
			initViews();
		}
	}

	@Override
	protected void onDestroy() {
		if (goldListener != null) {
			UserManager.getInstance().removeListener(goldListener);
		}
		super.onDestroy();

		if (previewBitmap != null) {
			// Frees the decoded pixels; the field stays null for videos.
			previewBitmap.recycle();
		}
		releasePlayer();
	}

	/**
	 * Pauses a playing player before releasing it, and nulls the field so later null checks skip
	 * it; onStop usually has already released and nulled it.
	 */
	private void releasePlayer() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (videoView != null) {
			videoView.requestLayout();
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		paused = false;
		// A new player is needed because onStop released the old one; prepared stays false until a
		// data source is set.
		mediaPlayer = new MediaPlayer();
		prepared = false;

		mediaPlayer.setOnCompletionListener(completionListener);
		// A surface kept through the stop brings no new texture callback, so the new player is
		// given the video and that surface here.
		if (currentSurfaceTexture != null) {
			resumePlayback(new Surface(currentSurfaceTexture));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		try {
			// Reached only after a pause without a stop, such as a dialog over the screen. stop()
			// in onPause left the player Stopped, so it must be prepared again, and onPrepared
			// restarts playback from 0.
			if (paused && mediaPlayer != null && prepared && !mediaPlayer.isPlaying()) {
				mediaPlayer.setOnPreparedListener(this);
				mediaPlayer.prepare();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The flag is set when a logged-out user taps the community layout. On return from login,
		// an id above 0 opens the post screen, and the flag is cleared either way so it fires only
		// once.
		if(UserManager.getInstance().isPendingPost()){
			UserManager.getInstance().setPendingPost(false);
			if(UserManager.getInstance().getUserInfo(context).id>0){
				openCreatePost();
			}
		}

	}

	@Override
	protected void onPause() {
		// Set before the player stops so that the delayed autostart skips a start.
		paused = true;
		super.onPause();
		if (mediaPlayer != null) {
			try {
				mediaPlayer.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mediaPlayer != null) {
			try {
				// onStart creates a replacement player.
				mediaPlayer.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mediaPlayer = null;
		}
	}

	AccountListener goldListener;

	private boolean initFromIntent() {
		boolean result = false;
		goldListener = new AccountListenerAdapter() {
			@Override
			public void onGoldAwarded(int value) {
				// initFromIntent registers this listener before initViews binds tipsText, so the
				// text view can still be null here.
				if (!isFinishing() && tipsText != null) {
					tipsText.setText(context.getString(R.string.txt_upload_give_gold, value));
					AnimationUtil.showSlideIn(context, tipsText);
					String today = DateUtil.format(new Date());
					int todayGold = 0;
					// The count carries over only when the stored date is today. For example, a
					// stored date of today with count 30 and an award of 20 stores 50; a stored
					// date of yesterday stores 20.
					if (DailyCounterPrefs.getDate(context).equals(today)) {
						todayGold = DailyCounterPrefs.getCount(context);
					}
					DailyCounterPrefs.setDate(context, today);
					todayGold = todayGold + value;
					DailyCounterPrefs.setCount(context, todayGold);
				}
			}
		};
		UserManager.getInstance().addListener(goldListener);
		try {
			// Both exceptions and errors from SDK init make this return false, which finishes the
			// activity.
			FacebookSdk.sdkInitialize(getApplicationContext());
		} catch (Exception ex) {
			return false;
		} catch (Error error) {
			return false;
		}
		final Intent intent = getIntent();
		sharePath = intent.getStringExtra("path");
		shareKind = intent.getStringExtra("kind");
		// Both extras must be non-empty; if either is missing, the method returns false.
		if (!TextUtils.isEmpty(sharePath) && !TextUtils.isEmpty(shareKind)) {
			result = true;
		}

		return result;
	}

	private void initViews() {
		ScreenUtil.init(context);

		if (CameraUtils.isImmersiveSupported() && autoPlay) {

		}
		setContentView(R.layout.activity_share);
		facebookButton = (ImageView) findViewById(R.id.share_ims_facebook);
		twitterButton = (ImageView) findViewById(R.id.share_ims_twitter);
		instagramButton = (ImageView) findViewById(R.id.share_ims_instagram);
		moreButton = (ImageView) findViewById(R.id.share_ims_more);

		imagePreview = (ImageView) findViewById(R.id.preview_image);
		imagePreviewParent = (RelativeLayout) findViewById(R.id.preview_image_parent);

		playButton = (ImageView) findViewById(R.id.iv_play);

		videoView = (TextureView) findViewById(R.id.preview_video);
		videoPreviewParent = (RelativeLayout) findViewById(R.id.preview_video_parent);
		backButton = (ImageView) findViewById(R.id.iv_back);
		deleteButton = (ImageView) findViewById(R.id.iv_delete);
		bbsLayout = (LinearLayout)findViewById(R.id.layout_bbs);
		tipsText = (TextView)findViewById(R.id.tv_tips);

		// For images, decodeFile can return null on an unreadable file, which leaves the preview
		// empty. Video playback instead waits for the texture listener.
		if ("image".equals(shareKind)) {
			imagePreviewParent.setVisibility(View.VISIBLE);
			videoPreviewParent.setVisibility(View.INVISIBLE);
			previewBitmap = BitmapFactory.decodeFile(sharePath);
			imagePreview.setImageBitmap(previewBitmap);
		} else {
			imagePreviewParent.setVisibility(View.INVISIBLE);
			videoPreviewParent.setVisibility(View.VISIBLE);
			videoView.setSurfaceTextureListener(surfaceTextureListener);
		}

		playButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		facebookButton.setOnClickListener(this);
		twitterButton.setOnClickListener(this);
		instagramButton.setOnClickListener(this);
		moreButton.setOnClickListener(this);
		bbsLayout.setOnClickListener(this);

		giftButton = (ImageView) findViewById(R.id.iv_gift);
		giftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				new GiftAdDialog(context,"YOUR_FACEBOOK_AD_PLACEMENT_ID").show();
			}
		});

		// The cast requires the layout's drawable for this view to be an animation list.
		giftAnimation=(AnimationDrawable)giftButton.getDrawable();

		// Posted to the handler so the animation starts after onCreate returns instead of during
		// it.
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				giftAnimation.start();
			}
		});

		if ("image".equals(shareKind)) {
			// The community post option is offered only for videos.
			bbsLayout.setVisibility(View.GONE);
		}

		if ("true".equals(getIntent().getStringExtra("fromCommunity"))){
			bbsLayout.setVisibility(View.GONE);
			deleteButton.setVisibility(View.INVISIBLE);
			// Community files with no dot in the path are copied once into the share cache as name
			// + ".mp4". For example, .../abc becomes .../cache/share/abc.mp4, and sharePath
			// switches only if that copy exists.
			if(sharePath!=null&&!sharePath.contains(".")) {
				File sourceFile = new File(sharePath);
				if (sourceFile.exists()) {
					String name = sourceFile.getName();
					File shareFolder = new File(StorageUtils.getRootPath() + "/appvendor/faceswap/cache/share");
					if (!shareFolder.exists()) {
						shareFolder.mkdirs();
					}
					String shareFilePath = StorageUtils.getRootPath() + "/appvendor/faceswap/cache/share" + File.separator + name + ".mp4";
					File shareFile = new File(shareFilePath);
					if (!shareFile.exists()) {
						StorageUtils.copyFile(sourceFile, shareFile);
					}
					if (shareFile.exists()) {
						sharePath = shareFilePath;
					}
				}
			}
		}

	}

	private void shareToFacebook() {
		PageTracker.onEvent(context, "SHARE_FACEBOOK");
		String mimeType = getShareMimeType();
		ShareHelper.shareFacebook(context, mimeType, "", sharePath);
	}

	private void shareToInstagram() {
		PageTracker.onEvent(context, "SHARE_INSTAGRAM");
		String mimeType = getShareMimeType();
		ShareHelper.shareInstagram(context, mimeType, "", sharePath);
	}

	private void shareToTwitter() {
		PageTracker.onEvent(context, "SHARE_TWITTER");
		String mimeType = getShareMimeType();
		ShareHelper.shareTwitter(context, mimeType, "", sharePath);
	}

	private void shareToMore() {
		PageTracker.onEvent(context, "SHARE_MORE");
		String mimeType = getShareMimeType();
		ShareDialog2 d = new ShareDialog2(context, sharePath, mimeType);
		d.show();
	}


	private String getShareMimeType() {
		return "image".equals(shareKind) ? "image/*" : "video/*";
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_back:
				onBackPressed();
				break;

			case R.id.iv_play:
				// Toggles between pause, which shows the play icon, and start, which shows the
				// pause icon.
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.pause();
					playButton.setImageResource(R.mipmap.preview_icon_play);
				} else {
					mediaPlayer.start();
					playButton.setImageResource(R.mipmap.preview_icon_pause);
				}
				break;

			case R.id.iv_delete:
				showDeleteDialog();
				break;

			case R.id.share_ims_instagram:
				shareToInstagram();
				break;

			case R.id.share_ims_facebook:
				shareToFacebook();
				break;

			case R.id.share_ims_twitter:
				shareToTwitter();
				break;

			case R.id.share_ims_more:
				shareToMore();
				break;
			case R.id.layout_bbs:
				// An id above 0 counts as logged in. Otherwise the pending flag makes onResume
				// open the post screen after LoginActivity returns.
				if(UserManager.getInstance().getUserInfo(context).id>0){
					openCreatePost();
				}else{
					UserManager.getInstance().setPendingPost(true);
					startActivity(new Intent(context,LoginActivity.class));
				}

				break;

		}

	}

	private void openCreatePost(){
		Intent intent = new Intent(context,CreatePostsActivity.class);
		intent.putExtra("path",sharePath);
		// The kind passed here is the int 1, while this activity receives its own kind as a
		// string.
		intent.putExtra("kind",1);
		startActivity(intent);
	}

	private void showDeleteDialog() {
		String tips;
		if ("image".equals(shareKind)) {
			tips = getString(R.string.delete_photo_tips);
		} else {
			tips = getString(R.string.delete_video_tips);
		}

		deleteDialog = new DeleteTipsDialog(context, tips, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Errors during deletion are only logged; the dialog still closes and the
					// activity still finishes.
					deleteSharedFile();
				} catch (Exception ex) {
					ex.printStackTrace();
				} catch (Error error) {
					error.printStackTrace();
				}
				deleteDialog.dismiss();
				onBackPressed();
			}
		});
		deleteDialog.show();
	}

	/**
	 * Finds the MediaStore row whose DATA column equals sharePath, deletes only the first match by
	 * its _ID, and then deletes the file on disk. The file is removed even when no row matches.
	 */
	public void deleteSharedFile() {
		ContentResolver resolver = context.getContentResolver();
		if ("image".equals(shareKind)) {
			Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[]{MediaStore.Images.Media._ID},
					MediaStore.Images.Media.DATA + " in (?)",
					new String[]{sharePath}, null);
			if (cursor != null && cursor.moveToFirst()) {
				int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
				resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID + " = " + id, null);
			}
			if (cursor != null) cursor.close();
		} else {
			Cursor cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
					new String[]{MediaStore.Images.Media._ID},
					MediaStore.Video.Media.DATA + " in (?)",
					new String[]{sharePath}, null);
			if (cursor != null && cursor.moveToFirst()) {
				int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
				resolver.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID + " = " + id, null);
			}
			if (cursor != null) cursor.close();
		}

		File file = new File(sharePath);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * Configures the player for looping, cropped scaling, and this surface. prepared is set true
	 * before prepare() so that onPrepared accepts the callback; any failure, such as setDataSource
	 * on a player that already has one, is only logged.
	 */
	private void startPlayback(final Surface surface) {
		if (mediaPlayer != null) {
			try {
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setDataSource(sharePath);
				mediaPlayer.setSurface(surface);
				mediaPlayer.setLooping(true);
				mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);

				mediaPlayer.setOnPreparedListener(SharePreviewActivity.this);
				prepared = true;
				mediaPlayer.prepare();
			} catch (Exception ex) {
				ex.printStackTrace();
			} catch (Error error) {
				error.printStackTrace();
			}
		}
	}

	/**
	 * Fits the video inside the view at its own aspect ratio, centered. For example, a view of
	 * 1080x1920 and a video of 1280x720 give a ratio of 0.5625. Because 1080*0.5625=607 is below
	 * 1920, the result is 1080x607 offset by (0, 656).
	 */
	private void adjustVideoTransform(int videoWidth, int videoHeight) {
		int viewWidth = videoView.getWidth();
		int viewHeight = videoView.getHeight();
		double aspectRatio = (double) videoHeight / videoWidth;

		int newWidth, newHeight;
		if (viewHeight > (int) (viewWidth * aspectRatio)) {
			newWidth = viewWidth;
			newHeight = (int) (newWidth * aspectRatio);
		} else {
			newHeight = viewHeight;
			newWidth = (int) (newHeight / aspectRatio);
		}

		int newX = (viewWidth - newWidth) / 2;
		int newY = (viewHeight - newHeight) / 2;
		Log.v(uriTag, "video=" + videoWidth + "x" + videoHeight
				+ " view=" + viewWidth + "x" + viewHeight
				+ " newView=" + newWidth + "x" + newHeight
				+ " off=" + newX + "," + newY);

		Matrix transform = new Matrix();
		videoView.getTransform(transform);
		// setScale overwrites the matrix read above, so the result is this scale and the centering
		// shift alone.
		transform.setScale((float) newWidth / viewWidth, (float) newHeight / viewHeight);
		transform.postTranslate(newX, newY);
		videoView.setTransform(transform);
	}


	/**
	 * Same setup as startPlayback, but it does nothing when the player is already playing.
	 */
	private void resumePlayback(final Surface surface) {
		if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
			try {
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setDataSource(sharePath);
				mediaPlayer.setSurface(surface);
				mediaPlayer.setLooping(true);
				mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);

				mediaPlayer.setOnPreparedListener(SharePreviewActivity.this);
				prepared = true;
				mediaPlayer.prepare();
			} catch (Exception ex) {
				ex.printStackTrace();
			} catch (Error error) {
				error.printStackTrace();
			}
		}
	}

	/**
	 * The last texture handed to the player; it is cleared on destroy and reused by onStart after
	 * a stop.
	 */
	private SurfaceTexture currentSurfaceTexture;
	/**
	 * True only once a data source has been set and prepare called on the current player; both
	 * onPrepared and onResume require it.
	 */
	boolean prepared = false;

	TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
			currentSurfaceTexture = surface;
			Log.e("tooken", "start aaa");
			startPlayback(new Surface(surface));
		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
			// Re-attaches the player when the texture object changes or the new size is wider than
			// tall.
			if (currentSurfaceTexture != surface || width > height) {
				currentSurfaceTexture = surface;
				Log.e("tooken", "start bbb");
				resumePlayback(new Surface(surface));
			}
		}

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
			currentSurfaceTexture = null;
			// Returning false tells the TextureView not to release the SurfaceTexture itself.
			return false;
		}

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surface) {
			// A frame from a different texture object re-attaches the player to it.
			if (currentSurfaceTexture != surface) {
				currentSurfaceTexture = surface;
				Log.e("tooken", "start ccc");
				resumePlayback(new Surface(surface));
			}
		}
	};

	/**
	 * Starts the player 1000 ms later unless the screen has been paused or playback is already
	 * running.
	 */
	private void scheduleAutoPlay() {
		uiHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (!paused) {
					try {
						if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
							mediaPlayer.start();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}, 1000);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Restarts from the beginning and applies the letterbox transform using the video's own
		// dimensions.
		if (prepared && mediaPlayer != null) {
			mediaPlayer.seekTo(0);
			mediaPlayer.start();

			adjustVideoTransform(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
		}
	}

	MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {
			// Resets the button to the play icon when playback completes.
			playButton.setImageResource(R.mipmap.preview_icon_play);
		}
	};

}
