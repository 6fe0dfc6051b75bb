/*
 * Extends the base player fragment with touch playback controls and a next-telecast menu shown
 * when playback completes. It adds a snapshot panel for telecasts that cannot be played, lock
 * overlays for denied channels, a Cast connection banner, and favourite and share action-bar
 * items. Two flags, minimized and mustHideControls, decide whether the controller may be shown;
 * allowShare and allowMakeFavorite, combined with minimized, decide menu visibility through
 * updateTopPanelButtons. onViewCreated binds the views the other methods use, and castListener is
 * registered in onResume and removed in onPause. channelInfoLoaded uses favouriteMenuItem without
 * a null check, so it needs onCreateOptionsMenu to have run first.
 */
package ru.cn.player;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.Calendar;

import ru.cn.FullScreenActivity;
import ru.cn.api.tv.replies.Telecast;
import ru.cn.api.tv.replies.TelecastImage;
import ru.cn.player.controller.PlayerController;
import ru.cn.player.controller.TouchPlayerContextMenu;
import ru.cn.player.controller.TouchPlayerController;
import ru.cn.statistics.AnalyticsManager;
import ru.cn.tw.FavouriteWorker;
import ru.cn.utils.SafeCastContext;
import ru.cn.utils.ShareUtils;

public class SimplePlayerFragmentEx extends SimplePlayerFragment {

	/**
	 * Records only the value last passed to fullScreen; the fullscreen button asks the activity to
	 * toggle and does not set this directly.
	 */
	private boolean isFullScreen = false;

	private View snapshotView;
	private ImageView snapshotImageView;
	private TextView snapshotTextView;

	private TouchPlayerController playerController;
	private TouchPlayerContextMenu playerContextMenu;

	private TextView castConnectionText;
	private View castConnectionProgress;
	private View castConnectionWrapper;

	/**
	 * Two sizes of the lock overlay; onMinimize and onMaximize move a visible overlay from one to
	 * the other.
	 */
	private View lockChannelWrapperMin;
	private View lockChannelWrapperMax;
	private Button lockChanelsSubscribeButton;
	private SubscribeListener subscribeListener;

	private ShareActionProvider shareActionProvider;
	private MenuItem favouriteMenuItem;
	private MenuItem shareMenuItem;

	/**
	 * Set when a share intent or channel info is ready and cleared by
	 * hideFavoriteAndShareMenuItems; each item also needs the player not to be minimized.
	 */
	private boolean allowShare;
	private boolean allowMakeFavorite;

	/**
	 * While true, showController and showPlayerControlIfMaximize leave the controller hidden; it
	 * changes only through mustHideControls(boolean).
	 */
	private boolean mustHideControls = false;

	/**
	 * Main-profile image location from the last loaded telecast, or null when it has none.
	 */
	private String snapshotUrl;

	private CastContext castContext;

	private boolean minimized;

	public interface SubscribeListener {
		void onSubscribeClicked(long contractorId, long channelId);
	}

	/**
	 * True in every player state except STOPPED.
	 */
	public boolean canMinimize() {
		return playerView.getState() != AbstractMediaPlayer.PlayerState.STOPPED;
	}

	@Override
	protected void channelInfoLoaded(long cnId, String channelTitle, boolean isFavourite, final int contractorId, boolean adult, boolean denied) {
		super.channelInfoLoaded(cnId, channelTitle, isFavourite, contractorId, adult, denied);

		if (!adult) {
			hideLockWrapper();
		}

		if (!denied) {
			int icon = isFavourite ? R.drawable.ic_favorite_white_24dp : R.drawable.ic_favorite_border_white_24dp;
			favouriteMenuItem.setIcon(icon);
			favouriteMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					new FavouriteWorker(cnId, isFavourite, getActivity()).toggleFavourite();
					if (isFavourite) {
						favouriteMenuItem.setIcon(R.drawable.ic_favorite_border_white_24dp);
					} else {
						favouriteMenuItem.setIcon(R.drawable.ic_favorite_white_24dp);
					}
					return true;
				}
			});
			allowMakeFavorite = true;
			updateTopPanelButtons();
		}
	}

	/**
	 * Only stores the flag and forwards it to the controller; it does not change the activity
	 * layout.
	 */
	public void fullScreen(boolean fullScreen) {
		isFullScreen = fullScreen;
		playerController.setFullScreen(fullScreen);
	}

	@Override
	protected SimplePlayer.FitMode getDefaultFitMode(Context context) {
		return SimplePlayer.FitMode.FIT_TO_WIDTH;
	}

	/**
	 * Clears both permissions and the favourite click handler; the share intent stays on the
	 * provider, but the item is hidden.
	 */
	private void hideFavoriteAndShareMenuItems() {
		allowShare = false;
		allowMakeFavorite = false;
		if (favouriteMenuItem != null) {
			favouriteMenuItem.setOnMenuItemClickListener(null);
		}
		updateTopPanelButtons();
	}

	/**
	 * Touches a wrapper only if it is visible; the snapshot is left alone, unlike
	 * hideLockAndSnapshot.
	 */
	public void hideLockWrapper() {
		if (lockChannelWrapperMin.getVisibility() == View.VISIBLE) {
			lockChannelWrapperMin.setVisibility(View.GONE);
		}
		if (lockChannelWrapperMax.getVisibility() == View.VISIBLE) {
			lockChannelWrapperMax.setVisibility(View.GONE);
		}
	}

	private void hideLockAndSnapshot() {
		snapshotView.setVisibility(View.GONE);
		lockChannelWrapperMax.setVisibility(View.GONE);
		lockChannelWrapperMin.setVisibility(View.GONE);
	}

	public boolean isFullScreen() {
		return isFullScreen;
	}

	@Override
	protected void loadDeniedLocation(long channelId, final long contractorId) {
		super.loadDeniedLocation(channelId, contractorId);

		final long cnId = channelId;
		lockChanelsSubscribeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (subscribeListener != null) {
					subscribeListener.onSubscribeClicked(contractorId, cnId);
				}
			}
		});

		lockChannelWrapperMax.setVisibility(View.VISIBLE);
	}

	@Override
	protected void loadTelecastWithoutLocation(long channelId, long contractorId) {
		hideFavoriteAndShareMenuItems();
		playerController.setAlwaysShow(false);
		mustHideControls(true);

		// If currentTelecastDate is set and later than now, the telecast has not begun; a past
		// date or a null date gives the unknown-location message.
		int message = (currentTelecastDate != null && Calendar.getInstance().before(currentTelecastDate)) ?
				R.string.telecast_has_not_begun :
				R.string.unknown_location;
		snapshotTextView.setText(getString(message));
		snapshotView.setVisibility(View.VISIBLE);
	}

	/**
	 * Acts only when the value changes. Hiding hides the ad container, blocks touches and hides
	 * the controller. Unhiding restores the ad container only when an ad is ready and touches only
	 * when no ad is playing, and shows the controller only if alwaysShow is set.
	 */
	public void mustHideControls(boolean mustHide) {
		if (mustHide != mustHideControls) {
			this.mustHideControls = mustHide;
			if (mustHideControls) {
				adsControlContainer.setVisibility(View.GONE);
				playerController.setTouchesEnabled(false);
				playerController.hide();
			} else {
				if (adController.isReady()) {
					adsControlContainer.setVisibility(View.VISIBLE);
				}
				if (!playingAd) {
					playerController.setTouchesEnabled(true);
				}

				if (playerController.alwaysShow) {
					showController();
				}
			}
		}
	}

	@Override
	public void onAdStart() {
		super.onAdStart();
		if (minimized || mustHideControls) {
			adsControlContainer.setVisibility(View.INVISIBLE);
		}
		playerController.setTouchesEnabled(false);

		snapshotView.setVisibility(View.GONE);

		playerController.hide();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.castContext = SafeCastContext.getSharedContext(getActivity());
	}

	@Override
	protected void onCastConnectionInProgress() {
		super.onCastConnectionInProgress();

		if (!isAdded()) {
			return;
		}

		castConnectionProgress.setVisibility(View.VISIBLE);
		castConnectionText.setText(getResources().getString(R.string.connecting_to_cast));
		castConnectionWrapper.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onCastConnectionSuccess(String friendlyName) {
		super.onCastConnectionSuccess(friendlyName);

		if (!isAdded()) {
			return;
		}

		playerController.setAlwaysShow(true);
		playerController.show();

		castConnectionProgress.setVisibility(View.GONE);
		castConnectionText.setText(String.format("%1$s %2$s", getString(R.string.connected_to_cast), friendlyName));
		castConnectionWrapper.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onCastDisconnect() {
		super.onCastDisconnect();

		if (!isAdded()) {
			return;
		}

		playerController.setAlwaysShow(false);
		castConnectionWrapper.setVisibility(View.GONE);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		shareMenuItem = menu.findItem(R.id.action_tv_share);
		shareMenuItem.setVisible(false);
		shareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareMenuItem);

		favouriteMenuItem = menu.add(1, 1, 0, null);
		favouriteMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		favouriteMenuItem.setVisible(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_simple_player_ex, null);
	}

	/**
	 * Ad controls come back only if an ad is ready; a small lock overlay is swapped for the large
	 * one.
	 */
	public void onMaximize() {
		minimized = false;
		updateTopPanelButtons();
		if (adController.isReady()) {
			adsControlContainer.setVisibility(View.VISIBLE);
		}

		if (lockChannelWrapperMin.getVisibility() == View.VISIBLE) {
			lockChannelWrapperMin.setVisibility(View.GONE);
			lockChannelWrapperMax.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Closes the next-telecast menu and gives touches back to the controller, because the menu is
	 * not kept while minimized.
	 */
	public void onMinimize() {
		minimized = true;
		updateTopPanelButtons();
		if (playerContextMenu.isShown()) {
			playerContextMenu.setVisibility(View.GONE);
			playerController.setTouchesEnabled(true);
		}

		adsControlContainer.setVisibility(View.INVISIBLE);

		if (lockChannelWrapperMax.getVisibility() == View.VISIBLE) {
			lockChannelWrapperMax.setVisibility(View.GONE);
			lockChannelWrapperMin.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (castContext != null) {
			SessionManager sessionManager = castContext.getSessionManager();
			sessionManager.removeSessionManagerListener(castListener, CastSession.class);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (castContext != null) {
			SessionManager sessionManager = castContext.getSessionManager();
			sessionManager.addSessionManagerListener(castListener, CastSession.class);
			CastSession session = sessionManager.getCurrentCastSession();
			setCastSession(session);

			// hide a cast connection message left over from a session that no longer exists
			if (session == null && castConnectionWrapper.getVisibility() == View.VISIBLE) {
				playerController.setAlwaysShow(false);
				castConnectionWrapper.setVisibility(View.GONE);
			}
		}

		playerController.updateControls();
	}

	@Override
	public void onResumeContent() {
		super.onResumeContent();
		playerController.setTouchesEnabled(true);
		if (!minimized) {
			showController();
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		playerContextMenu = (TouchPlayerContextMenu) view.findViewById(R.id.player_context_menu);
		playerContextMenu.setListener(new TouchPlayerContextMenu.EventListener() {
			@Override
			public void onClose() {
				playerController.setTouchesEnabled(true);
			}

			@Override
			public void onSelectMedia(long id, boolean userAction) {
				selectMedia(id, userAction);
			}
		});

		playerController = (TouchPlayerController) view.findViewById(R.id.player_controller);
		playerController.setOnFullScreenButtonListener(fullscreenClickListener);
		playerController.setFitModeClickListener(fitModeClickListener);

		// When playback completes with a next telecast and the player is not minimized, the
		// controller gives way to the recommendation menu and touches are blocked so taps reach
		// the menu.
		playerController.setCompletionBehaviour(new PlayerController.CompletionBehaviour() {
			@Override
			public void onCompleted(Telecast telecast) {
				if (telecast != null && !minimized) {
					playerController.hide();
					playerContextMenu.show(telecast);
					playerController.setTouchesEnabled(false);
					AnalyticsManager.recommend_next("show");
				}
			}
		});
		// The analytics event is logged even when no listener is set to minimize the player.
		playerController.minimizeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.minimize();
				}
				AnalyticsManager.player_minimize();
			}
		});

		setMediaController(playerController);

		castConnectionWrapper = view.findViewById(R.id.connect_wrapper);
		castConnectionText = (TextView) view.findViewById(R.id.connect_text);
		castConnectionProgress = view.findViewById(R.id.connect_progress);

		lockChannelWrapperMin = view.findViewById(R.id.lockWrapperMin);
		lockChannelWrapperMax = view.findViewById(R.id.lockWrapperMax);
		lockChanelsSubscribeButton = (Button) view.findViewById(R.id.subscribe_btn);

		snapshotView = view.findViewById(R.id.snapshot_container);
		snapshotImageView = (ImageView) view.findViewById(R.id.snapshot_image);
		snapshotTextView = (TextView) view.findViewById(R.id.snapshot_text);

		showController();

		setHasOptionsMenu(true);
	}

	@Override
	public void playChannel(long channelId) {
		if (channelId != getChannelId()) {
			hideFavoriteAndShareMenuItems();
		}

		hideLockAndSnapshot();

		super.playChannel(channelId);
	}

	@Override
	protected void playing(boolean playing) {
		super.playing(playing);
		if (playing) {
			playerController.setFitMode(playerView.getFitMode());
			showController();
		} else {
			if (minimized) {
				playerController.hide();
			}

			if (playerContextMenu.isShown()) {
				playerController.hide();
			}
		}
	}

	public void setSubscribeListener(SubscribeListener subscribeListener) {
		this.subscribeListener = subscribeListener;
	}

	@Override
	protected void setTelecast(long telecastId) {
		if (telecastId != getCurrentTelecastId()) {
			if (playerContextMenu.isShown()) {
				playerContextMenu.setVisibility(View.GONE);
				playerController.setTouchesEnabled(true);
			}
			snapshotImageView.setImageDrawable(null);
			snapshotImageView.setBackgroundColor(Color.BLACK);
			snapshotTextView.setText("");
			hideFavoriteAndShareMenuItems();
		}

		hideLockAndSnapshot();

		super.setTelecast(telecastId);
	}

	/**
	 * Does nothing while controls are forced hidden or an ad plays; otherwise it also closes the
	 * next-telecast menu.
	 */
	void showController() {
		if (!mustHideControls && !playingAd) {
			playerController.show();
			if (playerContextMenu.isShown()) {
				playerContextMenu.setVisibility(View.GONE);
				playerController.setTouchesEnabled(true);
			}
		}
	}

	@Override
	protected void showPlayerControlIfMaximize() {
		super.showPlayerControlIfMaximize();
		if (!mustHideControls) {
			playerController.show();
		}
	}

	@Override
	protected void telecastInfoLoaded(Telecast telecast) {
		super.telecastInfoLoaded(telecast);

		setupShareProvider(telecast);

		TelecastImage image = telecast.getImage(TelecastImage.Profile.MAIN);
		snapshotUrl = image != null ? image.location : null;

		updateSnapshotImage();
	}

	/**
	 * Sharing is enabled only if the provider exists, which requires onCreateOptionsMenu to have
	 * run.
	 */
	private void setupShareProvider(Telecast telecast) {
		if (shareActionProvider != null) {
			Intent shareIntent = ShareUtils.shareIntent(getActivity().getApplicationContext(), telecast.title, currentChannelTitle, telecast.URL);
			shareActionProvider.setShareIntent(shareIntent);
			allowShare = true;
			updateTopPanelButtons();
		}
	}

	/**
	 * Picasso's NO_STORE policies keep the image out of its memory cache and out of the HTTP
	 * cache, and fit() scales it to the view. Without a URL, a default background and placeholder
	 * are shown.
	 */
	private void updateSnapshotImage() {
		if (snapshotUrl != null) {
			Picasso.with(getActivity())
					.load(snapshotUrl)
					.memoryPolicy(MemoryPolicy.NO_STORE)
					.networkPolicy(NetworkPolicy.NO_STORE)
					.fit()
					.into(snapshotImageView);
		} else {
			snapshotImageView.setBackgroundColor(getResources().getColor(R.color.default_background_color));
			snapshotImageView.setImageResource(R.drawable.cn_text);
		}
	}

	/**
	 * Each item is visible only when the player is not minimized and its permission flag is set.
	 * Null checks cover the time before the menu exists, and the visibility comparison avoids
	 * redundant updates.
	 */
	private void updateTopPanelButtons() {
		boolean showFavourite = !minimized && allowMakeFavorite;
		if (favouriteMenuItem != null && favouriteMenuItem.isVisible() != showFavourite) {
			favouriteMenuItem.setVisible(showFavourite);
		}

		boolean showShare = !minimized && allowShare;
		if (shareMenuItem != null && shareMenuItem.isVisible() != showShare) {
			shareMenuItem.setVisible(showShare);
		}
	}

	/**
	 * Maps session events to the fragment: starting sets the session and shows progress, started
	 * shows the device name, and ending updates the UI. Ended and start-failed clear the session,
	 * and resumed restores it.
	 */
	private final SessionManagerListener<CastSession> castListener = new SessionManagerListener<CastSession>() {
		@Override
		public void onSessionEnded(final CastSession session, final int error) {
			setCastSession(null);
		}

		@Override
		public void onSessionEnding(final CastSession session) {
			onCastDisconnect();
		}

		@Override
		public void onSessionResumeFailed(final CastSession session, final int error) {
		}

		@Override
		public void onSessionResumed(final CastSession session, boolean wasSuspended) {
			setCastSession(session);
		}

		@Override
		public void onSessionResuming(final CastSession session, final String s) {
		}

		@Override
		public void onSessionStartFailed(final CastSession session, final int error) {
			setCastSession(null);
			onCastDisconnect();
		}

		@Override
		public void onSessionStarted(final CastSession session, final String sessionId) {
			String friendlyName = session.getCastDevice().getFriendlyName();
			onCastConnectionSuccess(friendlyName);
		}

		@Override
		public void onSessionStarting(final CastSession session) {
			setCastSession(session);
			onCastConnectionInProgress();
		}

		@Override
		public void onSessionSuspended(final CastSession session, final int reason) {
		}
	};

	/**
	 * Casts the host activity, so the fragment must be attached to a FullScreenActivity.
	 */
	private View.OnClickListener fullscreenClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			((FullScreenActivity) getActivity()).toggleFullScreen();
		}
	};

	/**
	 * Cycles width to height and height to width; any other mode goes to height. The controller's
	 * fit-mode display is synced afterwards.
	 */
	private View.OnClickListener fitModeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (playerView.getFitMode()) {
				case FIT_TO_WIDTH:
					setFitMode(SimplePlayer.FitMode.FIT_TO_HEIGHT);
					break;

				case FIT_TO_HEIGHT:
					setFitMode(SimplePlayer.FitMode.FIT_TO_WIDTH);
					break;

				default:
					setFitMode(SimplePlayer.FitMode.FIT_TO_HEIGHT);
					break;
			}

			playerController.setFitMode(playerView.getFitMode());
		}
	};
}
