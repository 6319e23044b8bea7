/*
 * Runs the game loop of a shake-driven fortune teller on a SurfaceHolder and builds the spoken
 * prediction text. run() repeats while running: it locks the canvas, does one-time setup on the
 * first pass (bitmaps, shake detector, text-to-speech), then acts on the shared state field. State
 * 4 counts frames and then prepares music and sound effects, 5 spins the pentacle and paces
 * frames, and 7 releases the music and returns to 4. When a shake-started spin dies out,
 * generatePrediction builds a sentence from the word lists, speaks it and posts it through the
 * handler. UI-thread calls (onTouch, togglePause, pauseRendering, resumeRendering, shutdown)
 * change the same fields; setScreenSize, setActivity and markRunning must run before the thread
 * starts.
 */
package com.calvidor.divination;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

/**
 * Implements OnInitListener so the TextToSpeech created in run() reports to onInit on this object.
 */
final class DivinationThread extends Thread implements TextToSpeech.OnInitListener {
	/** Handle to the surface manager object we interact with */
	private SurfaceHolder surfaceHolder;

	/** Text-to-speech *************************************************************/
	private TextToSpeech tts;

	/** Whether the thread is running or not */
	private boolean running = false;

	/**
	 * Game state: 1 start, 3 and 6 wait for a touch, 4 levelling, 5 gaming,
	 * 7 ending, 9 paused.
	 */
	int state = 1;

	private int lastIndex = 0;
	private int maxIndex = 0;
	private boolean active = true;
	private int touchCount = 0;

	private int sequence = 0;
	private int counter = 0;
	private Double storedValue = 0.0;
	private int stepIndex = 0;
	private int itemIndex = 0;
	private int entryIndex = 0;
	private int drawCount = 0;

	/** Handle to the application context, used to e.g. fetch Drawables. */
	private Context context;
	/**
	 * Set only by setActivity; shutdown() and the ending state call it without a null check, so it
	 * must be set before either happens.
	 */
	private MainActivity activity;
	private GameView gameView;

	/** Message handler used by the thread to send state and text */
	private Handler handler;
	/**
	 * Reused by the render thread for each state or prediction message; UI-thread methods obtain
	 * their own Message instead.
	 */
	private Message message;

	/** Sound Effects ******************************************************************/
	private SoundPool soundPool;
	/**
	 * Raw map from the effect keys 1, 4, 5 and 6 to SoundPool sample ids, refilled each time
	 * levelling ends.
	 */
	private HashMap soundIds;
	private Vibrator vibrator;
	public boolean soundEnabled = true;
	public boolean musicEnabled = true;
	public boolean vibrationEnabled = true;
	public boolean speechEnabled = true;

	/** Used to figure out elapsed time between frames */
	private double currentTime;
	/**
	 * Derived from nanoTime deltas divided by 10^6, so it holds milliseconds with a fractional
	 * part.
	 */
	private double elapsedMillis;
	private double timerA = 0;
	private double timerB = 0;
	/** Frames counted while levelling, and the time of the last frame */
	private long introFrames;
	/**
	 * A System.nanoTime() value; starts at 0, so the first gaming frame sees a very large elapsed
	 * time and does not sleep.
	 */
	private double lastFrameTime;
	/**
	 * A target of 15 ms per gaming frame, roughly 66 frames per second at most.
	 */
	private int frameDelayMillis = 15;

	/** Random numbers *********************************************************/
	private Random random = new Random();

	/** Screen dimensions */
	private static int screenWidth;
	private static int screenHeight;
	private static int halfScreenWidth = screenWidth / 2;
	private static int halfScreenHeight = screenHeight / 2;
	private static int initialWidth = screenWidth;
	private static int initialHeight = screenHeight;
	private static int halfInitialWidth = initialWidth / 2;
	private static int halfInitialHeight = initialHeight / 2;

	private static RectHolder firstElement = new RectHolder();
	private static RectHolder secondElement = new RectHolder();

	/** State-dependent variables and flags ************************************/
	private boolean needsSetup = true;
	/**
	 * One-shot flag for the STATE_LEVELLING message; it is set true again when levelling ends and
	 * on a touch in state 3, so each later levelling reports once.
	 */
	private boolean levellingPending = true;
	/**
	 * Cleared after the first STATE_GAMING message and not set again in this class, so that
	 * message goes out once per thread.
	 */
	private boolean gamingPending = true;

	/** Paints */
	private Paint paint = new Paint();
	private Paint textPaint;

	/** Pause *****************************************************************/
	private boolean pausedFlag = true;
	private boolean waiting = false;
	/**
	 * False makes the next gaming frame call start() on the music; resumeGame sets it true because
	 * it has already started playback.
	 */
	private Boolean musicPlaying = false;
	/**
	 * True after a down event in any state other than 5; any other action clears it.
	 */
	private Boolean touchPending = false;
	/**
	 * Keys pile up on this one bundle across sends, so a later message also carries earlier
	 * "prediction", "floatingText" or "STATE" keys until togglePause swaps in a fresh Bundle.
	 */
	private Bundle bundle = new Bundle();
	private int gridX = 0;
	private int gridY = 0;
	/**
	 * Guards renderPaused; the render thread waits on it after posting each frame.
	 */
	private Object pauseLock = new Object();
	private boolean renderPaused;

	/** Engine State ****************************************************************/
	private String lastText = "";
	private String lastHint = "";
	/**
	 * Fractions of the screen until setup replaces these with pixel values of the scaled pentacle.
	 */
	private float pentacleLeft = -1f / 3f;
	private float pentacleTop = 0f;
	private float pentacleSize = 5f / 3f;

	/** Bitmaps */
	private Bitmap backgroundBitmap;
	private Bitmap pentacleBitmap;

	/** Rectangles used for drawing */
	private Rect sourceRect = new Rect();
	private Rect destRect = new Rect();

	/** Matrix* */
	private Matrix matrix = new Matrix();
	/**
	 * Degrees about the pentacle centre; reset to 0 once it reaches 360.
	 */
	private float rotation;
	private float centerX;
	private float centerY;

	private float touchX = 0;
	private float touchY = 0;

	private float offsetX = 0;
	private float offsetY = 0;
	private float velocityX = 0;
	private float velocityY = 0;
	private float dragX = 0;
	private float dragY = 0;

	private boolean touching;

	private ShakeDetector sensor;

	/**
	 * Peak spin step in degrees per frame, set by shake strength (10, 25 or 35) and zeroed when a
	 * spin ends.
	 */
	private static double intensity = 0;
	/**
	 * 0 means idle; while positive, the spin decays each frame until it stops.
	 */
	private double spinAmount;
	private String prediction = "";
	private String floatingText = "";
	private String lastSentence = " ";
	private String hintText;
	boolean predicting = true;

	/**
	 * Repeated entries weight the draw: "You will" fills 4 of the 22 slots and "Expect to" 5, so
	 * they come up more often than single entries.
	 */
	String[] openings = {
			"Life will make you ",
			"Consider to",
			"Expect to",
			"You will be obliged to",
			"Is it time to",
			"You are to",
			"Life will offer you to",
			"Your fate is to",
			"Your future is to",
			"Be ready to",
			"You will",
			"You will",
			"You will",
			"You will",
			"You are going to",
			"You are going to",
			"You are going to",
			"You are going to",
			"Expect to",
			"Expect to",
			"Expect to",
			"Expect to"
	};

	String[] adverbs = {
			"almost",
			"certainly",
			"constantly",
			"definitely",
			"doubtless",
			"ever",
			"maybe",
			"often",
			"surely",
			"possibly",
			"probably",
	};

	/**
	 * Its index is reused into templates, so templates needs at least as many entries as this
	 * array.
	 */
	String[] verbs= {
			"accept any",
			"act for",
			"allow any",
			"analyse your current",
			"apologise",
			"fight against your",
			"ask yourself",
			"act against your",
			"attract",
			"avoid any",
			"beat the",
			"build your",
			"buy your",
			"care about your",
			"change for",
			"chase",
			"choose",
			"come to",
			"communicate",
			"concentrate on ",
			"confess",
			"consider your",
			"improve your",
			"cure your current",
			"decide of your",
			"delay your",
			"destroy any",
			"develop your",
			"disagree with",
			"do your",
			"dream of your",
			"end with",
			"enjoy your ",
			"examine your",
			"explain yourself",
			"face a possible",
			"feel a coming",
			"find",
			"fix your",
			"force your",
			"forget your",
			"forgive",
			"get",
			"go for",
			"handle",
			"have",
			"heal your current ",
			"help the others",
			"hope for",
			"ignore your",
			"imagine a possible",
			"improve your",
			"increase any",
			"influence possible",
			"love",
			"live with a coming",
			"matter about",
			"obtain",
			"pray",
			"provide",
			"deal with",
			"receive",
			"refuse",
			"regret",
			"reject",
			"search for",
			"see",
			"share",
			"stop",
			"suffer",
			"wait for",
			"watch for",
			"welcome",
			"work for",
			"worry about"
	};

	String[] goodThings = {
			"accomplishment",
			"achievement",
			"amusement",
			"astonishment",
			"attachment",
			"attraction",
			"benefit",
			"chance",
			"compassion",
			"contempt",
			"contentment",
			"desire",
			"earning",
			"elation",
			"enjoyment",
			"enthusiasm",
			"equanimity",
			"fascination",
			"good surprise",
			"fortune",
			"generosity",
			"gift",
			"happiness",
			"emotions",
			"income",
			"joviality",
			"joy",
			"jubilation",
			"kismet",
			"lot in life",
			"love",
			"good karma",
			"nirvana",
			"optimism",
			"opulence",
			"passion",
			"peace",
			"plenitude",
			"plethora",
			"profit",
			"profusion",
			"prosperity",
			"providence",
			"relief",
			"return",
			"reward",
			"roll of the dice",
			"satisfaction",
			"serenity",
			"streak of luck",
			"success",
			"surprise",
			"sympathy",
			"treasure",
			"triumph",
			"wealth",
			"wheel of fortune",
			"winnings"
	};

	String[] badThings = {
			"anguish",
			"anxiety",
			"accident",
			"adversity",
			"affection",
			"bad chance",
			"bad karma",
			"bad luck",
			"bad news",
			"blue",
			"calamity",
			"casualty",
			"catastrophe",
			"health problem",
			"contingency",
			"disadvantage",
			"disappointment",
			"disappointment",
			"disaster",
			"discomfort",
			"doom",
			"failure",
			"fluke",
			"fortuity",
			"fortunateness",
			"grief",
			"hazard",
			"issue",
			"infelicity",
			"loss",
			"lust",
			"misadventure",
			"mischance",
			"misery",
			"misfortune",
			"nuisance",
			"serious problem",
			"rejection",
			"remorse",
			"rotten luck",
			"sorrow",
			"spite",
			"tough luck",
			"tragedy",
			"trial",
			"trouble",
			"unluck",
			"lack of pleasure",
			"worry",
			"unfairness",
			"lack of love",
			"loneliness",
			"sickness"
	};

	String[] people = {
			"accomplice",
			"acquaintances",
			"adjunct",
			"adversary",
			"antagonist",
			"appointee",
			"associate",
			"attacker",
			"backer",
			"backup",
			"bandit",
			"believer",
			"boyfriend",
			"girlfriend",
			"girl",
			"boy",
			"close family",
			"collaborator",
			"colleague",
			"companion",
			"competitor",
			"contact",
			"contestant",
			"devil",
			"devotee",
			"disciple",
			"enemy",
			"fan",
			"fancier",
			"far family",
			"feared one",
			"fiend",
			"follower",
			"friend",
			"girlfriend",
			"henchman",
			"hostile one",
			"humiliated one",
			"insecured one",
			"irritated one",
			"lonely one",
			"lover",
			"neighbor ",
			"opponent",
			"opposer",
			"opposite",
			"oppugner",
			"partisan",
			"partner",
			"patron",
			"person",
			"rapture",
			"rival",
			"subordinate",
			"suitor",
			"supporter",
			"unknown",
			"worshiper",
			"yourself",
			"yourself",
			"yourself",
			"yourself",
			"yourself",
			"yourself",
			"yourself",
			"yourself",
			"yourself",
			"yourself",
			"yourself",
			"yourself",
			"yourself",
			"yourself",
			"yourself"
	};

	String[] negativeAdjectives={
			"afraid",
			"angry",
			"annoyed",
			"anxious",
			"arrogant",
			"ashamed",
			"awful",
			"bad",
			"bewildered",
			"bored",
			"combative",
			"condemned",
			"confused",
			"creepy",
			"cruel",
			"dangerous",
			"defeated",
			"defiant",
			"depressed",
			"disgusted",
			"disturbed",
			"embarrassed",
			"envious",
			"evil",
			"fierce",
			"foolish",
			"frantic",
			"frightened",
			"grieving",
			"helpless",
			"homeless",
			"hungry",
			"hurt",
			"ill",
			"jealous",
			"lonely",
			"mysterious",
			"naughty",
			"nervous",
			"obnoxious",
			"outrageous",
			"panicky",
			"repulsive",
			"scary",
			"selfish",
			"sore",
			"tense",
			"terrible",
			"thoughtless",
			"tired",
			"troubled",
			"upset",
			"uptight",
			"weary"
	};

	String[] positiveAdjectives ={
			"agreeable",
			"amused",
			"brave",
			"calm",
			"charming",
			"cheerful",
			"comfortable",
			"cooperative",
			"courageous",
			"delightful",
			"determined",
			"eager",
			"elated",
			"enchanting",
			"encouraging",
			"energetic",
			"enthusiastic",
			"excited",
			"exuberant",
			"fair",
			"faithful",
			"fantastic",
			"fine",
			"friendly",
			"funny",
			"gentle",
			"glorious",
			"good",
			"happy",
			"healthy",
			"helpful",
			"hilarious",
			"jolly",
			"joyous",
			"kind",
			"lively",
			"lovely",
			"lucky",
			"obedient",
			"perfect",
			"pleasant",
			"proud",
			"relieved",
			"silly",
			"smiling",
			"splendid",
			"successful",
			"thoughtful",
			"victorious",
			"vivacious",
			"witty",
			"wonderful",
			"zealous",
			"zany"
	};

	String[] timePhrases={
			"after",
			"later",
			"now",
			"soon",
			"afterwards",
			"always",
			"one day soon",
			"whenever",
			"more",
			"more",
			"more",
			"more",
			"more",
			"more",
			"more",
			"more",
			"more",
			"more",
			"more",
			"better",
			"better",
			"better",
			"better",
			"better",
			"better",
			"more often",
			"somehow",
			"occasionally",
			"once in a while",
			"more frequently",
			"within the next week",
			"within the next month",
			"very soon",
			"in the coming days",
			"before winter",
			"in two weeks time",
			"some time in the future",
			"somewhere in time",
			"after a while",
			"during a coming event",
			"if needed",
			"more than once",
			"only once",
			"later on",
			"next holiday",
			"next time",
			"today",
			"today",
			"today",
			"today",
			"today",
			"today",
			"today",
			"in your own time",
			"at present",
			"at this time",
			"way off in the future",
			"in a while from now",
			"at the right moment",
			"at the right time",
			"at short term",
			"at mid term",
			"at long term",
			"at short term",
			"at short term",
			"at short term",
			"at mid term",
			"at mid term",
			"at mid term",
			"at mid term",
			"at long term",
			"at long term",
			"at long term",
			"at long term"
	};
	  
	  /**
	   * Picked when a pattern contains the letter Z.
	   */
	  String[] negations = {
	            "You will not",
	            "You are not going to",
	            "Life will not allow you to",
	            "You are not going to",
	            "Your fate is not to",
	            "You will not be offered to"
	            };
	/** One entry per verb: comma-separated letter patterns of word lists */
	private String[] templates = {
			"ACD,ACE,ACDI,ACEI" ,
			"ACD,ACDI" ,
			"ACD,ACDI" ,
			"ACD,ACE,ACDI,ACEI" ,
			"ACI" ,
			"ACE,ACEI" ,
			"ACI" ,
			"ACE,ACEI" ,
			"ACD,ACE,ACDI,ACEI" ,
			"ACE,ACEI" ,
			"ACE,ACEI" ,
			"ACD,ACDI" ,
			"ACD,ACDI" ,
			"ACD,ACE,ACDI,ACEI" ,
			"ACD,ACE,ACDI,ACEI" ,
			"ACD,ACDI" ,
			"ACD,ACDI" ,
			"ACD,ACE,ACDI,ACEI" ,
			"ACI" ,
			"ACD,ACDI" ,
			"AC,ACI" ,
			"ACD,ACDI" ,
			"ACE,ACEI" ,
			"ACE,ACEI" ,
			"ACD,ACE,ACDI,ACEI" ,
			"ACD,ACE,ACDI,ACEI" ,
			"ACE,ACEI" ,
			"ACD,ACDI" ,
			"ACE,ACEI" ,
			"ACD,ACE,ACDI,ACEI" ,
			"ACD,ACDI" ,
			"ACE,ACEI" ,
			"ACD,ACDI" ,
			"ACE,ACEI" ,
			"AC,ACI" ,
			"ACE,ACEI" ,
			"ACD,ACDI" ,
			"ACD,ACE,ACDI,ACEI" ,
			"ACE,ACEI" ,
			"ACD,ACDI" ,
			"ACE,ACEI" ,
			"AC,ACI" ,
			"ACD,ACE,ACDI,ACEI" ,
			"ACD,ACE,ACDI,ACEI" ,
			"ACD,ACE,ACDI,ACEI" ,
			"ACD,ACE,ACDI,ACEI" ,
			"ACE,ACEI" ,
			"ACI" ,
			"ACD,ACDI" ,
			"ACE,ACEI" ,
			"ACD,ACDI" ,
			"ACD,ACDI" ,
			"ACD,ACDI" ,
			"ACD,ACDI" ,
			"AC,ACI" ,
			"ACD,ACDI" ,
			"ACD,ACE,ACDI,ACEI" ,
			"ACD,ACE,ACDI,ACEI" ,
			"AC,ACI" ,
			"ACD,ACE,ACDI,ACEI" ,
			"ACE,ACEI" ,
			"ACD,ACDI" ,
			"ACE,ACEI" ,
			"ACD,ACDI" ,
			"ACE,ACEI" ,
			"ACD,ACE,ACDI,ACEI" ,
			"ACD,ACE,ACDI,ACEI" ,
			"ACD,ACDI" ,
			"ACE,ACEI" ,
			"AC,ACI" ,
			"ACD,ACE,ACDI,ACEI" ,
			"ACD,ACE,ACDI,ACEI" ,
			"ACD,ACDI" ,
			"ACD,ACDI" ,
			"ACE,ACEI"
			 }; 
	private RectHolder[] elements = new RectHolder[4];

	private boolean hasStarted = false;
	private boolean hasFinished = false;
	
	private boolean loaded = false;
	private boolean locked = false;
	private boolean visible = false;

	private boolean highlighted = false;
	private boolean selected = false;
	private boolean expanded = false;

	private boolean stopRequested = false;

	private int frameCount;
	MediaPlayer backgroundMusic;


	/*** CONSTRUCTOR ********************************************************************************/	
	/**
	 * Constructs the DivinationThread object.
	 * 
	 * @param surfaceHolder: Handle to the surface manager object we interact with
	 * @param context: Handle to the application context, used to load Drawables
	 * @param handler: Message handler used by thread to send messages
	 */
	public DivinationThread(SurfaceHolder surfaceHolder, Context context, Handler handler) {

		this.surfaceHolder = surfaceHolder;
		this.context = context;
		this.activity = null;
		this.gameView = null;
		this.handler = handler;
		// The field initialiser has already made vibrationEnabled true when this runs, so the
		// vibrator is fetched on every construction.
		if (vibrationEnabled)
			vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	}

	/**
	 * Plays a loaded sound effect at a third of the current music volume.
	 * 
	 * @param soundId: key of the sound in soundIds
	 */
	private void playSound(int soundId) {
		if (soundEnabled) {

			// Reads the music stream volume on each call, so effects follow the device volume.
			AudioManager mgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			float streamVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
			// Scales to 0..1 and then to a third, for example 9 of 15 gives 0.6 / 3 = 0.2; the
			// value is a float, so the division keeps its fraction.
			streamVolume = streamVolume / mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 3;
			// Same volume in left and right speaker.
			soundPool.play((Integer) soundIds.get(soundId), streamVolume, streamVolume, 1, 0, 1f);
		}

	}
	/**
	 * Sets current screen dimensions into our game.
	 * 
	 * @param width: screen width
	 * @param height: screen height
	 */
	public static void setScreenSize(int width, int height) {

		screenWidth = width;
		screenHeight = height;

	}
	/**
	 * Returns an int from m to n inclusive, since Math.random() is in [0,1) and the cast drops the
	 * fraction; randomInt(1,4) yields 1, 2, 3 or 4, and randomInt(0,-1) yields 0.
	 */
	private static int randomInt(int m, int n) {
		return (int) (m + ((n - m + 1) * Math.random()));
	}
	private void sendPrediction(String prediction) {
		this.prediction = prediction;
		// Puts the text under "prediction" on the shared bundle and posts it; an empty string is
		// sent while a spin is running.
		message = handler.obtainMessage();
		bundle.putString("prediction", this.prediction);
		message.setData(bundle);
		handler.sendMessage(message);
	}



	/**
	 * Builds one sentence: pick a verb index, pick one comma-separated pattern of that verb's
	 * template, then append one word per pattern letter with single spaces between words. For
	 * example, index 3 ("analyse your current") may give pattern "ACD", producing "Expect to
	 * analyse your current benefit." after the full stop and capitalisation. The result is stored
	 * in lastSentence, optionally spoken, and posted.
	 */
	private void generatePrediction() {
		String t="";
		String[] tSplitted;
		String s="";
		String pattern="";
		char ch;
		int random;
		// The same index selects both the verb and its template, which keeps each verb with the
		// word classes its template allows.
		int index=randomInt(0,verbs.length-1);

		t=templates[index];
		tSplitted = t.split(",");
		random = randomInt(0,tSplitted.length-1);
		pattern=tSplitted[random];

		// Each letter appends a word from one list: A opening, B adverb, C the chosen verb,
		// D good thing, E bad thing, F person, G negative one, H positive one, I time, Z negation.
		for (int i = 0; i < pattern.length(); i++){
			ch = pattern.charAt(i);

			if (ch == 'A') {
				random = randomInt(0, openings.length - 1);
				s += openings[random];
				if (i != (pattern.length() - 1))
					s += " ";
			}

			if (ch == 'B') {
				random = randomInt(0, adverbs.length - 1);
				s += adverbs[random];
				if (i != (pattern.length() - 1))
					s += " ";

			}
			if (ch == 'C') {

				// C never draws at random; it reuses the verb whose template chose this pattern.
				s += verbs[index];
				if (i != (pattern.length() - 1))
					s += " ";
			}

			if (ch == 'D') {
				random = randomInt(0, goodThings.length - 1);
				s += goodThings[random];
				if (i != (pattern.length() - 1))
					s += " ";
			}

			if (ch == 'E') {
				random = randomInt(0, badThings.length - 1);
				s += badThings[random];
				if (i != (pattern.length() - 1))
					s += " ";
			}

			if (ch == 'F') {
				random = randomInt(0, people.length - 1);
				// Compares references rather than contents; both sides are compile-time literals,
				// which Java interns, so "yourself" skips the article "the".
				if (people[random] != "yourself")
					s += "the ";
				s += people[random];
				if (i != (pattern.length() - 1))
					s += " ";
			}
			
			if (ch == 'G') {

				random = randomInt(0, negativeAdjectives.length - 1);
				s += "the ";
				s += negativeAdjectives[random];
				s += " one";
				if (i != (pattern.length() - 1))
					s += " ";
			}

			if (ch == 'H') {

				random = randomInt(0, positiveAdjectives.length - 1);
				s += "the ";
				s += positiveAdjectives[random];
				s += " one";
				if (i != (pattern.length() - 1))
					s += " ";
			}

			if (ch == 'I') {
				random = randomInt(0, timePhrases.length - 1);
				s += timePhrases[random];
				if (i != (pattern.length() - 1))
					s += " ";
			}
			if (ch == 'Z') {
				random = randomInt(0, negations.length - 1);
				s += negations[random];
				if (i != (pattern.length() - 1))
					s += " ";
			}
		}
		// The separator test on each letter leaves no trailing space, so the full stop sits
		// directly after the last word.
		s +=".";
		char[] sArray = s.toCharArray();
		// Only the first character is upper-cased; the rest of the sentence keeps the case of the
		// lists.
		sArray[0] = Character.toUpperCase(sArray[0]);
		s = new String(sArray);
		lastSentence =s;
		if (speechEnabled) {
			// Slower, slightly higher speech; QUEUE_FLUSH drops anything still queued so only the
			// newest prediction is spoken.
			tts.setSpeechRate(0.8f);
			tts.setPitch(1.15f);
			tts.speak(s, TextToSpeech.QUEUE_FLUSH, null);
		}
		sendPrediction(s);

	}

	public void chooseMusic() {
		try {
			// Each of the four tracks has equal odds.
			int track = randomInt(1, 4);
			switch (track) {
			case 1:
				backgroundMusic = MediaPlayer.create(context, R.raw.one);
				break;
			case 2:
				backgroundMusic = MediaPlayer.create(context, R.raw.two);
				break;
			case 3:
				backgroundMusic = MediaPlayer.create(context, R.raw.three);
				break;
			case 4:
				backgroundMusic = MediaPlayer.create(context, R.raw.four);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Same low volume on left and right, so the music sits under the speech and effects.
		backgroundMusic.setVolume(0.19f,0.19f);
	}

	public void setGameView(GameView gameView) {

		this.gameView = gameView;

	}
	public void setActivity(MainActivity activity) {

		this.activity = activity;
	}

	public void sendFloatingText(String text) {
		this.floatingText = text;
		// Also called on the UI thread (GameHandler), so it sends a Message of its own.
		Message message = handler.obtainMessage();
		bundle.putString("floatingText", this.floatingText);
		message.setData(bundle);
		handler.sendMessage(message);

	}

	
	/**
	 * Expects at least four entries in this order: sound, music, speech, vibration.
	 */
	public void applySettings(boolean[] settings) {
		if (settings[0]) {
			soundEnabled = true;
		} else
			soundEnabled = false;

		if (settings[1]) {
			musicEnabled = true;
		} else
			musicEnabled = false;

		if (settings[2]) {
			speechEnabled = true;
		} else
			speechEnabled = false;
		if (settings[3]) {
			vibrationEnabled = true;
		} else
			vibrationEnabled = false;
	}
	
	/**
	 * Handles touch events in the game, based on the current state.
	 * 
	 * @param event: the touch event
	 * 
	 * @return boolean: always true
	 */
	
	public boolean onTouch(MotionEvent event) {
		synchronized (event) {
			// Only states 3, 5 and 6 react to touches; the others fall through to the touchPending
			// update.
			switch (state) {

			case 3: {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					// State 5 is overwritten at once; the net effect is a move to levelling with
					// the STATE_LEVELLING message re-armed.
					state = 5;
					levellingPending = true;
					state = 4;
				}

				break;
			}

			case 5: {
				// Touch screen pressed
	
				if ((event.getAction() == MotionEvent.ACTION_DOWN)
						&& (state == 5)) {
					touching=true;
					touchX = event.getX();
					touchY = event.getY();

				} else if (event.getAction() == MotionEvent.ACTION_UP){
					touching=false;
				
				}

				break;
			}
			// Touching ends the round: the music stops here and the next frame releases it in
			// state 7.
			case 6: {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					if (musicEnabled && (backgroundMusic != null)) {

						backgroundMusic.stop();

					}
					state = 7;
				}

				break;
			}
			default:
				break;
			}
			// Runs after the switch, so touchPending reflects the state the touch left behind.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (state != 5)
					touchPending = true;
			} else
				touchPending = false;

			return true;
		}

	}

	public void clearFloatingText() {
		this.floatingText = "";
	}
	public void resetFrameTimer() {
		// Move the last frame time back and return to levelling
		synchronized (surfaceHolder) {
			// Moves the last frame 5000 ns (5 microseconds) into the past; holding the
			// surfaceHolder lock means this never lands in the middle of a frame.
			this.lastFrameTime = System.nanoTime() - 5000;
			this.state = 4;
		}
	}
	

	/**
	 * Indicates the thread can start running.
	 */
	public void markRunning() {
		running = true;
	}
	
	/**
	 * Must be called from a thread other than this one, because join() on the current thread would
	 * wait forever.
	 */
	public void shutdown() {
		stopRequested = true;
		activity.commitPreferences();

		boolean retry = true;
		while (retry) {
			try {
				// Set inside the loop so every retry after an interrupted join() still sees
				// running false.
				running = false;
				// join() waits until run() leaves its loop after running becomes false, so no
				// frame still uses what is released below. On interruption the loop retries.
				join();

				if (backgroundMusic != null) {
					backgroundMusic.stop();
					backgroundMusic.release();
					backgroundMusic=null;
				}
								
				if (this.tts != null) {
					this.tts.stop();
					this.tts.shutdown();
					this.tts = null;
				}

				if (sensor != null)
					sensor.unregister();
				if (soundPool != null)
					soundPool.release();
				retry = false;

			} catch (InterruptedException e) {
			}
		}
		activity.finish();
	}



	public void resumeGame() {
		if (musicEnabled && backgroundMusic != null
				&& !backgroundMusic.isPlaying()) {

			backgroundMusic.start();
		}
		// Setting musicPlaying true keeps the gaming branch from calling start() a second time.
		musicPlaying = true;
		pausedFlag = false;
		state = 5;

	}

	public boolean togglePause() {
		boolean returnValue = true;
		// Runs on the UI thread while the render thread sends, so it obtains its own Message.
		Message message = handler.obtainMessage();
		// A fresh bundle means the pause or resume message carries only the STATE key, not the
		// keys left over from earlier sends.
		bundle = new Bundle();

		// Only gaming (5) and paused (9) toggle; any other state returns false with the obtained
		// Message left unsent.
		if (state == 5) {
			if (musicEnabled && (backgroundMusic != null)) {
				if (backgroundMusic.isPlaying()) {
					backgroundMusic.pause();

				}

			}
			musicPlaying = false;

			pausedFlag = true;
			state = 9;

			bundle.putString("STATE", "STATE_PAUSED");
			message.setData(bundle);
			handler.sendMessage(message);

		} else if (state == 9) {
			resumeGame();

			bundle.putString("STATE", "STATE_GAMING");
			message.setData(bundle);
			handler.sendMessage(message);

		} else
			returnValue = false;

		return returnValue;
	}
	/* Makes the render loop wait after the current frame. */
	public void pauseRendering() {
		synchronized (pauseLock) {
			renderPaused = true;
		}
	}

	/* Lets the render loop continue. */
	public void resumeRendering() {
		synchronized (pauseLock) {
			renderPaused = false;
			// Wakes the render thread blocked in pauseLock.wait() at the end of run's loop.
			pauseLock.notifyAll();
		}
	}
	
	
	/*** PARENT-CLASS METHOD *******************************************************/	
	/**
	 * The actions performed by this thread.
	 */
	@Override
	public void run() {
		Canvas canvas;

		// Each pass draws one frame; markRunning must have set running before start(), or run()
		// returns at once.
		while (running) {

			canvas = null;
			
			// Try locking the canvas for exclusive pixel editing on the surface.
			try {
				// Locks the whole surface; the finally block posts only when a canvas was
				// obtained.
				canvas = surfaceHolder.lockCanvas(null);

				// Update game state/positions and paint to canvas.
				synchronized (surfaceHolder) {
					
					/* On first run, load the bitmaps, the shake detector and text-to-speech. */
					if (needsSetup) {
					
						Resources res = context.getResources();
					
						BitmapFactory.Options bfo = new BitmapFactory.Options();
						bfo.inPreferredConfig = Bitmap.Config.ARGB_8888;
						bfo.inDither = true;
						
						// The parity of the clock in milliseconds picks one of two bitmap sets at
						// random.
						if(System.currentTimeMillis() % 2==0){
						
						// Load pentacle bitmap.
						pentacleBitmap = BitmapFactory.decodeResource(res,
								R.drawable.pentaclebis, bfo);
						// Integer maths scales to 4/3 of the screen width, for example 720 gives
						// 960; setScreenSize must already have run, since a zero size would make
						// createScaledBitmap fail.
						pentacleBitmap = Bitmap.createScaledBitmap(pentacleBitmap, screenWidth*800/600,screenWidth*800/600, true);
						// Load background bitmap.
						backgroundBitmap = BitmapFactory.decodeResource(context.getResources(),
								R.drawable.fondbis);

						} else {
							
							pentacleBitmap = BitmapFactory.decodeResource(res,
									R.drawable.pentacle, bfo);
							pentacleBitmap = Bitmap.createScaledBitmap(pentacleBitmap, screenWidth*800/600,screenWidth*800/600, true);
							backgroundBitmap = BitmapFactory.decodeResource(context.getResources(),
									R.drawable.fond);

						}
						
						// Scale background bitmap to the screen.
						backgroundBitmap = Bitmap.createScaledBitmap(
								backgroundBitmap, screenWidth, screenHeight, true);
						
						// Centre the pentacle on the screen.
						pentacleLeft =  screenWidth/2-pentacleBitmap.getWidth()/2;
						// The bitmap is square, so its width also serves as its height; a 720-wide
						// screen gives left 360 - 480 = -120, and the pentacle overhangs both
						// sides.
						pentacleTop = screenHeight/2-pentacleBitmap.getWidth()/2;
						
						pentacleSize =pentacleBitmap.getWidth();


						sourceRect.left = 0;
						sourceRect.top = 0;
						sourceRect.right = pentacleBitmap.getWidth();
						sourceRect.bottom = pentacleBitmap.getHeight();


						
						sensor = new ShakeDetector(context);
						
						// Initialisation is asynchronous; onInit sets the language later on this
						// same object.
						tts = new TextToSpeech(context, this);
						

						// This setup is now done.
						needsSetup = false;

					}
					
					// LEVELLING: count frames before the game starts
					if (state == 4) {

						// Tell the activity about the new state
						if (levellingPending) {
							message = handler.obtainMessage();
							bundle.putString("STATE", "STATE_LEVELLING");
							message.setData(bundle);
							handler.sendMessage(message);
							levellingPending = false;
							System.gc();

						}

						// Count frames, and check to see if levelling is finished
						introFrames = introFrames + 1;
						// Levelling frames are not paced, so this ends after 31 loop passes, as
						// fast as the surface allows.
						if (introFrames > 30) {
							state = 5;
							levellingPending = true;

							if (musicEnabled)
								chooseMusic();
								
							// Releases any pool from an earlier round before a new one is built,
							// so each round loads the four effects again.
							if (soundPool != null)
								soundPool.release();
							// Creates a new SoundPool with up to 15 audio streams.
							soundPool = new SoundPool(15, AudioManager.STREAM_MUSIC, 100);
							// playSound looks samples up by these keys, so gaming needs this block
							// to have run first.
							soundIds = new HashMap();
							// Set up sound effects
							soundIds.put(1,soundPool.load(context, R.raw.logo, 1));
							soundIds.put(4,soundPool.load(context, R.raw.collide, 4));
							soundIds.put(5,soundPool.load(context, R.raw.collidebis, 5));
							soundIds.put(6,soundPool.load(context, R.raw.collideter, 6));
							
							// Resets the counter for the next levelling; clearing musicPlaying
							// makes the first gaming frame start the newly chosen track.
							introFrames = 0;
							musicPlaying = false;

						}
					}
					
					// GAMING
					if (state == 5) {
						// Starts playback once per round; togglePause and resumeGame keep this
						// flag in step with pauses.
						if (musicPlaying == false) {
							if (musicEnabled && (backgroundMusic != null)) {
								backgroundMusic.start();
							}
							musicPlaying = true;
						}

						// Reattached each frame because the player object is replaced when a round
						// ends.
						if (musicEnabled && (backgroundMusic != null))
							backgroundMusic
									.setOnCompletionListener(new MusicCompletionListener(
											this));

						// Do this only once; if it has already been done before, skip
						if (gamingPending) {
							// Sent at most once per thread, since gamingPending is not set true
							// again in this class.
							message = handler.obtainMessage();
							bundle.putString("STATE", "STATE_GAMING");
							message.setData(bundle);
							handler.sendMessage(message);
							gamingPending = false;

						}


					/* Used to cap framerate; keeps CPU cycles down; also used
					 * to ensure all elements of the game are equally-timed
					 * regardless of processor speed, etc. */
					try {
					
						// What is the current time?
						currentTime = System.nanoTime();
						
						// Skip timing while the last frame time lies in the future
						if (!(lastFrameTime > currentTime)) {
						
						// Elapsed time is current time minus last frame time, in millis.
						// For example,
						// (1 million NS - 0.5 million NS) / 10^6 == 0.5 millis
						elapsedMillis = currentTime - lastFrameTime;
						// For example, 10,000,000 ns elapsed gives 10 ms, under the 15 ms target,
						// so the next branch sleeps 5 ms.
						elapsedMillis /= Math.pow(10, 6);
						
						// If there is still time to chew up in the frame rate, ie:
						// it's possible two iterations of the loop might
						// occur within the same millisecond...
						if (elapsedMillis < frameDelayMillis) {
							// Sleep the remaining time
							synchronized (this) {
								// Sleeps while still holding the surfaceHolder lock, so
								// resetFrameTimer can wait up to one frame delay.
								Thread.sleep((long) (frameDelayMillis - elapsedMillis));
							}
							
						} else {
							// Game loop ran too close to previous run. Just
							// give up timeslice and let another thread run.
							Thread.yield();
	
						}
	
						switch (state) {

						case 5: {

							frameCount++;

							break;

						}

						default:
							break;
						}

						// Records the time taken before the sleep, so the next elapsed value
						// includes this frame's sleep.
						lastFrameTime = currentTime;
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					
					} // end of [if state == 5]

						// ENDING: stop the music and return to levelling
						if (state == 7) {

							// Preferences are saved when each round ends as well as on shutdown.
							activity.commitPreferences();
							musicPlaying = false;
							if (backgroundMusic != null) {
								backgroundMusic.stop();
								backgroundMusic.release();
								backgroundMusic = null;
							}
							// levellingPending is already true from the last levelling, so
							// STATE_LEVELLING is reported again.
							state = 4;
						}

						// Draw background to screen.
						canvas.drawBitmap(backgroundBitmap, 0, 0, null); 

						// Draw the pentacle only while gaming
						if (state == 5) {
							
							
							 // Setup centred the bitmap, so this is the screen centre about which
							 // the pentacle rotates.
							 centerX = pentacleLeft + pentacleSize/2;
							 centerY = pentacleTop + pentacleSize/2;
							 
							 matrix.reset(); 
							
							 // A shake starts a spin that slows down; when it stops, a prediction is made.
							 if (spinAmount > 0) {
								 	// Each spinning frame adds 5 to spinAmount and turns by
								 	// intensity minus spinAmount/10. With intensity 35 and a shake
								 	// having set spinAmount to 1, the steps are 34.4, 33.9 and so
								 	// on down to 0.4 degrees at 346. At 351 the step is -0.1, so
								 	// the spin stops after about 70 frames, around a second at 15
								 	// ms.
								 	predicting = true;
									spinAmount += 5;
									// Shaking during the spin adds 1 per frame to spinAmount and
									// can raise intensity, which changes how long the decay lasts.
									double finalRotation = (intensity - spinAmount/10);
									if (finalRotation > 0) {
										rotation += finalRotation;
										int sound=randomInt(1,3);
										if(sound==1)
										playSound(4);
										if(sound==2)
										playSound(5);
										if(sound==3)
										playSound(6);
									
									} else {
										// Both values go back to 0, so the next shake starts a
										// fresh spin.
										spinAmount = 0;
										intensity = 0f;
										if (vibrationEnabled) {
											vibrator.vibrate(100);
										}
										sendFloatingText("");
										generatePrediction();
										predicting=false;

									}
							}  
							 // A slow idle drift of 0.05 degrees per frame runs whenever there is
							 // no shake.
							 if(!sensor.shaking){
							 rotation += 0.05;
							 }	
							// No new shake is taken while speech is playing, so a prediction is
							// not cut off by the next spin.
							if (sensor.shaking && !tts.isSpeaking()) {

								// Intensity is only raised, never lowered, during a shake: above
								// 500 gives 35, above 350 gives 25 and above 200 gives 10.
								if (sensor.magnitude > 500) {
									intensity = 35f;
								}
								// The intensity < 25 guard keeps a stronger earlier shake from
								// being lowered.
								if (sensor.magnitude > 350 && sensor.magnitude <= 500
										&& intensity < 25f) {
									intensity = 25f;

								}
								
								if (sensor.magnitude > 200 && sensor.magnitude <= 350
										&& intensity < 10f) {
									intensity = 10f;

								}
								// Clears the shown prediction and shows a random verb while the
								// spin runs.
								if (intensity > 0) {
									lastSentence = "";
									sendPrediction(lastSentence);
									sendFloatingText(verbs[randomInt(0,verbs.length-1)]);
									spinAmount += 1;
								} 
							} 
				
							
							// Rotation applies only to the pentacle; setMatrix(null) below keeps
							// the background and hint text upright.
							matrix.setRotate(rotation, centerX, centerY); 
							canvas.setMatrix(matrix); 
							
							pentacleLeft = centerX - pentacleSize/2;
							pentacleTop = centerY - pentacleSize/2;
							
							// The float position is truncated to whole pixels, so an odd size can
							// lose one pixel of scaling.
							destRect.left = (int) (pentacleLeft);
							destRect.top = (int)(pentacleTop);
							destRect.right = (int)(pentacleLeft) + (int)(pentacleSize);
							destRect.bottom = (int)(pentacleTop) + (int)(pentacleSize);

							canvas.drawBitmap(pentacleBitmap, sourceRect, destRect,null);
							canvas.setMatrix(null); 
							if (rotation >= 360) {
								rotation = 0;
							}
							canvas.save();
							// The hint shows only while idle and silent, so it disappears during a
							// spin and while a prediction is spoken.
							if (spinAmount == 0 && !tts.isSpeaking()) {

								textPaint = new Paint();
								textPaint.setColor(Color.WHITE);
								textPaint.setAlpha(150);
	
								hintText = "Shake your phone.";
								float l = 20f;
								// Baseline 80 px above the bottom edge and 20 px in from the left;
								// white at alpha 150 of 255.
								float t = screenHeight - 80f;
						
								canvas.drawText(hintText, 0, hintText.length(),l, t, textPaint);
							}
							canvas.restore();

						}	

					}
			} finally {
				if (canvas != null){
					surfaceHolder.unlockCanvasAndPost(canvas);
				}
			}
			
			// Checked after the frame is posted, so the last frame stays on screen; the while loop
			// waits again after any wake-up that did not clear renderPaused.
			synchronized (pauseLock) {
				while (renderPaused) {
					try {
						pauseLock.wait();
					} catch (InterruptedException e) {
						System.out.println("Exception");
					}
				}
			}
		}
	}

	// Implements callback method to tts.
	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {

			// Any other status leaves the engine's default language in place.
			tts.setLanguage(Locale.US);

		}

	}

}
