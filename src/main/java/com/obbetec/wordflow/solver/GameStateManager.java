/*
 * Central singleton for the word game. init builds it once, applying analytics, preferences, night
 * mode, fonts, billing setup and interstitial ads, then loads the save file, dictionary, swear
 * list and sounds on a background task. Preferences use keys shaped "name:default", where the text
 * after the colon is the default value (decimal or #AARRGGBB colour). Purchases pass from
 * buyUpgrade or restorePurchases into handlePurchase, which grants premium or coins; saveGameData
 * then persists stats on a background thread, optionally via a Google cloud save first.
 */
package com.obbetec.wordflow.solver;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatDelegate;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;

import com.obbetec.wordflow.R;
import com.obbetec.wordflow.common.BaseGameActivity;
import com.obbetec.wordflow.data2.Achievement;
import com.obbetec.wordflow.data2.BillingHelper;
import com.obbetec.wordflow.data2.BillingResult;
import com.obbetec.wordflow.data2.Catalog;
import com.obbetec.wordflow.data2.SkuDetails;
import com.obbetec.wordflow.data.GameSave;
import com.obbetec.wordflow.data.GameStat;
import com.obbetec.wordflow.ui.GameActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class GameStateManager {

	public interface ConnectListener {
		void onConnected();
	}

	public interface ResultListener {
		void onResult(int tag, boolean result);
	}

	/**
	 * Set true only at the very end of delayedInit, so when it reads true the word lists and sound
	 * players are also filled.
	 */
	private boolean soundsReady;
	/**
	 * Raised when MediaPlayer.create returns null for any resource; stays true once set.
	 */
	private boolean soundError = false;
	private Typeface typeface;
	/**
	 * Keyed by SKU and filled only by a successful inventory query in restorePurchases; empty
	 * before that.
	 */
	private Map<String, SkuDetails> skuDetails = new HashMap<>();

	/**
	 * Indexed by level in getLeaderboardId, so only levels 0 to 14 map here; level -1 uses the
	 * arcade board instead.
	 */
	private final static int[] leaderboardIds = new int[] {
			R.string.leaderboard_0,
			R.string.leaderboard_1,
			R.string.leaderboard_2,
			R.string.leaderboard_3,
			R.string.leaderboard_4,
			R.string.leaderboard_5,
			R.string.leaderboard_6,
			R.string.leaderboard_7,
			R.string.leaderboard_8,
			R.string.leaderboard_9,
			R.string.leaderboard_10,
			R.string.leaderboard_11,
			R.string.leaderboard_12,
			R.string.leaderboard_13,
			R.string.leaderboard_14};

	/**
	 * Index 0 is the non-consumable premium unlock checked in restorePurchases; the other entries
	 * are coin packs whose amounts are set in handlePurchase.
	 */
	private static final String[] productIds = {
			"com.obbetec.wordflow.premium",
			"com.obbetec.wordflow.letters.small",
			"com.obbetec.wordflow.letters.medium",
			"com.obbetec.wordflow.letters.large"
	};

	/**
	 * Key bytes (UTF-8) for the DES helpers encrypt and decrypt, shared by purchase payloads, the
	 * billing key and the swear list.
	 */
	private static String cipherKey = "";

	private FirebaseAnalytics analytics;

	/**
	 * Dictionary words grouped by character count; lines containing '#' never enter this map, only
	 * allWords.
	 */
	private SparseArray<ArrayList<String>> wordsByLength;
	private HashSet<String> allWords;
	private HashSet<String> swearWords;
	private static long lastSeed = -1;

	/**
	 * Shared with background save tasks; syncGameData holds its monitor for the whole cloud load
	 * and save.
	 */
	private final GameSave stats = new GameSave();
	private SharedPreferences prefs;

	private boolean purchasesRestored;

	/**
	 * Assigned only from the setup callback when setup succeeds, so non-null means billing is
	 * usable; isSetupDone and every purchase path test it.
	 */
	private BillingHelper billingHelper;

	/**
	 * Players keyed by their raw resource id, so playSound and resetMusic take R.raw ids directly.
	 */
	private SparseArray<MediaPlayer> sounds;
	private boolean googleConnected;
	/**
	 * Raw id of the track last chosen by resetMusic, or -1 when no track has been chosen.
	 */
	private int currentMusic = -1;
    /**
     * True once stats were loaded from the cloud save; later syncs skip that load and only save.
     */
    private boolean cloudSynced;

	private InterstitialAd interstitialAd;

	/**
	 * Returns null until init has published the instance.
	 */
	public static GameStateManager getInstance() {
		return instance;
	}

	private static GameStateManager instance;

	private static final Object instanceLock = new Object();

	public static boolean isSupported(Context context) {
		return true;
	}

	/**
	 * Double-checked locking creates the manager once; initServices receives the application
	 * context so the singleton holds no activity. A caller that loses the race returns inside the
	 * lock, so only the creating thread starts the background load, which uses the context passed
	 * in.
	 */
	public static void init(final Context context) {

		if (instance == null) {
			synchronized (instanceLock) {
				if (instance != null) {
					return;
				}
				GameStateManager manager = new GameStateManager();
				manager.initServices(context.getApplicationContext());
				instance = manager;
			}
			new AsyncTask<Void, Void, Integer>() {
				@Override
				protected Integer doInBackground(Void... params) {
					instance.delayedInit(context);
					return 0;
				}
			}.execute();
		}
	}

	/**
	 * Runs on an AsyncTask thread: save file, typeface, swear words, dictionary, then sounds, with
	 * soundsReady set last as the completion signal.
	 */
	private void delayedInit(Context context) {
		Log.i("GameState", "delayedInit - loading save file");
		stats.load(context);
		Log.i("GameState", "delayedInit - loading typeface");
		getTypeface(context);

		Log.i("GameState", "delayedInit - loading words");

		wordsByLength = new SparseArray<>();
		// Capacity sized near the dictionary size so the set does not rehash repeatedly during
		// loading.
		allWords = new HashSet<>(62000);

		// getSwearWords locks on this manager, so a UI caller racing this load waits for the
		// finished set.
		getSwearWords(context);

		try {

			Log.i("GameState", "Loading Full Word List");

			InputStream inputStream = context.getResources().openRawResource(R.raw.english);
			InputStreamReader inputreader = new InputStreamReader(inputStream);
			BufferedReader buffreader = new BufferedReader(inputreader);
			String line;
			// Read every line of the text file into the line-variable, on line
			// at a time.
			while ((line = buffreader.readLine()) != null) {

				String word;
				// Lines without '#' are indexed by length for puzzle use; for a marked line the
				// last character is dropped and the word goes only into allWords, e.g. "abc#"
				// becomes "abc", accepted as a word but never offered by length.
				if (!line.contains("#")) {
					word = line;
					ArrayList<String> words = wordsByLength.get(line.length());
					if (words == null) {
						wordsByLength.put(line.length(), words = new ArrayList<>());
					}
					words.add(word);

				} else {
					word = line.substring(0, line.length() - 1);
				}
				allWords.add(word);
			}
			buffreader.close();
			inputreader.close();
			inputStream.close();
			Log.i("GameState", "Loaded Full Word List");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Create the Sound controller
		Log.i("GameState", "delayedInit - loading sounds");
		// Nine one-shot effects and two looping music tracks; a null player sets soundError
		// instead of an entry.
		sounds = new SparseArray<>();
		loadSound(context, R.raw.addtime, false);
		loadSound(context, R.raw.letterlift, false);
		loadSound(context, R.raw.nowords, false);
		loadSound(context, R.raw.solvable, false);
		loadSound(context, R.raw.undo, false);
		loadSound(context, R.raw.unsolvable, false);
		loadSound(context, R.raw.victory, false);
		loadSound(context, R.raw.invalid, false);
		loadSound(context, R.raw.removeword, false);

		loadSound(context, R.raw.arcademusic, true);
		loadSound(context, R.raw.puzzlemusic, true);

		soundsReady = true;
		Log.i("GameState", "delayedInit - finished");
	}

	/**
	 * Called synchronously inside init's lock; night mode is applied here so activities inflate
	 * with the stored theme.
	 */
	private void initServices(Context context) {
		analytics = FirebaseAnalytics.getInstance(context);

		Bundle params = new Bundle();
		analytics.logEvent(FirebaseAnalytics.Event.LOGIN, params);
		prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		// "darkTheme:0" reads preference darkTheme with default 0, meaning day mode.
		AppCompatDelegate.setDefaultNightMode(getIntPref("darkTheme:0") != 0 ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);

		CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
				.setDefaultFontPath("fonts/roboto-light.ttf")
				.setFontAttrId(R.attr.fontPath)
				.build());

		// Any exception or unsuccessful setup leaves billingHelper null, so purchase calls log and
		// return instead of throwing.
		try {
			final BillingHelper billing = new BillingHelper(context,
					decrypt(""));
			billing.enableDebugLogging(false);
			Log.d("", "Starting setup.");
			billing.startSetup(new BillingHelper.OnSetupFinishedListener() {
				@Override
				public void onSetupFinished(BillingResult result) {
					Log.d("", "TAP Setup finished.");
					if (result != null && result.isSuccess()) {
						billingHelper = billing;
					}
				}
			});
		} catch (Exception e) {

		}

		MobileAds.initialize(context, context.getString(R.string.admob_app_id));

		// One interstitial is kept; it is requested here and re-requested after each close in
		// startGameWithAd.
		interstitialAd = new InterstitialAd(context);
		interstitialAd.setAdUnitId(context.getString(R.string.interstitial_ad_unit_id));
		loadAd();
	}

	private void loadSound(Context context, int soundRes, boolean looping) {
		MediaPlayer mediaPlayer = MediaPlayer.create(context, soundRes);
		if (mediaPlayer != null) {
			mediaPlayer.setLooping(looping);
			sounds.put(soundRes, mediaPlayer);
		} else {
			soundError = true;
		}
	}

	private static boolean isDarkTheme(Context context) {
		return ((context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
	}

	/**
	 * Maps a colour slot to a day or night preference key: 0 selection, 1 valid, any other value
	 * suggestion. Example: (1, true) gives "validColorNight:#AA4CAF50", stored under
	 * validColorNight with the hex text as default.
	 */
	private String getColorPref(int colorSetup, boolean darkTheme) {

		String pref;

		switch (colorSetup) {
			case 0:
				pref = darkTheme ? ("selectionColorNight:#AA00BCD4")
						: ("selectionColorDay:#AA00BCD4");
				break;
			case 1:
				pref = darkTheme ? ("validColorNight:#AA4CAF50")
						: ("validColorDay:#AA4CAF50");
				break;
			default:
				pref = darkTheme ? ("suggestionColorNight:#AAFFEB3B")
						: ("suggestionColorDay:#AAFFEB3B");
				break;
		}
		return pref;
	}

	/**
	 * Text before the first colon; a key with no colon is used whole.
	 */
	private String getPrefName(String key) {
		return key.split(":")[0];
	}

	/**
	 * Parses the text after the first colon as a colour when it starts with '#', else as a
	 * decimal. Example: "musicVolume:50" yields 50. A key with no colon throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public int getDefaultValue(String key) {
		String value = key.split(":")[1];
		if (value.charAt(0) == '#') {
			return Color.parseColor(value);
		} else {
			return Integer.parseInt(value);
		}
	}

	public int getIntPref(String key) {
		return prefs.getInt(getPrefName(key), getDefaultValue(key));
	}

	/**
	 * apply writes to disk asynchronously, but getIntPref sees the new value at once.
	 */
	public void setIntPref(String key, int value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(getPrefName(key), value);
		editor.apply();
	}

	/**
	 * Each game gets a fresh seed and starts with zero elapsed time.
	 */
	private Bundle buildGameBundle(int level, int playMode) {
		Bundle gameState;

		gameState = new Bundle();
		gameState.putInt("playMode", playMode);
		gameState.putInt("level", level);
		gameState.putLong("seed", randomSeed(level));
		gameState.putLong("elapsed", 0);

		return gameState;
	}

	/**
	 * Returns a new random long on every call, so no two started games share a seed by design.
	 */
	public long randomSeed(int numberBase) {
		return new Random().nextLong();
	}

	/**
	 * Non-premium players see the interstitial when one is loaded, and the game starts from
	 * onAdClosed after the next ad is requested; premium players, or when no ad is ready, start
	 * immediately.
	 */
	public void startGameWithAd(final int playMode, final int level, final Context context) {

		if (getIntPref("premium:" + 0) == 0 && interstitialAd.isLoaded()) {

			interstitialAd.setAdListener(new AdListener() {
				@Override
				public void onAdClosed() {
					loadAd();
					startGame(playMode, level, context);
				}
			});
			interstitialAd.show();

		} else {
			startGame(playMode, level, context);
		}
	}

	private void startGame(int playMode, int level, Context context) {
		Intent gameIntent;
		Bundle gameState;

		// Launches GameActivity with the bundle under "gameState"; context must allow
		// startActivity.
		gameIntent = new Intent(context, GameActivity.class);
		gameIntent.putExtra("mode", 3);
		gameIntent.putExtra("gameState", buildGameBundle(level, playMode));
		context.startActivity(gameIntent);
	}

	private void loadAd() {
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitialAd.loadAd(adRequest);
	}

	/**
	 * Releases the billing helper when the manager is garbage-collected.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();

		Log.d("", "Destroying helper.");
		if (billingHelper != null) {
			billingHelper.dispose();
			billingHelper = null;
		}
	}

	/**
	 * Verifies the developer payload of a purchase.
	 */
	private boolean verifyPurchase(Achievement p) {

		// Verify developer string
		String payload = p.getDeveloperPayload();

		// The payload was produced by encrypt(sku) in buyUpgrade, so decrypting it must give back
		// the purchased SKU.
		if (!p.getSku().equals(decrypt(payload))) {
			return false;
		}

		return true;
	}

	/**
	 * Requires finished billing setup; if not, it returns without calling the listener. The SKU is
	 * encrypted as the developer payload, and the outcome reaches the listener from the purchase
	 * callback.
	 */
	public void buyUpgrade(final BaseGameActivity activity, final ResultListener listener,
						   final int tag, String sku) {
		Log.d("GameState", "Upgrade button clicked; launching purchase flow for upgrade.");

		if (billingHelper == null) {
			Log.e("GameState", "buyIAP called before setup");
			return;
		}

		// Encrypt the verification string
		final String payload = encrypt(sku);

		try {
			billingHelper.launchPurchaseFlow(activity, sku, tag,
					new BillingHelper.OnPurchaseFinishedListener() {
						@Override
						public void onPurchaseFinished(BillingResult result, int tag,
									  Achievement purchase) {
							Log.d("", "Purchase finished: " + result + ", purchase: " + purchase);

							// The helper may have been disposed while the purchase screen was
							// open.
							if (billingHelper == null)
								return;

							if (result.isFailure()) {
								Log.i("", "Error purchasing: " + result);
								listener.onResult(tag, false);
								return;
							}
							if (!verifyPurchase(purchase)) {
								Log.i("",
										"Error purchasing. Authenticity verification failed.");
								listener.onResult(tag, false);
								return;
							}

							Log.d("", "Purchase successful.");

							handlePurchase(purchase);
							// Saves in the background so the newly granted coins or premium flag
							// persist.
							saveGameData(activity, null);
							listener.onResult(tag, true);
						}

					}, payload);
		} catch (BillingHelper.BillingException e) {
			Log.i("", "Error launching purchase flow. Another async operation in progress.");
			listener.onResult(tag, false);
		}

		// We will be notified of completion..
	}

	/**
	 * Consume the product...
	 */
	private void consumePurchase(Achievement itm) {

		// Consume this product now...
		try {
			// Consuming lets a coin pack be bought again; the result is only logged, never
			// retried.
			billingHelper
					.consumeAsync(itm,
							new BillingHelper.OnConsumeFinishedListener() {

								@Override
								public void onConsumeFinished(Achievement purchase,
											  BillingResult result) {

									if (result.isSuccess()) {
										// Consumed successfully..
										Log.i("", "Consumed: "
												+ purchase.getSku());
									}
								}
							});
		} catch (BillingHelper.BillingException e) {
			Log.i("", "Error querying inventory. Another async operation in progress.");
		}

	}

	/**
	 * An unverified purchase is consumed and grants nothing. Premium only sets the flag and stays
	 * owned; coin packs add 5000, 25000 or 50000 and are then consumed. Example: letters.medium
	 * adds 25000 coins. Unknown SKUs still return true.
	 */
	private boolean handlePurchase(Achievement purchase) {

		if (!verifyPurchase(purchase)) {
			consumePurchase(purchase);
			return false;
		} else {
			switch (purchase.getSku()) {
				case "com.obbetec.wordflow.premium":
					setIntPref("premium:0", 1);
					break;

				case "com.obbetec.wordflow.letters.small":
					addCoins(5000);
					consumePurchase(purchase);
					break;

				case "com.obbetec.wordflow.letters.medium":
					addCoins(25000);
					consumePurchase(purchase);
					break;

				case "com.obbetec.wordflow.letters.large":
					addCoins(50000);
					consumePurchase(purchase);
					break;

				default:
					// Should only get here for products that are not configured
					break;
			}
			return true;
		}
	}

	/**
	 * Created lazily and cached; delayedInit calls this early so the asset is loaded off the UI
	 * thread.
	 */
	public Typeface getTypeface(Context context) {
		if (typeface == null) {
			typeface = Typeface.createFromAsset(context.getAssets(),
					"fonts/roboto-light.ttf");
		}
		return typeface;
	}

	/**
	 * Null for any SKU until restorePurchases has filled the map.
	 */
	public SkuDetails getSku(String sku) {
		return skuDetails.get(sku);
	}

	/**
	 * Tries the store app's market scheme first and falls back to the web address when no activity
	 * handles it.
	 */
	public static void openPlayStore(Activity activity) {
		try {
			activity.startActivity(buildMarketIntent("market://details", activity));
		} catch (ActivityNotFoundException anfe) {
			activity.startActivity(buildMarketIntent("https://play.google.com/store/apps/details", activity));
		}
	}

	private static Intent buildMarketIntent(String urlName, Activity activity) {
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(String.format("", urlName, activity.getPackageName())));
		// From API 21 the store opens as a separate document; older versions clear it when the
		// task is reset.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
		} else {
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		return intent;
	}

	/**
	 * Reads the slot's colour for whichever theme the current configuration is in, so day and
	 * night colours are kept apart.
	 */
	public int getThemeColor(Context context, int type) {
		return getIntPref(getColorPref(type, isDarkTheme(context)));
	}

	public void setThemeColor(Context context, int type, int color) {
		setIntPref(getColorPref(type, isDarkTheme(context)), color);
	}

	/**
	 * Returns an empty string when the package lookup fails.
	 */
	public static String getVersionName(Context context) {
		String versionName;
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			versionName = "";
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * DES-encrypts the UTF-8 bytes with cipherKey and returns Base64 without line breaks; on any
	 * exception the input comes back unchanged.
	 */
	static String encrypt(String unencryptedString) {
		String encryptedString = unencryptedString;
		try {
			DESKeySpec keySpec = new DESKeySpec(
					cipherKey.getBytes("UTF8"));
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey key = keyFactory.generateSecret(keySpec);

			byte[] cleartext = unencryptedString.getBytes("UTF8");
			Cipher cipher = Cipher.getInstance("DES");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			encryptedString = Base64.encodeToString(cipher.doFinal(cleartext),
					Base64.NO_WRAP);
		} catch (Exception e) {

			e.printStackTrace();
		}
		return encryptedString;

	}

	/**
	 * Reverses encrypt: Base64-decodes, DES-decrypts and builds a string with the platform
	 * charset; on any exception the input comes back unchanged.
	 */
	public static String decrypt(String encryptedString) {
		String decryptedString = encryptedString;
		try {
			DESKeySpec keySpec = new DESKeySpec(
					cipherKey.getBytes("UTF8"));
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey key = keyFactory.generateSecret(keySpec);
			byte[] encrypedPwdBytes = Base64.decode(encryptedString, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance("DES");
			cipher.init(Cipher.DECRYPT_MODE, key);
			byte[] decrypedValueBytes = (cipher.doFinal(encrypedPwdBytes));
			decryptedString = new String(decrypedValueBytes);
		} catch (Exception e) {

			e.printStackTrace();
		}
		return decryptedString;
	}

	/**
	 * Loaded once under this manager's monitor, one decrypted word per line; a read failure keeps
	 * the partial set and it is not reloaded.
	 */
	public HashSet<String> getSwearWords(Context context) {

		synchronized (this) {
			if (swearWords == null) {
				swearWords = new HashSet<>(150);
				try {
					InputStream inputStream = context.getResources().openRawResource(R.raw.swearfilter);
					InputStreamReader inputreader = new InputStreamReader(inputStream);
					BufferedReader buffreader = new BufferedReader(inputreader);
					String line;
					// Read every line of the text file into the line-variable, on line
					// at a time.
					while ((line = buffreader.readLine()) != null) {

						String word = decrypt(line);
						swearWords.add(word);
					}
					buffreader.close();
					inputreader.close();
					inputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return swearWords;
	}

	public String getLeaderboardId(Context context, int level) {
		// -1 selects the arcade board; any other level indexes leaderboardIds, so values outside 0
		// to 14 throw.
		if (level == -1) {
			return context.getString(R.string.leaderboard_arcade);
		} else {
			return context.getString(leaderboardIds[level]);
		}
	}

	public void setHighScore(int score) {
		stats.setHighScore(score);
	}

	/**
	 * Pauses the previous track, records the new id and rewinds it, but does not start playback;
	 * resumeMusic does that.
	 */
	public void resetMusic(int soundId) {

		Log.i("GameState", "resetMusic");

		if (currentMusic != -1) {
			pauseMusic();
		}

		currentMusic = soundId;

		float volume = getMusicVolume();

		MediaPlayer mediaPlayer = sounds.get(soundId);
		if (mediaPlayer != null) {

			if (volume > 0) {
				mediaPlayer.setVolume(volume, volume);
			}

			mediaPlayer.seekTo(0);
		}
	}

	/**
	 * Stored 0 to 100 scaled to 0 to 1; musicOn set to 0 forces silence. Default 50 gives 0.5.
	 */
	private float getMusicVolume() {
		int volume = getIntPref("musicVolume:" + 50);
		if (getIntPref("musicOn:" + 1) == 0) {
			volume = 0;
		}
		return volume / 100f;
	}

	/**
	 * Default 75 gives 0.75; soundOn set to 0 forces 0.
	 */
	private float getSoundVolume() {
		int volume = getIntPref("soundVolume:" + 75);
		if (getIntPref("soundOn:" + 1) == 0) {
			volume = 0;
		}
		return volume / 100f;
	}

	public void pauseMusic() {

		if (currentMusic != -1) {
			MediaPlayer mediaPlayer = sounds.get(currentMusic);
			if (mediaPlayer != null) {
				mediaPlayer.pause();
			}
		}
	}

	/**
	 * Starts the current track only when the music volume is positive, so muted music stays
	 * paused.
	 */
	public void resumeMusic() {
		if (currentMusic != -1) {
			float volume = getMusicVolume();

			if (volume > 0) {
				MediaPlayer mediaPlayer = sounds.get(currentMusic);
				if (mediaPlayer != null) {
					mediaPlayer.setVolume(volume, volume);
					mediaPlayer.start();
				}
			}
		}
	}

	/**
	 * The stored volume is scaled by volumeScale, e.g. 0.75 times 0.5 plays at 0.375; a zero
	 * result skips playback. Rewinding restarts a sound already playing.
	 */
	public void playSound(int soundId, float volumeScale, int delay) {

		float volume = getSoundVolume() * volumeScale;

		if (volume > 0) {
			MediaPlayer mediaPlayer = sounds.get(soundId);
			if (mediaPlayer != null) {
				mediaPlayer.setVolume(volume, volume);
				mediaPlayer.seekTo(0);
				mediaPlayer.start();
			}
		}
	}

	/**
	 * False when billing is not set up or the helper does not handle the request.
	 */
	public boolean handleActivityResult(Activity parentActivity, int requestCode,
										int resultCode, Intent data) {

		// Pass on the activity result to the helper for handling
		return billingHelper != null && billingHelper.handleActivityResult(requestCode, resultCode, data);
	}

	public boolean isSetupDone() {
		return billingHelper != null;
	}

	/**
	 * Null until delayedInit has created the map.
	 */
	public SparseArray<ArrayList<String>> getWordsByLength(Context context) {

		return wordsByLength;
	}

	public int getCoins() {
		return (int) stats.getCoins();
	}

	public void addBonusCount(int count) {
		stats.addBonusCount(count);
	}

	/**
	 * Runs on a background thread. When Google is flagged connected it builds a client and
	 * connects blocking; a failed connect falls back to a local-only save. Always returns true.
	 */
	private boolean syncGameData(BaseGameActivity activity) {

        GoogleApiClient googleApiClient = null;

		Log.i("GameState", "saveGameData - doInBackground");

        if (googleConnected) {

			Games.GamesOptions snapOptions = Games.GamesOptions.builder()
					.setShowConnectingPopup(true)
					.build();
            googleApiClient = new GoogleApiClient.Builder(activity)
                    .setViewForPopups(activity.getRootView())
					.addApi(Games.API, snapOptions)
					.addScope(Games.SCOPE_GAMES)
					.addApi(Drive.API)
					.addScope(Drive.SCOPE_APPFOLDER)
                    .build();

			if (!googleApiClient.blockingConnect().isSuccess()) {
				Log.e("GameState", "Can't connect to google when says connected");
                googleApiClient = null;
            }
        }

		Log.i("GameState", "saveGameData - doInBackground - connected");

        synchronized (stats) {

			Log.i("GameState", "saveGameData - doInBackground - synchronized");

            // The cloud save is loaded only once per process; a successful load sets cloudSynced.
            if (googleApiClient != null && !cloudSynced) {
                cloudSynced = stats.loadFromGoogle(activity, googleApiClient);
            }

            if (googleApiClient != null && !cloudSynced) {
				Log.e("GameState", "Can't connect sync from google");
            }
			// The client is passed only after a successful cloud load; otherwise stats are saved
			// locally only.
			stats.save(activity, cloudSynced ? googleApiClient : null);
			if (googleApiClient != null && googleApiClient.isConnected()) {
				googleApiClient.disconnect();
            }
        }

		return true;
	}

	/**
	 * Sync runs off the UI thread; the listener, if given, is called on the UI thread afterwards.
	 */
	public void saveGameData(BaseGameActivity activity, final ConnectListener listener) {

		Log.i("GameState", "saveGameData");
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				return syncGameData(activity);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				if (listener != null) {
					listener.onConnected();
				}
			}
		}.execute();
	}

	/**
	 * Google Game Stats
	 */

	public void recordResult(int level, long seed, long elapsedTime) {

		// Negative levels such as arcade are recorded in stats but leave lastLevelPlayed
		// unchanged.
		stats.recordElapsed(level, seed, elapsedTime);

		if (level >= 0) {
			setIntPref("lastLevelPlayed:" + 0, level);
		}
	}

	/**
	 * Marks Google as connected and runs a full sync unless already connected and synced, in which
	 * case the listener is called at once and must be non-null.
	 */
	public void connectToGoogle(BaseGameActivity activity, final ConnectListener listener) {
		Log.i("GameState", "connectToGoogle");
		boolean sync = !(cloudSynced && googleConnected);
		googleConnected = true;
		if (sync) {
			saveGameData(activity, listener);
		} else {
			listener.onConnected();
		}
	}

	/**
	 * Only clears the flag; cloudSynced is kept, and the next connect still runs a sync because
	 * the connected flag was false.
	 */
	public void disconnectGoogle(Context context) {
		googleConnected = false;
	}

	/**
	 * Needs finished billing setup. Rebuilds skuDetails, clears premium unless a verified premium
	 * purchase is owned, then reapplies every owned purchase, so unconsumed coin packs are granted
	 * and consumed here.
	 */
	public void restorePurchases(final BaseGameActivity activity, final ResultListener listener, final int tag) {
		Log.i("GameState", "restorePurchases");

		if (!isSetupDone()) {
			Log.e("GameState", "restorePurchases called prior to setup");
			listener.onResult(tag, false);
			return;
		}

		try {
			billingHelper.queryInventoryAsync(true, Arrays.asList(productIds), null, new BillingHelper.OnInventoryListener() {
				@Override
				public void onInventoryQueried(BillingResult result, Catalog inventory) {
					Log.d("", "Query inventory finished.");

					// Have we been disposed of in the meantime? If so, quit.
					if (billingHelper == null) {
						listener.onResult(tag, false);
						return;
					}

					// was there an error?
					if (result.isFailure()) {
						Log.i("", "Failed to query inventory: " + result);

						listener.onResult(tag, false);
						return;
					}

					Log.d("", "Query inventory was successful.");

					for (SkuDetails itm : inventory.getCategories()) {
						skuDetails.put(itm.getSku(), itm);
					}

					// Cleared first; handlePurchase below sets the flag again for a verified
					// premium purchase.
					Achievement itm = inventory.getAchievement(productIds[0]);
					if (itm == null || !verifyPurchase(itm)) {
						setIntPref("premium:" + 0, 0);
					}
					/*
					 * Check for items we own; each purchase's developer payload
					 * is verified before it is applied.
					 */
					for (Achievement purchase : inventory.getAchievements()) {
						handlePurchase(purchase);
					}

					purchasesRestored = true;
					saveGameData(activity, null);
					listener.onResult(tag, true);
				}
			});
		} catch (BillingHelper.BillingException e) {
			Log.i("", "Error querying inventory. Another async operation in progress.");
		}
	}

	public GameStat getGameStat(int mode) {
		return stats.getGameStat(mode);
	}

	public boolean arePurchasesRestored() {
		return purchasesRestored;
	}

	public boolean isSoundReady() {
		return soundsReady;
	}

	public boolean isSoundError() {
		return soundError;
	}

	public int getHighScore() {
		return stats.getHighScore();
	}

	public void spendCoins(int amount) {
		stats.spendCoins(amount);
	}

	public int getBonusCount() {
		return stats.getBonusCount();
	}

	public int getLastLevelPlayed() {
		return getIntPref("lastLevelPlayed:" + 0);
	}

	public void addCoins(int amount) {
		stats.addCoins(amount);
	}

	/**
	 * Null until delayedInit has created the set.
	 */
	public HashSet<String> getAllWords(Context context) {
		return allWords;
	}

	public void unlockAchievement(String achievementId) {
		stats.unlockAchievement(achievementId);
	}

	/**
	 * Returns the Java-serialized bytes of obj, or null when writing fails.
	 */
	public static byte[] serialize(Object obj) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bos);
			out.writeObject(obj);
			byte[] b = bos.toByteArray();
			out.close();
			bos.close();
			return b;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns null for null or empty input or when reading fails; otherwise the object read back.
	 */
	public static Serializable deserialize(byte[] slot) {
		try {
			if (slot != null && slot.length != 0) {
				ByteArrayInputStream bis = new ByteArrayInputStream(slot);
				ObjectInputStream ois = new ObjectInputStream(bis);
				Serializable obj = (Serializable) ois.readObject();
				ois.close();
				bis.close();

				return obj;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}
}
