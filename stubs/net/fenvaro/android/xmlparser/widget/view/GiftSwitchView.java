// Stand-in for the promotion library's toolbar gift icon; with no promoted apps it shows nothing.
package net.fenvaro.android.xmlparser.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GiftSwitchView extends ImageView {
    public GiftSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void release() {
    }
}
