/*
 * Runs a full-screen game activity. onCreate builds a FrameLayout holding the AdaContext game view
 * and an input overlay, then starts a GameThread that calls beforeFrameProcess and
 * adaContext.frameProcess in a loop until the activity is destroyed. The game side asks for text
 * input, a video or a web page through the show and hide methods, which post their work to the UI
 * thread through handler. The overlay in front is kept in showView, which routes the Back key and
 * stops an overlay from closing twice. Each overlay leaves its result in viewData, and getViewData
 * hands it over once and then clears it.
 */
package adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.DataInputStream;
import java.net.URLDecoder;

public abstract class AdaApplication extends Activity implements AdaSupport {

	/**
	 * Regex character class that matches any char outside the listed Unicode ranges; hide(DONE)
	 * deletes every match, so a control char such as U+0001, which lies in no range, is removed
	 * from accepted text.
	 */
	private static String RuleString = "[^\\u0020-\\u007E\\u00A0-\\u00BE\\u2E80-\\uA4CF\\uF900-\\uFAFF\\uFE30-\\uFE4F\\uFF00-\\uFFEF\\u0080-\\u009F\\u2000-\\u201f\\u0E00-\\u0E80]";

	/**
	 * show turns "\n" into this separator for the edit box, and hide(DONE) turns it back, so the
	 * game side gets "\n" line breaks.
	 */
	private static final String LineBreak = System.getProperty("line.separator");

	/**
	 * Result passed from an overlay to the game side, or null when none is pending; overlays write
	 * it on the UI thread and getViewData reads it.
	 */
	private String viewData;

	/**
	 * Text the input view was opened with, after line-break conversion; CANCEL returns it
	 * unchanged as the result.
	 */
	private String input;

	private PowerManager.WakeLock wakeLock;

	private AdaContext adaContext;

	/**
	 * Assigned only when external storage is mounted, so onPause, onResume and onDestroy test it
	 * for null to learn whether the rest of setup ran.
	 */
	private FrameLayout layout;

	private InputView inputView;

	private GameWebView webView;

	private GameVideoView videoView;

	private GameThread gameThread;

	/**
	 * Overlay currently in front, or null while the game view has it; onKeyDown forwards Back to
	 * it, and each overlay's hide acts only while it is this view.
	 */
	private View showView;

	/**
	 * Built while the activity is created on the UI thread, so runnables posted from the game
	 * thread run on the UI thread, where views may be touched.
	 */
	protected Handler handler = new Handler();

	// should be override
	public void beforeFrameProcess() {

	}

	/**
	 * Used when storage is not mounted; the dialog cannot be dismissed, and its only button
	 * finishes the activity. Because layout is still null here, the onPause call only reaches
	 * super.onPause.
	 */
	protected void cardNotify() {

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setCancelable(false);

		builder.setTitle(getString("app_info_card", "string"));

		builder.setPositiveButton(getString("app_info_y", "string"), listener);

		onPause();

		builder.create().show();
	}

	/**
	 * Shown for Back when no overlay is in front. OK finishes the activity, and Cancel calls
	 * onResume to get the wake lock back and undo the hideNotify done by onPause below.
	 */
	protected void exitConfirm() {

		DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		};

		DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onResume();
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setCancelable(false);

		builder.setTitle(getString("app_info_exit", "string"));

		builder.setPositiveButton(getString("app_info_y", "string"), ok);

		builder.setNegativeButton(getString("app_info_n", "string"), cancel);

		adaContext.skipSwap(2);

		onPause();

		builder.create().show();
	}

	public abstract AdaManager getAdaManager(AdaContext adaContext);

	/**
	 * Resolves a resource id from its name and type in this app's package and loads that string;
	 * an unknown name gives id 0, for which Resources.getString throws.
	 */
	protected String getString(String name, String type) {
		return getString(getResources()
				.getIdentifier(name, type, getPackageName()));
	}

	/**
	 * Hands over each result once: a pending result is returned and cleared, so later calls return
	 * null until an overlay stores a new one.
	 */
	@Override
	public String getViewData() {
		String data = viewData;
		if (data != null) {
			viewData = null;
		}
		return data;
	}

	@Override
	public void hideInputView() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// 2 matches neither DONE nor CANCEL, so the input view closes without setting
				// viewData.
				inputView.hide(2);
			}
		});
	}

	@Override
	public void hideVideoView() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The field is read and cleared only on the UI thread, inside the posted runnable,
				// so a later showVideoView starts with no old view.
				if (videoView != null) {
					videoView.hide();
					videoView = null;
				}
			}
		});
	}

	@Override
	public void hideWebView() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// As with the video view, clearing the field lets the next showWebView build a new
				// view.
				if (webView != null) {
					webView.hide();
					webView = null;
				}
			}
		});
	}

	public abstract void initModule();

	@Override
	public boolean invokeFunction(String name, Object param1, Object param2) {
		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Order matters here: window features must be requested before setContentView, and AdaResource
	 * is initialized before AdaContext is built. initModule runs before the game thread starts, so
	 * module setup is done before the first frame. The input view is added after adaContext, so
	 * the FrameLayout draws it on top.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			cardNotify();
		} else {
			System.out
					.println("========================================");
			try {
				System.loadLibrary("gl-android");
			} catch (Exception e) {
				e.printStackTrace();
			}

			layout = new FrameLayout(this);

			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// A full wake lock keeps the screen on while playing; onResume acquires it and onPause
			// releases it.
			wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Adapter");

			AdaResource.initialize(this);

			adaContext = new AdaContext(this);
			layout.addView(adaContext);

			initModule();

			gameThread = new GameThread();
			gameThread.setPriority(Thread.MAX_PRIORITY);
			gameThread.start();

			inputView = new InputView(this);
			layout.addView(inputView);

			setContentView(layout);
		}
	}

	/**
	 * The game thread is joined before music and the context are destroyed, so no frame runs on
	 * torn-down state. System.exit then ends the process in both the mounted and unmounted cases.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (layout != null) {
			gameThread.exitAndWait();
			AdaMusic.destroy();
			adaContext.destroy();
		}
		System.exit(0);
	}

	/**
	 * Back goes to the overlay in front and, with none, opens the exit dialog; other keys get
	 * default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (showView != null) {
				result = showView.onKeyDown(keyCode, event);
			} else {
				exitConfirm();
				result = true;
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public void onPause() {
		super.onPause();
		if (layout != null) {
			wakeLock.release();
			adaContext.hideNotify();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (layout != null) {
			// With counting off, one release undoes any number of acquire calls made across
			// repeated resumes.
			wakeLock.setReferenceCounted(false);
			wakeLock.acquire();
			adaContext.showNotify();
		}
	}

	@Override
	public void showInputView(final String value, final String hint,
			final int type, final int length) {
		// Cleared at once on the calling thread, before the view is posted, so a result from an
		// earlier overlay cannot be read as this input's answer.
		viewData = null;
		handler.post(new Runnable() {
			@Override
			public void run() {
				inputView.show(value, hint, type, length);
			}
		});
	}

	/**
	 * Any video already showing is hidden first. The new view fills the layout and is added before
	 * show starts playback. exit decides whether Back or a touch may end the video.
	 */
	@Override
	public void showVideoView(final String path, final boolean exit) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (videoView != null) {
					videoView.hide();
				}
				videoView = new GameVideoView(AdaApplication.this, exit);
				videoView.setLayoutParams(new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT,
						Gravity.CENTER_HORIZONTAL));
				layout.addView(videoView);
				videoView.show(path);
			}
		});
	}

	@Override
	public void showWebView(final String path, final String title) {
		// Cleared for the same reason as in showInputView; a decode failure in
		// shouldOverrideUrlLoading then leaves it null.
		viewData = null;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (webView != null) {
					webView.hide();
				}
				webView = new GameWebView(AdaApplication.this, title);
				layout.addView(webView);
				webView.show(path);
			}
		});
	}

	/**
	 * Frame loop on its own thread at maximum priority; frame pacing is left to beforeFrameProcess
	 * and frameProcess.
	 */
	class GameThread extends Thread {

		/**
		 * Written by the UI thread and read by the game thread. It is volatile, so the loop sees the
		 * change.
		 */
		private volatile boolean running = true;

		/**
		 * Clears the flag and then joins, so the call returns after the frame in progress
		 * finishes; an interrupt during join is swallowed.
		 */
		public void exitAndWait() {
			try {
				running = false;
				join();
			} catch (Exception e) {

			}
		}

		@Override
		public void run() {
			while (running) {
				beforeFrameProcess();
				adaContext.frameProcess();
			}
		}
	}

	/**
	 * Full-screen white input panel: the top row holds the edit box and a column of confirm and
	 * back buttons, split by weights 2 and 8. The confirm button hides with DONE, and the back
	 * button and Back key hide with CANCEL.
	 */
	class InputView extends LinearLayout implements
			TextView.OnEditorActionListener {

		private static final int DONE = 0;
		private static final int CANCEL = 1;

		private InputMethodManager imm;

		private EditText et;

		private Button cb;

		private Button bb;

		/**
		 * Maximum input size in the filter's units, where a char above 255 counts 2;
		 * Integer.MAX_VALUE means unlimited.
		 */
		private int length;

		public InputView(Context context) {
			super(context);
			this.imm = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);

			// Set only so that hide(2) below passes its guard, clears showView again and hides the
			// panel; viewData is left alone.
			showView = this;

			setFocusableInTouchMode(true);
			setFocusable(true);
			setBackgroundColor(Color.WHITE);
			LayoutParams params = new LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			params.topMargin = 10;
			this.setLayoutParams(params);
			setOrientation(LinearLayout.VERTICAL);
			hide(2);

			LinearLayout ll1 = new LinearLayout(AdaApplication.this);
			ll1.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			ll1.setOrientation(LinearLayout.HORIZONTAL);
			addView(ll1);

			LinearLayout ll2 = new LinearLayout(AdaApplication.this);
			LinearLayout.LayoutParams ll2p = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			ll2p.weight = 2.0f;
			ll2.setLayoutParams(ll2p);
			ll1.addView(ll2);

			LinearLayout ll3 = new LinearLayout(AdaApplication.this);
			LinearLayout.LayoutParams ll3p = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			ll3p.weight = 8.0f;
			ll3.setLayoutParams(ll3p);
			ll3.setOrientation(LinearLayout.VERTICAL);
			ll1.addView(ll3);

			et = new EditText(AdaApplication.this);
			et.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			ll2.addView(et);
			et.setOnEditorActionListener(this);

			cb = new Button(AdaApplication.this);
			cb.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			cb.setText("确定");
			ll3.addView(cb);

			bb = new Button(AdaApplication.this);
			bb.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			bb.setText("返回");
			ll3.addView(bb);

			et.setFilters(new InputFilter[] { new InputFilter() {

				// characters above 0xFF count twice
				private int count(CharSequence cs) {
					int c = 0;
					for (int i = 0; i < cs.length(); i++) {
						char ch = cs.charAt(i);
						if (ch > 255) {
							c = c + 2;
						} else {
							c = c + 1;
						}
					}
					return c;
				}

				@Override
				public CharSequence filter(CharSequence source, int sstart,
						int send, Spanned dest, int dstart, int dend) {
					// Length is counted in units where a char above 255 costs 2. With length 10,
					// "abc" plus four CJK chars counts 3 + 8 = 11, so the whole insertion is
					// rejected, not trimmed. The part of dest being replaced is not counted.
					if (count(source) + count(dest) - count(dest.subSequence(dstart, dend)) > length) {
						return "";
					} else {
						return source;
					}
				}
			} });

			cb.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					hide(DONE);
				}
			});

			bb.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					hide(CANCEL);
				}
			});
		}

		/**
		 * Catches Back before the soft keyboard consumes it, so one press cancels the input and
		 * closes the keyboard; the key's second event finds showView cleared, and hide does
		 * nothing.
		 */
		@Override
		public boolean dispatchKeyEventPreIme(KeyEvent event) {
			boolean result;
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				hide(CANCEL);
				result = true;
			} else {
				result = super.dispatchKeyEventPreIme(event);
			}
			return result;
		}

		/**
		 * DONE takes the edit text, turns line separators into "\n" and strips RuleString matches.
		 * CANCEL returns the original input. Any other value only closes the panel. Whichever it
		 * is, the keyboard is closed and the panel is hidden.
		 */
		public void hide(int operate) {
			if (showView == this) {
				switch (operate) {
				case DONE: {
					String s = et.getText().toString();
					viewData = s == null ? input : s.replaceAll(LineBreak,
							"\n");
					viewData = viewData.replaceAll(RuleString, "");
				}
					break;
				case CANCEL: {
					viewData = input;
				}
					break;
				}
				showView = null;
				imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
				setVisibility(View.GONE);
			}
		}

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// The IME "done" action, the same value set with setImeOptions in show().
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				hide(DONE);
			}
			// Returns true for every action so the EditText does no default handling of its own.
			return true;
		}

		/**
		 * data must be non-null for replaceAll. A length below 1 means unlimited. Type 0 is
		 * single-line text, 1 is multi-line and 2 is a password; any other type keeps the previous
		 * input type. The call does nothing while the panel is already showing.
		 */
		public void show(String data, String hint, int type, int length) {
			if (showView != this) {
				showView = this;
				setVisibility(View.VISIBLE);
				if (length < 1) {
					length = Integer.MAX_VALUE;
				}
				input = data.replaceAll("\n", LineBreak);
				this.length = length;
				et.setText(data);
				et.setHint(hint);
				switch (type) {
				case 0:
					et.setInputType(InputType.TYPE_CLASS_TEXT);
					et.setSingleLine(true);
					break;
				case 1:
					et.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_FLAG_MULTI_LINE);
					et.setSingleLine(false);
					break;
				case 2:
					et.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD);
					et.setSingleLine(true);
					break;
				}
				et.requestFocus();
				et.setImeOptions(EditorInfo.IME_ACTION_DONE);
				imm.showSoftInput(et, InputMethodManager.SHOW_FORCED);
			}
		}
	}

	/**
	 * Plays a video file under the AdaResource base directory over the game view, which is hidden
	 * while it plays.
	 */
	class GameVideoView extends VideoView implements
			MediaPlayer.OnCompletionListener {

		private boolean exit;

		public GameVideoView(Context context, boolean exit) {
			super(context);
			this.exit = exit;
			setFocusableInTouchMode(true);
			setFocusable(true);
			setVisibility(View.GONE);
			setOnCompletionListener(this);
		}

		public void hide() {
			// Any end of a video, whether by completion, Back or a touch, leaves "" as the result.
			// Only a video that is showing ends, so hiding one that has ended or never started
			// hands no result over.
			if (showView == this) {
				viewData = "";
				adaContext.setVisibility(View.VISIBLE);
				showView = null;
			}
			layout.removeView(this);
		}

		@Override
		public void onCompletion(MediaPlayer arg0) {
			hide();
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			boolean result;
			// With exit false, Back falls through to the VideoView's own handling and does not end
			// the video.
			if (keyCode == KeyEvent.KEYCODE_BACK && exit) {
				hide();
				result = true;
			} else {
				result = super.onKeyDown(keyCode, event);
			}
			return result;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			boolean result;
			if (event.getAction() == MotionEvent.ACTION_DOWN && exit) {
				hide();
				result = true;
			} else {
				result = super.onTouchEvent(event);
			}
			return result;
		}

		public void show(String path) {
			// When the file is not yet on disk, the resource content is copied there first. The
			// buffer is sized from available(), and readFully fills exactly that many bytes. On
			// failure the method returns before hiding adaContext, so the game view stays visible.
			if (!AdaResource.fileIsExist(path)) {
				try {
					DataInputStream dis = new DataInputStream(
							AdaResource.getResourceContent(path));
					byte[] buffer = new byte[dis.available()];
					dis.readFully(buffer);
					dis.close();
					AdaResource.setFileContent(path, buffer, false);
				} catch (Exception e) {
					System.err
							.println("Don't find video " + path);
					return;
				}
			}
			adaContext.setVisibility(View.GONE);
			showView = this;
			setVisibility(View.VISIBLE);
			setVideoPath(AdaResource.getBaseDirectory() + path);
			start();
		}
	}

	/**
	 * Full-screen white web panel. A ScrollView holds a dark title bar with the title on the left
	 * and a return button on the right, then a thin progress bar, then the WebView. It closes by
	 * the return button or by a non-http link.
	 */
	class GameWebView extends LinearLayout {

		private WebView wv;

		private ScrollView sv;

		private TextView tv;

		private Button bb;

		@SuppressLint("SetJavaScriptEnabled")
		public GameWebView(final Context context, String title) {
			super(context);

			// Resize the window when the keyboard opens, and start with the keyboard hidden.
			AdaApplication.this.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
							| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);

			setFocusableInTouchMode(true);
			setFocusable(true);
			setVisibility(View.GONE);
			setBackgroundColor(Color.WHITE);
			this.setLayoutParams(new LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			this.setOrientation(LinearLayout.VERTICAL);

			LinearLayout linear = new LinearLayout(AdaApplication.this);
			linear.setLayoutParams(new LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			linear.setOrientation(LinearLayout.VERTICAL);

			sv = new ScrollView(AdaApplication.this);
			sv.setLayoutParams(new LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			sv.addView(linear);
			this.addView(sv);

			RelativeLayout rl = new RelativeLayout(AdaApplication.this);
			LayoutParams rp = new LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			// The bar height scales with the font scale: a scaledDensity of 2.0 gives 84 px.
			rp.height = (int) (42.0f * metrics.scaledDensity);
			rl.setLayoutParams(rp);
			rl.setBackgroundColor(Color.DKGRAY);
			linear.addView(rl);

			tv = new TextView(AdaApplication.this);
			RelativeLayout.LayoutParams tvParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			tvParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			tvParams.addRule(RelativeLayout.CENTER_VERTICAL);
			tv.setLayoutParams(tvParams);
			tv.setPadding(4, 0, 0, 0);
			tv.setText(title == null ? "" : title);
			// 设置字体正常大小
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

			tv.setTextColor(Color.YELLOW);
			rl.addView(tv);

			bb = new Button(AdaApplication.this);
			RelativeLayout.LayoutParams bbParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			bbParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			bbParams.addRule(RelativeLayout.CENTER_VERTICAL);
			bb.setBackgroundColor(Color.TRANSPARENT);
			bb.setLayoutParams(bbParams);
			bb.setPadding(0, 0, 4, 0);
			bb.setText("返回游戏");
			// 设置字体正常大小
			bb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

			bb.setTextColor(Color.WHITE);
			bb.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The return button ends the page with an empty result.
					viewData = "";
					hide();
				}
			});
			rl.addView(bb);

			// 水平样式的进度条
			final ProgressBar progressBar = new ProgressBar(context, null,
					android.R.attr.progressBarStyleHorizontal);
			progressBar.setLayoutParams(new LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 7));
			linear.addView(progressBar); // 添加进度条

			wv = new WebView(AdaApplication.this);
			wv.getSettings().setJavaScriptEnabled(true);

			wv.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onProgressChanged(WebView view, int newProgress) {
					// The bar is hidden once loading reaches 100 and shown again for any lower
					// value, such as when a new page starts.
					if (newProgress == 100) {
						progressBar.setVisibility(View.GONE);
					} else {
						if (progressBar.getVisibility() == View.GONE)
							progressBar.setVisibility(View.VISIBLE);
						progressBar.setProgress(newProgress);
					}
					super.onProgressChanged(view, newProgress);
				}
			});

			linear.addView(wv);
			wv.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageStarted(WebView view, String url,
						Bitmap favicon) {
					// Each new page scrolls the outer ScrollView back to the top so the title bar
					// is visible.
					sv.smoothScrollTo(0, 0);
					super.onPageStarted(view, url, favicon);
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Any URL not starting with "http" (https passes too) is taken as the page's
					// result: it is URL-decoded into viewData and the view closes, so "game:a%20b"
					// yields "game:a b". http URLs load in this same WebView.
					if (!url.startsWith("http")) {
						try {
							viewData = URLDecoder.decode(url, "UTF-8");
						} catch (Exception e) {

						}
						hide();
						return false;
					} else {
						view.loadUrl(url);
						return true;
					}
				}
			});

			wv.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						// Focus is requested on touch so fields in the page can get the keyboard;
						// returning false lets the WebView still handle the touch.
						if (!v.hasFocus()) {
							v.requestFocus();
						}
						break;
					}
					return false;
				}
			});
		}

		public void hide() {
			// Only acts while this view is the one shown, so a view that has closed is not closed
			// again.
			if (showView == this) {
				// The WebView is destroyed before the panel is removed, and the game view is shown
				// again.
				adaContext.setVisibility(View.VISIBLE);
				showView = null;
				wv.destroy(); // 销毁
				layout.removeView(this);
			}
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			boolean result;
			// Back only steps back in page history and is always consumed, so it never closes this
			// panel.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (wv.canGoBack()) {
					wv.goBack(); // goBack()表示返回WebView的上一页面
				}
				result = true;
			} else {
				result = super.onKeyDown(keyCode, event);
			}
			return result;
		}

		public void show(String path) {
			// The game view is hidden and this panel becomes showView before loading, so Back is
			// routed here at once.
			adaContext.setVisibility(View.GONE);
			showView = this;
			setVisibility(View.VISIBLE);
			AdaApplication.this.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
							| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

			wv.loadUrl(path);
		}

	}
}
