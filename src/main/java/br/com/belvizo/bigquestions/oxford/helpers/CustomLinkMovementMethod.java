/*
 * Handles taps on links in a TextView by putting a parental check in front of them. A tapped link
 * opens ParentalControlFragment in a container inside the parent of the configured fragment. Only
 * when that fragment reports success is the URL opened in a Custom Tab.
 * setViewToOpenParentalControl must run before a link is tapped, and the shared instance keeps
 * whichever fragment and container were set last.
 */
package br.com.belvizo.bigquestions.oxford.helpers;

import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.app.Fragment;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import br.com.belvizo.bigquestions.R;
import br.com.belvizo.bigquestions.oxford.MyApplication;
import br.com.belvizo.bigquestions.oxford.fragments.ParentalControlFragment;

public class CustomLinkMovementMethod extends LinkMovementMethod {
    private static CustomLinkMovementMethod sInstance;
    private int parentalContainerId;
    private Fragment fragment;

    public static CustomLinkMovementMethod getInstance() {
        if (sInstance == null)
            sInstance = new CustomLinkMovementMethod();

        return sInstance;
    }

    public void setViewToOpenParentalControl(Fragment fragment, int parentalContainerId){
        this.parentalContainerId = parentalContainerId;
        this.fragment = fragment;
    }

    /**
     * On finger-up, the touch point is converted to text coordinates by removing padding and
     * adding scroll, then mapped to a line and a character offset. Other actions go to the default
     * handling.
     */
    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();
            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

            if (link.length != 0) {
                // The first clickable span at that offset must be a URLSpan for this cast.
                URLSpan urlSpan = (URLSpan) link[0];
                onClickExternalLinkListener(urlSpan.getURL());

                // Returning here skips the default handling, so the span's own click never fires.
                return false;
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }

    /**
     * Plays the forward sound and builds the parental fragment with a success callback, then swaps
     * that fragment into the container and puts it on the back stack under "parental". Any
     * failure, such as a missing parent fragment, is printed.
     */
    private void onClickExternalLinkListener(final String url){

        AudioHelper.getInstance(MyApplication.getContext()).playAudio(R.raw.btn_forward);

        ParentalControlFragment parentalControlFragment = new ParentalControlFragment();
        Runnable successRunnable = new Runnable() {
            @Override
            public void run() {
                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                builder.setToolbarColor(MyApplication.getContext().getResources().getColor(R.color.black));
                builder.enableUrlBarHiding();

                CustomTabsIntent customTabsIntent = builder.build();
                // Uses the fragment's activity at the moment the check succeeds.
                customTabsIntent.launchUrl(fragment.getActivity(), Uri.parse(url));
            }
        };
        parentalControlFragment.setSuccessListener(successRunnable);

        try {
            this.fragment.getParentFragment().getChildFragmentManager().beginTransaction()
                    .addToBackStack("parental")
                    .setCustomAnimations(R.anim.fade_up, R.anim.fade_close,
                            R.anim.fade_up, R.anim.fade_close)
                    .replace(this.parentalContainerId, parentalControlFragment, "parental")
                    .commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
