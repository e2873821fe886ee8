package net.zensalor.android.yapp.util;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

/**
 * A scroller for 2-finger swipes.
 *
 */
public class PowerScrollOnTouchListener implements View.OnTouchListener {

	/** The log tag for this class. */
	protected static final String TAG = "PowerScrollOnTouchListener";

	/**
	 * OnPowerScrollListener.
	 *
	 */
	public static interface OnPowerScrollListener {
		public void OnPowerScroll();
	}

	/** AbsListView to scroll among. */
	private AbsListView mListView;

	/** listener. */
	private OnPowerScrollListener mListener;

    /** Scroll enabled? */
    private boolean mEnabled;

	/** Y position where the touch started. */
	private float mStartY;

	/** Did a power scroll start? */
	private boolean mPowerScrollStarted;

	/**
	 * Constructor without listener.
	 *
	 * @param listView The list view
	 */
	public PowerScrollOnTouchListener(AbsListView listView) {
		this(listView, null);
	}

	/**
	 * Constructor with listener.
	 *
	 * @param listView The list view
	 * @param listener The listener
	 */
	public PowerScrollOnTouchListener(AbsListView listView, OnPowerScrollListener listener) {
		this.mListView = listView;
		this.mListener = listener;
	}

	/**
	 * Enable or disable the listener?
	 *
	 * @param enabled Enable?
	 */
	public void setEnabled(boolean enabled) {
		this.mEnabled = enabled;
	}

	/**
	 * onTouch.
	 */
	@Override
    public boolean onTouch(View v, MotionEvent event)
	{
		// mEnabled starts false, so nothing is tracked until setEnabled(true) is called.
		if (mEnabled) {
		    switch (event.getAction()) {
		        case MotionEvent.ACTION_DOWN:
		            this.mStartY = event.getY();
		            break;
		        case MotionEvent.ACTION_UP:
		            if (this.mPowerScrollStarted)
		            {
		                if (this.mListener != null) {
		                    this.mListener.OnPowerScroll();
		                }

		                /* Scroll to bottom or top. */
		                if (event.getY() < this.mStartY)
		                {
		                    this.scrollToBottom(); // get next
		                }
		                else
		                {
		                    this.scrollToTop(); // get prev
		                }

		                // Resetting here stops a later one-finger gesture from triggering a jump.
		                this.mPowerScrollStarted = false;
		            }
		            break;
                case MotionEvent.ACTION_MOVE:
                    /* Power scroll started? */
                    if (event.getPointerCount() == 2)
                    {
                        // One move event with exactly two pointers is enough to mark the gesture.
                        this.mPowerScrollStarted = true;
                    }
                    break;
		    }
		}

		// Returning false lets the list still handle every touch as a normal scroll.
		return false;
	}

	/**
	 *  Scroll to the last row.
	 */
	private void scrollToBottom() {
		// Posting runs the scroll after the current touch event has finished on the UI thread.
		mListView.post(new Runnable() {
		    @Override
			public void run() {
		        if (PowerScrollOnTouchListener.this.mListView.getAdapter() != null)
		        {
		            PowerScrollOnTouchListener.this.mListView.smoothScrollToPosition(PowerScrollOnTouchListener.this.mListView.getAdapter().getCount() - 1);
		        }
			}
		});
	}

	/**
	 * Scroll to the first row.
	 */
	@SuppressLint("NewApi")
	private void scrollToTop() {
		mListView.post(new Runnable() {
		    @Override
			public void run() {
		        // smoothScrollToPositionFromTop exists only from Honeycomb on. It pins row 0 at
		        // offset 0 from the top.
		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		            PowerScrollOnTouchListener.this.mListView.smoothScrollToPositionFromTop(0, 0);
		        }
		        else {
		            PowerScrollOnTouchListener.this.mListView.smoothScrollToPosition(0);
		        }
			}
		});
	}
}
