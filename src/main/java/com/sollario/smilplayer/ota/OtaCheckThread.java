/*
 * Reads a local SMIL XML file on a background thread, looks under its first head element for
 * metadata/firmwareUpdate entries, and turns them into an OTA reset request. The constructor keeps
 * only the file path; start() spawns the thread that parses the file, fills the three fields and,
 * if an action was found, calls sendOtaResetIntent. The static sendOtaResetIntent overloads can
 * also be called directly: they store the values in system settings and then send a broadcast
 * restricted by permission.
 */
package com.sollario.smilplayer.ota;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.sollario.common.OtaDefines;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class OtaCheckThread {
	private static final String TAG = OtaCheckThread.class.getSimpleName(); 
	private final Context mContext;
	private final String mPath;
	/**
	 * Empty means no action found yet; both outer scan loops stop as soon as this becomes
	 * non-empty.
	 */
	private String mAction = "";
	/**
	 * Starts at the first allowed value and is replaced only by an exact match against the allowed
	 * list.
	 */
	private String mMethod = OtaDefines.VALUES_METHOD[0];
	private String mUpdateMinus = OtaDefines.VALUES_UPDATEMINUS[0];

	public OtaCheckThread(Context aContext, String aPath) {
		mContext = aContext;
		Uri uri = Uri.parse(aPath);
		// Only the path component of the URI is kept, so any scheme or query is dropped.
		mPath = uri.getPath();
	}
	
	public void start() {
		(new Thread(new Runnable() {
			@Override
			public void run() {
				Document doc = null;
				try {
					File f = new File(mPath);
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					try {
						// External entities and external DTDs are turned off so parsing reads only
						// the given file.
						dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
						dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					} catch (ParserConfigurationException e) {
						// parser does not support these features and does not load external entities
					}
					DocumentBuilder db = dbf.newDocumentBuilder();
					doc = db.parse(f);
				} catch (ParserConfigurationException e) {
					Log.e(TAG, "Initial doc builder fail", e);
				} catch (SAXException e) {
					Log.e(TAG, "SAXException caused by parsing " + mPath, e);
				} catch (IOException e) {
					Log.e(TAG, "IOException caused by parsing " + mPath, e);
				}
				// Any of the three parse failures leaves doc null, so the thread logs and ends
				// without broadcasting.
				if (doc == null) {
					Log.e(TAG, "NULL doc for " + mPath);
					return;
				}
				
				NodeList headList = doc.getElementsByTagName("head");
				if (headList.getLength() <= 0) {
					Log.e(TAG, "No head tag for " + mPath);
					return;
				}
				
				// Only the first head element is examined; others are ignored.
				NodeList headChildren = headList.item(0).getChildNodes();
				// for <metadata>
				for (int h = 0; headChildren != null && TextUtils.isEmpty(mAction) && h < headChildren.getLength(); h++) {
					Node metadata = headChildren.item(h);
					if ("metadata".equals(metadata.getNodeName())) {
						NodeList metadataChildren = metadata.getChildNodes();
						// for <firmwareUpdate>
						for (int m = 0; metadataChildren != null && TextUtils.isEmpty(mAction) && m < metadataChildren.getLength(); m++) {
							Node fwUpdate = metadataChildren.item(m);
							if ("firmwareUpdate".equals(fwUpdate.getNodeName())) {
								NodeList fwUpdateChildren = fwUpdate.getChildNodes(); 
								// for <action>, <method>, <updateMinus>
								for (int f = 0; f < fwUpdateChildren.getLength(); f++) {
									Node node = fwUpdateChildren.item(f);
									String name = node.getNodeName();
									// getTextContent returns all descendant text untrimmed, so
									// surrounding whitespace makes method and updateMinus fail the
									// exact match below.
									String value = node.getTextContent();
									if ("action".equals(name)) {
										mAction = value;
									} else if ("method".equals(name)) {
										// An unlisted method value is ignored and the previous or
										// default value stays.
										for (String method : OtaDefines.VALUES_METHOD) {
											if (method.equals(value)) {
												mMethod = method;
												break;
											}
										}
									} else if ("updateMinus".equals(name)) {
										for (String updateMinus : OtaDefines.VALUES_UPDATEMINUS) {
											if (updateMinus.equals(value)) {
												mUpdateMinus = updateMinus;
												break;
											}
										}
									}
								}
							}
						}
					}
				}
				
				// Nothing is written or broadcast unless an action was found.
				if (!TextUtils.isEmpty(mAction)) {
					sendOtaResetIntent(mContext, mAction, mMethod, mUpdateMinus);
				}
			}
		})).start();
	}
	
	/**
	 * Uses the first allowed updateMinus value as the default.
	 */
	public static void sendOtaResetIntent(Context context, String action, String method) {
		sendOtaResetIntent(context, action, method, OtaDefines.VALUES_UPDATEMINUS[0]);
	}
	
	public static void sendOtaResetIntent(Context context, String action, String method, String updateMinus) {
		Log.d(TAG, "action:" + action + ", method:" + method + ", updateMinus:" + updateMinus);
		ContentResolver cr = context.getContentResolver();
		// Settings are written before the broadcast, so receivers can read all three values when
		// the intent arrives.
		Settings.System.putString(cr, "qbic_ota_action", action);
		Settings.System.putString(cr, "qbic_ota_method", method);
		Settings.System.putString(cr, "qbic_ota_updateMinus", updateMinus);
		// Only receivers holding this permission get the broadcast.
		context.sendBroadcast(new Intent("com.sollario.intent.action.OTA.RESET"), "com.sollario.permission.OTA");
	}
}
