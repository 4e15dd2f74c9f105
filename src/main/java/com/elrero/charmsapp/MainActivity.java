/*
 * Shows Cordova's web view and loads the start page, after super.onCreate has read the config that
 * sets launchUrl.
 */
package com.elrero.charmsapp;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The app's launcher activity: Cordova reads res/xml/config.xml, which registers the AudioEngine
 * plug-in, and loads the page that drives it.
 */
public class MainActivity extends CordovaActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		loadUrl(launchUrl);
	}
}
