/*
 * Builds the fixed top bar with six navigation buttons and a running-program banner pinned to its
 * bottom edge. Every button starts disabled and callers set its visibility, while only pause and
 * stop have enable setters. The banner text combines the program title, an optional paused label
 * and the remaining minutes. Showing or hiding the banner changes the panel's height by the banner
 * height and reports this through TopPanelListener.onBannerChange. Each public banner method first
 * compares its arguments with the last applied state and returns early when nothing changed.
 */
package com.quaritec.uInfinity.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaritec.uInfinity.CommonActivity;
import com.quaritec.uInfinity.R;
import com.quaritec.uInfinity.util.AppLog;
import com.quaritec.uInfinity.util.AppSettings;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityProgramConstants;

/**
 * Top fixed panel
 */
public class TopPanel extends RelativeLayout {
	/**
	 * Static, so every TopPanel shares the last remaining time. It stays -1 until the first
	 * setProgramBannerRemainTime call, and setProgramBannerVisible reuses it for its text.
	 */
	private static int sCurrentRemainTime = -1;
	private Context mContext;

	private View mDoneBtn;
	private View mBackBtn;
	private View mForwardBtn;
	private View mHomeBtn;
	private View mPauseBtn;
	private View mStopBtn;
	private View mBannerView;

	/**
	 * Last applied banner state, compared on each setProgramBannerVisible call so that repeated
	 * calls do nothing.
	 */
	private boolean mIsBannerVisible;
	private boolean mIsBannerPaused;

	private TopPanelListener mTopPanelListener;

	/**
	 * Last program ordinal shown; both banner methods treat a different ordinal as a change.
	 */
	private int mCurrentOrdinal;

	public interface TopPanelListener {
		void onPauseClicked();
		void onStopClicked();
		void onBannerChange(boolean isVisible);
	}

	public TopPanel(Context context) {
		this(context, null);
	}

	public TopPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initView();
	}

	private void initView() {
		// Inflating with this panel as root but not attached gives RelativeLayout.LayoutParams
		// that can take the bottom rule. Adding the banner before view_top_panel puts it beneath
		// the buttons in drawing order.
		mBannerView = LayoutInflater.from(mContext).inflate(R.layout.view_top_panel_running_banner, this, false);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mBannerView.getLayoutParams();
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		mBannerView.setLayoutParams(layoutParams);

		addView(mBannerView);

		LayoutInflater.from(mContext).inflate(R.layout.view_top_panel, this, true);

		mDoneBtn = findViewById(R.id.top_panel_done_btn);
		mBackBtn = findViewById(R.id.top_panel_back_btn);
		mForwardBtn = findViewById(R.id.top_panel_forward_btn);
		mHomeBtn = findViewById(R.id.top_panel_home_btn);
		mPauseBtn = findViewById(R.id.top_panel_pause_btn);
		mStopBtn = findViewById(R.id.top_panel_stop_btn);

		// All six buttons start disabled; pause and stop are the only ones with enable setters in
		// this class.
		mDoneBtn.setEnabled(false);
		mBackBtn.setEnabled(false);
		mForwardBtn.setEnabled(false);
		mHomeBtn.setEnabled(false);
		mPauseBtn.setEnabled(false);
		mStopBtn.setEnabled(false);
	}

	public void setDoneBtnVisible(boolean isVisible) {
		mDoneBtn.setVisibility(isVisible ? VISIBLE : GONE);
	}

	public void setBackBtnVisible(boolean isVisible) {
		mBackBtn.setVisibility(isVisible ? VISIBLE : GONE);
	}

	public void setForwardBtnVisible(boolean isVisible) {
		mForwardBtn.setVisibility(isVisible ? VISIBLE : GONE);
	}

	public boolean isForwardBtnVisible() {
		return mForwardBtn.getVisibility() == VISIBLE;
	}

	public void setHomeBtnVisible(boolean isVisible) {
		mHomeBtn.setVisibility(isVisible ? VISIBLE : GONE);
	}

	public void setPauseBtnVisible(boolean isVisible) {
		mPauseBtn.setVisibility(isVisible ? VISIBLE : GONE);
	}

	public void setStopBtnVisible(boolean isVisible) {
		mStopBtn.setVisibility(isVisible ? VISIBLE : GONE);
	}

	public void enableStopBtn(boolean isEnable) {
		mStopBtn.setEnabled(isEnable);
	}

	public void enablePauseBtn(boolean isEnable) {
		mPauseBtn.setEnabled(isEnable);
	}

	/**
	 * Set program banner remain time and update the banner text
	 * @param massageProgramIndex program ordinal
	 * @param minutes remain time
	 * @param intermediateProgram true to update even if nothing changed
	 */
	public void setProgramBannerRemainTime(int massageProgramIndex, int minutes, boolean intermediateProgram) {
		// Example: calling with ordinal 2 and 15 minutes twice returns early the second time,
		// while passing intermediateProgram true always rebuilds the text.
		if (minutes == sCurrentRemainTime && !intermediateProgram && this.mCurrentOrdinal == massageProgramIndex) {
			return;
		}
		sCurrentRemainTime = minutes;
		this.mCurrentOrdinal = massageProgramIndex;

		// The ordinal is first converted to a program index and then to a title, with the luxe
		// flag taken from the program in progress.
		boolean isLuxe = uInfinityProgramConstants.getIsLuxeProgramInProgress();
		String title = uInfinityProgramConstants.getProgramTitleFromIndex(mContext,
				uInfinityProgramConstants.getProgramIndexFromOrdinal(massageProgramIndex, false), isLuxe);

		// Uses the paused flag stored by the last setProgramBannerVisible call.
		setProgramBannerText(title, mIsBannerPaused, minutes);
	}

	public void setProgramBannerRemainTime(int massageProgramIndex, int minutes) {
		setProgramBannerRemainTime(massageProgramIndex, minutes, false);
	}

	/**
	 * Set program banner visibility
	 * @param isVisible true for visible, false for not visible
	 * @param massageProgramIndex program ordinal
	 * @param isAnimation true for playing the slide animation
	 * @param isPaused true for paused
	 */
	public void setProgramBannerVisible(boolean isVisible, int massageProgramIndex, boolean isAnimation, boolean isPaused) {
		// Returns only when visibility, paused state and ordinal all match the last call. A
		// paused-state change alone still refreshes the text and restarts the grow animation.
		if (mIsBannerVisible == isVisible && this.mIsBannerPaused == isPaused && this.mCurrentOrdinal == massageProgramIndex) {
			return;
		}

		mCurrentOrdinal = massageProgramIndex;

		if (isVisible) {
			// Height is added and the listener notified only on a hidden-to-visible transition, so
			// updates to a banner already shown do not trigger a relayout.
			if (mIsBannerVisible != isVisible) {
				setIsAddBannerHeight(true);
			}

			setProgramBannerText(uInfinityProgramConstants.getProgramTitleFromIndex(mContext,
					uInfinityProgramConstants.getProgramIndexFromOrdinal(massageProgramIndex, false),
					uInfinityProgramConstants.getIsLuxeProgramInProgress()), isPaused, sCurrentRemainTime);

			setBannerGrowAnimation(true);

			if (isAnimation) {
				// The banner becomes visible when the slide-down starts, so it is not drawn before
				// the animation runs.
				Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.slide_down);
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						mBannerView.setVisibility(VISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
					}
				});
				mBannerView.startAnimation(animation);
			} else {
				mBannerView.setVisibility(VISIBLE);
			}
		} else {
			if (mBannerView != null) {
				if (isAnimation) {
					Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.slide_up);
					animation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {

						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {
							// With animation, the height shrinks and the banner hides only when
							// the slide-up ends; mIsBannerVisible is already false before then.
							setIsAddBannerHeight(false);
							mBannerView.setVisibility(GONE);
						}
					});
					mBannerView.startAnimation(animation);
				} else {
					mBannerView.setVisibility(GONE);
					setIsAddBannerHeight(false);
				}
			}
		}

		// Recorded after either branch so the next call's early-return check compares against this
		// state.
		mIsBannerVisible = isVisible;
		mIsBannerPaused = isPaused;
	}

	/**
	 * Set panel height, adding the banner height when isVisible is true
	 * @param isVisible true if the banner is shown
	 */
	private void setIsAddBannerHeight(boolean isVisible) {
		// getDimension returns pixels as a float; the cast drops any fraction.
		int panelHeight = (int) getResources().getDimension(R.dimen.top_panel_height);
		int bannerHeight = (int) getResources().getDimension(R.dimen.top_panel_running_banner_height);

		if (isVisible) {
			// Sets an absolute height rather than adding to the current one, so repeated calls
			// cannot stack. It needs the panel to have layout params from its parent, because
			// getLayoutParams is otherwise null.
			getLayoutParams().height = panelHeight + bannerHeight;
		} else {
			getLayoutParams().height = panelHeight;
		}

		invalidate();
		// requestLayout makes the new height take effect; changing the params object alone does
		// not re-measure the view.
		requestLayout();

		if (mTopPanelListener != null) {
			mTopPanelListener.onBannerChange(isVisible);
		}
	}

	/**
	 * Set program banner text
	 * @param title program title
	 * @param isPaused is program paused
	 * @param minutes remain time
	 */
	public void setProgramBannerText(String title, boolean isPaused, int minutes) {
		if (mBannerView != null) {
			TextView bannerTextView = (TextView) mBannerView.findViewById(R.id.top_panel_running_program_text);
			boolean isManual = CommonActivity.getIsManualProgramActive();
			String timeText;

			// When running, the running label and the formatted minutes are appended. When paused,
			// only the minutes follow, and the paused label is inserted before them below; manual
			// programs use their own label variants in both cases.
			if (!isPaused) {
				timeText = mContext.getString(isManual ? R.string.top_panel_banner_running_manual : R.string.top_panel_banner_running)
						+ String.format(mContext.getString(R.string.top_panel_banner_min), minutes);
			} else {
				timeText = String.format(mContext.getString(R.string.top_panel_banner_min), minutes);
			}

			if(bannerTextView == null)
				AppLog.e("CheckLaunch: bannerTextView is null");

			if(title == null)
				AppLog.e("CheckLaunch: text is null");

			// Line breaks in the title are removed so the whole banner text stays on one line.
			title = title.replace("\n", "");


			// A separating space follows the title only when the app language setting is 0.
			bannerTextView.setText(title +
					(AppSettings.getAppLanguage(mContext) == 0 ? " " : "") +
					(isPaused ? (mContext.getString(isManual ? R.string.top_panel_banner_paused_manual : R.string.top_panel_banner_paused)) : "") + timeText);
		}
	}

	/**
	 * Set banner bottom grow animation progress bar visibility
	 * @param isVisible true for visible, false for not visible.
	 */
	public void setBannerGrowAnimation(boolean isVisible) {
		if (isVisible) {
			// startAnimation restarts the grow animation from its beginning on every call with
			// true; false only detaches it.
			Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.top_panel_grow);
			View growView = findViewById(R.id.top_panel_running_program_grow_img);
			growView.startAnimation(animation);
		} else {
			findViewById(R.id.top_panel_running_program_grow_img).setAnimation(null);
		}
	}

	/**
	 * Only one listener is held, so setting a new one replaces the previous one.
	 */
	public void setTopPanelBannerChangedListener(TopPanelListener listener) {
		mTopPanelListener = listener;
	}
}
