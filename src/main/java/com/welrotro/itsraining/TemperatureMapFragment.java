/*
 * Shows the temperature map, a local HTML page in a WebView, and hands the saved coordinates to
 * the page's JavaScript. onCreateView prepares the interstitial ad, shows the progress bar and
 * starts loading the page. onResume then copies the saved location into the fields the page reads,
 * reloads the page when that location changed, and warns when no location or no network is
 * available. onPageFinished hides the progress bar again.
 */
package com.welrotro.itsraining;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Random;

public class TemperatureMapFragment extends Fragment {
	
	/**
	 * Chance in percent that the interstitial appears once it has loaded.
	 */
	private static final int PERCENTAGE_ADS = 60; 
	
	/**
	 * Start values of 200 lie outside valid coordinates, so the page sees no location until
	 * onResume stores a saved one and reloads.
	 */
	private double _latitude = 200.0, _longitude = 200.0;
	
	private View _loadingStatusView;
	private WebView _webView;
	private InterstitialAd _interstitial;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_temperature_map, container, false);
		
		// Create the Interstitial ad
		_interstitial = new InterstitialAd(getActivity());
		_interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		AdRequest adRequest = new AdRequest.Builder().build();
		_interstitial.loadAd(adRequest);
		_interstitial.setAdListener(new AdListener() {
			public void onAdLoaded() {
				super.onAdLoaded();
				
				// The generator is seeded with the clock; values 0 to 59 out of 0 to 99 show the
				// ad, which is 60 percent.
				if (new Random(System.currentTimeMillis()).nextInt(100) < PERCENTAGE_ADS)
					displayInterstitial();
			};
		});
		
		_loadingStatusView = rootView.findViewById(R.id.progressBar);
		
		// Show loading while the map is being created.
		showLoading();
		
		_webView = (WebView) rootView.findViewById(R.id.webView);
		_webView.clearCache(true);
		_webView.clearHistory();
		_webView.getSettings().setJavaScriptEnabled(true);
		_webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		// Exposes getLatitude and getLongitude to the page as methods of the "android" object.
		_webView.addJavascriptInterface(this, "android"); //allows communication between JS and Java
		_webView.requestFocusFromTouch();
		_webView.setWebViewClient(new WebViewClient() { 

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false keeps asset URLs in this WebView; other URLs open through an
				// ACTION_VIEW intent, and the WebView does not load them.
				if (url.contains("file:///android_asset/")) {
					return false; //We are going to load our local HTML file from assets
				} else {
					view.getContext().startActivity( new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					return true;
				}
				
			}
		
			@Override
			public void onPageFinished(WebView view, String url) {
				// Also runs after the reload from onResume, so the progress bar shown there is
				// hidden again.
				hideLoading();
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Log.d("DBGJS", "Error: " + errorCode + " - " + description);
				
				// A timeout stops loading and shows a Toast; other error codes are only logged.
				if (errorCode == WebViewClient.ERROR_TIMEOUT) {
					view.stopLoading();
					Toast.makeText(getActivity(), getString(R.string.timeout_message_map),  Toast.LENGTH_LONG).show();
				}
			}
		});
		_webView.setWebChromeClient( new WebChromeClient() );
		_webView.loadUrl("file:///android_asset/temperature_map.html");
		
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	
		// The location is read again on each resume, so a location saved while this fragment was
		// paused is picked up here.
		SharedPreferences settings = getActivity().getSharedPreferences("LOCATION_PREFERENCES", Context.MODE_PRIVATE);
		double latitude = settings.getFloat("latitude", 200.0f);
		double longitude = settings.getFloat("longitude", 200.0f);
		
		// Check the location: If the location is different form the current location used in the map we should reload it.
		if (latitude != _latitude || longitude != _longitude) {
			// The location data is different from the current one. Reload the temperature map.
			showLoading();
			_latitude = latitude;
			_longitude = longitude;
			_webView.reload();
		}
		
		// 200.0f widens exactly to 200.0, so this matches the missing-key default.
		if (latitude == 200.0f) {
			// No location saved yet. Display a Toast to inform the user
			Toast.makeText(getActivity(), getString(R.string.no_location_data),  Toast.LENGTH_LONG).show();
		}
		
		// Warn if there is no connection
		ConnectivityManager cm =  (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo ni = cm.getActiveNetworkInfo();
            // stopLoading halts the current page load when no connected network is found.
            if (ni == null || ni.getState() != NetworkInfo.State.CONNECTED) {
            	_webView.stopLoading();
				Toast.makeText(getActivity(), getString(R.string.timeout_message_map),  Toast.LENGTH_LONG).show();
            }
        }
	}

	@JavascriptInterface
	public String getLatitude() {
		// A stored latitude is returned as its double text, while the 200 marker gives an empty
		// string that the page can test for.
		return _latitude < 200.0f ? _latitude + "" : "";
	}

	@JavascriptInterface
	public String getLongitude() {
		return _longitude < 200.0f ? _longitude + "" : "";
	}
	
	public void showLoading() {
		_loadingStatusView.setVisibility(View.VISIBLE);
	}

	public void hideLoading() {
		_loadingStatusView.setVisibility(View.GONE);
	}
	
	public void displayInterstitial() {
		// isLoaded prevents show from being called before the ad is ready.
		if (_interstitial.isLoaded())
			_interstitial.show();
	}
	
}
