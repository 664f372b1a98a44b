import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * One thread runs updateState and paint every frameDelay ms, and stateMachine's flag picks the
 * screen, with 7 as play. The table spans x 0..15250 and y 0..27400.
 */
public class GameScreen extends FullCanvas implements Runnable
{

	//Variables
	private Thread thread = null;
	/**
	 * Index 0 serves menus and index 1 states 6 and 7; both are 120 ms.
	 */
	private static int frameDelays[] = {120, 120};

	private static int frameDelay = frameDelays[0]; //Minimum frame time in milliseconds
	public boolean running;

	//Declaring instances
	private GameMidlet midlet;
	private GameRenderer renderer;
	private FlagHolder stateMachine;
	private RecordStoreWrapper saveStore;
	public SoundPlayer soundPlayer;
	Random random = new Random();

	private static String stateString; //Save game string

	//Saved variables
	public int[] menuFlags = new int[3]; //On/off flags shown in the options menu
	public boolean soundOn;
	public boolean vibrateOn;

	public byte savedLevel;
	private byte savedLeftWins;
	private byte savedRightWins;
	private byte savedRoundIndex;
	private byte savedOpponentIndex;
	private byte savedPlayerIndex;
	private byte savedServer;
	private byte[] savedRoundLeftScores = new byte[3];
	private byte[] savedRoundRightScores = new byte[3];
	public boolean hasSave = false;
	private byte savedOpponentSprite;
	private byte savedLeftScore;
	private byte savedRightScore;
	private byte savedPlayerHits;
	private byte savedOpponentHits;

	//Simulation variables
	public boolean menuReady;
	public int playerIndex;
	public int opponentIndex;
	public int pendingAction;
	/**
	 * These tables are indexed by playerIndex or opponentIndex, 0..5.
	 */
	public static final byte[] rowIndexTable = {0, 1, 2, 3, 4, 5};
	public static final byte[] powerStat = {3, 2, 1, 2, 3, 1};
	public static final byte[] hitStat = {1, 3, 3, 2, 1, 2};
	public static final byte[] speedStat = {2, 1, 3, 1, 2, 2};
	public static final byte[] actionTable = {0, 1, 2, 3, 4, 5};

	/**
	 * Indexed by opponentIndex. checkCollision uses these values as they are, and moveOpponent scales
	 * them by 231.
	 */
	private byte[] pitchA = {10, 10, 10, 8, 8, 8}; //first hit area width
	private byte[] pitchB = {10, 10, 10, 11, 11, 11}; //first hit area height
	private byte[] pitchShift = {17, 17, 17, 14, 14, 14}; //first hit area vertical offset
	private byte[] pitchGap = {11, 11, 11, 10, 11, 11}; //second hit area width
	private byte[] pitchWidth = {11, 11, 11, 11, 11, 11}; //second hit area height
	private byte[] pitchOffset = {21, 21, 21, 21, 21, 21}; //second hit area horizontal offset
	private byte[] pitchSpan = {20, 20, 20, 20, 20, 20}; //second hit area vertical offset

	private int[] platformStart = {2500, 2500, 2500, 1300, 1300, 1300};
	private int[] platformSpeed = {5100, 5200, 5000, 7000, 5200, 5300};

	public static final byte[] glyphWidths = {8, 8, 8, 8, 8, 8, 8, 8, 6, 8,
											8, 8, 9, 8, 8, 8, 8, 8, 8, 8,
											8, 8, 10, 8, 8, 8, 8, 5, 8, 8,
											8, 8, 8, 8, 8, 8, 4, 4, 4, 4};
	public static final byte[] smallGlyphWidths = {6, 6, 6, 6, 6, 6, 6, 6, 5, 6,
											6, 6, 7, 6, 6, 6, 6, 6, 6, 5,
											6, 6, 7, 6, 6, 6, 6, 4, 6, 6,
											6, 6, 6, 6, 6, 4, 4, 3};
	public static final byte[] digitWidths = {7, 3, 7, 7, 7, 7, 7, 7, 7, 7};
	public int phaseTimer = 0;                //How many frames in the current phase
	public int blinkTimer = 0;
	public int menuCount = 0;         //How many options in the current menu
	public int playerCursor = 0;
	public int optionCursor = 1;       //Which row of the options menu the cursor hovers over
	public int menuIndex = 0;         //Which option of the pause menu the cursor hovers over
	public int menuCursor;

	public int opponentSprite;

	public byte jumpHeight = 0;

	public int leftBound;
	public int topBound;
	public int backdropXAlt;
	public int backdropX;
	public int sceneYLo;
	public int sceneY;
	public int sceneYHi;
	public int sceneXLo;
	public int sceneX;
	public int backdropY;
	public int sceneX2;
	public int sceneY2;
	public int initialRightEdge;
	public int backdropLimit;
	public int rightEdge;
	public int leftEdge;
	public int paddleStartX;
	public int paddleStartY;
	public int paddleStartHeight;
	public int paddleX;
	public int paddleY;
	public int paddleHeight;
	private int opponentStartY;
	private int opponentStartX;
	private int playerXStep;
	private int playerYStep;
	private int playerHeightStep;
	private int opponentXStep;
	private int opponentYStep;
	private int opponentHeightStep;
	public int xStep;
	public int yStep;
	public int heightStep;
	public int ballX;
	public int ballY;
	public int ballHeight;
	public int[] ballXHistory = new int[2];
	public int[] ballYHistory = new int[2];
	public int[] ballHeightHistory = new int[2];
	public int peakHeight;
	public int keyDirection;
	public int gameMode;
	public boolean rising;
	public boolean falling;
	public boolean leftMove;
	public boolean stopped;
	public boolean rightMove;
	public boolean goRight;
	public boolean goLeft;
	public boolean rightHold;
	public boolean leftHold;
	public int attackLevel;
	public int maxAttackLevel;
	public int opponentX;
	public int opponentY;
	public int opponentAction;
	public int server;

	public int opponentPose = 0;
	public int shakeFrames;

	private boolean shaking = false;
	private int minShake = 0 - 4500;
	private int maxShake = -2000;
	private int airTime;

	private byte leftCount;
	private byte rightCount;

	int targetMinPos;
	int targetSpan;
	int minTarget;
	int targetMax;

	/**
	 * -10434.
	 */
	int spawnTop = 5000 - 15434;

	private byte landingCode;
	public byte hitSide;
	private byte roundServers[] = new byte[4]; //which side starts each round

	public byte roundIndex; //which round is being played
	public byte lastHit;
	public byte winner;
	public byte winnerIndex;

	public byte leftScore;
	public byte rightScore;
	public byte leftWins;
	public byte rightWins;

	public byte roundLeftScores[] = {0, 0, 0};
	public byte roundRightScores[] = {0, 0, 0};

	public int pickResult;
	public boolean  pointOver;
	public boolean  loseFlag;
	public byte     outcome;

	boolean crashed = false;
	private boolean landed;
	private boolean retryFlag = false;
	private boolean pendingLand = false;
	private byte sideSign = 0;
	private int horizonOffset = 2000;
	int gapWidth = 200;
	int sceneDelay;
	int opponentAttackTimer;
	int magicUser;
	int magicIndex;
	boolean attackReady;
	boolean opponentAttackReady;
	public byte playerHits;
	public byte opponentHits;

	public int motionStep;
	public boolean  lifted;
	public boolean  moving;
	public boolean  wallHit;
	public boolean  topHit;
	public boolean  fallHit;
	public boolean  pushHit;
	public boolean  magicActive;
	public boolean  attackPrompt;
	public boolean  opponentAttacking;
	public boolean  justArrived;
	public int bumpX;
	public int bumpY;
	/**
	 * Each row cycles 98, 99, 100.
	 */
	public int pickupRow[] = { 98, 99, 100 };
	public int pickupDir[] = { 0, 0, 0 };
	public byte wobbleX = 0;
	public byte wobbleY = 0;
	public HitZone rocks[] = new HitZone[3];
	private byte rockShakes[] = { 0, 0, 0 };
	public TargetArea obstacles[] = new TargetArea[6];
	public int scoreTable[] = { 0, 0, 0, 0, 0, 0 };
	public byte fieldFlag;
	public byte hintSpeeds[] = { 30, 40, 30 };
	private static byte maxLanes = 3;

	private boolean pauseFlag = false;

	public byte lastMenu = 0; //state to return to from the pause menu
	public byte returnMenu = 0; //state to return to from the options menu

	private byte lastState = 0; //state to return to from the instruction screen

	public boolean menuDirty = false;

	public byte instructionPage; //selected page on the instruction screen
	public byte instructionLineCount = (byte) TextResources.instructionLines.length;
	/**
	 * One row per four lines plus one, so 10 lines give 3 rows.
	 */
	public int instructionPages = (instructionLineCount / 4) + 1;
	public boolean[] pageMarked = new boolean[instructionPages];


	//Screen variables
	public int screenWidth;            //width of the screen in pixels
	public int screenHeight;        //height of the screen in pixels

	public int slideSpeed;

	public boolean pitched;

	public boolean speedSet;

	public boolean rewardFlag;

	public byte touchFlag;

	public byte confirmIndex;

	GameScreen( GameMidlet midlet )
	{

		// The thread starts before saveStore is assigned. Only state 7 and exitGame use saveStore.
		this.midlet = midlet; //Representing the MIDlet parent class
		renderer = new GameRenderer( this );
		stateMachine = new FlagHolder();
		soundPlayer  = new SoundPlayer();

		// All three HitZones exist before the loop starts, because dropRocks dereferences
		// them.
		for( int i = 0; i < 3; i++ )
		{
			rocks[i] = new HitZone( this );
		}

		stateMachine.setFlag( (byte) 0 );

		//Screen width/height
		screenWidth = getWidth();
		screenHeight = getHeight();

		//Initiating variables to default values.
		soundOn = true; vibrateOn = true; savedLevel = 0; savedLeftWins = 0; savedRightWins = 0;
		savedRoundIndex = 0; savedOpponentIndex = 0; savedPlayerIndex = 0; savedServer = 0; hasSave = false;
		savedOpponentSprite = 0; savedLeftScore = 0; savedRightScore = 0; savedPlayerHits = 0; savedOpponentHits = 0;

		for( int i=0; i < 3; i++ )
		{
			savedRoundLeftScores[i] = 0;
			savedRoundRightScores[i] = 0;
		}

		start();
		resetRound();

		//Record store
		saveStore = new RecordStoreWrapper( "PPX" );

		//Get if there are any records on the record store
		if( saveStore.getRecordCount() == 0 )
		{
			stateString = encodeState();
			saveStore.addRecord( stateString );
		}
		else
		{
			stateString = saveStore.readLastRecord();
			decodeState( stateString );
		}

		//Instantaneous variables
		pitched = false; speedSet = false; rewardFlag = false; touchFlag = 0; confirmIndex = 0;
	}

	//Start game thread
	public synchronized void start()
	{
		// Only the first call creates the thread.
		if( thread == null )
		{
			thread = new Thread( this );
			running = true;
			thread.start();
		}
	}

	//Pause game thread
	public synchronized void pause()
	{
		// The thread keeps waking; run only skips update and paint.
		running = false;
	}

	//Resume game thread
	public void resume()
	{
		running = true;
	}

	//Save state, close the record store and exit
	public void exitGame()
	{
		// State is written before the store is closed, and quit comes last.
		if( saveStore != null )
		{
			saveStore.replaceLastRecord( encodeState() );
			saveStore.close();
		}
		midlet.quit();
	}

	private String encodeState()
	{
		// Field order here is the read order in decodeState; adding or moving a field means
		// changing both. The trailing "/" ends the last field, and the '*' padding is never read
		// back because no '/' follows it. Every numeric field is a byte, so parseByte reads it
		// back.
		String str = "";

		str = soundOn + "/" + vibrateOn + "/" + savedLevel + "/" +
		savedLeftWins + "/" + savedRightWins + "/" + savedRoundIndex + "/" +
		savedOpponentIndex + "/" + savedPlayerIndex + "/" + savedServer + "/" + savedRoundLeftScores[0] + "/" + savedRoundLeftScores[1] + "/" +
		savedRoundLeftScores[2] + "/" + savedRoundRightScores[0] + "/" + savedRoundRightScores[1] + "/" + savedRoundRightScores[2] + "/" + hasSave + "/" + savedOpponentSprite + "/" + savedLeftScore +
		"/" + savedRightScore + "/" + savedPlayerHits + "/" + savedOpponentHits + "/" + "";

		//Pad the string to 100 characters
		for( int i = str.length(); i < 100; i++ )
		{
			str = str + "*";
		}
		return str;
	}

	private void decodeState( String str )
	{
		// The record is split on '/'. Text after the last '/' is dropped, and states[0..20] must
		// follow encodeState.
		int index = 0;
		int strSize = str.length();
		String tmp = "";
		String states[] = new String[50];

		for( int i = 0; i < strSize; i++ )
		{
			if( str.charAt( i ) != '/' )
			{
				tmp = tmp + str.charAt( i );
			}
			else
			{
				states[index] = tmp;
				tmp = "";
				index++;
			}
		}
		// A short or malformed record throws, and the empty catch below swallows it. Fields parsed
		// before that point keep the new values; the rest keep the constructor defaults. Anything
		// other than "true" reads as false.
		try
		{
			//Set the byte settings
			if( states[0].equals( "true" ) )
			{
				soundOn = true;
			}
			else
			{
				soundOn = false;
			}

			if( states[1].equals( "true" ) )
			{
				vibrateOn = true;
			}
			else
			{
				vibrateOn = false;
			}

			savedLevel = Byte.parseByte( states[2] );
			savedLeftWins = Byte.parseByte( states[3] );
			savedRightWins = Byte.parseByte( states[4] );
			savedRoundIndex = Byte.parseByte( states[5] );
			savedOpponentIndex = Byte.parseByte( states[6] );
			savedPlayerIndex = Byte.parseByte( states[7] );
			savedServer = Byte.parseByte( states[8] );

			savedRoundLeftScores[0] = Byte.parseByte( states[9] );
			savedRoundLeftScores[1] = Byte.parseByte( states[10] );
			savedRoundLeftScores[2] = Byte.parseByte( states[11] );

			savedRoundRightScores[0] = Byte.parseByte( states[12] );
			savedRoundRightScores[1] = Byte.parseByte( states[13] );
			savedRoundRightScores[2] = Byte.parseByte( states[14] );

			if( states[15].equals( "true" ) )
			{
				hasSave = true;
			}
			else
			{
				hasSave = false;
			}

			savedOpponentSprite = Byte.parseByte( states[16] );
			savedLeftScore = Byte.parseByte( states[17] );
			savedRightScore = Byte.parseByte( states[18] );
			savedPlayerHits = Byte.parseByte( states[19] );
			savedOpponentHits = Byte.parseByte( states[20] );
		}
		catch( Exception exp )
		{
		}
	}

	public void run()
	{
		try
		{
			while( true )
			{
				// Each pass takes at least frameDelay ms: a 30 ms frame waits 90 ms more at 120.
				// While running is false the loop still wakes every frame but skips update and
				// paint. wait releases this, so the synchronized key handlers can run while the
				// loop sleeps. An interrupt ends the loop for good.
				long startTime = System.currentTimeMillis();

				if( running )
				{
					this.updateState();

					// Display the screen.
					this.repaint();
					this.serviceRepaints();

					System.gc();
				}

				long timeTaken = System.currentTimeMillis() - startTime;

				// The strict test keeps the wait argument positive; wait(0) would block until
				// notified.
				if( timeTaken < frameDelay )
				{
					synchronized( this )
					{
						this.wait( frameDelay - timeTaken );
					}
				}
			}
		}
		catch( InterruptedException exp )
		{
		}
	}

	//Method that renders the graphics
	public void paint( Graphics g )
	{
		if( stateMachine.getFlag() != 7 )
		{
			renderer.paintScreen( g );
		}
		else
		{
			renderer.paintGame( g );
		}
	}

	//Non-negative random number below num
	public int randomInt( int num )
	{
		// % keeps the sign of nextInt, so the value lies in (-num, num), and the flip maps it to
		// 0..num-1. num must be positive, since 0 throws ArithmeticException. Example: -17 % 6 =
		// -5, giving 5.
		int ac = random.nextInt() % num;

		if( ac < 0 )
		{
			ac *= -1;
		}

		return ac;
	}

	//Open the pause menu, remembering the state to return to
	void setPhase( byte newPhase )
	{
		menuDirty = false;
		menuIndex = 0;
		lastMenu = newPhase;
		stateMachine.setFlag( (byte) 11 );
	}

	//Return to the main menu
	void restartGame()
	{
		soundPlayer.stopSound();

		if( soundOn )
		{
			soundPlayer.playIntro();
		}

		renderer.ready = false;
		resetRound();

		// Menu states pause the loop, so resume is needed for state 2 to run.
		stateMachine.setFlag( (byte) 2 );
		resume();

	}

	//Prepare the next point
	void prepareRound()
	{
		retryFlag = false;
		pendingLand = false;
		// chooseLaunch sets the serve position, and both history slots are then filled from it.
		chooseLaunch();
		jumpHeight = -20;

		resetInputFlags();
		resetAttackLevel();
		clearFlags();
		airTime = 0;
		crashed = false;
		pointOver = false;
		rising = false;
		falling = false;
		stopped = false;
		leftMove = false;
		rightMove = false;
		goRight = false;
		goLeft = false;
		rightHold = false;
		leftHold = false;
		ballXHistory[1] = ballX;
		ballYHistory[1] = ballY;
		ballHeightHistory[1] = ballHeight;
		ballXHistory[0] = ballX;
		ballYHistory[0] = ballY;
		ballHeightHistory[0] = ballHeight;
		resetTimer();
		blinkTimer = 0;

		// opponentAttackTimer keeps counting across points while opponentAttacking is on.
		if( !opponentAttacking )
		{
			opponentAttackTimer = 0;
		}

		if( server == -2 && opponentAttackReady )
		{
			magicUser = -2;
			magicIndex = opponentIndex;
			opponentAttacking = true;
		}
		else if( server == -1 && attackReady )
		{
			magicUser = -1;
			magicIndex = playerIndex;
			attackPrompt = true;

			if( soundOn && soundPlayer != null )
			{
				soundPlayer.playChime();
			}
		}
		else
		{
			setMode( 2 );
		}
	}

	void resetRound()
	{
		menuCursor = 0;
		menuCount = 0;
		optionCursor = 1;
		playerCursor = 0;
		menuIndex = 0;
		menuReady = true;
		jumpHeight = -20;
		attackPrompt = false;
		opponentAttacking = false;
		playerHits = 0;
		opponentHits = 0;

		attackReady = false;
		opponentAttackReady = false;
		magicIndex = 0;
		leftWins = 0;
		rightWins = 0;
		fieldFlag = 0;
		justArrived = false;
		loseFlag = false;
		pauseFlag = false;
	}

	void resetAttackLevel()
	{
		maxAttackLevel = 47;
		attackLevel = 47;
	}

	void resetOpponent()
	{
		opponentY = opponentStartY;
		opponentX = opponentStartX;

		//Initialize flying state and counter
		shakeFrames = 0;
		opponentPose = 0;
		shaking = false;

		setOpponentAction( 40 );
	}

	void applyPlayerSteps()
	{
		xStep = playerXStep;
		yStep = playerYStep;
		heightStep = playerHeightStep;

		peakHeight = ( playerHeightStep * 7 );
	}

	void applyOpponentSteps()
	{
		xStep = opponentXStep;
		yStep = opponentYStep;
		heightStep = opponentHeightStep;

		peakHeight = ( opponentHeightStep * 2 );
	}

	// Reset the phase timer
	public void resetTimer()
	{
		phaseTimer = 0;
	}

	private void clearFlags()
	{
		sceneDelay = 1;
		motionStep = 0;
		magicActive = false;
		lifted = false;
		moving = false;
		wallHit = false;
		topHit = false;
		fallHit = false;
		pushHit = false;
		wobbleX = 0;
		wobbleY = 0;
	}

	//Per-frame update of the current state

	private void updateState()
	{

		if( soundPlayer != null )
		{
			soundPlayer.setLights( 100 );
		}

		switch( stateMachine.getFlag() )
		{
			case 0:
				frameDelay = frameDelays[0];
				if( !renderer.ready )
				{
					resetTimer();
				}
				else
				{
					// This counts 26 ready frames, about 3.1 s at 120 ms.
					if( phaseTimer < 25 )
					{
						phaseTimer++;
					}
					else
					{
						resetTimer();
						resetRound();
						stateMachine.setFlag( (byte) 1 );
					}
				}
				break;

			case 1:
				frameDelay = frameDelays[0];
				phaseTimer++;

				// 13 frames, about 1.6 s.
				if( phaseTimer > 12 )
				{
					resetTimer();
					stateMachine.setFlag( (byte) 2 );
				}
				break;

			case 2:
				frameDelay = frameDelays[0];

				// phaseTimer wraps to 2, never 1, so the intro plays only once per entry.
				if( ( phaseTimer == 1 ) && soundOn && soundPlayer != null )
				{
					soundPlayer.playIntro();
				}

				// A save adds the continue entry at menuCursor 0.
				if( !hasSave )
				{
					menuCount = 5;
				}
				else
				{
					menuCount = 6;
				}

				phaseTimer++;
				if( phaseTimer > 7 )
				{
					phaseTimer = 2;
				}
				break;

			case 4:
				frameDelay = frameDelays[0];

				menuCount = 3;

				// menuFlags 0 means on and 1 off; entry 0 has none. The menu is drawn once and the
				// loop paused.
				for( int i = 0; i < menuCount; i++ )
				{
					if( i == 1 )
					{
						if( soundOn )
						{
							menuFlags[i] = 0;
						}
						else
						{
							menuFlags[i] = 1;
						}
					}

					if( i == 2 )
					{
						if( vibrateOn )
						{
							menuFlags[i] = 0;
						}
						else
						{
							menuFlags[i] = 1;
						}
					}
				}

				repaint();
				pause();
				break;

			case 5:
				frameDelay = frameDelays[0];
				if( !renderer.ready ) //If initial assets not ready, reset phase timer
				{
					if( soundOn && soundPlayer != null )
					{
						soundPlayer.playRally();
					}
					resetTimer();
				}
				else
				{
					if( menuReady )
					{
						phaseTimer++;
					}

					// This reduces to menuReady and phaseTimer == 16, so the timer cycles 0..16.
					if( ( ( phaseTimer > 5 && phaseTimer < 17 ) || !menuReady ) && menuReady && phaseTimer > 15 )
					{
						resetTimer();
					}

					if( !menuReady )
					{

						if( pendingAction == 1 )
						{
							//Pick an opponent different from the chosen one
							do
							{
								// This ends because only one of the six values is excluded.
								opponentIndex = randomInt( 6 );

							}
							while( opponentIndex == playerIndex );
							pendingAction = 0;

							// opponentSprite = 50 + 6 × opponentIndex, range 50..80, and is saved in
							// savedOpponentSprite.
							if( opponentIndex == 0 )
							{
								opponentSprite = 50;
							}
							else if( opponentIndex == 1 )
							{
								opponentSprite = 56;
							}
							else if( opponentIndex == 2 )
							{
								opponentSprite = 62;
							}
							else if( opponentIndex == 3 )
							{
								opponentSprite = 68;
							}
							else if( opponentIndex == 4 )
							{
								opponentSprite = 74;
							}
							else
							{
								opponentSprite = 80;
							}
						}

						soundPlayer.stopSound();
						resetTimer();
						jumpHeight = -20;
						stateMachine.setFlag( (byte) 6 );
					}

				}
				break;
			case 6:
				frameDelay = frameDelays[1];
				//Assets not ready, return
				if( !renderer.ready )
				{
					return;
				}
				else
				{
					rightScore = 0;
					leftScore = 0;
					leftWins = 0;
					rightWins = 0;
					roundIndex = 1;

					// State 5 leaves pendingAction at 0, so the first side is drawn once.
					// roundServers is read at roundIndex 1..3 and alternates sides.
					if( pendingAction == 0 )
					{
						server = randomInt( 2 );
						if( server == 0 )
						{
							server = -1;
							roundServers[1] = -1;
							roundServers[2] = -2;
							roundServers[3] = -1;
						}
						else
						{
							server = -2;
							roundServers[1] = -2;
							roundServers[2] = -1;
							roundServers[3] = -2;
						}

						pendingAction = 1;
					}
					resetOpponent();

					// jumpHeight climbs by 4 from -20 and stops at 20.
					if( jumpHeight <= 16 )
					{
						jumpHeight = (byte) ( jumpHeight + 4 );
					}

					if( phaseTimer < 25 )
					{
						phaseTimer++;
					}
					else
					{
						resetTimer();
						prepareRound();
						stateMachine.setFlag( (byte) 7 );
					}
				}
				break;

			case 7:
				frameDelay = frameDelays[1];
				//Assets not ready, return
				if( !renderer.ready )
				{
					return;
				}
				else
				{
					if( opponentAttacking )
					{
						// The chime sounds at opponentAttackTimer 1. After 10 frames the flags clear and
						// intro mode starts.
						if( opponentAttackTimer == 1 && soundOn && soundPlayer != null )
						{
							soundPlayer.playChime();
						}

						opponentAttackTimer++;

						if( opponentAttackTimer > 10 )
						{
							opponentAttacking = false;
							opponentHits = 0;
							opponentAttackReady = false;
							magicActive = true;
							setMode( 1 );
						}
					}

					updateWorld();

					updateAttackLevel();

					if( blinkTimer > 30 )
					{
						blinkTimer = 0;
					}
					else
					{
						blinkTimer++;
					}

					if( wallHit )
					{
						motionStep++;
					}

					if( pointOver )
					{
						phaseTimer++;
						// The score is judged once, on the third frame after resolveHit reset the
						// timer.
						if( phaseTimer == 3 )
						{
							//A round is won with at least 21 points and a lead of two
							if( ( ( rightScore > ( leftScore + 1 ) ) || ( leftScore > ( rightScore + 1 ) ) ) && ( rightScore >= 21 || leftScore >= 21 ) )
							{
								roundLeftScores[roundIndex - 1] = leftScore;
								roundRightScores[roundIndex - 1] = rightScore;

								if( rightScore > leftScore )
								{
									rightWins++;
								}
								else
								{
									leftWins++;
								}
							}
						}

						if( phaseTimer > 30 )
						{
							// The record is rewritten on every frame past 30 until the state
							// changes.
							saveStore.replaceLastRecord( encodeState() );
							// Best of three: two round wins end the match, so roundIndex never
							// passes 3 and roundServers stays in range.
							if( rightWins > 1 || leftWins > 1 )
							{

								loseFlag = true;
								hasSave = false;

								if( phaseTimer > 50 )
								{
									if( rightWins > leftWins )
									{
										winner = -2;
										winnerIndex = (byte) opponentIndex;
									}
									else
									{
										winner = -1;
										winnerIndex = (byte) playerIndex;
									}

									resetTimer();
									stateMachine.setFlag( (byte) 8 );
								}
							}
							else if( ( rightScore <= ( leftScore + 1 ) && leftScore <= ( rightScore + 1 ) ) || ( rightScore < 21 && leftScore < 21 ) )
							{
								//Round continues with the next point
								hasSave = true;
								savedRoundLeftScores[roundIndex - 1] = roundLeftScores[roundIndex - 1];
								savedRoundRightScores[roundIndex - 1] = roundRightScores[roundIndex - 1];
								// savedServer keeps the round's starting side, and the next serve
								// goes to the side opposite lastHit.
								server = roundServers[roundIndex];
								savedRoundIndex = roundIndex;
								savedOpponentIndex = (byte) opponentIndex;
								savedPlayerIndex = (byte) playerIndex;
								savedServer = (byte) server;
								savedRightWins = rightWins;
								savedLeftWins = leftWins;
								savedLeftScore = leftScore;
								savedRightScore = rightScore;
								savedPlayerHits = playerHits;
								savedOpponentHits = opponentHits;
								savedOpponentSprite = (byte) opponentSprite;
								resetTimer();

								if( lastHit == -2 )
								{
									server = -1;
								}
								else
								{
									server = -2;
								}

								prepareRound();
							}
							else
							{
								//Round is over, start the next one
								hasSave = true;

								savedRoundLeftScores[roundIndex - 1] = roundLeftScores[roundIndex - 1];
								savedRoundRightScores[roundIndex - 1] = roundRightScores[roundIndex - 1];

								roundIndex++;
								server = roundServers[roundIndex];
								leftScore = 0;
								rightScore = 0;
								playerHits = 0;
								opponentHits = 0;
								opponentAttackReady = false;
								attackReady = false;

								savedRoundIndex = roundIndex;
								savedOpponentIndex = (byte) opponentIndex;
								savedPlayerIndex = (byte) playerIndex;
								savedServer = (byte) server;
								savedRightWins = rightWins;
								savedLeftWins = leftWins;
								savedLeftScore = leftScore;
								savedRightScore = rightScore;
								savedOpponentSprite = (byte) opponentSprite;
								savedPlayerHits = playerHits;
								savedOpponentHits = opponentHits;

								prepareRound();
								justArrived = true;
							}
						}
					}
				}
				break;

			case 8:
				frameDelay = frameDelays[0];

				//Assets not ready
				if( !renderer.ready )
				{
					pickResult = randomInt( 2 );
					if( soundOn && soundPlayer != null )
					{
						soundPlayer.playMiss();
					}
				}
				else
				{
					phaseTimer++;

					// After 61 frames the timer loops over 50..60.
					if( phaseTimer > 60 )
					{
						phaseTimer = 50;
					}
				}

				break;

			case 11:
				frameDelay = frameDelays[0];
				menuCount = 3;
				// Menus draw once and pause; keyPressed repaints them.
				repaint();
				pause();
				break;

			case 13:
				frameDelay = frameDelays[0];
				repaint();
				pause();
				break;

			case 14:
				menuDirty = false;
				frameDelay = frameDelays[0];
				//Highlight first instruction entry
				instructionPage = 0;

				// instructionPages is at least 1, so row 0 always exists.
				for( int i = 0; i < instructionPages; i++ )
				{
					pageMarked[i] = false;
				}

				pageMarked[instructionPage] = true;
				//Draw instruction screen
				repaint();
				pause();
				break;

			default:
				break;
		}
	}

	public synchronized void updateWorld()
	{
		// Synchronized with the key handlers. The track moves first, then the opponent, then the
		// ball, so the ball meets this frame's paddle positions.
		movePaddle();
		moveOpponent();
		updatePhysics();
	}

	private void updatePhysics()
	{
		//Update position history
		shiftHistory();
		updateRound();
	}

	private void shiftHistory() //Shift position history
	{
		// Slot 0 is this frame and slot 1 the previous one.
		ballXHistory[1] = ballXHistory[0];
		ballYHistory[1] = ballYHistory[0];
		ballHeightHistory[1] = ballHeightHistory[0];
		ballXHistory[0] = ballX;
		ballYHistory[0] = ballY;
		ballHeightHistory[0] = ballHeight;
	}

	private void movePaddle() //Move the player's paddle with the directional keys
	{
		switch( stateMachine.getFlag() )
		{
			case 7:
				int startHeight = 2000;
				// gapMax is the paddle step per frame: 600, 800 or 1000 for speedStat 1, 2 and 3.
				int gapMax = ( speedStat[playerIndex] * 200 ) + 400;

				// The paddle is frozen while fallHit is set, unless magicUser is -1.
				if( ( !( fallHit ) ) || fallHit && magicUser == -1 )
				{
					switch( keyDirection )
					{
						case 10: //LEFT

							// While the player serves, the paddle keeps to its half and the ball
							// follows it. sideSign 1 holds paddleX in 0..5625 and sideSign 2 in
							// 8625..13250.
							if( gameMode == 2 && hitSide == -1 )
							{
								if( sideSign == 1 && ( paddleX - gapMax ) < 0 )
								{
									paddleX = 0;
									ballX = paddleX + 400;
								}
								else if( sideSign == 2 && ( paddleX - gapMax ) < 8625 )
								{
									paddleX = 8625;
									ballX = paddleX + 400;
								}
								else
								{
									paddleX -= gapMax;
									ballX = paddleX + 400;
								}

								// The divisor is the larger of yStep and playerYStep, at least
								// 950. ac is the number of frames to y 13700, floored at 1.
								int ac;

								if( yStep > playerYStep )
								{
									ac = Math.abs( ( ballY - 13700 ) / yStep );
								}
								else
								{
									ac = Math.abs( ( ballY - 13700 ) / playerYStep );
								}

								if( ac < 1 )
								{
									ac = 1;
								}
								slideSpeed = Math.abs( ballX - ( 15250 / 2 ) ) / ac;
							}
							else
							{
								if( ( paddleX - gapMax ) > 0 )
								{
									paddleX -= gapMax;
								}
								else
								{
									paddleX = 0;
								}
							}
							break;
						case 11: //RIGHT

							if( gameMode == 2 && hitSide == -1 )
							{
								if( sideSign == 1 && ( paddleX + gapMax ) > ( 15250 / 2 ) - startHeight )
								{
									paddleX = ( 15250 / 2 ) - startHeight;
									ballX = paddleX + 400;
								}
								else if( sideSign == 2 && ( paddleX + gapMax ) > ( 15250 ) - startHeight )
								{
									paddleX = ( 15250 ) - startHeight;
									ballX = paddleX + 400;
								}
								else
								{
									paddleX += gapMax;
									ballX += gapMax;
								}

								int ac;

								if( yStep > playerYStep )
								{
									ac = Math.abs( ( ballY - 13700 ) / yStep );
								}
								else
								{
									ac = Math.abs( ( ballY - 13700 ) / playerYStep );
								}

								if( ac < 1 )
								{
									ac = 1;
								}
								slideSpeed = Math.abs( ballX - ( 15250 / 2 ) ) / ac;
							}
							else
							{
								if( ( paddleX + gapMax ) < ( 15250 ) - startHeight )
								{
									paddleX += gapMax;
								}
								else
								{
									paddleX = ( 15250 ) - startHeight;
								}
							}
							break;
						case 12: //UP
							// paddleY stays in 15700..33400 with horizonOffset 2000 and paddleHeight
							// 5000.
							if( ( paddleY - gapMax ) > ( 13700 ) + horizonOffset )
							{
								paddleY -= gapMax;
							}
							else
							{
								paddleY = ( 13700 ) + horizonOffset;
							}
							break;
						case 13: //DOWN
							if( ( paddleY + gapMax ) <= ( 27400 ) + paddleHeight + 1000 )
							{
								paddleY += gapMax;
							}
							else
							{
								paddleY = ( 27400 ) + paddleHeight + 1000;
							}
							break;
					}
				}
				break;
		}
	}

	//Field quadrant code for a position on the near half of the table
	public byte fieldCodeAt( int playerEB, int playerO, int ballO )
	{
		// The split is x 7625, with bands y 15700..20549 and y 20550 and up. The four regions do
		// not overlap, and y below 15700 returns 0. checkPlayerHit uses the code as a sprite
		// index.
		int fieldMaxWidth = 15250;
		int gapHeight = 27400;

		int land = 0;
		int att = 0;
		int cath = 0;
		int dig = 0;

		int returnValue = 0;

		if( playerEB < ( fieldMaxWidth / 2 ) && playerO >= ( gapHeight / 2 ) + horizonOffset && playerO < ( gapHeight / 4 * 3 ) )
		{
			land = 1;
		}
		if( playerEB > ( fieldMaxWidth / 2 ) - 1 && playerO >= ( gapHeight / 2 ) + horizonOffset && playerO < ( gapHeight / 4 * 3 ) )
		{
			att = 1;
		}
		if( playerEB < ( fieldMaxWidth / 2 ) && playerO >= ( gapHeight / 4 * 3 ) )
		{
			cath = 1;
		}
		if( playerEB > ( fieldMaxWidth / 2 ) - 1 && playerO >= ( gapHeight / 4 * 3 ) )
		{
			dig = 1;
		}

		if( land != 0 )
		{
			returnValue = 'W';
		}
		else if( att != 0 )
		{
			returnValue = 'Y';
		}
		else if( cath != 0 )
		{
			returnValue = 'V';
		}
		else if( dig != 0 )
		{
			returnValue = 'X';
		}
		else
		{
			returnValue = 0;
		}

		return (byte) returnValue;
	}

	public byte fieldCodeY( int playerO )
	{
		// fallHit is tested before topHit, and the split is y 13700.
		int coordinate = 0;

		if( fallHit && playerO < ( 27400 / 2 ) )
		{
			coordinate = 104;
		}
		else if( fallHit && playerO >= ( 27400 / 2 ) )
		{
			coordinate = 103;
		}
		else if( topHit && playerO < ( 27400 / 2 ) )
		{
			coordinate = 101;
		}
		else if( topHit && playerO >= ( 27400 / 2 ) )
		{
			coordinate = 102;
		}
		else if( playerO < ( 27400 / 2 ) )
		{
			coordinate = '[';
		}
		else
		{
			coordinate = 'Z';
		}

		return (byte) coordinate;
	}

	public byte fieldSide( int playerO )
	{
		int regionSide = 0;

		if( playerO < ( 27400 / 2 ) )
		{
			regionSide = '[';
		}
		else
		{
			regionSide = 'Z';
		}

		return (byte) regionSide;
	}

	public byte fieldRow( int playerO )
	{
		int level = 0;

		if( playerO < ( 27400 / 2 ) )
		{
			level = 6;
		}
		else
		{
			level = 7;
		}

		return (byte) level;
	}

	//Scroll the scene towards the half of the table the ball is on
	void moveScene()
	{
		// All four offsets scroll together by 2 per frame. leftEdge and rightEdge stop at the
		// first step past backdropLimit-18 or past 0.
		if( ballY <= ( 27400 / 2 ) )
		{
			if( leftEdge <= 0 )
			{
				backdropY += 2;
				leftEdge += 2;
				backdropX += 2;
				sceneY2 += 2;
			}
		}
		else
		{
			if( leftEdge > backdropLimit - 18 )
			{
				backdropY -= 2;
				leftEdge -= 2;
				backdropX -= 2;
				sceneY2 -= 2;
			}
		}

		if( ballX <= ( 15250 / 2 ) )
		{
			if( rightEdge <= 0 )
			{
				sceneX += 2;
				rightEdge += 2;
				backdropXAlt += 2;
				sceneX2 += 2;
			}
		}
		else
		{
			if( rightEdge > backdropLimit - 18 )
			{
				sceneX -= 2;
				rightEdge -= 2;
				backdropXAlt -= 2;
				sceneX2 -= 2;
			}
		}
	}

	//Shake the scene on alternate frames
	void stormySoar()
	{
		lifted = true;

		// Even steps offset the scene by 2 and vibrate. Odd steps put back the base values from
		// resetLevel.
		motionStep++;

		if( motionStep % 2 == 0 )
		{
			sceneX -= 2;
			backdropY += 2;
			sceneX2 -= 2;
			sceneY2 += 2;
			motionStep = 0;

			if( vibrateOn && soundPlayer != null )
			{
				soundPlayer.vibrate();
			}
		}
		else
		{
			sceneX = sceneYLo;
			backdropY = sceneY;
			sceneX2 = sceneXLo;
			sceneY2 = sceneYHi;
		}
	}

	//Pick a random drift and a new acceleration for the ball
	void scheduleDrift()
	{
		chooseDrift();

		if( lifted )
		{
			setXStep( 300 * ( randomInt( 3 ) + 1 ) );
		}
		else if( pushHit )
		{
			setXStep( 300 * ( randomInt( 3 ) + 1 ) );
		}
	}

	void lightningFire()
	{
		topHit = true;

		// Every second call moves each pickupRow one step through 98, 99, 100 and back to 98.
		// pickupDir flips on every call.
		motionStep++;

		if( motionStep > 1 )
		{
			pickupDir[0] = -1;
			pickupDir[1] = 1;
			pickupDir[2] = -1;

			motionStep = 0;
			if( pickupRow[0] + 1 > 100 )
			{
				pickupRow[0] = 98;
			}
			else
			{
				pickupRow[0]++;
			}

			if( pickupRow[1] + 1 > 100 )
			{
				pickupRow[1] = 98;
			}
			else
			{
				pickupRow[1]++;
			}

			if( pickupRow[2] + 1 > 100 )
			{
				pickupRow[2] = 98;
			}
			else
			{
				pickupRow[2]++;
			}
		}
		else
		{
			pickupDir[0] = 1;
			pickupDir[1] = -1;
			pickupDir[2] = 1;
		}
	}

	void freezerKnock()
	{
		fallHit = true;

		// From 0, wobbleX alternates 4, 0 and wobbleY alternates -4, 0, because the first call is
		// odd.
		motionStep++;

		if( motionStep % 2 == 0 )
		{
			wobbleX -= 4;
			wobbleY += 4;
		}
		else
		{
			wobbleX += 4;
			wobbleY -= 4;
		}
	}

	//Drop three hazards one after another; each one shakes the scene when it lands
	void dropRocks()
	{
		// Each hazard falls 8000 per frame from 27400: 19400, 11400, 3400, then 0. Hazard 0 is
		// placed at step 1 and falls on the same frame, landing at step 4. Hazard 1 is placed at
		// step 14 and lands at step 18; hazard 2 at step 20, landing at step 24. Each landing
		// gives one offset-and-vibrate frame and then one restore frame, counted by rockShakes.
		int speed = 8000;
		pushHit = true;

		motionStep++;

		if( motionStep == 1 )
		{
			rockShakes[0] = 0;
			rocks[0].setOriginX( randomInt( 11250 ) );
			rocks[0].setOriginY( randomInt( 21400 ) );
			rocks[0].setFallHeight( 27400 );
		}

		if( rocks[0].getFallHeight() - speed <= 0 )
		{
			rocks[0].setFallHeight( 0 );

			if( rockShakes[0] < 2 )
			{
				if( ( rockShakes[0] % 2 ) == 0 )
				{
					sceneX -= 2;
					backdropY += 2;
					sceneX2 -= 2;
					sceneY2 += 2;

					if( vibrateOn && soundPlayer != null )
					{
						soundPlayer.vibrate();
					}
				}
				else
				{
					sceneX = sceneYLo;
					backdropY = sceneY;
					sceneX2 = sceneXLo;
					sceneY2 = sceneYHi;
				}

				rockShakes[0]++;
			}
		}
		else
		{
			rocks[0].setFallHeight( rocks[0].getFallHeight() - speed );
		}

		if( motionStep == 14 )
		{
			rockShakes[1] = 0;
			rocks[1].setOriginX( randomInt( 11250 ) );
			rocks[1].setOriginY( randomInt( 21400 ) );
			rocks[1].setFallHeight( 27400 );
		}
		else if( motionStep > 14 )
		{
			if( rocks[1].getFallHeight() - speed <= 0 )
			{
				rocks[1].setFallHeight( 0 );

				if( rockShakes[1] < 2 )
				{
					if( ( rockShakes[1] % 2 ) == 0 )
					{
						sceneX -= 2;
						backdropY += 2;
						sceneX2 -= 2;
						sceneY2 += 2;

						if( vibrateOn && soundPlayer != null )
						{
							soundPlayer.vibrate();
						}
					}
					else
					{
						sceneX = sceneYLo;
						backdropY = sceneY;
						sceneX2 = sceneXLo;
						sceneY2 = sceneYHi;
					}

					rockShakes[1]++;
				}
			}
			else
			{
				rocks[1].setFallHeight( rocks[1].getFallHeight() - speed );
			}
		}

		if( motionStep == 20 )
		{
			rockShakes[2] = 0;
			rocks[2].setOriginX( randomInt( 11250 ) );
			// The third hazard draws its y from a smaller range, 0..14399.
			rocks[2].setOriginY( randomInt( 14400 ) );
			rocks[2].setFallHeight( 27400 );
		}
		else if( motionStep > 20 )
		{
			if( rocks[2].getFallHeight() - speed <= 0 )
			{
				rocks[2].setFallHeight( 0 );

				if( rockShakes[2] < 2 )
				{
					if( ( rockShakes[2] % 2 ) == 0 )
					{
						sceneX -= 2;
						backdropY += 2;
						sceneX2 -= 2;
						sceneY2 += 2;

						if( vibrateOn && soundPlayer != null )
						{
							soundPlayer.vibrate();
						}
					}
					else
					{
						sceneX = sceneYLo;
						backdropY = sceneY;
						sceneX2 = sceneXLo;
						sceneY2 = sceneYHi;
					}

					rockShakes[2]++;
				}
			}
			else
			{
				rocks[2].setFallHeight( rocks[2].getFallHeight() - speed );
			}
		}

		if( rocks[0].overlapsBall() || rocks[1].overlapsBall() || rocks[2].overlapsBall() )
		{
			//Hazard touches the ball, so change its course
			scheduleDrift();
		}
	}

	//Reset scene offsets, start positions and speeds for the current matchup
	void resetLevel()
	{
		leftBound = ( 76 - renderer.spriteWidth[30] ) / 2;
		// This equals h - h/2 with integer division; h 15 gives 8.
		topBound = ( renderer.spriteHeight[38] + ( ( -renderer.spriteHeight[38] / 2 ) + 2 ) - 2 );

		sceneYLo = -16;
		sceneY = 24;
		sceneXLo = -11;
		sceneYHi = 34;

		initialRightEdge = -15;
		backdropLimit = ( -renderer.spriteHeight[38] / 2 ) + 2;

		paddleStartX = 6625;
		paddleStartY = 27400;
		paddleStartHeight = 5000;

		opponentStartY = 0;
		opponentStartX = 7625;

		// Multiplying before dividing keeps the 95% scale to the unit. powerStat 3 gives an x step
		// of 142, a y step of 1330 and a height step of 3135, or 5130 for the opponent.
		playerXStep = ( powerStat[playerIndex] * 50 ) * 95 / 100;
		playerYStep = ( powerStat[playerIndex] * 200 + 800 ) * 95 / 100;
		playerHeightStep = ( powerStat[playerIndex] * 1100 ) * 95 / 100;

		opponentXStep = ( powerStat[opponentIndex] * 50 ) * 95 / 100;
		opponentYStep = ( powerStat[opponentIndex] * 200 + 800 ) * 95 / 100;
		opponentHeightStep = ( powerStat[opponentIndex] * 1800 ) * 95 / 100;

		backdropXAlt = leftBound;
		backdropX = topBound;
		sceneX = sceneYLo;
		backdropY = sceneY;
		sceneX2 = sceneXLo;
		sceneY2 = sceneYHi;
		rightEdge = initialRightEdge;
		leftEdge = backdropLimit;

		paddleX = paddleStartX;
		paddleY = paddleStartY;
		paddleHeight = paddleStartHeight;
	}

	//Set up the serve for the side in server
	void chooseLaunch()
	{
		resetLevel();

		resetOpponent();

		if( server == -1 )
		{
			applyPlayerSteps();

			landingCode = -1;
			hitSide = -1;

			// The player serves from y 22400, at x 6025 (sideSign 1) or 9025 (sideSign 2).
			byte laneChoice = (byte) randomInt( 2 );

			if( laneChoice == 0 )
			{
				paddleX = 5625;
				ballX = paddleX + 400;
				sideSign = 1;
			}
			else
			{
				paddleX = 8625;
				ballX = paddleX + 400;
				sideSign = 2;
			}

			xStep = playerXStep + ( 100 * randomInt( 3 ) );

			ballY = 22400;

			ballHeight = 5000;

			peakHeight = 12000;

			int ac;

			if( yStep > playerYStep )
			{
				ac = Math.abs( ( ballY - ( 27400 / 2 ) ) / yStep );
			}
			else
			{
				ac = Math.abs( ( ballY - ( 27400 / 2 ) ) / playerYStep );
			}

			if( ac < 1 )
			{
				ac = 1;
			}
			slideSpeed = Math.abs( ballX - ( 15250 / 2 ) ) / ac;
		}
		else
		{
			applyOpponentSteps();

			landingCode = -2;
			hitSide = -2;
			int camInitialX = 1;
			// platformStart 2500 gives 6125/200 = 30, so hitRange is 1..30; 1300 gives 1..24.
			// Either way ballX below ends between -475 and 5325 or 4125.
			byte hitRange = (byte) ( randomInt( ( ( 15250 / 2 ) + ( platformStart[opponentIndex] ) - 4000 ) / 200 ) + 1 );

			if( camInitialX == 0 )
			{
				sideSign = 2;
				ballX = ( ( 15250 / 2 ) + ( platformStart[opponentIndex] ) - 2000 ) + ( 200 * hitRange );
				opponentX = ( opponentStartX ) + ( 200 * hitRange );
			}
			else
			{
				ballX = ( ( ( 15250 / 2 ) + ( platformStart[opponentIndex] ) - 800 ) - 3000 - 800 ) - ( 200 * hitRange );
				sideSign = 1;
				opponentX = ( ( opponentStartX ) - 3000 - 800 ) - ( 200 * hitRange );
			}

			ballY = 0;

			ballHeight = platformSpeed[opponentIndex];

			peakHeight = 40000;

			int ac;

			if( yStep > opponentYStep )
			{
				ac = Math.abs( ( ballY - ( 27400 / 2 ) ) / yStep );
			}
			else
			{
				ac = Math.abs( ( ballY - ( 27400 / 2 ) ) / opponentYStep );
			}

			if( ac < 1 )
			{
				ac = 1;
			}
			slideSpeed = Math.abs( ballX - ( 15250 / 2 ) ) / ac;
		}
	}

	//Advance the ball according to the current game mode
	void updateRound()
	{
		switch( gameMode )
		{
			case 1: //Intro
				phaseTimer++;

				// The intro lasts at least 12 frames and waits for the renderer's overlay.
				jumpHeight = 8;

				//Intro is over, so go to serve
				if( phaseTimer >= 12 && renderer.overlayShown )
				{
					resetTimer();
					setMode( 2 );
				}
				break;

			case 2: //Serve
				touchFlag = 0;

				if( !pitched )
				{
					pitched = true;
					speedSet = false;
				}

				if( justArrived )
				{
					if( phaseTimer < 6 )
					{
						phaseTimer++;
					}
					else
					{
						justArrived = false;
						resetTimer();
					}

					if( soundOn && soundPlayer != null )
					{
						soundPlayer.playWin();
					}
				}
				else
				{
					// The opponent's tracking action (41) is re-armed on every serve frame.
					setOpponentAction( 41 );

					// The opponent serves by itself after 26 frames. The player's serve waits for
					// retryFlag from the hit keys.
					if( hitSide == -2 )
					{
						if( phaseTimer < 25 )
						{
							phaseTimer++;
						}
						else
						{
							rising = true;
							landed = true;
							resetTimer();
							setMode( 3 );
						}
					}
					else if( retryFlag )
					{
						rising = true;
						landed = true;
						resetTimer();
						setMode( 3 );
					}
				}
				break;

			case 3: //Rally

				moveScene();

				if( magicActive )
				{
					// actionTable is the identity, so magicIndex (0..5) picks one effect directly.
					if( actionTable[magicIndex] == 0 )
					{
						lightningFire();
					}

					if( actionTable[magicIndex] == 1 )
					{
						freezerKnock();
					}

					if( actionTable[magicIndex] == 2 )
					{
						mightyMirage();
					}

					if( actionTable[magicIndex] == 3 )
					{
						dropRocks();
					}

					if( actionTable[magicIndex] == 4 )
					{
						thunderAttack();
					}

					if( actionTable[magicIndex] == 5 )
					{
						stormySoar();
					}
				}

				if( rising )
				{
					// Height climbs by heightStep to peakHeight, then falling brings it back down
					// by the same step, and reaching 0 is a bounce. Example: step 1000 with cap
					// 4000 gives 4 frames up and 4 down.
					falling = false;

					//Cap height
					if( ballHeight + heightStep > peakHeight )
					{
						ballHeight = peakHeight;
					}

					if( ballHeight == peakHeight )
					{
						falling = true;
						rising = false;
					}
					else
					{
						ballHeight += heightStep;
					}
				}

				if( leftMove )
				{
					// ballY is held above -11434 one way and below 35400 the other. Reaching
					// either limit sets stopped.
					if( ( ballY - yStep ) > ( spawnTop - 1000 ) )
					{
						ballY -= yStep;
					}
					else
					{
						stopped = true;
					}
				}

				// Before pitched clears, x moves by slideSpeed; afterwards by xStep. x stays
				// within -16175..27725.
				if( !pitched )
				{
					if( rightMove )
					{
						goRight = false;
						if( ballX > -16175 )
						{
							ballX -= xStep;
						}
					}

					if( goRight )
					{
						rightMove = false;
						if( ballX < 27725 )
						{
							ballX += xStep;
						}
					}

					if( rightHold )
					{
						leftHold = false;
						if( ballX < 27725 )
						{
							ballX += xStep;
						}
					}

					if( leftHold )
					{
						rightHold = false;
						if( ballX > -16175 )
						{
							ballX -= xStep;
						}
					}
				}
				else
				{
					if( rightMove )
					{
						goRight = false;
						if( ballX > -16175 )
						{
							ballX -= slideSpeed;
						}
					}

					if( goRight )
					{
						rightMove = false;
						if( ballX < 27725 )
						{
							ballX += slideSpeed;
						}
					}

					if( rightHold )
					{
						leftHold = false;
						if( ballX < 27725 )
						{
							ballX += slideSpeed;
						}
					}

					if( leftHold )
					{
						rightHold = false;
						if( ballX > -16175 )
						{
							ballX -= slideSpeed;
						}
					}
				}

				if( goLeft )
				{
					if( ballY + yStep < ( 27400 + 8000 ) )
					{
						ballY += yStep;
					}
					else
					{
						stopped = true;
					}
				}

				if( falling )
				{
					rising = false;

					if( ballHeight - heightStep < 0 )
					{
						ballHeight = 0;
					}
					if( ballHeight == 0 )
					{
						if( server == -1 && !leftMove && airTime == 0 )
						{
							//Serve did not leave the player's side: repeat it
							landed = false;
							ballHeight = 5000;
							crashed = false;
							pointOver = false;
							rising = false;
							falling = false;
							stopped = false;
							leftMove = false;
							rightMove = false;
							goRight = false;
							goLeft = false;
							rightHold = false;
							leftHold = false;
							ballXHistory[1] = ballX;
							ballYHistory[1] = ballY;
							ballHeightHistory[1] = ballHeight;
							ballXHistory[0] = ballX;
							ballYHistory[0] = ballY;
							ballHeightHistory[0] = ballHeight;
							setMode( 2 );
							retryFlag = false;
							// return skips the rest of this step, including resolveHit.
							return;
						}

						handleLanding();
						falling = false;
						rising = true;
					}
					else
					{
						ballHeight -= heightStep;
					}
				}

				// A stopped ball keeps falling to -15000, and negative height is out in hitCode.
				// heightStep is restored if a net touch zeroed it.
				if( stopped && ballHeight > -15000 )
				{
					if( heightStep <= 0 )
					{
						setHeightStep( playerHeightStep );
					}
					rising = false;
					falling = false;
					rightMove = false;
					goRight = false;
					leftMove = false;
					goLeft = false;
					rightHold = false;
					leftHold = false;

					ballHeight -= heightStep;
				}

				if( pointOver && hitCode() == 100 )
				{
					stopped = true;
				}

				// pointOver stays true until prepareRound clears it, so a point resolves once.
				if( !pointOver && resolveHit( hitSide ) )
				{
					pointOver = true;
				}
				break;
		}
	}

	//Move the opponent's paddle towards the ball
	void moveOpponent()
	{
		// col is the 5000 band around opponentY used by activeLeft. horizontalSpread is opponentX's
		// step per frame: 600, 800 or 1000 for speedStat 1, 2 and 3.
		int col = 100 * 50;
		int horizontalSpread = ( speedStat[playerIndex] * 200 ) + 400;

		switch( opponentAction )
		{
			case 40:
				if( opponentAttacking || ( justArrived && server == -2 ) )
				{
					opponentPose = 1;
				}
				break;

			case 41:
				boolean superLeft = ( ( getBallX() <= ( 15250 / 2 ) ) && ( landingSide() == -2 ) && ( leftMove ) );
				boolean superRight = ( ( getBallX() > ( 15250 / 2 ) ) && ( landingSide() == -2 ) && ( leftMove ) );
				boolean activeLeft = ( getBallY() >= opponentY - col && getBallY() <= opponentY + col );

				// opponentX never moves in mode 2, while a point is being scored, or during the
				// opponentPose 4 hold.
				if( ( !( fallHit ) || ( fallHit && magicUser == -2 ) ) && !( opponentPose == 4 ) && !( pointOver )
				&& ( ( getMode() != 2 && landed && falling ) || ( getMode() != 2 && !landed ) ) )
				{
					if( getBallX() <= ( 15250 / 2 ) )
					{
						if( ( !superLeft ) && ( !superRight ) )
						{
							if( opponentX < 0 )
							{
								opponentX = 0;
							}
							else if( getBallX() < opponentX )
							{
								if( ( opponentX - horizontalSpread ) <= 0 )
								{
									opponentX = 0;
								}
								else
								{
									opponentX -= horizontalSpread;
								}
							}
							else if( getBallX() > ( opponentX + 6468 ) )
							{
								// On the left half the ball is kept inside
								// opponentX..opponentX+6468.
								opponentX += ( horizontalSpread );
							}
						}
						else
						{
							// pitchA, pitchOffset and pitchGap are multiplied by 231 here to
							// compare with ballX.
							if( getBallX() > opponentX + ( pitchA[opponentIndex] * 231 ) )
							{
								opponentX += ( horizontalSpread );
							}
							else if( getBallX() < opponentX )
							{
								// minShake (-4500) and maxShake (-2000, giving an upper limit of
								// 13250) bound the reaching positions.
								if( ( opponentX - horizontalSpread ) < minShake )
								{
									opponentX = minShake;
								}
								else
								{
									opponentX -= horizontalSpread;
								}
							}
						}
					}
					else if( getBallX() > ( 15250 / 2 ) )
					{
						if( ( !superLeft ) && ( !superRight ) )
						{
							// The right-half window is 4620 wide; 10630 = 15250 - 4620 keeps it
							// inside the table.
							if( ( opponentX + 4620 ) > 15250 )
							{
								opponentX = 10630;
							}
							else if( getBallX() < opponentX )
							{
								opponentX -= horizontalSpread;
							}
							else if( getBallX() > opponentX + 4620 )
							{
								if( ( opponentX + horizontalSpread + 4620 ) >= 15250 )
								{
									opponentX = 10630;
								}
								else
								{
									opponentX += horizontalSpread;
								}
							}
						}
						else
						{
							if( getBallX() < opponentX + ( pitchOffset[opponentIndex] * 231 ) )
							{
								opponentX -= horizontalSpread;
							}
							else if( getBallX() > opponentX + ( pitchOffset[opponentIndex] * 231 ) + ( pitchGap[opponentIndex] * 231 ) )
							{
								if( ( opponentX + horizontalSpread ) > ( 15250 ) + maxShake )
								{
									opponentX = ( 15250 ) + maxShake;
								}
								else
								{
									opponentX += horizontalSpread;
								}
							}
						}
					}
				}

				// Only the first matching branch runs, so this order sets opponentPose priority. The
				// shake holds opponentPose 4 for 7 frames while shakeFrames counts 0..6.
				if( getMode() == 2 && hitSide == -2 )
				{
					opponentPose = 1;
				}
				else if( getMode() == 3 && landed && hitSide == -2 && rising )
				{
					opponentPose = 2;
				}
				else if( shaking )
				{
					if( opponentX < 0 )
					{
						opponentX = 0;
					}
					else if( opponentX > 10630 )
					{
						opponentX = 10630;
					}

					opponentPose = 4;
					if( shakeFrames < 6 )
					{
						shakeFrames++;
					}
					else
					{
						shakeFrames = 0;
						shaking = false;
					}
				}
				else if( landed && falling )
				{
					if( checkCollision( 24 ) && hitSide == -2 )
					{
						shaking = true;
					}
				}
				else if( !( landed ) && !( pointOver ) && ( superLeft ) && ( activeLeft ) && !( shaking ) )
				{
					opponentPose = 5;
					if( checkCollision( 24 ) && hitSide == -2 )
					{
						shaking = true;
					}
				}
				else if( !( landed ) && !( pointOver ) && ( superRight ) && ( activeLeft ) && !( shaking ) )
				{
					opponentPose = 3;
					if( checkCollision( 25 ) && hitSide == -2 )
					{
						shaking = true;
					}
				}
				else if( superLeft )
				{
					opponentPose = 5;
				}
				else if( superRight )
				{
					opponentPose = 3;
				}
				else
				{
					opponentPose = 0;
				}
				break;
		}
	}

	void updateAttackLevel()
	{
		// attackLevel = playerHits × hitStat × 2, capped at maxAttackLevel 47. attackReady latches
		// once the product passes 47. Example: hitStat 3 adds 6 per hit, so the 8th hit (48) sets it.
		int perHit = hitStat[playerIndex] * 2;

		if( playerHits * perHit > maxAttackLevel )
		{
			attackLevel = maxAttackLevel;
			attackReady = true;
		}
		else
		{
			attackLevel = playerHits * perHit;
		}

		// opponentAttackReady latches on the 9th counted opponent hit. prepareRound then starts the
		// opponentAttacking sequence when server is -2.
		if( opponentHits > 8 )
		{
			opponentAttackReady = true;
		}
	}

	// Which half of the table the ball is over
	public byte landingSide()
	{
		// The split is y 11700: at or below gives -2, above gives -1. The code is also stored in
		// landingCode.
		boolean land = getBallY() <= ( ( 27400 / 2 ) - horizonOffset );
		boolean cath = getBallY() > ( ( 27400 / 2 ) - horizonOffset );

		if( land )
		{
			landingCode = -2;
		}
		else
		{
			if( cath )
			{
				landingCode = -1;
			}
			else
			{
				landingCode = -100;
			}
		}

		return landingCode;
	}

	void resetInputFlags()
	{
		leftCount = 0;
		rightCount = 0;
	}

	//Count a bounce on the table and set up the next trajectory
	void handleLanding()
	{
		// A bounce counts only at height 0 inside the table.
		if( ballHeight == 0
		&&  ballX >= 0 && ballX <= 15250
		&&  ballY >= 0 && ballY <= 27400 )
		{
			airTime++;

			if( landingSide() == -2 )
			{
				rightCount++;
			}

			if( landingSide() == -1 )
			{
				leftCount++;
			}

			if( touchFlag == 0 )
			{
				touchFlag = 1;
			}

			// The first -2 bounce after a player serve, or the first -1 bounce after an opponent
			// serve, gets the bounce flight (31). Every other bounce uses 32.
			if( leftMove && hitSide == -1 && rightCount == 1 )
			{
				if( soundOn && soundPlayer != null )
				{
					soundPlayer.playServe();
				}
				setSpeeds( -1, 31 );
			}
			else if( goLeft && hitSide == -2 && leftCount == 1 )
			{
				if( soundOn && soundPlayer != null )
				{
					soundPlayer.playServe();
				}
				setSpeeds( -2, 31 );
			}
			else
			{
				setSpeeds( hitSide, 32 );
			}

			if( lifted )
			{
				scheduleDrift();
			}
		}
	}

	void setMode( int mode )
	{
		this.gameMode = mode;
	}

	public int getMode()
	{
		return this.gameMode;
	}

	public int getBallX()
	{
		return this.ballX;
	}

	public int getBallY()
	{
		return this.ballY;
	}

	public void setBallHeight( int speed )
	{
		this.ballHeight = speed;
	}

	public int getBallHeight()
	{
		return this.ballHeight;
	}

	public void setXStep( int accel )
	{
		this.xStep = accel;
	}

	public void setYStep( int brake )
	{
		this.yStep = brake;
	}

	public int getYStep()
	{
		return this.yStep;
	}

	public void setHeightStep( int decel )
	{
		this.heightStep = decel;
	}

	public int getHeightStep()
	{
		return this.heightStep;
	}

	//Set the opponent's next action
	public void setOpponentAction( int action )
	{
		this.opponentAction = action;
	}

	void mightyMirage()
	{
		moving = true;
	}

	public synchronized int thunderAttack()
	{
		int returnValue = 0;
		wallHit = true;

		// Step 1 picks bumpX 10..95 and bumpY -20..-1. Steps 7-8 return 96 and 9-10 return 97;
		// step 11 clears wallHit and restarts.
		if( motionStep == 1 )
		{
			bumpX = randomInt( 86 ) + 10;
			bumpY = randomInt( 20 ) - 20;

			returnValue = 0;
		}
		else if( ( motionStep > 6 ) && ( motionStep < 9 ) )
		{
			returnValue = 96;
		}
		else if( ( motionStep > 8 ) && ( motionStep < 12 ) )
		{
			returnValue = 97;

			if( motionStep > 10 )
			{
				wallHit = false;
				motionStep = 0;
				returnValue = 0;
			}
		}

		return returnValue;
	}

	//Pick a random sideways drift for the ball
	void chooseDrift()
	{
		// With leftMove, rightMove comes 2 times in 3 and goRight 1 in 3. With goLeft, rightHold,
		// leftHold or neither come 1 in 3 each. xStep ends in 50..200 either way.
		int roll = randomInt( 3 );

		if( leftMove )
		{
			rightMove = false;
			goRight = false;

			if( ( roll == 0 ) || ( roll == 1 ) )
			{
				rightMove = true;
			}
			else
			{
				goRight = true;
			}
		}
		else if( goLeft )
		{
			rightHold = false;
			leftHold = false;

			if( roll == 0 )
			{
				rightHold = true;
			}
			else if( roll == 2 )
			{
				leftHold = true;
			}
		}
		setXStep( ( randomInt( 4 ) + 1 ) * 50 );
	}

	//Whether the opponent's paddle hits the ball with the given hit area (24 or 25)
	boolean checkCollision( int partialShake )
	{
		boolean returnValue = false;
		boolean land = false;
		boolean att = false;
		boolean a = false;
		boolean secondY = false;

		// The ball is a 6 by 6 box. Both areas use strict overlap: 24 tests the first area and 25
		// the second.
		int dodgeX = sceneX + ( renderer.computeXPosition( ballX, ballY ) );
		int dodgeY = backdropY + ( renderer.computeYPosition( ( ballY ), ( ballY - ballHeight ) ) );
		int dodgeW = 6;
		int dodgeH = 6;

		byte wallSpanW = pitchA[opponentIndex]; //WIDTH
		byte wallSpanH = pitchB[opponentIndex]; //HEIGHT

		int wallEdgeX = sceneX + ( renderer.computeXPosition( opponentX, opponentY ) );
		int wallEdgeY = backdropY + ( renderer.computeYPosition( opponentY, ( opponentY - 0 ) ) ) - sceneY + pitchShift[opponentIndex];

		if( ( dodgeX + dodgeW ) > wallEdgeX && dodgeX < ( wallEdgeX + wallSpanW ) ) //X
		{
			land = true;
		}

		if( ( dodgeY + dodgeH ) > wallEdgeY && dodgeY < ( wallEdgeY + wallSpanH ) ) //Y
		{
			att = true;
		}

		byte targetSpanW = pitchGap[opponentIndex]; //WIDTH
		byte targetSpanH = pitchWidth[opponentIndex]; //HEIGHT

		int targetSpreadX = sceneX + ( renderer.computeXPosition( opponentX, opponentY ) ) + pitchOffset[opponentIndex];
		int targetSpreadY = backdropY + ( renderer.computeYPosition( opponentY, ( opponentY - 0 ) ) ) - sceneY + pitchSpan[opponentIndex];

		if( ( dodgeX + dodgeW ) > targetSpreadX && dodgeX < ( targetSpreadX + targetSpanW ) ) //X
		{
			a = true;
		}

		if( ( dodgeY + dodgeH ) > targetSpreadY && dodgeY < ( targetSpreadY + targetSpanH ) ) //Y
		{
			secondY = true;
		}

		if( partialShake == 24 )
		{
			if( land && att )
			{
				returnValue = true;

				// During an attack effect with magicUser -1, only 1 overlap in 5 counts.
				if( magicActive && magicUser == -1 )
				{
					if( randomInt( 5 ) == 4 )
					{
						returnValue = true;
					}
					else
					{
						returnValue = false;
					}
				}
			}
		}
		else if( partialShake == 25 )
		{
			if( a && secondY )
			{
				returnValue = true;

				if( magicActive && magicUser == -1 )
				{
					if( randomInt( 5 ) == 1 )
					{
						returnValue = true;
					}
					else
					{
						returnValue = false;
					}
				}
			}
		}

		// A hit sends the ball back with goLeft and sets speeds for side -2. opponentHits counts
		// these hits.
		if( returnValue )
		{
			opponentHits++;

			if( soundOn && soundPlayer != null )
			{
				soundPlayer.playHit();
			}

			opponentPose = 4;

			resetInputFlags();
			leftMove = false;
			rightMove = false;
			goRight = false;
			falling = true;
			rising = false;
			goLeft = true;

			if( pitched && server == -1 )
			{
				pitched = false;
			}

			if( (  hitSide == -2 ) && ( landed ) )
			{
				rightHold = true;
				xStep = playerXStep + ( ( randomInt( 3 ) ) * 100 );
			}
			else
			{
				chooseDrift();
			}

			setSpeeds( -2, 30 );
		}

		return returnValue;
	}

	//Whether the player's paddle hits the ball; 20, 21 and 22 choose the return direction
	boolean checkPlayerHit( int partialShake )
	{
		boolean land = false;
		boolean att = false;

		int shift = 2;
		int spanShift;
		int edgeShift;

		// Codes 86 and 87, the x below 7625 sprites, are narrowed by 2; the others are shifted
		// right by 2.
		if( fieldCodeAt( paddleX, paddleY, 0 ) != 86 && fieldCodeAt( paddleX, paddleY, 0 ) != 87 )
		{
			spanShift = 0;
			edgeShift = shift;
		}
		else
		{
			spanShift = -shift;
			edgeShift = 0;
		}

		int dodgeX = sceneX + ( renderer.computeXPosition( ballX, ballY ) );
		int dodgeY = backdropY + ( renderer.computeYPosition( ( ballY ), ( ballY - ballHeight ) ) );
		int objectW = spanShift + renderer.spriteWidth[fieldCodeAt( paddleX, paddleY, 0 )];
		int objectH = renderer.spriteHeight[fieldCodeAt( paddleX, paddleY, 0 )];
		int objectX = edgeShift + sceneX + ( renderer.computeXPosition( paddleX, paddleY ) );
		int objectY = backdropY + ( renderer.computeYPosition( paddleY, ( paddleY - paddleHeight ) ) ) - renderer.spriteHeight[fieldCodeAt( paddleX, paddleY, 0 )];

		// Unlike checkCollision, these bounds are inclusive.
		if( ( dodgeX + 6 ) >= objectX && dodgeX <= ( objectX + objectW ) ) //X
		{
			land = true;
		}

		if( ( dodgeY + 6 ) >= objectY && dodgeY <= ( objectY + objectH ) ) //Y
		{
			att = true;
		}

		if( land && att )
		{
			if( soundOn && soundPlayer != null )
			{
				soundPlayer.playHit();
			}

			crashed = true;

			playerHits++;

			resetInputFlags();
			goLeft = false;
			rightHold = false;
			leftHold = false;
			rightMove = false;
			goRight = false;
			leftMove = true;
			falling = true;
			rising = false;

			if( pitched && server == -2 )
			{
				pitched = false;
			}

			// setSpeeds runs before rightMove or goRight is set. 20 keeps the straight return.
			setSpeeds( -1, 30 );

			if( partialShake != 20 )
			{
				if( partialShake == 21 )
				{
					xStep = playerXStep + ( ( randomInt( 3 ) ) * 100 );
					rightMove = true;
				}
				else
				{
					xStep = playerXStep + ( ( randomInt( 3 ) ) * 100 );
					goRight = true;
				}
			}

			if( hitSide == -1 && landed )
			{
				xStep = playerXStep + ( ( randomInt( 3 ) ) * 100 );
			}

			return true;
		}
		return false;
	}

	//1 when the ball is on the left half, 2 on the right half
	byte sideCode()
	{
		int edge = 0;

		if( getBallX() <= ( 15250 / 2 ) )
		{
			edge = 1;
		}
		else
		{
			edge = 2;
		}

		return (byte) edge;
	}

	//Decide whether the point is over, award it and set the outcome code
	boolean resolveHit( byte side )
	{
		// A point ends when any seg entry is true. markA counts bounces whose landingSide code
		// equals side, and markB counts bounces with the other code. lastJudge is the other side,
		// and it gets the point unless seg[7] holds.
		boolean result = false;
		boolean seg[] = new boolean[11];

		// This is the net band: height from 0 to 299 and y within gapWidth/2 of 11700. With the
		// defaults that is y 11600..11800.
		boolean land = ( getBallHeight() >= 0 && getBallHeight() < ( 300 ) )
		&& ( getBallY() >= ( ( 27400 / 2 ) - horizonOffset - ( gapWidth / 2 ) ) && getBallY() <= ( ( 27400 / 2 ) - horizonOffset + ( gapWidth / 2 ) ) );

		byte lastJudge;
		byte markA;
		byte markB;

		if( side == -1 )
		{
			lastJudge = -2;

			markA = leftCount;
			markB = rightCount;
		}
		else
		{
			lastJudge = -1;

			markA = rightCount;
			markB = leftCount;
		}

		// resetInputFlags has just zeroed leftCount, so markA is always 0 after this block.
		if( landed && markA == 1 )
		{
			pendingLand = true;
			resetInputFlags();
			markA = leftCount;
			landed = false;
		}

		if( pendingLand && ballHeight == peakHeight )
		{
			setSpeeds( hitSide, 30 );
		}

		// seg[10] must be decided here, before the counters are cleared. It is set only while
		// pendingLand is on and sideCode() matches sideSign (1 left, 2 right).
		if( !( landed ) && markB > 0 && markB == 1 )
		{
			if( pendingLand )
			{
				if( sideSign == sideCode() )
				{
					seg[10] = true;
				}
				else
				{
					pendingLand = false;
				}
			}

			if( !( seg[10] ) )
			{
				crashed = false;
				hitSide = lastJudge;

				lastJudge = side;
				resetInputFlags();
				markA = 0;
				markB = 0;
			}
		}

		seg[0] = land;
		seg[1] = !( landed ) && ( markA > 0 );
		seg[2] = ( landed ) && ( markA == 0 ) && ( landingSide() == lastJudge );

		seg[3] = ( leftMove ) && ( hitSide == -1 ) && ( hitCode() == 100 );
		seg[4] = ( goLeft ) && ( hitSide == -2 ) && ( hitCode() == 100 );
		seg[8] = ( markB == 0 ) && ( landingSide() == lastJudge ) && ( stopped );

		seg[5] = ( leftMove ) && ( hitSide == -2 ) && ( hitCode() == 100 );
		seg[6] = ( goLeft ) && ( hitSide == -1 ) && ( hitCode() == 100 );

		seg[7] = ( hitSide == -2 ) && crashed;

		seg[9] = stopped;

		// seg[7] is checked first in scoring. Every other ending awards the point to lastJudge.
		if( seg[10] || seg[0] || seg[7] || seg[1] || seg[2] || seg[3] || seg[4] || seg[5] || seg[6] || seg[8] || seg[9] )
		{
			result = true;

			if( seg[7] )
			{
				lastHit = -1;
				countHit( (byte) -2 );
			}
			else
			{
				lastHit = hitSide;
				countHit( lastJudge );
			}

			if( soundOn && soundPlayer != null )
			{
				if( lastHit == -1 )
				{
					soundPlayer.playLose();
				}
				else
				{
					soundPlayer.playPoint();
				}
			}
			resetTimer();
		}

		// outcome follows a fixed priority: seg[0], then seg[7], seg[1], seg[3]/[4]/[8],
		// seg[5]/[6]/[9], then seg[2]/[10]. Reordering the branches changes the code reported when
		// several segs hold at once.
		if( seg[0] )
		{
			outcome = 0;

			if( leftMove )
			{
				leftMove = false;
				goLeft = true;
			}
			else if( goLeft )
			{
				goLeft = false;
				leftMove = true;
			}

			// After a net touch the ball reverses along y and keeps two thirds of its brake step.
			// Height, height step and cap all drop to 0.
			setYStep( ( getYStep() * 2 / 3 ) );

			setHeightStep( 0 );

			setBallHeight( 0 );

			peakHeight = 0;
		}
		else if( seg[7] )
		{
			outcome = 5;
		}
		else if( seg[1] )
		{
			outcome = 1;
		}
		else if( seg[3] || seg[4] || seg[8] )
		{
			outcome = 3;
			stopped = true;
		}
		else if( seg[5] || seg[6] || seg[9] )
		{
			outcome = 4;
		}
		else if( seg[2] || seg[10] )
		{
			outcome = 2;
		}

		return result;
	}

	//100 when the ball is out, else 102
	byte hitCode()
	{
		boolean w = false;
		boolean n = false;
		boolean e = false;
		boolean c = false;
		boolean s = false;
		boolean h = false;
		boolean t = false;

		// The ball is out when height is negative anywhere, or when it is at rest outside 0..15250
		// by 0..27400. Any positive height returns 102.
		w = getBallY() < 0;
		n = getBallY() > ( 27400 );

		e = getBallX() < 0;
		c = getBallX() > ( 15250 );

		s = getBallHeight() == 0;
		h = getBallHeight() < 0;
		t = getBallHeight() > 0;

		if( ( s && w ) || ( s && n ) || ( s && e ) || ( s && c ) || ( h ) )
		{
			return 100;
		}
		else
		{
			return 102;
		}
	}

	//Random target y position for a ball returned by the given side
	int pickTargetY( int touch )
	{
		// Returns a y target. The A ranges lie wholly on one side of 11700 (-1: 5100..10700, -2:
		// 12200..20400). The B ranges sit just across the split (11701..11800 and 9600..11699).
		// Every pair keeps low at or below high, which the final formula needs; a landed -2 ball
		// gives 0.
		int posLow = 0;
		int posHigh = 0;

		if( touch == -1 )
		{
			int posLowA = 5100;
			int posHighA = ( 27400 / 2 ) - horizonOffset - 1000;

			int posLowB = ( 27400 / 2 ) - horizonOffset + 1;
			int posHighB = ( 27400 / 2 ) - horizonOffset + ( gapWidth / 2 );

			if( landed )
			{
				posLow = ( 27400 / 2 ) - horizonOffset + 1000;
				posHigh = 22400;
			}
			else if( magicUser == -1 )
			{
				posLow = posLowA;
				posHigh = posHighA;
			}
			else
			{
				// The B range comes up 1 time in 25.
				if( randomInt( 25 ) == 21 )
				{
					posLow = posLowB;
					posHigh = posHighB;
				}
				else
				{
					posLow = posLowA;
					posHigh = posHighA;
				}
			}
		}
		else
		{
			int posLowA = ( 27400 / 2 ) - horizonOffset + 500;
			int posHighA = 20400;

			int posLowB = ( 27400 / 2 ) - horizonOffset - ( gapWidth / 2 ) - 2000;
			int posHighB = ( 27400 / 2 ) - horizonOffset - 1;

			int value = 0;

			if( landed )
			{
				posLow = 0;
				posHigh = 0;
			}
			else if( magicUser == -2 )
			{
				posLow = posLowA;
				posHigh = posHighA;
			}
			else
			{
				value = randomInt( 25 );

				// hitStat holds only 1, 2 and 3, so one case always matches. The B range comes up
				// 4, 3 or 2 times in 25 respectively.
				switch( hitStat[opponentIndex] )
				{
					case 1:
						if( value == 1 || value == 4 || value == 22 || value == 10 )
						{
							posLow = posLowB;
							posHigh = posHighB;
						}
						else
						{
							posLow = posLowA;
							posHigh = posHighA;
						}
						break;

					case 2:
						if( value == 22 || value == 8 || value == 4 )
						{
							posLow = posLowB;
							posHigh = posHighB;
						}
						else
						{
							posLow = posLowA;
							posHigh = posHighA;
						}
						break;

					case 3:
						if( value == 9 || value == 17 )
						{
							posLow = posLowB;
							posHigh = posHighB;
						}
						else
						{
							posLow = posLowA;
							posHigh = posHighA;
						}
						break;
				}
			}
		}

		return randomInt( Math.abs( posLow - posHigh ) + 1 ) + posLow;
	}

	//Set the target ranges used for a return from the given side
	void setTargets( int touch, int newY )
	{
		// For touch -2, targets run from newY+3000 to 27400 with peak 4000..10000. For touch -1
		// they run from spawnTop (-10434) to newY-1000, and for opponentIndex 3 to 5 the peak range
		// depends on the ball's half.
		if( touch == -2 )
		{
			targetMinPos = ( newY ) + 3000;
			targetSpan = ( 27400 );
			minTarget = 4000;
			targetMax = 10000;
		}
		else if( touch == -1 )
		{
			targetMinPos = spawnTop;
			targetSpan = ( newY ) - 1000;

			if( opponentIndex != 0 && opponentIndex != 1 && opponentIndex != 2 )
			{
				if( getBallX() <= ( 15250 / 2 ) )
				{
					minTarget = 11000;
					targetMax = 24000;
				}
				else
				{
					minTarget = 2000;
					targetMax = 16000;
				}
			}
			else
			{
				minTarget = 8000;
				targetMax = 23300;
			}
		}
	}

	//Set the ball speeds after a hit (30), a bounce (31) or otherwise
	void setSpeeds( int touch, int mode )
	{
		// slow is the y step per frame for the new flight. powerStat is at least 1, so playerYStep
		// and opponentYStep are at least 950 and slow at least 475. None of the divisions below
		// sees zero.
		int slow = 0;
		int spawnY;

		if( touch == -2 )
		{
			if( wallHit && magicUser == -1 )
			{
				slow = opponentYStep / 2;
			}
			else if( topHit && magicUser == -2 )
			{
				slow = opponentYStep + 1200;
			}
			else
			{
				slow = opponentYStep;
			}

			yStep = slow;

			spawnY = pickTargetY( -2 );
			setTargets( -2, spawnY );
		}
		else
		{
			if( wallHit && magicUser == -2 )
			{
				slow = playerYStep / 2;
			}
			else if( topHit && magicUser == -1 )
			{
			   slow = playerYStep + 1200;
			}
			else
			{
				slow = playerYStep;
			}

			yStep = slow;

			spawnY = pickTargetY( -1 );
			setTargets( -1, spawnY );
		}

		if( !speedSet )
		{
			// slideSpeed is the x step that brings the ball to x 7625 in the frames it needs to
			// reach y 13700. It is computed once per serve, while speedSet is false. Example: y
			// 22400 with yStep 1330 gives 6 frames; x 6025 then gives 1600/6 = 266.
			int newSpeed = Math.abs( ( ballY - ( 27400 / 2 ) ) / yStep );

			if( newSpeed < 1 )
			{
				newSpeed = 1;
			}

			slideSpeed = Math.abs( ballX - ( 15250 / 2 ) ) / newSpeed;
			speedSet = !speedSet;
		}

		int bounceY = 0;
		int bouncePeak = 0;

		if( mode == 30 )
		{
			// Hit (30): the frames needed to reach spawnY, at least 4, divide the current height.
			// Example: y 22400 to 8000 with slow 1330 gives 14400/1330 + 1 = 11 frames, and height
			// 12000 gives heightStep 1090.
			int ac = Math.abs( ( ballY - spawnY ) / slow ) + 1;

			if( ac < 4 )
			{
				ac = 4;
			}

			heightStep = Math.abs( ballHeight / ( ac ) );
		}
		else if( mode == 31 )
		{
			// Bounce (31): bounceY is a random y between targetMinPos and targetSpan, and bouncePeak
			// a random peak in minTarget..targetMax. The cap adds 1500..6000 when leftMove is set
			// and 500..2000 otherwise.
			bounceY = randomInt( Math.abs( targetMinPos - targetSpan ) + 1 ) + targetMinPos;

			bouncePeak = randomInt( targetMax - minTarget + 1 ) + minTarget;

			int distance = Math.abs( ( Math.abs( bounceY - ballY ) ) / slow ) + 1;

			if( distance < 4 )
			{
				distance = 4;
			}

			heightStep = Math.abs( ( bouncePeak / ( distance ) ) ) + 1;

			if( leftMove )
			{
				peakHeight = ( heightStep * ( distance ) ) + ( 1500 * ( randomInt( 4 ) + 1 ) );
			}
			else
			{
				peakHeight = ( heightStep * ( distance ) ) + ( 500 * ( randomInt( 4 ) + 1 ) );
			}
		}
		else
		{
			// Any other mode (32 from handleLanding): a landed ball halves brake and decel and
			// caps at twice decel. Otherwise decel keeps two thirds and the cap is eight times it,
			// e.g. decel 900 becomes 600 with cap 4800.
			if( landed )
			{
			   setYStep( getYStep() / 2 );
			   setHeightStep( getHeightStep() / 2 );
			   peakHeight = getHeightStep() * 2;
			}
			else
			{
				setHeightStep( ( getHeightStep() / 3 ) * 2 );
				peakHeight = getHeightStep() * 8;
			}
		}
	}

	//Award a point to the given side
	void countHit( byte side )
	{
		// Any side other than -1 scores for the right.
		if( side == -1 )
		{
			leftScore++;
		}
		else
		{
			rightScore++;
		}
	}

	//Respond when a key event is detected
	public synchronized void keyPressed( int keyCode )
	{
		// -6, -5 and -7 are the FullCanvas soft keys and -1..-4 the arrows. 48..57 are the digits,
		// 42 is '*' and 35 is '#'.
		switch( stateMachine.getFlag() )
		{
			case 2:
				switch( keyCode )
				{
					case -7:
						exitGame();
						break;

					case -6:
					case 53:

						// With no save the entries shift up by one, so cursor 0 starts a new game.
						int storedOptionOffset;

						if( hasSave )
						{
							storedOptionOffset = 0;

							if( menuCursor == 0 )
							{
								//Restore the saved match
								for( int i = 0; i < 3; i++ )
								{
									roundLeftScores[i] = savedRoundLeftScores[i];
									roundRightScores[i] = savedRoundRightScores[i];
								}

								roundIndex = savedRoundIndex;
								opponentIndex = savedOpponentIndex;
								playerIndex = savedPlayerIndex;
								server = savedServer;
								opponentSprite = savedOpponentSprite;
								rightWins = savedRightWins;
								leftWins = savedLeftWins;
								leftScore = savedLeftScore;
								rightScore = savedRightScore;
								playerHits = savedPlayerHits;
								opponentHits = savedOpponentHits;
								justArrived = true;

								prepareRound();

								soundPlayer.stopSound();
								stateMachine.setFlag( (byte) 7 );
							}
						}
						else
						{
							storedOptionOffset = -1;
						}

						if( menuCursor == 1 + storedOptionOffset )
						{
							stateMachine.setFlag( (byte) 5 );
							soundPlayer.stopSound();
						}

						if( menuCursor == 2 + storedOptionOffset )
						{
							returnMenu = 2;
							stateMachine.setFlag( (byte) 4 );
						}

						if( menuCursor == 3 + storedOptionOffset )
						{
							lastState = stateMachine.getFlag();
							stateMachine.setFlag( (byte) 14 );
						}

						if( menuCursor == 4 + storedOptionOffset )
						{
							stateMachine.setFlag( (byte) 13 );
							confirmIndex = 0;
						}

						if( menuCursor == 5 + storedOptionOffset )
						{
							//Shutdown and exit app
							exitGame();
						}
						break;

					case -4:
					case 54:
					case -2:
					case 56:
						menuCursor++;
						if( menuCursor > ( menuCount - 1 ) )
						{
							menuCursor = 0;
						}
						break;

					case -3:
					case 52:
					case -1:
					case 50:
						menuCursor--;
						if( menuCursor < 0 )
						{
							menuCursor = menuCount - 1;
						}
						break;
				}
				break;

			case 4:
				switch( keyCode )
				{
					case -6:
					case 53:

						if( optionCursor == 1 )
						{
							if( soundOn )
							{
								soundOn = false;
								soundPlayer.stopSound();
							}
							else
							{
								soundOn = true;
								// The intro restarts only when options were opened from the main
								// menu.
								if( returnMenu == 2 )
								{
									soundPlayer.playIntro();
								}
							}
						}

						if( optionCursor == 2 )
						{
							if( vibrateOn )
							{
								vibrateOn = false;
							}
							else
							{
								vibrateOn = true;
							}
						}
						break;

					case -2:
					case 56:
						optionCursor++;
						// optionCursor wraps within 1..menuCount-1; row 0 has no setting.
						if( optionCursor > ( menuCount - 1 ) )
						{
							optionCursor = 1;
						}
						break;

					case -1:
					case 50:
						optionCursor--;
						if( optionCursor < 1 )
						{
							optionCursor = menuCount - 1;
						}
						break;

					case -7:
						resume();
						stateMachine.setFlag( returnMenu );
						break;
				}

				// The loop is paused here, so the flags and the repaint have to be refreshed from
				// the key handler.
				if( !running )
				{
					for( int i = 0; i < menuCount; i++ )
					{
						if( i == 1 )
						{
							if( soundOn )
							{
								menuFlags[i] = 0;
							}
							else
							{
								menuFlags[i] = 1;
							}
						}

						if( i == 2 )
						{
							if( vibrateOn )
							{
								menuFlags[i] = 0;
							}
							else
							{
								menuFlags[i] = 1;
							}
						}
					}

					repaint();
				}
				break;

			case 5:
				if( menuReady )
				{
					switch( keyCode )
					{
						case -7:
							setPhase( stateMachine.getFlag() );
							break;

						case -6:
						case -5:
						case 53:
							pendingAction = 1;
							menuReady = false;
							playerIndex = playerCursor;
							resetTimer();
							break;

						case -3:
						case 52:
							// Six choices in two rows of three. Left and right wrap over 0..5,
							// while up and down switch rows, e.g. 4 goes to 1.
							if( playerCursor == 0 )
							{
								playerCursor = 5;
							}
							else
							{
								playerCursor--;
							}
							break;

						case -4:
						case 54:
							if( playerCursor == 5 )
							{
								playerCursor = 0;
							}
							else
							{
								playerCursor++;
							}
							break;

						case -1:
						case 50:
							if( playerCursor > 2 )
							{
								playerCursor -= 3;
							}
							else
							{
								playerCursor += 3;
							}
							break;

						case -2:
						case 56:
							if( playerCursor > 2 )
							{
								playerCursor -= 3;
							}
							else
							{
								playerCursor += 3;
							}
							break;
					}
				}

				break;

			case 6:
				switch( keyCode )
				{
					case -7:
						lastState = stateMachine.getFlag();
						stateMachine.setFlag( (byte) 14 );
						break;

					case -6:
						restartGame();
						break;
				}
				break;

			case 7:
				switch( keyCode )
				{
					case -7:
						if( attackPrompt )
						{
							soundPlayer.stopSound();
							attackPrompt = false;
							setMode( 2 );
						}
						else
						{
							// Open the pause menu; resume game comes back to play.
							setPhase( stateMachine.getFlag() );
						}
						break;

					case -6:
						if( attackPrompt )
						{
							attackPrompt = false;
							playerHits = 0;
							attackReady = false;
							magicActive = true;
							setMode( 1 );
						}
						else
						{
							restartGame();
						}
						break;

					case -3:
					case 52:
						if( !attackPrompt )
						{
							keyDirection = 10;
						}
						break;

					case -4:
					case 54:
						if( !attackPrompt )
						{
							keyDirection = 11;
						}
						break;

					case -1:
					case 50:
						if( !attackPrompt )
						{
							keyDirection = 12;
						}
						break;

					case -2:
					case 56:
						if( !attackPrompt )
						{
							keyDirection = 13;
						}
						break;

					// In mode 2 the hit keys arm the serve. In play they test a hit: 20 returns
					// straight, 21 sets rightMove and 22 sets goRight.
					case 48:
						if( gameMode == 2 )
						{
							//Start the serve
							retryFlag = true;
						}
						else
						{
							if( !attackPrompt )
							{
								checkPlayerHit( 20 );
								rewardFlag = true;
							}
						}
						break;

					case 42:
						if( gameMode == 2 )
						{
							//Start the serve
							retryFlag = true;
						}
						else
						{
							if( !attackPrompt )
							{
								checkPlayerHit( 21 );
								rewardFlag = true;
							}
						}
						break;

					case 35:
						if( gameMode == 2 )
						{
							//Start the serve
							retryFlag = true;
						}
						else
						{
							if( !attackPrompt )
							{
								checkPlayerHit( 22 );
								rewardFlag = true;
							}
						}
						break;
				}
				break;

			case 8:
				switch( keyCode )
				{
					case -7:
						restartGame();
						break;

					case -6:
						restartGame();
						break;
				}
				break;

			case 11:
				switch( keyCode )
				{
					case -1:
					case 50:
						menuIndex--;
						if( menuIndex < 0 )
						{
							menuIndex = menuCount - 1;
						}
						break;

					case -2:
					case 56:
						menuIndex++;
						if( menuIndex > ( menuCount - 1 ) )
						{
							menuIndex = 0;
						}
						break;

					case -6:
					case 53:
						if( menuIndex == 0 )
						{
							menuDirty = false;
							stateMachine.setFlag( lastMenu );
							resume();
						}

						if( menuIndex == 1 )
						{
							returnMenu = lastMenu;
							menuCount = 3;

							for( int i = 0; i < menuCount; i++ )
							{
								if( i == 1 )
								{
									if( soundOn )
									{
										menuFlags[i] = 0;
									}
									else
									{
										menuFlags[i] = 1;
									}
								}

								if( i == 2 )
								{
									if( vibrateOn )
									{
										menuFlags[i] = 0;
									}
									else
									{
										menuFlags[i] = 1;
									}
								}
							}

							stateMachine.setFlag( (byte) 4 );
						}

						if( menuIndex == 2 )
						{
							restartGame();
						}
						break;
				}

				repaint();
				menuDirty = true;
				break;

			case 13:
				switch( keyCode )
				{
					case -1:
					case 50:
						confirmIndex = 0;
						break;

					case -2:
					case 56:
						confirmIndex = 1;
						break;

					case -7:
						stateMachine.setFlag( (byte) 2 );
						resume();
						break;
				}

				repaint();
				break;

			case 14:
				switch( keyCode )
				{
					case -1:
					case 50:
						if( instructionPage > 0 )
						{
							instructionPage--;
							for( int i = 0; i < instructionPages; i++ )
							{
								pageMarked[i] = false;
							}

							pageMarked[instructionPage] = true;
						}
						break;

					case -2:
					case 56:
						if( instructionPage < ( instructionPages - 1 ) )
						{
							instructionPage++;

							for( int i = 0; i < instructionPages; i++ )
							{
								pageMarked[i] = false;
							}

							pageMarked[instructionPage] = true;
						}
						break;

					case -7:
						stateMachine.setFlag( lastState );
						resume();
						break;
				}

				repaint();
				menuDirty = true;
				break;
		}
	}

	//Stop paddle movement when a key is released
	public synchronized void keyReleased( int keyCode )
	{
		switch( stateMachine.getFlag() )
		{
			// Any key release stops the paddle.
			case 6:
				keyDirection = -1;
				break;

			case 7:
				keyDirection = -1;
				break;
		}
	}

	protected void hideNotify()
	{
		// Same as the soft key: the pause menu opens.
		switch( stateMachine.getFlag() )
		{
			case 10:
				setPhase( stateMachine.getFlag() );
				break;

			case 7:
				setPhase( stateMachine.getFlag() );
				break;
		}
	}
}
