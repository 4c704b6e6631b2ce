/*
 * Tracks a vertical pull on the list that only counts while the list cannot scroll further in that
 * direction, and shows it in a text header whose top padding grows with the pull. On release, a
 * pull past the pull distance calls the listener, and a flag then blocks repeat calls until the
 * matching stop method clears it. showHeader is the single place that turns the flags, the pull
 * and the refresh time into the header's text and padding, so every state change ends by calling
 * it. A listener must be set before a pull can do anything.
 */
package quarero.redo.ble8.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView with a pull-to-refresh header. The header is a header view that cannot be clicked,
 * so item positions are the adapter's plus one. Pulling the list down at its top past the pull
 * distance and letting go calls onRefresh() until stopRefresh(); pulling it up at its end calls
 * onLoadMore() until stopLoadMore().
 */
public class XListView extends ListView {

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    private static final int PULL_DISTANCE_DP = 60;

    private final TextView mHeader;
    private final int mPullDistance;
    private IXListViewListener mListener;
    private String mRefreshTime = "";
    private float mLastY;
    // Pulled distance: above 0 down at the top, below 0 up at the end.
    private float mPull;
    private boolean mRefreshing, mLoading;

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The distance in pixels scales with screen density: at a density of 2.0, 60 dp becomes
        // 120 px.
        mPullDistance = (int) (PULL_DISTANCE_DP * getResources().getDisplayMetrics().density);
        mHeader = new TextView(context);
        mHeader.setGravity(Gravity.CENTER);
        addHeaderView(mHeader, null, false);
        showHeader();
    }

    public void setXListViewListener(IXListViewListener listener) {
        mListener = listener;
    }

    public void stopRefresh() {
        mRefreshing = false;
        showHeader();
    }

    public void stopLoadMore() {
        mLoading = false;
    }

    public void setRefreshTime(String time) {
        mRefreshTime = time;
        showHeader();
    }

    private void showHeader() {
        // A running refresh outranks the pull state. Otherwise, with a 120 px distance, a pull of
        // 130 shows the release text and a pull of 100 still shows the pull-down text.
        String state = mRefreshing ? "正在刷新…" : mPull > mPullDistance ? "松开刷新" : "下拉刷新";
        mHeader.setText(mRefreshTime.length() == 0 ? state : state + "  " + mRefreshTime);
        // Math.max keeps an upward pull, which is negative, from shrinking the padding below its
        // fixed 8 px.
        mHeader.setPadding(0, (int) Math.max(mPull, 0) + 8, 0, 8);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getRawY();
                // Each touch starts a new pull from zero, measured against this first raw Y.
                mPull = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getRawY() - mLastY;
                mLastY = ev.getRawY();
                // Only a pull where the list cannot scroll any further counts.
                if (dy > 0 && !canScrollVertically(-1) || dy < 0 && !canScrollVertically(1)) {
                    mPull += dy;
                    showHeader();
                }
                break;
            case MotionEvent.ACTION_UP:
                // mRefreshing stays true until stopRefresh, so a second pull during a refresh does
                // not call onRefresh again. Load-more is guarded the same way by mLoading and
                // stopLoadMore.
                if (mListener != null && mPull > mPullDistance && !mRefreshing) {
                    mRefreshing = true;
                    mListener.onRefresh();
                } else if (mListener != null && mPull < -mPullDistance && !mLoading) {
                    mLoading = true;
                    mListener.onLoadMore();
                }
                // fall through: the pull ends either way
            case MotionEvent.ACTION_CANCEL:
                // Clearing the pull here also makes showHeader drop the extra padding, so the
                // header springs back on both up and cancel.
                mPull = 0;
                showHeader();
                break;
        }
        // Every event still reaches ListView, so normal scrolling and item clicks work alongside
        // the pull tracking.
        return super.onTouchEvent(ev);
    }
}
