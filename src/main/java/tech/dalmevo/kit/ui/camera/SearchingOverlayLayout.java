package tech.dalmevo.kit.ui.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import tech.dalmevo.kit.R;

/**
 * Shows the picture being searched with a short animation, then asks for the search; a miss or an
 * error is shown over it with a way back.
 */
public class SearchingOverlayLayout extends FrameLayout {

    public interface SearchingOverlayLayoutInterface {
        void onShouldStartSearchAPI();

        void onBackFromSearchingView();
    }

    private static final int SEARCHING_ANIMATION_MILLIS = 800;

    private ImageView mImageView;
    private TextView mSearchingText;
    private View mNotFoundView;
    private TextView mTitleView;
    private TextView mMessageView;
    @Nullable
    private SearchingOverlayLayoutInterface mListener;
    @Nullable
    private ObjectAnimator mAnimator;
    private boolean mShowingAnimation;

    public SearchingOverlayLayout(Context context) {
        this(context, null);
    }

    public SearchingOverlayLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.searching_overlay, this, true);
        mImageView = (ImageView) findViewById(R.id.searching_overlay_image);
        mSearchingText = (TextView) findViewById(R.id.searching_overlay_text);
        mNotFoundView = findViewById(R.id.searching_overlay_notfound);
        mTitleView = (TextView) findViewById(R.id.searching_overlay_title);
        mMessageView = (TextView) findViewById(R.id.searching_overlay_message);
        findViewById(R.id.searching_overlay_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onBackFromSearchingView();
                }
            }
        });
        setVisibility(GONE);
    }

    public void startSearchingAnimation(Bitmap bitmap, SearchingOverlayLayoutInterface listener) {
        mListener = listener;
        mShowingAnimation = true;
        // The search recycles the bitmap it is given, so the overlay shows a copy of it. A camera
        // view without a surface gives no bitmap.
        mImageView.setImageBitmap(bitmap != null ? bitmap.copy(bitmap.getConfig(), false) : null);
        mNotFoundView.setVisibility(GONE);
        mSearchingText.setVisibility(VISIBLE);
        setVisibility(VISIBLE);
        mAnimator = ObjectAnimator.ofFloat(mSearchingText, View.ALPHA, 0.2f, 1f);
        mAnimator.setDuration(SEARCHING_ANIMATION_MILLIS);
        mAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean mCancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!mCancelled && mListener != null) {
                    mListener.onShouldStartSearchAPI();
                }
            }
        });
        mAnimator.start();
    }

    /**
     * True from startSearchingAnimation until a result is shown or the layout is destroyed.
     */
    public boolean isShowingAnimation() {
        return mShowingAnimation;
    }

    /**
     * May be called from a worker thread, so the views are updated on the UI thread.
     */
    public void showNotFoundResult(final String title, final String message) {
        mShowingAnimation = false;
        post(new Runnable() {
            @Override
            public void run() {
                mSearchingText.setVisibility(GONE);
                mTitleView.setText(title);
                mMessageView.setText(message);
                mNotFoundView.setVisibility(VISIBLE);
            }
        });
    }

    public void destroyLayout() {
        mShowingAnimation = false;
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        mImageView.setImageBitmap(null);
        mNotFoundView.setVisibility(GONE);
        setVisibility(GONE);
    }
}
