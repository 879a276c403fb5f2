/*
 * Keeps every home-screen timetable widget of this app up to date. A background service loads a
 * cached session and per-day plans, fetches missing plans over HTTP, and redraws the widgets. A
 * one-second timer posts runService to the main thread. While the screen is on, runService either
 * refreshes only the live "now" panel or, after rotation, reloads cached state and redraws the
 * timetable as well. renderOrLogin picks the path: render from mDailyPlans when the target date is
 * cached, start GetDailyPlanTask when a session exists, or start LoginTask with the stored user's
 * credentials. The tasks report back on the main thread through onUserLogin and onGetDailyPlan,
 * which save the session to SharedPreferences and the plans to DailyPlan files in the cache
 * directory before rendering.
 */
package org.syriren.edupageextension;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Xml;
import android.view.View;
import android.widget.RemoteViews;

import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A started (not bound) service that owns all widget state. Every field is read and written on the
 * main thread, because timer ticks are posted to the main looper and the AsyncTask callbacks also
 * run there.
 */
public class SyrirenAppWidgetService extends Service {
	
	/**
	 * Shown in the warning view while a login or fetch is pending, and once at startup before any
	 * data is loaded.
	 */
	private static final String WARNING_LOADING = "Loading...";
	/**
	 * Shown when no stored user or no credentials can be found, so a session cannot be started.
	 */
	private static final String WARNING_LOGIN = "You have to login first";

	/**
	 * Created in the constructor, scheduled in onCreate and cancelled in onDestroy; its thread
	 * only posts work to the main thread.
	 */
	private Timer mTimer;
	/**
	 * Non-null while a login request is running; loginLastUser returns early in that state, so at
	 * most one login is started at a time.
	 */
	private LoginTask mLoginTask;
    /**
     * Non-null while a plan request is running; getDailyPlan returns early in that state, so
     * overlapping requests for other dates are dropped, not queued.
     */
    private GetDailyPlanTask mGetDailyPlanTask;
	/**
	 * The layout and view ids below are read from SharedPreferences by loadResourceIds, not from
	 * generated resource constants; each defaults to 0 when its key is absent.
	 */
	private int mLayoutSyrirenAppWidgetMainResourceId;
	private int mLayoutSyrirenAppWidgetListItemTimetableResourceId;
	private int mIdSyrirenAppWidgetWarningResourceId;
	private int mIdSyrirenAppWidgetContentResourceId;
	private int mIdSyrirenAppWidgetNowHeaderResourceId;
	private int mIdSyrirenAppWidgetNowTextResourceId;
	private int mIdSyrirenAppWidgetUserNameResourceId;
	private int mIdSyrirenAppWidgetTimetableHeaderResourceId;
	private int mIdSyrirenAppWidgetTimetableListResourceId;
	private int mIdSyrirenAppWidgetTimetableItemResourceId;
	private int mIdSyrirenAppWidgetPeriodResourceId;
	private int mIdSyrirenAppWidgetSubjectResourceId;
	private int mIdSyrirenAppWidgetClassResourceId;
	/**
	 * Set on configuration change; the next tick reloads from cache, redraws the timetable, and
	 * then clears it.
	 */
	private boolean mIsFullRenderNeeded;
	/**
	 * Session values: loadFromCache fills them from SharedPreferences only while they are still
	 * null, so values already in memory take precedence over stored ones.
	 */
	private String mEsid;
	private String mHsid;
	private String mUserId;
	private String mUserType;
	/**
	 * Used as the host prefix of request URLs; an empty value makes LoginTask use the fixed portal
	 * address instead.
	 */
	private String mSyriren;
	private String mUserName;
	/**
	 * Parsed plan responses keyed by their "yyyy-MM-dd" date. Each value is the map that Gson
	 * produced from the response's dailyplan object, and the plan for a day sits under
	 * data.dates.<date>.plan, with lookup tables under data.dbi.
	 */
	private HashMap<String, HashMap> mDailyPlans;
	
	/**
	 * Leaves every field empty; the session and plans are loaded lazily by onStartCommand and the
	 * timer ticks.
	 */
	public SyrirenAppWidgetService() {
		super();
		mTimer = new Timer();
		mLoginTask = null;
		mGetDailyPlanTask = null;
		mIsFullRenderNeeded = false;
		mEsid = null;
		mHsid = null;
		mUserId = null;
		mUserType = null;
		mSyriren = null;
		mUserName = null;
		mDailyPlans = null;
	}

	/**
	 * Returns null because the service is only started, never bound.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Shows the loading text immediately, then starts the one-second refresh loop with a
	 * one-second initial delay.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		renderWarning(WARNING_LOADING);
		
		mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
            	// The timer thread hands each tick to the main looper, so rendering and
            	// AsyncTask.execute run on the UI thread and never race with the task callbacks.
            	new Handler(Looper.getMainLooper()).post(new Runnable() {
            		@Override
            		public void run() {
            			runService();
            		}
            	});
            }
        }, 1000L, 1000L);
	}
	
	/**
	 * Runs on every start request. An intent with the "isUpdate" extra drops all cached plans
	 * first, which forces a network fetch on the next render.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {		
		if (intent != null && intent.hasExtra("isUpdate")) {
			//UPDATE
			clearCache();
		}
		// Restores the session and plans before deciding what to do, because after a sticky
		// restart the fields are empty.
		loadFromCache();
		renderOrLogin(true);
	    // Asks the system to restart the service if it is killed; after such a restart the intent
	    // is null, which the null check above handles.
	    return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the timer thread so that no further ticks are posted after the service is gone.
		if (mTimer != null) mTimer.cancel();
	}
	
	/**
	 * Does not re-render here; it only flags the next tick to do a full reload and redraw.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// IF USER ROTATES DEVICE
		mIsFullRenderNeeded = true;
	}
	
	/**
	 * Called at the start of every render method so that the ids are always current. The ids are
	 * fetched from preferences instead of held as constants.
	 */
	private void loadResourceIds() {
		// LOAD APPWIDGET RESOURCE IDs FROM PACKAGE SHARED PREFERENCES
		SharedPreferences sharedPreferences = getSharedPreferences("SyrirenPreferences", MODE_PRIVATE);
		
		mLayoutSyrirenAppWidgetMainResourceId = sharedPreferences.getInt("layoutSyrirenAppWidgetMainResourceId", 0);
		mLayoutSyrirenAppWidgetListItemTimetableResourceId = sharedPreferences.getInt("layoutSyrirenAppWidgetListItemTimetableResourceId", 0);
		mIdSyrirenAppWidgetWarningResourceId = sharedPreferences.getInt("idSyrirenAppWidgetWarningResourceId", 0);
		mIdSyrirenAppWidgetContentResourceId = sharedPreferences.getInt("idSyrirenAppWidgetContentResourceId", 0);
		mIdSyrirenAppWidgetNowHeaderResourceId = sharedPreferences.getInt("idSyrirenAppWidgetNowHeaderResourceId", 0);
		mIdSyrirenAppWidgetNowTextResourceId = sharedPreferences.getInt("idSyrirenAppWidgetNowTextResourceId", 0);
		mIdSyrirenAppWidgetUserNameResourceId = sharedPreferences.getInt("idSyrirenAppWidgetUserNameResourceId", 0);
		mIdSyrirenAppWidgetTimetableHeaderResourceId = sharedPreferences.getInt("idSyrirenAppWidgetTimetableHeaderResourceId", 0);
		mIdSyrirenAppWidgetTimetableListResourceId = sharedPreferences.getInt("idSyrirenAppWidgetTimetableListResourceId", 0);
		mIdSyrirenAppWidgetTimetableItemResourceId = sharedPreferences.getInt("idSyrirenAppWidgetTimetableItemResourceId", 0);
		mIdSyrirenAppWidgetPeriodResourceId = sharedPreferences.getInt("idSyrirenAppWidgetPeriodResourceId", 0);
		mIdSyrirenAppWidgetSubjectResourceId = sharedPreferences.getInt("idSyrirenAppWidgetSubjectResourceId", 0);
		mIdSyrirenAppWidgetClassResourceId = sharedPreferences.getInt("idSyrirenAppWidgetClassResourceId", 0);
	}
	
	/**
	 * The per-second tick. Most ticks only update the countdown, while a pending full render also
	 * rebuilds the timetable list.
	 */
	private void runService() {
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Skips the tick while the device is not interactive. isInteractive exists only from API
		// 20, so older devices fall back to isScreenOn.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH && !powerManager.isInteractive()) || (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH && !powerManager.isScreenOn())) return;
		
		if (mIsFullRenderNeeded) {
			//FULL RENDER
			loadFromCache();
			renderOrLogin(true);
			// The flag is cleared only after the full render has been issued, so a rotation is
			// handled by exactly one tick.
			mIsFullRenderNeeded = false;
		} else {
			//ONLY REFRESH NOW
			renderOrLogin(false);
		}
	}
	
	/**
	 * Clears the in-memory plans as well as the files; otherwise loadFromCache would keep the old
	 * map, because it reloads only when mDailyPlans is null.
	 */
	private void clearCache() {
		mDailyPlans = null;
		for (File file : getCacheDir().listFiles()) {
			if (file.getName().startsWith("DailyPlan")) file.delete();
		}
	}
	
	/**
	 * Fills only the fields that are still null, using the same SharedPreferences file that
	 * onUserLogin writes to.
	 */
	private void loadFromCache() {
		// INIT PACKAGE SHARED PREFERENCES
		SharedPreferences sharedPreferences = getSharedPreferences("SyrirenPreferences", MODE_PRIVATE);
		
		// LOAD ESID
		if (mEsid == null) mEsid = sharedPreferences.getString("esid", null);
		
		// LOAD HSID
		if (mHsid == null) mHsid = sharedPreferences.getString("hsid", null);
		
		// LOAD USER ID
		if (mUserId == null) mUserId = sharedPreferences.getString("userId", null);
		
		// LOAD USER TYPE
		if (mUserType == null) mUserType = sharedPreferences.getString("userType", null);
		
		// LOAD SYRIREN
		if (mSyriren == null) mSyriren = sharedPreferences.getString("syriren", null);
		
		// LOAD USER NAME
		if (mUserName == null) mUserName = sharedPreferences.getString("userName", null);
		
		// LOAD DAILY PLANS
		if (mDailyPlans == null) loadDailyPlanFromCache();
	}
	
	/**
	 * Merges every "DailyPlan<date>" file from the cache directory into mDailyPlans, replacing
	 * entries with the same date and keeping the others.
	 */
	private void loadDailyPlanFromCache() {
		try {
			// The try surrounds the whole loop, so the first unreadable file also stops the
			// loading of the files after it, and the error is swallowed.
			for (File file : getCacheDir().listFiles()) {
				String filename = file.getName();
				if (filename.startsWith("DailyPlan")) {
					FileInputStream inputStream = new FileInputStream(file);
					try {
						ObjectInputStream objectInputStream = new ObjectInputStream(inputStream);
						// The text after the prefix is the date key, for example
						// "DailyPlan2024-03-04" yields "2024-03-04", which matches the format used
						// by onGetDailyPlan.
						String date = filename.split("DailyPlan")[1];
						if (mDailyPlans == null) mDailyPlans = new HashMap<String, HashMap>();
						mDailyPlans.put(date, (HashMap)objectInputStream.readObject());
						objectInputStream.close();
					} finally {
						inputStream.close();
					}
				}
			}
		} catch (IOException ex) {
		} catch (ClassNotFoundException ex) {
		}
	}
	
	/**
	 * Picks between three paths. If the target date is cached it renders (with renderFull also
	 * redrawing the timetable); if a complete session exists it fetches the plan; otherwise it
	 * logs in again.
	 */
	private void renderOrLogin(boolean renderFull) {
		//CHECK DAILY PLANS
		Calendar calendar = getCurrentDate();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		simpleDateFormat.setTimeZone(TimeZone.getDefault());
		
		// The key comes from getCurrentDate, so after 15:00 or at weekends a plan for the next
		// school day is needed before anything renders.
		if (mDailyPlans != null && mDailyPlans.containsKey(simpleDateFormat.format(calendar.getTime()))) {
			renderNow();
			if (renderFull) renderDailyPlan();
		} else if (mEsid != null && mHsid != null && mUserId != null && mUserType != null && mSyriren != null) {
			// A fetch for this date; when it succeeds, onGetDailyPlan caches the result and
			// renders.
			getDailyPlan(calendar);
		} else {
			//NO SESSION - LOGIN
			loginLastUser();
		}
	}
	
	//RETURNS TODAY, TOMORROW OR MONDAY
	public Calendar getCurrentDate() {
		// Starts from now and moves forward when today's lessons are done. For example, Friday
		// 16:00 with no lesson left becomes Saturday and then Monday.
		Calendar calendar = Calendar.getInstance();
		// Before 15:00 the current day is always kept, and after 15:00 only a cached plan for
		// today can move the date to tomorrow.
		if (calendar.get(Calendar.HOUR_OF_DAY) >= 15) {
			//ITS EVENING - LOAD TOMORROW
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			simpleDateFormat.setTimeZone(TimeZone.getDefault());
			String today = simpleDateFormat.format(calendar.getTime());
			// Without a cached plan for today the date stays today even in the evening, so
			// renderOrLogin fetches today's plan first.
			if (mDailyPlans != null && mDailyPlans.containsKey(today)) {
				//CHECK - LOAD TOMORROW ONLY IF THERE ARE ALREADY NO LESSONS TODAY
				HashMap dailyPlan = mDailyPlans.get(today);
				if (dailyPlan != null &&
					dailyPlan.containsKey("data") &&
					((LinkedHashMap)dailyPlan.get("data")).containsKey("dates") &&
					((LinkedHashMap)((LinkedHashMap)dailyPlan.get("data")).get("dates")).containsKey(today) &&
					((LinkedHashMap)((LinkedHashMap)((LinkedHashMap)dailyPlan.get("data")).get("dates")).get(today)).containsKey("plan") &&
					((LinkedHashMap)dailyPlan.get("data")).containsKey("dbi")) {

					// Calls getCurrentPeriod with false so that it uses the real clock. The true
					// variant calls back into this method, which would recurse.
					ArrayList plan = (ArrayList)((LinkedHashMap)((LinkedHashMap)((LinkedHashMap)dailyPlan.get("data")).get("dates")).get(today)).get("plan");
					// Null means either that the last lesson has ended or that no item has both
					// start and end times; in both cases tomorrow is shown.
					if (getCurrentPeriod(plan, false) == null) {
						//NO LESSONS TODAY AT THIS HOUR
						calendar.add(Calendar.DATE, 1);
					}
				}
			}
		}
		// Sunday is checked before Saturday, so Saturday plus two days and Sunday plus one day
		// both land on Monday.
		if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
			//ITS WEEKEND - LOAD MONDAY
			calendar.add(Calendar.DATE, 1);
		}
		if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
			//ITS WEEKEND - LOAD MONDAY
			calendar.add(Calendar.DATE, 2);
		}
		return calendar;
	}
	
	/**
	 * Starts a login for the user saved under "loggedUser". With no active network it does
	 * nothing, and the next tick tries again.
	 */
	private void loginLastUser() {
		// Prevents a second login while one is in flight, since ticks arrive every second.
		if (mLoginTask != null) return;
		
		ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		
		if (networkInfo != null && networkInfo.isConnected()) {
			//IF NO CONNECTION RETURNS NULL			
			SharedPreferences sharedPreferences = getSharedPreferences("SyrirenPreferences", MODE_PRIVATE);
			String loggedUser = sharedPreferences.getString("loggedUser", null);
			//NO USER TO LOGIN
			if (loggedUser == null) {
				renderWarning(WARNING_LOGIN);
				return;
			}
			//LOAD LOGGED USER DATA
			HashMap<String, Object> storedUsers = ((SyrirenExtensionApplication)getApplication()).getStoredUsers();
			if (storedUsers == null) {
				renderWarning(WARNING_LOGIN);
				return;
			}
			JSONObject userDataData = (JSONObject)storedUsers.get(loggedUser);
			if (userDataData == null) {
				renderWarning(WARNING_LOGIN);
				return;
			}
			// Copies every value as a string; a JSONException ends the copy silently, leaving only
			// the keys read so far.
			HashMap<String, String> userData = new HashMap<String, String>();
			try {
				Iterator<String> i = userDataData.keys();
				while(i.hasNext()) {
					String key = i.next();
					userData.put(key, userDataData.getString(key));
				}
			} catch (JSONException ex) {
			}
			
			// These fields are set before the request succeeds. onUserLogin later writes them to
			// preferences together with the new session.
			mSyriren = userData.get("syriren");
			mUserId = userData.get("loggedSyrirenUserid");
			mUserType = userData.get("loggedSyrirenTyp");
			mUserName = userData.get("loggedUserName");
	
			renderWarning(WARNING_LOADING);
			
			mLoginTask = new LoginTask(
				userData.get("loggedSyrirenMeno"),
				userData.get("loggedSyrirenHeslo"),
				mSyriren
			);
			// The result is handled in LoginTask.onPostExecute on the main thread.
			mLoginTask.execute((Void)null);
		}
	}
	
	/**
	 * Replaces the content of every instance of this widget with a single text message.
	 */
	private void renderWarning(final String warning) {
		loadResourceIds();
		
	    ComponentName syrirenAppWidget = new ComponentName(this, SyrirenAppWidgetProvider.class);
	    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
	    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(syrirenAppWidget);
	    
	    for (int appWidgetId : appWidgetIds) {
	    	// A new RemoteViews is built from the main layout for each widget, and the warning and
	    	// content views are toggled so that only one of them is visible.
	    	RemoteViews remoteViews = new RemoteViews(getPackageName(), mLayoutSyrirenAppWidgetMainResourceId);
		    
		    remoteViews.setViewVisibility(mIdSyrirenAppWidgetWarningResourceId, View.VISIBLE);
	    	remoteViews.setViewVisibility(mIdSyrirenAppWidgetContentResourceId, View.GONE);
	    	
	    	remoteViews.setTextViewText(mIdSyrirenAppWidgetWarningResourceId, warning);
		    
	    	appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
	    }
	}

	/**
	 * Called by LoginTask on success. It stores the new session ids and the user fields set in
	 * loginLastUser, and then requests the plan for the current target date.
	 */
	public void onUserLogin(String esid, String hsid) {
		mEsid = esid;
		mHsid = hsid;

		// STORE LOGGED USER DATA
		SharedPreferences sharedPreferences = getSharedPreferences("SyrirenPreferences", MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("esid", esid);
		editor.putString("hsid", hsid);
		editor.putString("userId", mUserId);
		editor.putString("userType", mUserType);
		editor.putString("syriren", mSyriren);
		editor.putString("userName", mUserName);
		// commit writes synchronously, so the values are on disk before the fetch starts.
		editor.commit();
		
		getDailyPlan(getCurrentDate());
	}
	
	/**
	 * Starts a plan fetch for the given day unless one is already running. Requests for other
	 * dates made during that time are dropped, and a later tick or render asks again.
	 */
	private void getDailyPlan(Calendar calendar) {
        if (mGetDailyPlanTask != null) return;
        
		ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		
		// mUserId is not checked here; a null value is passed into the request body as it is.
		if (networkInfo == null || !networkInfo.isConnected() || mEsid == null || mHsid == null || mSyriren == null) {
			return;
		}

		mGetDailyPlanTask = new GetDailyPlanTask(
			mEsid,
			mHsid,
			mSyriren,
			mUserId,
			calendar
		);
		mGetDailyPlanTask.execute((Void)null);		
	}
	
	/**
	 * Called by GetDailyPlanTask on success. It writes the plan to "DailyPlan<date>" using the
	 * date that was requested, then reloads all cached files into mDailyPlans and redraws both
	 * panels.
	 */
	public void onGetDailyPlan(HashMap dailyPlan, Calendar calendar) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		simpleDateFormat.setTimeZone(TimeZone.getDefault());
		String date = simpleDateFormat.format(calendar.getTime());
		//CACHE
		try {
			// Each date has its own file, so fetching the same date again overwrites only that
			// day's file.
			FileOutputStream outputStream = new FileOutputStream(new File(getCacheDir(), "DailyPlan" + date));
			try {
				ObjectOutputStream objectOutputStream = new ObjectOutputStream(outputStream);
				objectOutputStream.writeObject(dailyPlan);
				objectOutputStream.flush();
				objectOutputStream.close();
			} finally {
				outputStream.close();
			}
		} catch (IOException ex) {
		}
		// Reloading from disk is how the new plan reaches mDailyPlans. If the write failed, the
		// previous contents of the map stay in place.
		loadDailyPlanFromCache();
		renderDailyPlan();
		renderNow();
	}
	
	// RENDER TIMETABLE PLAN
	public void renderDailyPlan() {
		// Rebuilds the timetable list of every widget for the date returned by getCurrentDate,
		// filling the list with labels resolved from the plan's dbi lookup tables.
		loadResourceIds();
		
		//FORMAT PREPARATION
		Calendar calendar = getCurrentDate();
		// today here is the displayed school day, which can be tomorrow or Monday. It is compared
		// with the real today and tomorrow only to choose the header word.
		SimpleDateFormat simpleDateFormatISO = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		simpleDateFormatISO.setTimeZone(TimeZone.getDefault());
		String today = simpleDateFormatISO.format(calendar.getTime());
		String dateExtension = "";
		Calendar todayCalendar = Calendar.getInstance();
		Calendar tomorrowCalendar = (Calendar)todayCalendar.clone();
		tomorrowCalendar.add(Calendar.DATE, 1);
		// For example, on Friday evening the displayed Monday matches neither case, so the header
		// becomes "Timetable " followed only by the "dd.MM." date.
		if (today.equals(simpleDateFormatISO.format(todayCalendar.getTime()))) {
			dateExtension = "today ";
		} else if (today.equals(simpleDateFormatISO.format(tomorrowCalendar.getTime()))) {
			dateExtension = "tomorrow ";
		}
		SimpleDateFormat simpleDateFormatHeader = new SimpleDateFormat("dd.MM.", Locale.getDefault());
		simpleDateFormatHeader.setTimeZone(TimeZone.getDefault());
		dateExtension += simpleDateFormatHeader.format(calendar.getTime());
		
	    ComponentName syrirenAppWidget = new ComponentName(this, SyrirenAppWidgetProvider.class);
	    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
	    
	    for (int appWidgetId : appWidgetManager.getAppWidgetIds(syrirenAppWidget)) {
		    
		    ArrayList<HashMap<String, String>> timetableItems = new ArrayList<HashMap<String, String>>();
		    // Holds the index of the last row with a subject or classes. For rows [A, empty, B,
		    // empty] it ends at 2, and the subList clear after the loop then drops the trailing
		    // empty row.
		    int timetableListLastNotEmptyItemIndex = -1;
		    
		    RemoteViews remoteViews = new RemoteViews(getPackageName(), mLayoutSyrirenAppWidgetMainResourceId);
			
			remoteViews.setViewVisibility(mIdSyrirenAppWidgetWarningResourceId, View.GONE);
			remoteViews.setViewVisibility(mIdSyrirenAppWidgetContentResourceId, View.VISIBLE);
			
			remoteViews.setTextViewText(mIdSyrirenAppWidgetTimetableHeaderResourceId, "Timetable " + dateExtension);
			
			// Clears rows left over in the list container, so that each render starts from an
			// empty list.
			remoteViews.removeAllViews(mIdSyrirenAppWidgetTimetableListResourceId);
			
			
			//GET DAILY PLAN AND FILTER
			if (mDailyPlans != null && mDailyPlans.containsKey(today)) {
				//IF DAILY PLAN EXISTS
				HashMap dailyPlan = mDailyPlans.get(today);
				if (dailyPlan != null &&
					dailyPlan.containsKey("data") &&
					((LinkedHashMap)dailyPlan.get("data")).containsKey("dates") &&
					((LinkedHashMap)((LinkedHashMap)dailyPlan.get("data")).get("dates")).containsKey(today) &&
					((LinkedHashMap)((LinkedHashMap)((LinkedHashMap)dailyPlan.get("data")).get("dates")).get(today)).containsKey("plan") &&
					((LinkedHashMap)dailyPlan.get("data")).containsKey("dbi")) {
					
				    ArrayList plan = (ArrayList)((LinkedHashMap)((LinkedHashMap)((LinkedHashMap)dailyPlan.get("data")).get("dates")).get(today)).get("plan");
				    LinkedHashMap dbi = (LinkedHashMap)((LinkedHashMap)dailyPlan.get("data")).get("dbi");
				    
				    int i, l = plan.size();
				    for (i = 0; i < l; i++) {
				    	// Items that have none of period, subjectid or classids are skipped before
				    	// any label is built.
				    	LinkedHashMap planItem = (LinkedHashMap)plan.get(i);
				    	
				    	//VALIDATION
				    	if (!planItem.containsKey("period") && !planItem.containsKey("subjectid") && !planItem.containsKey("classids")) continue;
				    	
				    	//PERIOD
				    	String periodLabel = "";
				    	if (planItem.containsKey("period")) {
				    		// Going through toString makes both numeric and string period values
				    		// usable; for example, 3.0 and "3" both give 3.0.
				    		Double value = Double.valueOf(planItem.get("period").toString());
				    		try {
					    		// Looks for the period whose id equals this value and takes its
					    		// non-empty short name. A non-Double id raises ClassCastException,
					    		// which is caught, and the number is then used instead.
					    		if (dbi.containsKey("periods")) {
					    			ArrayList periods = (ArrayList)dbi.get("periods");
					    			int j, lp = periods.size();
					    			for (j = 0; j < lp; j++) {
					    				LinkedHashMap periodItem = (LinkedHashMap)periods.get(j);
					    				if (periodItem == null) continue;
					    				if (!periodItem.containsKey("id") || !((Double)periodItem.get("id")).equals(value)) continue;
					    				if (periodItem.containsKey("short") && !periodItem.get("short").equals("")) {
					    					periodLabel = (String)periodItem.get("short");
					    					break;
					    				}
					    			}
					    		}
				    		} catch (ClassCastException ex) {
				    		}
				    		// The fallback label is the integer part, for example 3.0 becomes "3".
				    		if (periodLabel.equals("")) periodLabel = Integer.toString(value.intValue());
				    	}
				    	
				    	//SUBJECT
				    	String subjectLabel = "";
				    	if (planItem.containsKey("subjectid")) {
				    		String key = (String)planItem.get("subjectid");
				    		
					    	// A short name wins over the full name; an unknown subject id leaves
					    	// the label empty.
					    	if (dbi.containsKey("subjects") && ((LinkedHashMap)dbi.get("subjects")).containsKey(key)) {
					    		LinkedHashMap subjectItem = (LinkedHashMap)((LinkedHashMap)dbi.get("subjects")).get(key);
					    		if (subjectItem.containsKey("short") && !subjectItem.get("short").equals("")) {
					    			subjectLabel = (String)subjectItem.get("short");
					    		} else if (subjectItem.containsKey("name")) {
					    			subjectLabel = (String)subjectItem.get("name");
					    		}
					    	}
				    	}
				    	
				    	//CLASSES
				    	String classesLabel = "";
				    	// Joins the resolved class names with ", ". Ids missing from dbi.classes,
				    	// or entries with neither name, are left out.
				    	if (planItem.containsKey("classids")) {
				    		ArrayList keys = (ArrayList)planItem.get("classids");
				    		int j, lk = keys.size();
				    		for (j = 0; j < lk; j++) {
				    			String key = (String)keys.get(j);
					    		if (dbi.containsKey("classes") && ((LinkedHashMap)dbi.get("classes")).containsKey(key)) {
					    			LinkedHashMap classItem = (LinkedHashMap)((LinkedHashMap)dbi.get("classes")).get(key);
					    			String classLabel = null;
					    			if (classItem.containsKey("short") && !classItem.get("short").equals("")) {
					    				classLabel = (String)classItem.get("short");
					    			} else if (classItem.containsKey("name")) {
					    				classLabel = (String)classItem.get("name");
					    			}
					    			if (classLabel == null) continue;
					    			if (!classesLabel.equals("")) classesLabel += ", ";
					    			classesLabel += classLabel;
					    		}
				    		}
				    	}
				    	
				    	// Empty rows are skipped only until the first filled row, so gaps between
				    	// lessons stay in the list as blank rows.
				    	if (subjectLabel.equals("") && classesLabel.equals("") && timetableItems.isEmpty()) continue;//SKIP LEADING EMPTY ITEMS
				    	
				    	HashMap<String, String> hashMap = new HashMap<String, String>(); 
				    	hashMap.put("periodLabel", periodLabel);
				    	hashMap.put("subjectLabel", subjectLabel);
				    	hashMap.put("classes", classesLabel);
				    	// The marker key is present only for the highlighted row; the renderer
				    	// checks only that the key exists, not its value.
				    	if (isCurrentPeriod(planItem, plan)) hashMap.put("isCurrentPeriod", "");
				    	timetableItems.add(hashMap);
				    	
				    	//IS NOT REMOVED
				    	if (!subjectLabel.equals("") || !classesLabel.equals("")) timetableListLastNotEmptyItemIndex = timetableItems.size() - 1;
				    }
				    
				    //REMOVE TRAILING EMPTY ITEMS
				    timetableItems.subList(timetableListLastNotEmptyItemIndex + 1, timetableItems.size()).clear();
				}
			}
			
			// When nothing usable was found, because there is no plan or every row was empty,
			// seven blank rows numbered 1 to 7 are shown.
			if (timetableItems.isEmpty()) {
				int i;
				for (i = 0; i < 7; i++) {
					HashMap<String, String> hashMap = new HashMap<String, String>(); 
					hashMap.put("periodLabel", Integer.toString(i + 1));
					hashMap.put("subjectLabel", "");
					hashMap.put("classes", "");
					timetableItems.add(hashMap);
				}
			}
			
			//RENDER
			for (HashMap<String, String> hashMap : timetableItems) {			    
				// Each row is its own RemoteViews built from the list-item layout, with the period
				// followed by a dot.
				RemoteViews itemRemoteViews = new RemoteViews(getPackageName(), mLayoutSyrirenAppWidgetListItemTimetableResourceId);
				
				itemRemoteViews.setTextViewText(mIdSyrirenAppWidgetPeriodResourceId, hashMap.get("periodLabel") + ".");
				itemRemoteViews.setTextViewText(mIdSyrirenAppWidgetSubjectResourceId, hashMap.get("subjectLabel"));
				itemRemoteViews.setTextViewText(mIdSyrirenAppWidgetClassResourceId, hashMap.get("classes"));
				
				// Only the highlighted row gets a background colour; other rows keep the layout's
				// default.
				if (hashMap.containsKey("isCurrentPeriod")) itemRemoteViews.setInt(mIdSyrirenAppWidgetTimetableItemResourceId, "setBackgroundColor", Color.parseColor("#4C5A4A"));
				
				remoteViews.addView(mIdSyrirenAppWidgetTimetableListResourceId, itemRemoteViews);
			}
			
			// The whole view tree for one widget is pushed in a single update call.
			appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
	    }
	}
	
	/**
	 * True when the item has the same "period" value as the entry that getCurrentPeriod picks for
	 * the displayed day. During a break the next lesson is the one picked.
	 */
	private boolean isCurrentPeriod(LinkedHashMap item, ArrayList plan) {
		LinkedHashMap currentItem = getCurrentPeriod(plan, true);
		// The values are compared with equals, so a period stored as a number and one stored as a
		// string never match.
		if (currentItem == null || !item.containsKey("period") || !item.get("period").equals(currentItem.get("period"))) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Returns the plan item that is current or next, or null when the lessons are over, there are
	 * no bell times, or the day is a weekend.
	 */
	private LinkedHashMap getCurrentPeriod(ArrayList plan, boolean forcedDate) {
		//RETURNS NULL IF OUT OF PERIOD
		if (plan == null) return null;
	    
		Calendar calendar;
	    
	    // With forcedDate the date comes from getCurrentDate, while the time stays the real clock.
	    // So when tomorrow is displayed, every start time is still ahead and the first lesson is
	    // returned.
	    if (forcedDate) {
	    	calendar = getCurrentDate();
		} else {
			calendar = Calendar.getInstance();
		}
	    
		if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY || calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) return null;
		
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		simpleDateFormat.setTimeZone(TimeZone.getDefault());
		String today = simpleDateFormat.format(calendar.getTime());
		
	    // The day part comes from the chosen date, while the time part always comes from the real
	    // current time; both are compared as "yyyy-MM-dd HH:mm" strings.
	    calendar = Calendar.getInstance();
	    simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
	    simpleDateFormat.setTimeZone(TimeZone.getDefault()); 
	    String now = simpleDateFormat.format(calendar.getTime());

	    int i, l;
	    // p counts half-steps: a started item adds 0.5 and an ended item adds another 0.5. It
	    // stays at -1 only when no item has both times.
	    double p = -1.0;
	    int planLength = 0;
	    ArrayList<LinkedHashMap> planElements = new ArrayList<LinkedHashMap>();
	    for (i = 0, l = plan.size(); i < l; i++) {
	    	LinkedHashMap planItem = (LinkedHashMap)plan.get(i);
	    	// Items without both times are ignored and do not count toward planLength.
	    	if (planItem.containsKey("starttime") && planItem.containsKey("endtime")) {
	    		if (p == -1.0) p = -0.5;
	    		if (now.compareTo(today + " " + planItem.get("starttime")) >= 0) p += 0.5;
	    		if (now.compareTo(today + " " + planItem.get("endtime")) >= 0) p += 0.5;
	    		
	    		planElements.add(planItem);
	    		planLength++;
	    		
	    		// The scan stops just after the first lesson that has not started, which keeps
	    		// that lesson in planElements as the next one.
	    		if (now.compareTo(today + " " + planItem.get("starttime")) >= 0) {
	    			continue;
	    		} else {
	    			break;
	    		}
	    	}
	    }
	
	    // For lessons at 8:00–8:45 and 8:55–9:40: at 9:00 p is 1.0, which gives item 1, the lesson
	    // in progress; at 8:50 p is 0.5, which gives item 1, the next lesson; at 7:30 p is -0.5,
	    // which gives item 0; after 9:40 p is 1.5 and ceil(p) exceeds the last index, so null is
	    // returned.
	    if (p < -0.5 || Math.ceil(p) > planLength - 1) {
	    	return null;
	    } else if (Math.floor(p) != Math.ceil(p)) {
	    	return planElements.get((int)Math.ceil(p));
	    } else {
	    	return planElements.get((int)Math.floor(p));
	    }
	}
	
	//RENDER NOW
    private void renderNow() {
        // Fills the header and text of the "now" panel for the real current day, not the displayed
        // day. It then writes both texts and the user name to every widget.
        loadResourceIds();
		
	    ComponentName syrirenAppWidget = new ComponentName(this, SyrirenAppWidgetProvider.class);
	    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
	    
		String nowHeaderLabel = "";
		String nowTextLabel = "";
		
		//FORMAT PREPARATION
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat simpleDateFormatISO = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		simpleDateFormatISO.setTimeZone(TimeZone.getDefault());
		String today = simpleDateFormatISO.format(calendar.getTime());
		
		
		SimpleDateFormat simpleDateFormatISOAndTime = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
		simpleDateFormatISOAndTime.setTimeZone(TimeZone.getDefault());
		String now = simpleDateFormatISOAndTime.format(calendar.getTime());

		// Weekend days show a fixed message and do not look at any plan.
		if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY || calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
			nowHeaderLabel = "hooray";
			nowTextLabel = "weekend";
		} else {
			HashMap dailyPlan = null;
			if (mDailyPlans != null && mDailyPlans.containsKey(today)) dailyPlan = mDailyPlans.get(today);
			
			// Without a cached and complete plan for the real today, both labels are left empty.
			if (dailyPlan == null ||
				!dailyPlan.containsKey("data") ||
				!((LinkedHashMap)dailyPlan.get("data")).containsKey("dates") ||
				!((LinkedHashMap)((LinkedHashMap)dailyPlan.get("data")).get("dates")).containsKey(today) ||
				!((LinkedHashMap)((LinkedHashMap)((LinkedHashMap)dailyPlan.get("data")).get("dates")).get(today)).containsKey("plan") ||
				!((LinkedHashMap)dailyPlan.get("data")).containsKey("dbi")) {
				
				//IF CACHE DOES NOT EXIST
				nowHeaderLabel = "";
				nowTextLabel = "";
			} else {
			    ArrayList plan = (ArrayList)((LinkedHashMap)((LinkedHashMap)((LinkedHashMap)dailyPlan.get("data")).get("dates")).get(today)).get("plan");
			    LinkedHashMap dbi = (LinkedHashMap)((LinkedHashMap)dailyPlan.get("data")).get("dbi");
				
				//RENDER DATA
			    
			    //PREPARATION
			    int i, l;
			    // This uses the same half-step scan as getCurrentPeriod; see there for a worked
			    // example of p.
			    double p = -1.0;
			    int planLength = 0;
			    ArrayList<LinkedHashMap> planElements = new ArrayList<LinkedHashMap>();
			    boolean planIsEmpty = true;
			    for (i = 0, l = plan.size(); i < l; i++) {
			    	LinkedHashMap planItem = (LinkedHashMap)plan.get(i);
			    	// Records whether any item has a subject or classes, which separates a day
			    	// with no timetable from a day whose items lack bell times.
			    	if (planItem.containsKey("subjectid") || planItem.containsKey("classids")) planIsEmpty = false;
			    	if (planItem.containsKey("starttime") && planItem.containsKey("endtime")) {
			    		if (p == -1.0) p = -0.5;
			    		if (now.compareTo(today + " " + planItem.get("starttime")) >= 0) p += 0.5;
			    		if (now.compareTo(today + " " + planItem.get("endtime")) >= 0) p += 0.5;
			    		
			    		planElements.add(planItem);
			    		planLength++;
			    		
			    		if (now.compareTo(today + " " + planItem.get("starttime")) >= 0) {
			    			continue;
			    		} else {
			    			break;
			    		}
			    	}
			    }
			    
			    // NOW ALGORITHM
			    if (p < -0.5) {
			    	//OUT OF SCHEDULE (ALL OF THEM ARE UNKNOWN)
			    	if (planIsEmpty) {
			    		// This case is reached only when p is still -1, meaning that no item had
			    		// both start and end times.
			    		nowHeaderLabel = "No timetable for";
			    		nowTextLabel = "this day";
			    	} else {
			    		nowHeaderLabel = "The school hasn't entered";
			    		nowTextLabel = "bell times";
			    	}
			    } else if (Math.ceil(p) > planLength - 1) {
			    	//LESSONS ARE OVER
			    	if (calendar.get(Calendar.HOUR_OF_DAY) >= 23 || calendar.get(Calendar.HOUR_OF_DAY) < 5) {
			    		// Chooses the header by hour: from 23:00 to 4:59 "Go to sleep.", from
			    		// 17:00 to 22:59 a teacher or student reminder, otherwise "Hooray! Home".
			    		nowHeaderLabel = "Go to sleep.";
			    	} else if (calendar.get(Calendar.HOUR_OF_DAY) >= 17 && calendar.get(Calendar.HOUR_OF_DAY) < 23) {
			    		// Treated as a teacher when the user type equals "Ucitel" or the user id
			    		// contains it; && binds tighter than ||, so each side is one test.
			    		if (mUserType != null && mUserType.equals("Ucitel") || mUserId != null && mUserId.contains("Ucitel")) {
			    			//TEACHER
			    			nowHeaderLabel = "Do not forget to prepare.";
			    		} else {
			    			//STUDENT
			    			nowHeaderLabel = "Do not forget the homework.";
			    		}
			    	} else {
			    		nowHeaderLabel = "Hooray! Home";
			    	}
			    	
					// The next school day is worked out from the real today in the same way as
					// getCurrentDate: Friday becomes Monday.
					Calendar nextCalendar = (Calendar)calendar.clone();
					nextCalendar.add(Calendar.DATE, 1);
					if (nextCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) nextCalendar.add(Calendar.DATE, 1);
					if (nextCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) nextCalendar.add(Calendar.DATE, 2);
					LinkedHashMap currentItem = null;
			    	String next = simpleDateFormatISO.format(nextCalendar.getTime());
					// The countdown uses the first item of the next day that has both times. If
					// that day is not cached, a fetch is started and the countdown shows from a
					// later tick once the fetch has finished.
					if (mDailyPlans != null && mDailyPlans.containsKey(next)) {
						HashMap nextDailyPlan = mDailyPlans.get(next);
					    if (nextDailyPlan != null && nextDailyPlan.containsKey("data") &&
					    	((LinkedHashMap)nextDailyPlan.get("data")).containsKey("dates") &&
					    	((LinkedHashMap)((LinkedHashMap)nextDailyPlan.get("data")).get("dates")).containsKey(next) &&
					    	((LinkedHashMap)((LinkedHashMap)((LinkedHashMap)nextDailyPlan.get("data")).get("dates")).get(next)).containsKey("plan")) {
							ArrayList nextPlan = (ArrayList)((LinkedHashMap)((LinkedHashMap)((LinkedHashMap)nextDailyPlan.get("data")).get("dates")).get(next)).get("plan"); 
					    	for (int j = 0, m = nextPlan.size(); j < m; j++) {
					    		LinkedHashMap tempCurrentItem = (LinkedHashMap)nextPlan.get(j);
					    		if (tempCurrentItem.containsKey("starttime") && tempCurrentItem.containsKey("endtime")) {
					    			currentItem = tempCurrentItem;
					    			break;
					    		}
					    	}
					    }
					} else {
						getDailyPlan(nextCalendar);
					}
					if (currentItem != null) {
						nowHeaderLabel += " Rings in:";
						// For example, " Rings in:" is appended to give "Hooray! Home Rings in:",
						// with the text counting down to the first bell of the next day.
						nowTextLabel = getTimeDiff(getDateFromString(next + " " + currentItem.get("starttime")).getTimeInMillis() - calendar.getTimeInMillis());
					} else {
						nowTextLabel = "";
					}
			    } else if (Math.floor(p) != Math.ceil(p)) {
			    	//BREAK
			    	if (p == -0.5) {
			    		// p == -0.5 means the first lesson has not started yet; a larger
			    		// fractional p is a break between lessons.
			    		nowHeaderLabel = "Rings in:";
			    	} else {
			    		nowHeaderLabel = "break";
			    	}
			    	// The countdown runs to the start of the next lesson, the item at index
			    	// ceil(p).
			    	nowTextLabel = getTimeDiff(getDateFromString(today + " " + planElements.get((int)Math.ceil(p)).get("starttime")).getTimeInMillis() - calendar.getTimeInMillis());
			    } else {
			    	//LESSON IS BEING HELD
			    	LinkedHashMap planItem = planElements.get((int)Math.floor(p));
			    	
			    	//PERIOD
			    	String periodLabel = "";
			    	// The period label is resolved exactly as in renderDailyPlan, falling back to
			    	// the integer part of the period value.
			    	if (planItem.containsKey("period")) {
			    		Double value = Double.valueOf(planItem.get("period").toString());
					    try {
					    	if (dbi.containsKey("periods")) {
					    		ArrayList periods = (ArrayList)dbi.get("periods");
					    		int j, lp = periods.size();
					    		for (j = 0; j < lp; j++) {
					    			LinkedHashMap periodItem = (LinkedHashMap)periods.get(j);
					    			if (periodItem == null) continue;
					    			if (!periodItem.containsKey("id") || !((Double)periodItem.get("id")).equals(value)) continue;
					    			if (periodItem.containsKey("short") && !periodItem.get("short").equals("")) {
					    				periodLabel = (String)periodItem.get("short");
					    				break;
					    			}
					    		}
					    	}
					    } catch (ClassCastException ex) {
					    }
					    if (periodLabel.equals("")) periodLabel = Integer.toString(value.intValue());
			    	}
			    	nowHeaderLabel = periodLabel + ". period";
			    	// In a lesson, the countdown runs to that lesson's end time.
			    	nowTextLabel = getTimeDiff(getDateFromString(today + " " + planItem.get("endtime")).getTimeInMillis() - calendar.getTimeInMillis());
			    }
			}
		}

	    for (int appWidgetId : appWidgetManager.getAppWidgetIds(syrirenAppWidget)) {
	    	RemoteViews remoteViews = new RemoteViews(getPackageName(), mLayoutSyrirenAppWidgetMainResourceId);
		    
		    remoteViews.setViewVisibility(mIdSyrirenAppWidgetWarningResourceId, View.GONE);
	    	remoteViews.setViewVisibility(mIdSyrirenAppWidgetContentResourceId, View.VISIBLE);
	    	
	    	remoteViews.setTextViewText(mIdSyrirenAppWidgetNowHeaderResourceId, nowHeaderLabel);
	    	remoteViews.setTextViewText(mIdSyrirenAppWidgetNowTextResourceId, nowTextLabel);
	    	
	    	// mUserName may be null before login data is known; the text is then set from null as
	    	// it stands.
	    	remoteViews.setTextViewText(mIdSyrirenAppWidgetUserNameResourceId, mUserName);
		    
	    	appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
	    }
    }
	
    /**
     * Parses "yyyy-MM-dd HH:mm" in the default time zone. On a parse error the current time is
     * returned, which makes the countdown difference about zero.
     */
    private Calendar getDateFromString(String string) {
    	SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()); 
    	simpleDateFormat.setTimeZone(TimeZone.getDefault());
    	Calendar calendar = Calendar.getInstance();
    	try {
    	    calendar.setTime(simpleDateFormat.parse(string));
    	} catch (ParseException ex) {
    	}
    	return calendar;
    }
    
    /**
     * Formats milliseconds as an optional day count, an hour field shown only when non-zero, and
     * then mm:ss.
     */
    private String getTimeDiff(long diff) {
    	String timeDiff = "";
		// For example, 90,061,000 ms gives 90,061 s, which becomes 1 day and 3,661 s, then 1 hour
		// and 61 s, and so "1 day 01:01:01". 125,000 ms gives "02:05".
		double seconds = Math.floor(diff / 1000);
		int days = (int)Math.floor(seconds / (24 * 3600));
		seconds -= days * (24 * 3600);
		int hours = (int)Math.floor(seconds / 3600);
		seconds -= hours * 3600;
		int minutes = (int)Math.floor(seconds / 60);
		seconds = (int)Math.floor(seconds - minutes * 60);
		if (days > 0) timeDiff += days + (days > 1 ? " days " : " day ");
		// Hours are shown only when positive, so countdowns under an hour have just two fields.
		if (hours > 0) timeDiff += (hours < 10 ? "0" : "") + Integer.toString(hours) + ":";
		timeDiff += (minutes < 10 ? "0" : "") + Integer.toString(minutes) + ":";
		timeDiff += (seconds < 10 ? "0" : "") + Integer.toString((int)seconds);
		return timeDiff;
    }
	
	// LOGIN SERVICE
    public class LoginTask extends AsyncTask<Void, Void, Boolean> {
         
        /**
         * Non-static inner task, so its callbacks can clear the outer mLoginTask field and call
         * onUserLogin directly.
         */
        private final String mName;
        private final String mPassword;
        private final String mSyriren;
        
        /**
         * mEsid and mHsid are set only when a login element reports "OK"; mError keeps the raw
         * response otherwise.
         */
        private String mError;
        private String mEsid;
        private String mHsid;
        
    	/**
    	 * Takes the login name, the password and the instance prefix copied from the stored user
    	 * data.
    	 */
    	LoginTask(String name, String password, String syriren) {
    		super();
    	    mName = name;
            mPassword = password;
            mSyriren = syriren;
        }
    	
    	/**
    	 * Runs on a worker thread. It sends the credentials as GET query parameters and returns
    	 * true only if an OK login element is found.
    	 */
    	@Override
    	protected Boolean doInBackground(Void... params) {
    		HttpURLConnection httpUrlConnection = null;
    		
			try {
				Uri.Builder builder = new Uri.Builder()
					.appendQueryParameter("ajportal", "1")
					.appendQueryParameter("ajportallogin", "1")
					.appendQueryParameter("ajheslo", "1")
					.appendQueryParameter("m", mName)
					.appendQueryParameter("h", mPassword);
				
				String query = builder.build().getEncodedQuery();
				
				// A non-empty mSyriren selects the instance's own login path, while an empty one
				// selects a fixed portal login address. A null value throws here, and that
				// exception is not caught.
				URL url = new URL((!mSyriren.equals("") ? "https://" + mSyriren + ".syriren.org/login/eauth" : "https://portal.syriren.org/mauth.php") + "?" + query);
				
				httpUrlConnection = (HttpURLConnection)url.openConnection();
				httpUrlConnection.setRequestMethod("GET");
				httpUrlConnection.setDoOutput(true);
				httpUrlConnection.connect();
				// Non-200 responses return false without reading the body.
				if (httpUrlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					//READ RESPONSE
					DataInputStream dataInputStream = new DataInputStream(httpUrlConnection.getInputStream());
					ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
					int len;
					byte[] buffer = new byte[1024];
					while ((len = dataInputStream.read(buffer)) != -1) {
						byteArrayOutputStream.write(buffer, 0, len);
					}
					//PROCESS DATA
					String result = new String(byteArrayOutputStream.toByteArray(), "UTF-8");
					XmlPullParser parser = Xml.newPullParser();
					parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
					parser.setInput(new StringReader(result));
					// Walks the XML until it finds a "login" start tag whose text is "OK", taking
					// the session and hsid attributes of that element.
					for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
						if (event != XmlPullParser.START_TAG) continue;
						if (!parser.getName().equals("login")) continue;
						String sessionId = parser.getAttributeValue(null, "session");
						String hsid = parser.getAttributeValue(null, "hsid");
						// nextText moves the parser past the element's text, so scanning continues
						// after it when the text is not "OK".
						if (parser.nextText().equals("OK")) {
							mEsid = sessionId;
							mHsid = hsid;
							return true;
						}
					}
					// Reached when the document has no OK login element; the whole response is
					// kept in mError.
					mError = result;
				}
				return false;
			} catch (IOException ex) {
			} catch (XmlPullParserException ex) {
			} finally {
				// The connection is always closed, including after an early return or an
				// exception.
				if (httpUrlConnection != null) httpUrlConnection.disconnect();
			}
			return false;
    	}
         
        /**
         * Runs on the main thread. Clearing the field first allows the next tick to retry after a
         * failure; only success moves on to the plan fetch.
         */
        @Override
        protected void onPostExecute(final Boolean success) {
        	mLoginTask = null;
        	if (success) {
        		onUserLogin(mEsid, mHsid);
        	}
        }
         
        @Override
        protected void onCancelled() {
        	// Clearing the field also on cancel keeps loginLastUser from being blocked forever.
        	mLoginTask = null;
        }
    }
    
	// GET TIMETABLE SERVICE    
    public class GetDailyPlanTask extends AsyncTask<Void, Void, Boolean> {
        
    	/**
    	 * Holds the Gson-parsed dailyplan object on success, and is handed to onGetDailyPlan with
    	 * the requested calendar.
    	 */
    	private HashMap mDailyPlan;
    	
        private final String mEsid;
        private final String mHsid;
        private final String mSyriren;
        private final String mUserId;
        
        private final Calendar mCalendar;
        
        private String mError;
        
        /**
         * Set when the server reports "notLogged"; onPostExecute then starts a fresh login instead
         * of only giving up.
         */
        private boolean mIsSessionExpired;
        
    	/**
    	 * The values are copied at creation, so a session that changes while the request runs does
    	 * not affect it.
    	 */
    	GetDailyPlanTask(String esid, String hsid, String syriren, String userId, Calendar calendar) {
    		super();
    		mIsSessionExpired = false;
    	    mEsid = esid;
    	    mHsid = hsid;
    	    mSyriren = syriren;
    	    mUserId = userId;
    	    mCalendar = calendar;
        }
    	
    	/**
    	 * Runs on a worker thread. It POSTs a form-encoded body that asks for the dailyplan table
    	 * over a two-day range and parses the JSON reply.
    	 */
    	@Override
    	protected Boolean doInBackground(Void... params) {
    		HttpURLConnection httpUrlConnection = null;
    		
			try {
				
				// Session id, hsid and language go in the URL query; the rest of the request goes
				// in the body.
				Uri.Builder builder = new Uri.Builder()
					.appendQueryParameter("akcia", "update")
					.appendQueryParameter("ESID", mEsid)
					.appendQueryParameter("hsid", mHsid)
					.appendQueryParameter("lang", "en");
				
				String query = builder.build().getEncodedQuery();
				
				URL url = new URL("https://" + mSyriren + ".syriren.org/connect_mobile.php?" + query);
				
				httpUrlConnection = (HttpURLConnection)url.openConnection();
				httpUrlConnection.setRequestMethod("POST");
				httpUrlConnection.setDoInput(true);
				httpUrlConnection.setDoOutput(true);
				
				builder = new Uri.Builder()
					.appendQueryParameter("hsid", mHsid);
				
				// The tables parameter is JSON of the form
				// {"dailyplan":{"params":{"userid","dateFrom","dateTo"},"hash":false,"lastSync":...}},
				// sent as a single form field.
				JSONObject tables = new JSONObject();
				JSONObject dailyplan = new JSONObject();
				JSONObject postParams = new JSONObject();
				postParams.put("userid", mUserId);
				
				// The shared calendar is cloned so that adding a day for dateTo does not change
				// mCalendar, which is later used for the cache key.
				Calendar calendar = (Calendar)mCalendar.clone();
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
				simpleDateFormat.setTimeZone(TimeZone.getDefault());
				
				postParams.put("dateFrom", simpleDateFormat.format(calendar.getTime()));
				// dateTo is one day after dateFrom, for example 2024-03-04 to 2024-03-05. The
				// response is still cached only under dateFrom.
				calendar.add(Calendar.DATE, 1);
				postParams.put("dateTo", simpleDateFormat.format(calendar.getTime()));
				dailyplan.put("params", postParams);
				dailyplan.put("hash", false);
				dailyplan.put("lastSync", "0000-00-00 00:00:00");
				tables.put("dailyplan", dailyplan);
				// tableStatus and actions are sent as empty JSON objects.
				builder.appendQueryParameter("tables", tables.toString());
				
				JSONObject tableStatus = new JSONObject();
				builder.appendQueryParameter("tableStatus", tableStatus.toString());
				
				JSONObject actions = new JSONObject();
				builder.appendQueryParameter("actions", actions.toString());
				
				builder.appendQueryParameter("version", "2015.2.2");
				
				query = builder.build().getEncodedQuery();
				
				// The body must be written before the response code is read, because reading the
				// response ends the request.
				OutputStream outputStream = httpUrlConnection.getOutputStream();
				BufferedWriter buffredWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
				buffredWriter.write(query);
				buffredWriter.flush();
				buffredWriter.close();
				outputStream.close();
				
				httpUrlConnection.connect();
				
				// Non-200 responses fall through to return false without setting
				// mIsSessionExpired.
				if (httpUrlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					DataInputStream inputStream = new DataInputStream(httpUrlConnection.getInputStream());
					ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
					int len;
					byte[] buffer = new byte[1024];
	
					while ((len = inputStream.read(buffer)) != -1) {
						byteArrayOutputStream.write(buffer, 0, len);
					}
					byte[] response = byteArrayOutputStream.toByteArray();
					String result = new String(response, "UTF-8");
					JSONObject jUserData = new JSONObject(result);
					// Success requires status "ok" and a tables.dailyplan object; any other reply
					// fails, and "notLogged" is the one failure that triggers a new login.
					if (!jUserData.has("status") || !jUserData.getString("status").equals("ok") || !jUserData.has("tables") || !jUserData.getJSONObject("tables").has("dailyplan")) {
						if (jUserData.has("status") && jUserData.getString("status").equals("notLogged")) {
							mIsSessionExpired = true;
						} else {
							mError = result;
						}
						return false;
					}
					
					//PROCESS
					mDailyPlan = new HashMap<String, Object>();
					
					Gson g = new Gson(); 
					// Gson turns the dailyplan JSON into plain maps, lists and numbers; this is
					// the structure the render methods cast and walk.
					mDailyPlan = g.fromJson(jUserData.getJSONObject("tables").getJSONObject("dailyplan").toString(), HashMap.class);
					
					//END
					return true;
				}
			} catch (IOException ex) {
			} catch (JSONException ex) {
			} finally {
				if (httpUrlConnection != null) httpUrlConnection.disconnect();
			}
			// Reached after an exception or a non-200 response; exceptions are swallowed, so the
			// failure shows only as false.
			return false;
    	}
         
        @Override
        protected void onPostExecute(final Boolean success) {
        	// Runs on the main thread. Clearing the field lets the next request start, and on
        	// success the plan is cached and rendered for the calendar that was requested.
        	mGetDailyPlanTask = null;
        	if (success) {
        		onGetDailyPlan(mDailyPlan, mCalendar);
        	} else {
        		// Only an expired session leads to an immediate retry through login; other
        		// failures wait for a later tick.
        		if (mIsSessionExpired) loginLastUser();
        	}
        }
         
        /**
         * Cancellation only frees the slot, so no result is delivered.
         */
        @Override
        protected void onCancelled() {
        	mGetDailyPlanTask = null;
        }
    }
}
