/*
 * Shows the terms or the privacy page in a WebView, choosing by PropellerUnityActivity's urlCalled
 * flag. An instance of that activity must exist when this one starts.
 */
package galnofen.unity.androidbridge;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorrario.google.hkOrchard.R;

public class WebViewActivity extends Activity {
	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i("Unity", "Start web view14" );
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		Log.i("Unity", "Start web view15"+PropellerUnityActivity.getInstance().urlCalled );
		String url;
		this.webView = (WebView) findViewById(R.id.webView1);
	    this.webView.getSettings().setJavaScriptEnabled(true);
	    // A WebViewClient keeps followed links inside this view instead of handing them to a
	    // browser.
	    this.webView.setWebViewClient(new WebViewClient());
	    if(PropellerUnityActivity.getInstance().urlCalled){
			url="http://games-company.example/content/terms-use-non-apple-platforms";
			
		}else{	
			url="http://games-company.example/mobile/PrivacyPolicy.php";
			
		}
	    
	    this.webView.loadUrl(url);
	    Log.i("Unity", "Start web view16" );
	}
	
}
