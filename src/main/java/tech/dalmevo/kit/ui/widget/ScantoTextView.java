/*
 * Renders an HTML string resource as styled text and rewires every link in it. The constructors
 * read the textHtml attribute and pass it to setTextViewHtml, which parses the HTML and swaps each
 * URLSpan for a ClickableSpan over the same range. Only a link whose URL is "legal", in any case,
 * opens WebActivity; other links do nothing when tapped.
 */
package tech.dalmevo.kit.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import tech.dalmevo.kit.R;
import tech.dalmevo.kit.ui.web.WebActivity;

@SuppressLint("AppCompatCustomView")
public class ScantoTextView extends TextView {

    private static final String LEGAL = "legal";


    public ScantoTextView(Context context) {
        this(context, null);
    }

    public ScantoTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScantoTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        checkAttributes(context, attrs);
    }

    /**
     * A resource id of 0 means the attribute was not set, so the text given by the superclass is
     * left as it is.
     */
    private void checkAttributes(@NonNull Context context, @Nullable AttributeSet attrs) {
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ScantoTextView);
        int stringResHtml = attributes.getResourceId(R.styleable.ScantoTextView_textHtml, 0);
        if (stringResHtml > 0) {
            setTextViewHtml(stringResHtml);
        }
        attributes.recycle();
    }

    /**
     * Copying start, end and flags lets the new span cover exactly the old link text; removing the
     * URLSpan afterwards stops its own click from also opening the URL.
     */
    private void applyUrlListener(final @NonNull Spannable spannable, @NonNull final URLSpan span) {
        int start = spannable.getSpanStart(span);
        int end = spannable.getSpanEnd(span);
        int flags = spannable.getSpanFlags(span);

        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                if (LEGAL.equalsIgnoreCase(span.getURL())) {
                    WebActivity.start(getContext(), getContext().getString(R.string.legal),
                            Uri.parse("http://docs.example/app/legal.php"));
                }
            }
        }, start, end, flags);
        spannable.removeSpan(span);
    }


    public void setTextViewHtml(@StringRes int stringRes) {
        setTextViewHtml(getContext().getString(stringRes));
    }

    public void setTextViewHtml(@NonNull String html) {
        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder builder = new SpannableStringBuilder(sequence);
        // The spans are copied into an array first, so replacing them in the loop does not change
        // what is walked.
        URLSpan[] spans = builder.getSpans(0, sequence.length(), URLSpan.class);
        for (URLSpan urlSpan : spans) {
            applyUrlListener(builder, urlSpan);
        }
        setText(builder);
        // Without this movement method, taps never reach the clickable spans.
        setMovementMethod(LinkMovementMethod.getInstance());
    }
}
