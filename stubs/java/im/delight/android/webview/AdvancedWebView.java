// Stand-in for AdvancedWebView (im.delight.android:Android-AdvancedWebView, not served): a plain
// WebView that layouts can hold; WebActivity uses only WebView's own members.
package im.delight.android.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class AdvancedWebView extends WebView {

    public AdvancedWebView(Context context) {
        super(context);
    }

    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
