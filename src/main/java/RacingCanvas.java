/*
 * Runs the whole game from one full-screen canvas: the constructor starts a thread whose run()
 * loop repaints and calls updateState() once per frame, and updateState() dispatches on the byte
 * state held by ScreenManager. Key events come in through keyPressed/keyReleased, which either
 * move the state machine directly or set flags and cursors (steerDirection, abortRequested,
 * startRequested, levelReady) that the next frame consumes. The race state chains updateSteering,
 * updateTrackControl and updateRoundPhase over shared position, velocity and step fields, with
 * checkRivalHit, checkObstacleHit, resolveEvent and setStepsAndTimer deciding contacts, points and
 * the next arc. Settings, the best score and an unfinished match are kept as one slash-separated
 * string in a record store, written by serializeState and parsed back by loadState in the same
 * field order.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class RacingCanvas extends FullCanvas implements Runnable
{
    //帧间隔（毫秒）：[0] 用于菜单等状态，[1] 用于游戏进行中的状态
    private static int[] frameDelays = new int[] { 120, 120 };

    //当前使用的帧间隔
    private static int frameDelay = frameDelays[0];

    /**
     * Created once by startThread; being non-null is what keeps a second loop thread from being
     * started.
     */
    private Thread gameThread = null;

    /**
     * Cleared by pause() and set by resume(); while false the loop thread keeps sleeping each
     * frame but neither repaints nor updates, so screens that pause themselves rely on keyPressed
     * to repaint and to resume.
     */
    public boolean running;

    private GameMidlet midlet;

    private GameRenderer renderer;

    private ScreenManager stateMachine;

    private SaveStore saveStore;

    public SoundPlayer soundPlayer;

    Random random = new Random();

    /**
     * Holds the record read at start-up, or the one written on first launch; later saves serialize
     * the fields afresh and don't touch this string.
     */
    private static String saveData;

    /**
     * Index 1 mirrors soundOn and index 2 mirrors musicOn, with 0 meaning on and 1 off; index 0 is
     * never set by this class.
     */
    public int[] menuToggles = new int[3];

    public boolean soundOn;

    public boolean musicOn;

    /**
     * Highest score reached in the hazard mode (states 9 and 10); it is compared with score there
     * and persisted through serializeState.
     */
    public byte bestScore;

    /**
     * The saved* fields are a snapshot of an unfinished match: state 7 fills them at the end of
     * each point or round, serializeState writes them in a fixed order, and the continue entry of
     * the main menu copies them back into the live fields.
     */
    private byte savedLosses;

    private byte savedWins;

    private byte savedRound;

    private byte savedDifficulty;

    private byte savedTrack;

    private byte savedCarType;

    private byte[] savedTimes = new byte[3];

    private byte[] savedDistances = new byte[3];

    /**
     * True while a saved match can be resumed. It makes the main menu 7 entries instead of 6 and
     * shifts every other entry index by one in keyPressed; it is cleared once a match is decided.
     */
    public boolean roundCompleted = false;

    private byte savedPrize;

    private byte savedStartPos;

    private byte savedPosition;

    private byte savedCount;

    private byte savedLaps;

    /**
     * True while the player is still choosing in state 5; confirming clears it, after which state
     * 5 draws the opponent and counts down to state 6.
     */
    public boolean trackSelectMode;

    /**
     * The player's choice, 0..5, copied from trackCursor; it indexes speedTable, accelTable and
     * laneTable for the player's own stats.
     */
    public int trackIndex;

    /**
     * Drawn at random in state 5 so that it differs from trackIndex; it indexes the rival hit-box
     * tables, opponentStartX and opponentSpeeds.
     */
    public int opponentIndex;

    /**
     * A once-only handshake: set to 1 on confirm so state 5 draws an opponent a single time and
     * sets it back to 0, then state 6 draws the starting side while it is 0 and sets it to 1
     * again.
     */
    public int selectionPending;

    public static final byte[] indexSeq = {0, 1, 2, 3, 4, 5};

    /**
     * Speed factor 1..3 per choice; initPlayerLayout turns it into acceleration, max speed and top
     * speed for both cars. For factor 3, playerMaxSpeed is (3*200+800)*95/100 = 1330.
     */
    public static final byte[] speedTable = {3, 2, 1, 2, 3, 1};

    /**
     * Read by updateBoost (boost per level is value*2) and by pickSpawnX, where 1, 2 or 3 lets 4,
     * 3 or 2 of the 25 possible rolls pick the near band.
     */
    public static final byte[] laneTable = {1, 3, 3, 2, 1, 2};

    /**
     * Per-frame steering step in the race is value*200+400, so values 1..3 give 600..1000 track
     * units; updateTrackControl uses the same formula for the rival's step.
     */
    public static final byte[] accelTable = {2, 1, 3, 1, 2, 2};

    /**
     * Maps behaviorIndex to the effect updateRoundPhase runs each frame while rivalAiActive: 0
     * wobbleLeft, 1 skidAction, 2 setDropping, 3 jumpAction, 4 bumpAction, 5 wobbleRoad.
     */
    public static final byte[] behaviorTable = {0, 1, 2, 3, 4, 5};

    /**
     * First rival hit box in screen pixels, indexed by opponentIndex; checkRivalHit tests action
     * 24 against it, placed at the rival's projection shifted down by carYOffsets.
     */
    private byte[] carWidths = {13, 13, 12, 10, 10, 10};

    private byte[] carHeights = {13, 12, 12, 14, 14, 14};

    private byte[] carYOffsets = {21, 21, 21, 8, 9, 9};

    /**
     * Second rival hit box, used for action 25 and offset from the projection by
     * rivalXOffsets/rivalYOffsets; updateTrackControl multiplies these by 206 to compare them with
     * track coordinates.
     */
    private byte[] rivalWidths = {13, 13, 12, 12, 13, 13};

    private byte[] rivalHeights = {13, 13, 13, 14, 14, 14};

    private byte[] rivalXOffsets = {25, 25, 25, 25, 25, 25};

    private byte[] rivalYOffsets = {24, 24, 24, 24, 24, 24};

    private int[] opponentStartX = {2500, 2500, 2500, 1300, 1300, 1300};

    /**
     * Starting velocity for rounds that begin on side -2.
     */
    private int[] opponentSpeeds = {5000, 5000, 5000, 5000, 5000, 5000};

    public static final byte[] tileCodesWide = {8, 8, 8, 8, 8, 8, 8, 8, 6, 8, 8, 8, 9, 8, 8, 8, 8, 8, 8, 8, 8, 8, 10, 8, 8, 8, 8, 5, 8, 8, 8, 8, 8, 8, 8, 8, 4, 4, 4, 4};

    public static final byte[] tileCodesNarrow = {6, 6, 6, 6, 6, 6, 6, 6, 5, 6, 6, 6, 7, 6, 6, 6, 6, 6, 6, 5, 6, 6, 7, 6, 6, 6, 6, 4, 6, 6, 6, 6, 6, 6, 6, 6, 4, 4, 3};

    public static final byte[] tileCodesShort = {7, 3, 7, 7, 7, 7, 7, 7, 7, 7};

    /**
     * General frame counter for the current state or phase; most users count it to a threshold and
     * call resetStateTicks before moving on, so entering with a stale value shortens the wait.
     */
    public int stateTicks = 0;

    public int wheelTick = 0;

    /**
     * Entry count of the list currently shown; every cursor wraps against it, so each list state
     * sets it before keys are handled.
     */
    public int menuItemCount = 0;

    public int trackCursor = 0;

    /**
     * Starts at 1 and wraps within 1..menuItemCount-1, so entry 0 of the options list can never be
     * selected.
     */
    public int optionsCursor = 1;

    public int confirmCursor = 0;

    public int menuCursor;

    /**
     * Set from opponentIndex in steps of 6, 50 for index 0 up to 80 for index 5, and saved as
     * savedPrize.
     */
    public int startSpeed;

    /**
     * Set to -20 on resets and raised by 4 per frame in state 6 while it is at most 16, so from
     * -20 it reaches 20 after ten frames; phase 1 pins it at 8.
     */
    public byte engineLevel = 0;

    public int centerX;

    public int cameraBaseX;

    public int baseX;

    public int cameraX;

    /**
     * The *Home values are rest offsets set by initPlayerLayout; the shake effects push
     * scrollA/scrollB away by 2 and copy these back to undo it.
     */
    public int scrollAYHome;

    public int scrollAXHome;

    public int scrollAY;

    public int scrollAX;

    public int scrollBYHome;

    public int scrollBXHome;

    public int scrollBY;

    public int scrollBX;

    public int groundOffsetY;

    public int groundLimit;

    public int groundBaseY;

    public int groundY;

    public int playerStartX;

    public int roadLength;

    public int rivalStartZ;

    /**
     * Controllable position in track units: steering keeps x within 0..13250 and y between 15700
     * and 27400+playerYSpan+1000.
     */
    public int playerX;

    public int playerY;

    public int playerYSpan;

    private int laneMinX;

    private int laneMaxX;

    private int playerAccel;

    private int playerMaxSpeed;

    private int playerTopSpeed;

    private int rivalAccel;

    private int rivalMaxSpeed;

    private int rivalTopSpeed;

    public int lateralStep;

    public int forwardStep;

    public int accelRate;

    /**
     * Position of the moving object that the physics phases advance; y = 13700 is the line the
     * code treats as dividing the two sides and x = 7625 splits each side into halves 1 and 2.
     */
    public int playerDrawX;

    public int playerDrawY;

    /**
     * Third coordinate of the moving object: it climbs by accelRate until it reaches velocityCap,
     * then falls by accelRate to 0, and projectY is fed playerDrawY - velocity.
     */
    public int velocity;

    /**
     * Two-frame history: [0] holds the latest saved position and [1] the one before; saveHistory
     * shifts them and the reset code fills both with the same value.
     */
    public int[] prevDrawX = new int[2];

    public int[] prevDrawY = new int[2];

    public int[] prevVelocity = new int[2];

    public int velocityCap;

    /**
     * 10 left, 11 right, 12 up, 13 down, set by keyPressed and reset to -1 by keyReleased;
     * updateSteering applies it once per frame while held.
     */
    public int steerDirection;

    /**
     * Sub-state read by updateRoundPhase: 1..3 in the race (start delay, waiting for launch, in
     * motion) and 4..5 in the hazard mode (aiming, in motion).
     */
    public int phase;

    public boolean accelerating;

    public boolean atMaxVelocity;

    public boolean turnUp;

    public boolean crashed;

    public boolean moveLeft;

    public boolean moveRight;

    public boolean turnDown;

    public boolean stepRight;

    public boolean stepLeft;

    /**
     * updateBoost sets currentSpeedCap to boostLevel times the per-level boost, limited by
     * baseSpeedCap (47 after resetSpeedCap).
     */
    public int currentSpeedCap;

    public int baseSpeedCap;

    public int rivalX;

    public int rivalY;

    /**
     * 40 keeps the rival idle and 41 makes updateTrackControl follow the moving object; resetRival
     * sets 40 and phase 2 switches to 41.
     */
    public int trackState;

    /**
     * Values 0..5 chosen by updateTrackControl and checkRivalHit each frame; this class only
     * writes it.
     */
    public int rivalState = 0;

    public int rivalSteerTicks;

    private boolean rivalSteering;

    /**
     * Clamps for the rival in pivot mode: x not below -4500 on the left, and not above 15250 +
     * maxRivalSteer = 13250 on the right.
     */
    private int minRivalSteer = -4500;

    private int maxRivalSteer = -2000;

    private int finishTicks;

    /**
     * Stops counted by checkFinish since the last resetCollisionCounters: A counts stops on side
     * -1 (y above 11700) and B on side -2; resolveEvent decides points from them.
     */
    private byte laneCountA;

    private byte laneCountB;

    int spawnBaseX;

    int spawnMaxX;

    int spawnMinY;

    int spawnMaxY;

    /**
     * Lower limit for playerDrawY while turnUp (the check uses it minus 1000, i.e. -11434), and
     * the start of the side -1 spawn range.
     */
    int playerTopLimit = -10434;

    private byte sideOfRoad;

    /**
     * -1 or -2, choosing which of the two setups startRoundPositions uses for the next point.
     */
    public int playerSide;

    public byte rivalSide;

    /**
     * Entries 1..3 give the starting side of each round; the two patterns alternate -1/-2/-1 or
     * -2/-1/-2 and entry 0 is unused.
     */
    private byte[] roundPattern = new byte[4];

    public byte currentRound;

    public byte crashSide;

    public byte endSide;

    public byte endTrack;

    /**
     * Points in the current round; bumpCounter raises A for side -1 and B otherwise.
     */
    public byte roundScoreA;

    public byte roundScoreB;

    /**
     * Rounds won; after a finished round winCountA grows when roundScoreB is the higher score and
     * winCountB otherwise, and either reaching 2 ends the match.
     */
    public byte winCountA;

    public byte winCountB;

    /**
     * Final scores of rounds 1..3, stored three frames after the deciding point and copied into
     * savedTimes/savedDistances.
     */
    public byte[] roundPlaceA = {0, 0, 0};

    public byte[] roundPlaceB = {0, 0, 0};

    public int randomTrack;

    public boolean rivalHit;

    public boolean roundFinished;

    public byte eventCode;

    boolean rivalCollided = false;

    private boolean playerLeading;

    private boolean abortRequested = false;

    private boolean collisionRecorded = false;

    private byte collisionSide = 0;

    /**
     * Offset from the centre line used by most thresholds: 13700 - 2000 = 11700 splits the sides
     * in getLaneSide and 13700 + 2000 = 15700 is the nearest the player may steer.
     */
    private int horizonMargin = 2000;

    /**
     * Width of the band around y 11700 that resolveEvent treats as the dead zone: 11600..11800.
     */
    int roadBandWidth = 200;

    int phaseTicks;

    int bonusTicks;

    int nextSide;

    int behaviorIndex;

    boolean bonusReady;

    boolean bonusUnlocked;

    public byte boostLevel;

    public byte boostCount;

    public int stepCounter;

    public boolean wobbling;

    public boolean dropping;

    public boolean rivalShake;

    public boolean shaking;

    public boolean skidding;

    public boolean spinning;

    public boolean rivalAiActive;

    public boolean menuPending;

    public boolean countdownActive;

    public boolean restartPending;

    public int shakeX;

    public int shakeY;

    /**
     * wobbleLeft cycles each level through 98, 99, 100; starting them staggered keeps the three
     * out of step.
     */
    public int[] shakeLevels = {98, 99, 100};

    public int[] shakeDir = {0, 0, 0};

    public byte bobOffset = 0;

    public byte bobOffsetB = 0;

    /**
     * Three areas that jumpAction drops one after another; each is created once in the constructor
     * and reused.
     */
    public RacketArea[] rivals = new RacketArea[3];

    private byte[] rivalCollisions = {0, 0, 0};

    /**
     * Six targets for the hazard mode; a slot is set to null once its hit has played out, and all
     * six are rebuilt when every slot is empty.
     */
    public TargetArea[] hazards = new TargetArea[6];

    /**
     * Per-target countdown: 0 untouched, 1 only during the frame of the hit, then rising each
     * frame until the slot is cleared above 8.
     */
    public int[] hazardStates = {0, 0, 0, 0, 0, 0};

    private boolean startRequested;

    public boolean gameOver;

    public byte score;

    public int spawnTimer;

    public int resultTimer;

    public int levelTicks;

    /**
     * Time per level in ticks of nine frames, since spawnTimer wraps after passing 8; 30 ticks at
     * the 120 ms frame delay last at least 30*9*120 = 32400 ms.
     */
    public byte[] levelTimes = {30, 40, 30};

    /**
     * After the last level's timer expires level becomes maxLevel+1, which is what ends the hazard
     * mode.
     */
    private static byte maxLevel = 3;

    public byte level;

    private boolean levelReady = false;

    /**
     * State to resume when the pause menu (state 11) picks its first entry.
     */
    public byte returnState = 0;

    public byte menuReturn = 0;

    private byte savedState = 0;

    public boolean menuDirty = false;

    public byte optionIndex;

    /**
     * pageCount is derived from optionCount in its initializer, so optionCount must stay declared
     * above it: 57/7+1 = 9 pages, and pageSelected is sized from that.
     */
    public byte optionCount = 57;

    public int pageCount = optionCount / 7 + 1;

    public boolean[] pageSelected = new boolean[pageCount];

    public int screenWidth;

    public int screenHeight;

    /**
     * Lateral step per frame that brings the object to x 7625 in the same number of frames it
     * needs to reach y 13700; see startRoundPositions for a worked value.
     */
    public int followStep;

    /**
     * While true, phase 3 moves the object sideways by followStep instead of lateralStep; phase 2
     * sets it and hits clear it for the matching side.
     */
    public boolean rivalBlock;

    /**
     * Makes setStepsAndTimer compute followStep only once per point; phase 2 clears it again.
     */
    public boolean distanceSet;

    public boolean actionPending;

    public boolean rivalFlag;

    /**
     * Set to 1 at the first in-bounds stop of the current arc and cleared by phases 2 and 4.
     */
    public byte landingMark;

    /**
     * Builds the collaborators, reads the screen size, sets defaults, starts the loop thread, then
     * creates or loads the save record. The thread is running before saveStore exists, which works
     * because state 0 only waits for the renderer and never touches the store.
     */
    RacingCanvas(GameMidlet midlet)
    {
        this.midlet = midlet;
        //构造函数，完成canvas中其他内容的初始化
        
        renderer = new GameRenderer(this);
        //初始化renderer
        
        stateMachine = new ScreenManager();
        soundPlayer = new SoundPlayer();
        for (int i = 0; i < 3; i++) {
            rivals[i] = new RacketArea(this);
        }
        // State 0 must be set before the thread starts so the first frames run the loading
        // countdown.
        stateMachine.setState((byte)0);
        screenWidth = getWidth();
        screenHeight = getHeight();
        soundOn = true;
        musicOn = true;
        bestScore = 0;
        savedLosses = 0;
        savedWins = 0;
        savedRound = 0;
        savedDifficulty = 0;
        savedTrack = 0;
        savedCarType = 0;
        roundCompleted = false;
        savedPrize = 0;
        savedStartPos = 0;
        savedPosition = 0;
        savedCount = 0;
        savedLaps = 0;
        for (int i = 0; i < 3; i++) {
            savedTimes[i] = 0;
            savedDistances[i] = 0;
        }
        // The loop starts here, so the fields assigned below may first be seen by a frame already
        // in progress.
        startThread();
        //开始线程
        
        resetMenu();
        //初始化菜单

        saveStore = new SaveStore("PPX");
        //初始化存储，"PPX"是记录存储的名称
        
        if (saveStore.getRecordCount() == 0) {
            //如果目前存的记录数量是0，说明是第一次开始游戏
            
            saveData = serializeState();
            //把初始化信息转化成字符串
            
            saveStore.addRecord(saveData);
            //把字符串存入储存地址中
            
        }
        else {
            //不是第一次游戏，读取储存的字符串，加载以前的游戏数据
            
            saveData = saveStore.readRecord();
            // A malformed or short record keeps whatever was parsed before the first failing
            // field; the rest keep the defaults set above.
            loadState(saveData);
        }
        rivalBlock = false;
        distanceSet = false;
        actionPending = false;
        rivalFlag = false;
        landingMark = 0;
    }

    /**
     * Synchronized so that two callers cannot both see a null thread and start two loops.
     */
    public synchronized void startThread()
    {
        if (gameThread == null)
        {
            gameThread = new Thread(this);
            running = true;
            gameThread.start();
        }
    }

    /**
     * Only clears the flag; the thread keeps looping and sleeping, so resume() restarts updates
     * without creating a thread.
     */
    public synchronized void pause()
    {
        running = false;
    }

    public void resume()
    {
        running = true;
    }

    /**
     * Writes the current settings and match snapshot before closing the store, then hands control
     * back to the MIDlet.
     */
    public void exitGame()
    {
        if (saveStore != null)
        {
            saveStore.writeRecord(serializeState());
            saveStore.close();
        }
        midlet.exitApp();
    }

    /**
     * Joins 21 values with '/' in the order loadState reads them: two flags, bestScore, the saved
     * match bytes and roundCompleted. Booleans become "true"/"false" and bytes become decimal
     * text; the trailing '/' terminates the last field, because loadState only stores a field when
     * it meets a separator.
     */
    private String serializeState()
    {
        String text = "";
        String line = new StringBuffer().append(soundOn).append("/").append(musicOn).append("/").append(bestScore).append("/").append(savedLosses).append("/").append(savedWins).append("/").append(savedRound).append("/").append(savedDifficulty).append("/").append(savedTrack).append("/").append(savedCarType).append("/").append(savedTimes[0]).append("/").append(savedTimes[1]).append("/").append(savedTimes[2]).append("/").append(savedDistances[0]).append("/").append(savedDistances[1]).append("/").append(savedDistances[2]).append("/").append(roundCompleted).append("/").append(savedPrize).append("/").append(savedStartPos).append("/").append(savedPosition).append("/").append(savedCount).append("/").append(savedLaps).append("/").append("").toString();
        // 用 '*' 补足到 100 个字符
        for (int length = line.length(); length < 100; length++)
        {
            // Strings longer than 100 characters are left as they are; shorter ones get one '*'
            // per loop pass, and because no '/' follows, loadState never stores the padding.
            line = new StringBuffer().append(line).append("*").toString();
        }
        return line;
    }

    /**
     * Splits the record on '/' into at most 50 slots, then parses slots 0..20 by position.
     * Anything except the exact text "true" reads as false, and a missing slot (null) or a
     * non-numeric byte throws and is swallowed, so fields assigned before the failure keep their
     * new values.
     */
    private void loadState(String saved)
    {
        int fieldIndex = 0;
        int length = saved.length();
        String current = "";
        String[] parts = new String[50];
        // Characters after the last '/' stay in current and are dropped when the loop ends.
        for (int idx = 0; idx < length; idx++)
        {
            if (saved.charAt(idx) != '/')
            {
                current = new StringBuffer().append(current).append(saved.charAt(idx)).toString();
            }
            else
            {
                parts[fieldIndex] = current;
                current = "";
                fieldIndex++;
            }
        }
        try
        {
            if (parts[0].equals("true"))
            {
                soundOn = true;
            }
            else
            {
                soundOn = false;
            }
            if (parts[1].equals("true"))
            {
                musicOn = true;
            }
            else
            {
                musicOn = false;
            }
            bestScore = Byte.parseByte(parts[2]);
            savedLosses = Byte.parseByte(parts[3]);
            savedWins = Byte.parseByte(parts[4]);
            savedRound = Byte.parseByte(parts[5]);
            savedDifficulty = Byte.parseByte(parts[6]);
            savedTrack = Byte.parseByte(parts[7]);
            savedCarType = Byte.parseByte(parts[8]);
            savedTimes[0] = Byte.parseByte(parts[9]);
            savedTimes[1] = Byte.parseByte(parts[10]);
            savedTimes[2] = Byte.parseByte(parts[11]);
            savedDistances[0] = Byte.parseByte(parts[12]);
            savedDistances[1] = Byte.parseByte(parts[13]);
            savedDistances[2] = Byte.parseByte(parts[14]);
            if (parts[15].equals("true"))
            {
                roundCompleted = true;
            }
            else
            {
                roundCompleted = false;
            }
            savedPrize = Byte.parseByte(parts[16]);
            savedStartPos = Byte.parseByte(parts[17]);
            savedPosition = Byte.parseByte(parts[18]);
            savedCount = Byte.parseByte(parts[19]);
            savedLaps = Byte.parseByte(parts[20]);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Frame loop: measures how long the repaint request and update took and sleeps only for the
     * rest of frameDelay, re-read every pass because updateState changes it. For example, 30 ms of
     * work with a 120 ms delay sleeps 90 ms; a frame longer than the delay runs the next one
     * immediately.
     */
    public void run()
    {
        while (true)
        {
            long currentTimeMillis = System.currentTimeMillis();
            if (running)
            {
                // repaint() only queues a paint, so the paint can observe the state after
                // updateState has run.
                repaint();
                updateState();
            }
            long elapsed = System.currentTimeMillis() - currentTimeMillis;
            if (elapsed < frameDelay)
            {
                try
                {
                    Thread.sleep(frameDelay - elapsed);
                }
                catch (InterruptedException e)
                {
                }
            }
        }
    }

    /**
     * The race screen (state 7) has its own paint path; every other state goes through the general
     * one.
     */
    public void paint(Graphics graphics)
    {
        if (stateMachine.getState() != 7)
        {
            renderer.paint(graphics);
        }
        else
        {
            renderer.paintGame(graphics);
        }
    }

    /**
     * Returns 0..bound-1 for bound > 0: nextInt() % bound lies between -(bound-1) and bound-1, and
     * a negative remainder is negated. For example -7 % 5 = -2 gives 2. Both 0 and its positive
     * counterpart map to the same result.
     */
    public int randomBelow(int bound)
    {
        int value = random.nextInt() % bound;
        if (value < 0)
        {
            value *= -1;
        }
        return value;
    }

    /**
     * Remembers where to come back to and shows the pause menu; the next frame of state 11 pauses
     * the loop until a key resumes it.
     */
    void openMenu(byte target)
    {
        menuDirty = false;
        confirmCursor = 0;
        returnState = target;
        stateMachine.setState((byte)11);
    }

    /**
     * Stops whatever is playing, restarts menu music when sound is on, and resumes the loop
     * because callers may come from a paused menu.
     */
    void returnToMenu()
    {
        soundPlayer.stop();
        if (soundOn)
        {
            soundPlayer.playMenuMusic();
        }
        // Clearing loaded makes the renderer load again, which states 0, 5, 8 and 9 wait for.
        renderer.loaded = false;
        resetMenu();
        stateMachine.setState((byte)2);
        resume();
    }

    /**
     * Prepares the next point: positions and stats come first via startRoundPositions so the
     * history copies below match them. Then the start is chosen by side: side -2 with
     * bonusUnlocked starts the ten-frame countdown, side -1 with bonusReady raises the prompt that
     * blocks steering keys, and otherwise phase 2 waits for the launch. On the first two paths the
     * phase is left unchanged here and is set later by the countdown or the prompt keys.
     */
    void resetRound()
    {
        abortRequested = false;
        collisionRecorded = false;
        startRoundPositions();
        engineLevel = -20;
        resetCollisionCounters();
        resetSpeedCap();
        clearFlags();
        finishTicks = 0;
        rivalCollided = false;
        rivalHit = false;
        accelerating = false;
        atMaxVelocity = false;
        crashed = false;
        turnUp = false;
        moveLeft = false;
        moveRight = false;
        turnDown = false;
        stepRight = false;
        stepLeft = false;
        prevDrawX[1] = playerDrawX;
        prevDrawY[1] = playerDrawY;
        prevVelocity[1] = velocity;
        prevDrawX[0] = playerDrawX;
        prevDrawY[0] = playerDrawY;
        prevVelocity[0] = velocity;
        resetStateTicks();
        wheelTick = 0;
        // A countdown already under way keeps its bonusTicks so restarting the point doesn't
        // restart it.
        if (!countdownActive) {
            bonusTicks = 0;
        }
        if (playerSide == -2 && bonusUnlocked) {
            nextSide = -2;
            behaviorIndex = opponentIndex;
            countdownActive = true;
        } else if (playerSide == -1 && bonusReady) {
            // behaviorIndex picks the effect from behaviorTable: the opponent's choice on the
            // countdown path, the player's own on this one.
            nextSide = -1;
            behaviorIndex = trackIndex;
            menuPending = true;
            if (soundOn && soundPlayer != null) {
                soundPlayer.playBonusReady();
            }
        } else {
            setPhase(2);
        }
    }

    void resetMenu()
    {
        menuCursor = 0;
        menuItemCount = 0;
        optionsCursor = 1;
        trackCursor = 0;
        confirmCursor = 0;
        trackSelectMode = true;
        engineLevel = -20;
        menuPending = false;
        countdownActive = false;
        boostLevel = 0;
        boostCount = 0;
        bonusReady = false;
        bonusUnlocked = false;
        behaviorIndex = 0;
        winCountB = 0;
        winCountA = 0;
        score = 0;
        restartPending = false;
        roundFinished = false;
        levelReady = false;
    }

    /**
     * 47 is the ceiling updateBoost never lets currentSpeedCap exceed.
     */
    void resetSpeedCap()
    {
        baseSpeedCap = 47;
        currentSpeedCap = 47;
    }

    /**
     * Takes laneMinX as the rival's y and laneMaxX as its x, so initPlayerLayout must have run
     * first; it leaves the rival idle (track state 40) until phase 2 starts tracking.
     */
    void resetRival()
    {
        rivalY = laneMinX;
        rivalX = laneMaxX;
        rivalSteerTicks = 0;
        rivalState = 0;
        rivalSteering = false;
        setTrackState(40);
    }

    /**
     * Copies the player's derived stats into the shared step fields; velocityCap is seven times
     * the top speed. startRoundPositions replaces that cap with 12000 right after calling this.
     */
    void applyPlayerSettings()
    {
        lateralStep = playerAccel;
        forwardStep = playerMaxSpeed;
        accelRate = playerTopSpeed;
        velocityCap = playerTopSpeed * 7;
    }

    /**
     * Same as applyPlayerSettings with the rival's stats, but the cap is only twice the top speed;
     * startRoundPositions replaces it with 40000.
     */
    void applyRivalSettings()
    {
        lateralStep = rivalAccel;
        forwardStep = rivalMaxSpeed;
        accelRate = rivalTopSpeed;
        velocityCap = rivalTopSpeed * 2;
    }

    public void resetStateTicks()
    {
        stateTicks = 0;
    }

    /**
     * Ends every effect started by the behaviours and zeroes stepCounter, which those effects
     * share, so a new point starts each effect from its first frame.
     */
    private void clearFlags()
    {
        phaseTicks = 1;
        stepCounter = 0;
        rivalAiActive = false;
        wobbling = false;
        dropping = false;
        rivalShake = false;
        shaking = false;
        skidding = false;
        spinning = false;
        bobOffset = 0;
        bobOffsetB = 0;
    }

    /**
     * Start of an attempt in the hazard mode: the object sits at y 27400, 1000 right of playerX,
     * with velocity 5000. accelRate is velocity divided by the frames needed to cover 13700-2000 =
     * 11700 at forwardStep 1800: 11700/1800 = 6, so 5000/6 = 833. lateralStep is 300 or 600.
     */
    void initRoundPositions()
    {
        levelReady = false;
        playerY = 27400;
        playerYSpan = 4000;
        playerDrawX = playerX + 1000;
        playerDrawY = 27400;
        velocity = 5000;
        lateralStep = (randomBelow(2) + 1) * 300;
        forwardStep = 1800;
        // The guard only matters if forwardStep ever exceeds 11700; without it the division below
        // would be by zero.
        int steps = (13700 - horizonMargin) / forwardStep;
        if (steps <= 0) {
            steps = 1;
        }
        accelRate = velocity / steps;
        startRequested = false;
        moveLeft = false;
        moveRight = false;
        turnUp = false;
        crashed = false;
        atMaxVelocity = false;
        accelerating = false;
        prevDrawX[1] = playerDrawX;
        prevDrawY[1] = playerDrawY;
        prevVelocity[1] = velocity;
        prevDrawX[0] = playerDrawX;
        prevDrawY[0] = playerDrawY;
        prevVelocity[0] = velocity;
    }

    /**
     * Lays the six targets along one row at y -4120 with x = i*15250/5, i.e. 0, 3050, 6100, 9150,
     * 12200 and 15250. Every slot must hold an object first; both callers create them just before.
     */
    void initHazards()
    {
        for (int i = 0; i < 6; i++) {
            hazards[i].setAreaX(i * 15250 / 5);
            hazards[i].setAreaY(-4120);
            hazardStates[i] = 0;
        }
    }

    /**
     * Runs one frame of whichever state is current; each branch also sets frameDelay, which run()
     * reads before sleeping.
     */
    private void updateState()
    {
        if (soundPlayer != null) {
            soundPlayer.update(100);
        }
        switch (stateMachine.getState()) {
        // Splash: the count only starts once the renderer reports loaded, then 26 frames pass
        // before the menu is reset and state 1 begins.
        case 0:
            frameDelay = frameDelays[0];
            if (!renderer.loaded) {
                resetStateTicks();
            } else if (stateTicks < 25) {
                stateTicks++;
            } else {
                resetStateTicks();
                resetMenu();
                stateMachine.setState((byte)1);
            }
            break;
        // Waits 13 frames (stateTicks 1..13) before the main menu.
        case 1:
            frameDelay = frameDelays[0];
            stateTicks++;
            if (stateTicks > 12) {
                resetStateTicks();
                stateMachine.setState((byte)2);
            }
            break;
        case 2:
            frameDelay = frameDelays[0];
            // stateTicks is only 1 on the second frame after it was last zeroed, because below it
            // cycles 2..7, so menu music starts once per entry.
            if (stateTicks == 1 && soundOn && soundPlayer != null) {
                soundPlayer.playMenuMusic();
            }
            // The extra entry is the continue item offered while a saved match exists.
            if (!roundCompleted) {
                menuItemCount = 6;
            } else {
                menuItemCount = 7;
            }
            stateTicks++;
            if (stateTicks > 7) {
                stateTicks = 2;
            }
            break;
        // Options screen: syncs the toggle marks with the flags, paints once and pauses;
        // keyPressed repaints by itself while paused.
        case 4:
            frameDelay = frameDelays[0];
            menuItemCount = 3;
            for (int i = 0; i < menuItemCount; i++) {
                if (i == 1) {
                    if (soundOn) {
                        menuToggles[i] = 0;
                    } else {
                        menuToggles[i] = 1;
                    }
                }
                if (i == 2) {
                    if (musicOn) {
                        menuToggles[i] = 0;
                    } else {
                        menuToggles[i] = 1;
                    }
                }
            }
            repaint();
            pause();
            break;
        // Selection screen. While the choice is open stateTicks cycles 0..16 for the display;
        // after the choice it counts from 0 to 25 before moving to state 6.
        case 5:
            frameDelay = frameDelays[0];
            if (!renderer.loaded) {
                if (soundOn && soundPlayer != null) {
                    soundPlayer.playSelectMusic();
                }
                resetStateTicks();
            } else {
                if (trackSelectMode) {
                    stateTicks++;
                }
                if ((stateTicks > 5 && stateTicks < 17) || !trackSelectMode) {
                    if (trackSelectMode && stateTicks > 15) {
                        resetStateTicks();
                    }
                }
                if (!trackSelectMode) {
                    if (selectionPending == 1) {
                        // Redraws until the opponent differs from the player's choice; with six
                        // values this ends with probability 1.
                        do {
                            opponentIndex = (byte)randomBelow(6);
                        } while (opponentIndex == trackIndex);
                        selectionPending = 0;
                        if (opponentIndex == 0) {
                            startSpeed = 50;
                        } else if (opponentIndex == 1) {
                            startSpeed = 56;
                        } else if (opponentIndex == 2) {
                            startSpeed = 62;
                        } else if (opponentIndex == 3) {
                            startSpeed = 68;
                        } else if (opponentIndex == 4) {
                            startSpeed = 74;
                        } else {
                            startSpeed = 80;
                        }
                    }
                    if (stateTicks < 25) {
                        stateTicks++;
                    } else {
                        soundPlayer.stop();
                        resetStateTicks();
                        engineLevel = -20;
                        stateMachine.setState((byte)6);
                    }
                }
            }
            break;
        // Pre-race screen. Once loaded it zeroes round scores, wins and currentRound on every
        // frame, which is why the continue path jumps straight to state 7 instead of passing
        // through here.
        case 6:
            frameDelay = frameDelays[1];
            if (renderer.loaded) {
                roundScoreB = 0;
                roundScoreA = 0;
                winCountB = 0;
                winCountA = 0;
                currentRound = 1;
                // Draws who starts the match and the side pattern for rounds 1..3, once per visit
                // thanks to selectionPending.
                if (selectionPending == 0) {
                    playerSide = randomBelow(2);
                    if (playerSide == 0) {
                        playerSide = -1;
                        roundPattern[1] = -1;
                        roundPattern[2] = -2;
                        roundPattern[3] = -1;
                    } else {
                        playerSide = -2;
                        roundPattern[1] = -2;
                        roundPattern[2] = -1;
                        roundPattern[3] = -2;
                    }
                    selectionPending = 1;
                }
                resetRival();
                if (engineLevel <= 16) {
                    engineLevel += 4;
                }
                // After 26 loaded frames the first point is prepared and the race begins.
                if (stateTicks < 25) {
                    stateTicks++;
                } else {
                    resetStateTicks();
                    resetRound();
                    stateMachine.setState((byte)7);
                }
            }
            break;
        // Race state. An optional countdown runs first, then the frame update and boost check;
        // once a point is decided (rivalHit) stateTicks, zeroed by resolveEvent, drives the end of
        // the point.
        case 7:
            frameDelay = frameDelays[1];
            if (renderer.loaded) {
                // Sound plays at bonusTicks 1 and the AI effects start at 11, eleven frames after
                // resetRound zeroed the counter.
                if (countdownActive) {
                    if (bonusTicks == 1 && soundOn && soundPlayer != null) {
                        soundPlayer.playBonusReady();
                    }
                    bonusTicks++;
                    if (bonusTicks > 10) {
                        countdownActive = false;
                        boostCount = 0;
                        bonusUnlocked = false;
                        rivalAiActive = true;
                        setPhase(1);
                    }
                }
                updateFrame();
                updateBoost();
                if (wheelTick > 30) {
                    wheelTick = 0;
                } else {
                    wheelTick++;
                }
                if (rivalShake) {
                    stepCounter++;
                }
                if (rivalHit) {
                    stateTicks++;
                    // A round ends on reaching 21 with a lead of at least 2: 21-19 ends it, 21-20
                    // doesn't, 23-21 does. Checking only at tick 3 counts each finished round
                    // once.
                    if (stateTicks == 3 && (roundScoreB > roundScoreA + 1 || roundScoreA > roundScoreB + 1) && (roundScoreB >= 21 || roundScoreA >= 21)) {
                        roundPlaceA[currentRound - 1] = roundScoreA;
                        roundPlaceB[currentRound - 1] = roundScoreB;
                        if (roundScoreB > roundScoreA) {
                            winCountA++;
                        } else {
                            winCountB++;
                        }
                    }
                    // After 31 frames the point is cleared: the match continues while neither side
                    // has two rounds, otherwise it is decided.
                    if (stateTicks > 30) {
                        if (winCountA <= 1 && winCountB <= 1) {
                            // The round is still open: snapshot the match, save it, and let the
                            // side given by crashSide start the next point.
                            if ((roundScoreB <= roundScoreA + 1 && roundScoreA <= roundScoreB + 1) || (roundScoreB < 21 && roundScoreA < 21)) {
                                roundCompleted = true;
                                savedTimes[currentRound - 1] = roundPlaceA[currentRound - 1];
                                savedDistances[currentRound - 1] = roundPlaceB[currentRound - 1];
                                playerSide = roundPattern[currentRound];
                                savedRound = currentRound;
                                savedDifficulty = (byte)opponentIndex;
                                savedTrack = (byte)trackIndex;
                                savedCarType = (byte)playerSide;
                                savedWins = winCountA;
                                savedLosses = winCountB;
                                savedStartPos = roundScoreA;
                                savedPosition = roundScoreB;
                                savedCount = boostLevel;
                                savedLaps = boostCount;
                                savedPrize = (byte)startSpeed;
                                saveStore.writeRecord(serializeState());
                                resetStateTicks();
                                if (crashSide == -2) {
                                    playerSide = -1;
                                } else {
                                    playerSide = -2;
                                }
                                resetRound();
                                break;
                            } else {
                                // The round is over: store its scores, advance to the next round
                                // with the side from roundPattern, zero the round's counters,
                                // save, and let restartPending give phase 2 its six-frame start
                                // delay.
                                roundCompleted = true;
                                savedTimes[currentRound - 1] = roundPlaceA[currentRound - 1];
                                savedDistances[currentRound - 1] = roundPlaceB[currentRound - 1];
                                currentRound++;
                                playerSide = roundPattern[currentRound];
                                roundScoreA = 0;
                                roundScoreB = 0;
                                boostLevel = 0;
                                boostCount = 0;
                                bonusUnlocked = false;
                                bonusReady = false;
                                savedRound = currentRound;
                                savedDifficulty = (byte)opponentIndex;
                                savedTrack = (byte)trackIndex;
                                savedCarType = (byte)playerSide;
                                savedWins = winCountA;
                                savedLosses = winCountB;
                                savedStartPos = roundScoreA;
                                savedPosition = roundScoreB;
                                savedPrize = (byte)startSpeed;
                                savedCount = boostLevel;
                                savedLaps = boostCount;
                                saveStore.writeRecord(serializeState());
                                resetRound();
                                restartPending = true;
                                break;
                            }
                        }
                        else {
                            // Match decided: the continue entry is withdrawn, and after frame 51
                            // the result is recorded, saved and shown in state 8.
                            roundFinished = true;
                            roundCompleted = false;
                            if (stateTicks > 50) {
                                if (winCountA > winCountB) {
                                    endSide = -2;
                                    endTrack = (byte)opponentIndex;
                                } else {
                                    endSide = -1;
                                    endTrack = (byte)trackIndex;
                                }
                                saveStore.writeRecord(serializeState());
                                resetStateTicks();
                                stateMachine.setState((byte)8);
                            }
                        }
                    }
                }
            }
            break;
        // Results screen: while not loaded, randomTrack is rolled to 0 or 1 and the result music
        // starts; afterwards stateTicks loops 50..60.
        case 8:
            frameDelay = frameDelays[0];
            if (!renderer.loaded) {
                randomTrack = randomBelow(2);
                if (soundOn && soundPlayer != null) {
                    soundPlayer.playResultMusic();
                }
            } else {
                stateTicks++;
                if (stateTicks > 60) {
                    stateTicks = 50;
                }
            }
            break;
        // Level intro for the hazard mode: layout is refreshed every loaded frame until the key
        // handler sets levelReady, then targets, timers and the level's time are set and the
        // aiming phase starts.
        case 9:
            frameDelay = frameDelays[1];
            if (!renderer.loaded) {
                resetStateTicks();
            } else {
                initPlayerLayout();
                clearFlags();
                if (levelReady) {
                    resetStateTicks();
                    initRoundPositions();
                    for (int i = 0; i < 6; i++) {
                        hazards[i] = new TargetArea(this);
                    }
                    initHazards();
                    spawnTimer = 0;
                    resultTimer = 0;
                    gameOver = false;
                    // level must be 1..3 here; keyPressed sets it to 1 and state 10 only sends it
                    // back here while level is at most maxLevel.
                    levelTicks = levelTimes[level - 1];
                    setPhase(4);
                    stateMachine.setState((byte)10);
                }
            }
            break;
        // Hazard mode: a level timer, per-target hit handling, crash recovery, then steering and
        // physics for the moving object.
        case 10:
            frameDelay = frameDelays[1];
            if (!gameOver) {
                spawnTimer++;
            }
            // spawnTimer wraps after 9 frames, so levelTicks drops once every nine frames while
            // the game runs.
            if (spawnTimer > 8) {
                spawnTimer = 0;
                if (levelTicks > 0) {
                    levelTicks--;
                }
            }
            if (levelTicks == 0) {
                resultTimer++;
                // Comparing with 1 raises the level exactly once when the timer runs out.
                if (resultTimer == 1) {
                    level++;
                }
                // After the last level the game is over; the best score is saved at frame 10 and
                // resultTimer then loops 50..60 until a key leaves.
                if (level > maxLevel) {
                    gameOver = true;
                    if (resultTimer == 10 && score > bestScore) {
                        bestScore = score;
                        saveStore.writeRecord(serializeState());
                    }
                    if (resultTimer > 60) {
                        resultTimer = 50;
                    }
                } else if (resultTimer > 20) {
                    // Between levels: after 21 frames the best score is kept and the next level's
                    // intro starts.
                    resultTimer = 0;
                    resetStateTicks();
                    if (score > bestScore) {
                        bestScore = score;
                        saveStore.writeRecord(serializeState());
                    }
                    stateMachine.setState((byte)9);
                }
            }
            if (!gameOver) {
                // Targets are only checked while stateTicks is below 11; stateTicks grows only
                // while crashed, so checking stops after a crash has lasted that long.
                if (stateTicks < 11) {
                    if (hazards[0] != null) {
                        // Each target follows the same steps: a hit moves it to 1 and scores in
                        // that same frame, the count then rises every frame so the score can't
                        // repeat, and the slot is cleared once the count passes 8.
                        if (hazardStates[0] == 0 && hazards[0].checkHit()) {
                            hazardStates[0]++;
                        }
                        if (hazardStates[0] == 1) {
                            score++;
                        }
                        if (hazardStates[0] > 0) {
                            hazardStates[0]++;
                        }
                        if (hazardStates[0] > 8) {
                            hazards[0] = null;
                        }
                    }
                    if (hazards[1] != null) {
                        if (hazardStates[1] == 0 && hazards[1].checkHit()) {
                            hazardStates[1]++;
                        }
                        if (hazardStates[1] == 1) {
                            score++;
                        }
                        if (hazardStates[1] > 0) {
                            hazardStates[1]++;
                        }
                        if (hazardStates[1] > 8) {
                            hazards[1] = null;
                        }
                    }
                    if (hazards[2] != null) {
                        if (hazardStates[2] == 0 && hazards[2].checkHit()) {
                            hazardStates[2]++;
                        }
                        if (hazardStates[2] == 1) {
                            score++;
                        }
                        if (hazardStates[2] > 0) {
                            hazardStates[2]++;
                        }
                        if (hazardStates[2] > 8) {
                            hazards[2] = null;
                        }
                    }
                    if (hazards[3] != null) {
                        if (hazardStates[3] == 0 && hazards[3].checkHit()) {
                            hazardStates[3]++;
                        }
                        if (hazardStates[3] == 1) {
                            score++;
                        }
                        if (hazardStates[3] > 0) {
                            hazardStates[3]++;
                        }
                        if (hazardStates[3] > 8) {
                            hazards[3] = null;
                        }
                    }
                    if (hazards[4] != null) {
                        if (hazardStates[4] == 0 && hazards[4].checkHit()) {
                            hazardStates[4]++;
                        }
                        if (hazardStates[4] == 1) {
                            score++;
                        }
                        if (hazardStates[4] > 0) {
                            hazardStates[4]++;
                        }
                        if (hazardStates[4] > 8) {
                            hazards[4] = null;
                        }
                    }
                    if (hazards[5] != null) {
                        if (hazardStates[5] == 0 && hazards[5].checkHit()) {
                            hazardStates[5]++;
                        }
                        if (hazardStates[5] == 1) {
                            score++;
                        }
                        if (hazardStates[5] > 0) {
                            hazardStates[5]++;
                        }
                        if (hazardStates[5] > 8) {
                            hazards[5] = null;
                        }
                    }
                }
                // After 11 crash frames: if every slot is empty a fresh row is built and, with
                // crashed still set, the next frame takes the other branch; otherwise the layout
                // and object are reset for another attempt.
                if (crashed) {
                    stateTicks++;
                    if (stateTicks > 10) {
                        if (hazards[0] == null && hazards[1] == null && hazards[2] == null && hazards[3] == null && hazards[4] == null && hazards[5] == null) {
                            for (int i = 0; i < 6; i++) {
                                hazards[i] = new TargetArea(this);
                            }
                            initHazards();
                        } else {
                            initPlayerLayout();
                            resetStateTicks();
                            initRoundPositions();
                            setPhase(4);
                        }
                    }
                }
            }
            // updatePhysics saves history again, so after these two calls both history slots hold
            // the position from before this frame's move.
            updateSteering();
            saveHistory();
            updatePhysics();
            break;
        // Pause menu: three entries, painted once, then the loop pauses until a key resumes it.
        case 11:
            frameDelay = frameDelays[0];
            menuItemCount = 3;
            repaint();
            pause();
            break;
        case 13:
            frameDelay = frameDelays[0];
            menuItemCount = 7;
            repaint();
            pause();
            break;
        // Page screen: always opens on the first page with only that page marked.
        case 14:
            menuDirty = false;
            frameDelay = frameDelays[0];
            optionIndex = 0;
            for (int i = 0; i < pageCount; i++) {
                pageSelected[i] = false;
            }
            pageSelected[optionIndex] = true;
            repaint();
            pause();
            break;
        default:
            break;
        }
    }

    /**
     * Synchronized with the key handlers, so a key press cannot change flags halfway through the
     * steering, rival and physics steps of a race frame.
     */
    public synchronized void updateFrame() {
        updateSteering();
        updateTrackControl();
        updatePhysics();
    }

    private void updatePhysics() {
        saveHistory();
        updateRoundPhase();
    }

    /**
     * Shifts the two-slot history one step before the new position is recorded.
     */
    private void saveHistory() {
        prevDrawX[1] = prevDrawX[0];
        prevDrawY[1] = prevDrawY[0];
        prevVelocity[1] = prevVelocity[0];
        prevDrawX[0] = playerDrawX;
        prevDrawY[0] = playerDrawY;
        prevVelocity[0] = velocity;
    }

    /**
     * Applies steerDirection for one frame. In the race, left/right move playerX and up/down move
     * playerY; in the hazard mode only x moves, by a fixed 1000.
     */
    private void updateSteering() {
        switch (stateMachine.getState()) {
        case 7:
            {
            int rightMargin = 2000;
            // Step grows with the player's accelTable value: 1 gives 600, 3 gives 1000.
            int step = accelTable[trackIndex] * 200 + 400;
            // Steering is off while skidding unless nextSide is -1.
            if (skidding && (!skidding || nextSide != -1)) {
                break;
            }
			switch (steerDirection) {
			case 10:
			    // While waiting for a side -1 launch, the object is held 400 right of the player
			    // and moves with it, kept inside the half given by collisionSide (half 1 from 0,
			    // half 2 from 8625), and followStep is recomputed so the aim at x 7625 stays
			    // consistent.
			    if (phase == 2 && rivalSide == -1) {
                    if (collisionSide == 1 && playerX - step < 0) {
                        playerX = 0;
                        playerDrawX = playerX + 400;
                    } else if (collisionSide == 2 && playerX - step < 8625) {
                        playerX = 8625;
                        playerDrawX = playerX + 400;
                    } else {
                        playerX -= step;
                        playerDrawX = playerX + 400;
                    }
                    int abs;
                    if (forwardStep > playerMaxSpeed) {
                        abs = Math.abs((playerDrawY - 13700) / forwardStep);
                    } else {
                        abs = Math.abs((playerDrawY - 13700) / playerMaxSpeed);
                    }
                    if (abs < 1) {
                        abs = 1;
                    }
                    followStep = Math.abs(playerDrawX - 7625) / abs;
                } else {
                    // Outside the launch wait, x is only clamped to 0..13250.
                    if (playerX - step > 0) {
                        playerX -= step;
                    } else {
						playerX = 0;
                    }
                }
                break;
			case 11:
			    if (phase == 2 && rivalSide == -1) {
                    if (collisionSide == 1 && playerX + step > 7625 - rightMargin) {
                        playerX = 7625 - rightMargin;
                        playerDrawX = playerX + 400;
                    } else if (collisionSide == 2 && playerX + step > 15250 - rightMargin) {
                        playerX = 15250 - rightMargin;
                        playerDrawX = playerX + 400;
                    } else {
                        playerX += step;
                        playerDrawX += step;
                    }
                    int abs;
                    if (forwardStep > playerMaxSpeed) {
                        abs = Math.abs((playerDrawY - 13700) / forwardStep);
                    } else {
                        abs = Math.abs((playerDrawY - 13700) / playerMaxSpeed);
                    }
                    if (abs < 1) {
                        abs = 1;
                    }
                    followStep = Math.abs(playerDrawX - 7625) / abs;
                } else {
                    if (playerX + step < 15250 - rightMargin) {
                        playerX += step;
                    } else {
						playerX = 15250 - rightMargin;
                    }
                }
                break;
			case 12:
			    // Y never goes nearer than 13700 + horizonMargin = 15700 nor further than 27400 +
			    // playerYSpan + 1000.
			    if (playerY - step > 13700 + horizonMargin) {
                    playerY -= step;
                } else {
                    playerY = 13700 + horizonMargin;
                }
                break;
			case 13:
			    if (playerY + step <= 27400 + playerYSpan + 1000) {
                    playerY += step;
                } else {
                    playerY = 27400 + playerYSpan + 1000;
                }
				break;
			default:
				break;
			}
            break;
            }
        case 10:
            {
            int rightMargin = 2000;
            int step = 1000;
            switch (steerDirection) {
            case 10:
                if (playerX - step > 0) {
                    playerX -= step;
                } else {
                    playerX = 0;
                }
                break;
            case 11:
                if (playerX + step < 15250 - rightMargin) {
                    playerX += step;
                } else {
                    playerX = 15250 - rightMargin;
                }
                break;
            default:
                break;
            }
            break;
            }
        default:
            break;
        }
    }

    /**
     * Splits the near side into four quadrants by x (left below 7625) and y (upper from 15700 up
     * to 20550, lower from 20550 on) and returns a sprite index, or 0 for y below 15700. For
     * example (5000, 18000) gives 87 and (9000, 25000) gives 88.
     */
    public byte classifyTile(int tileX, int tileY, int tileLayer) {
        int laneWidth = 15250;
        int roadLen = 27400;
        int leftUpper = tileX < laneWidth / 2 && tileY >= roadLen / 2 + horizonMargin && tileY < roadLen / 4 * 3 ? 1 : 0;
        int rightUpper = tileX > laneWidth / 2 - 1 && tileY >= roadLen / 2 + horizonMargin && tileY < roadLen / 4 * 3 ? 1 : 0;
        int leftLower = tileX < laneWidth / 2 && tileY >= roadLen / 4 * 3 ? 1 : 0;
        int rightLower = tileX > laneWidth / 2 - 1 && tileY >= roadLen / 4 * 3 ? 1 : 0;
        int code;
        if (leftUpper != 0) {
            code = 87;
        } else if (rightUpper != 0) {
            code = 89;
        } else if (leftLower != 0) {
            code = 86;
        } else if (rightLower != 0) {
            code = 88;
        } else {
            code = 0;
        }
        return (byte)code;
    }

    /**
     * Sprite index chosen by which side of y 13700 the given position is on, with separate indices
     * while skidding or shaking.
     */
    public byte rivalSpriteCode(int distance) {
        int code;
        if (skidding && distance < 13700) {
            code = 104;
        } else if (skidding && distance >= 13700) {
            code = 103;
        } else if (shaking && distance < 13700) {
            code = 101;
        } else if (shaking && distance >= 13700) {
            code = 102;
        } else if (distance < 13700) {
            code = 91;
        } else {
            code = 90;
        }
        return (byte)code;
    }

    public byte roadSpriteCode(int distance) {
        int code;
        if (distance < 13700) {
            code = 91;
        } else {
            code = 90;
        }
        return (byte)code;
    }

    public byte sideSpriteCode(int distance) {
        int code;
        if (distance < 13700) {
            code = 6;
        } else {
            code = 7;
        }
        return (byte)code;
    }

    /**
     * While the object is on the far side (y up to 13700) the four offsets shift +2 per frame
     * until groundY passes 0; on the near side they shift back until groundY reaches groundLimit -
     * 8.
     */
    void scrollBackground() {
        if (playerDrawY <= 13700) {
            if (groundY <= 0) {
                scrollAX += 2;
                groundY += 2;
                cameraX += 2;
                scrollBX += 2;
            }
        } else if (groundY > groundLimit - 8) {
            scrollAX -= 2;
            groundY -= 2;
            cameraX -= 2;
            scrollBX -= 2;
        }
    }

    /**
     * Alternates frames: on even counts the scene offsets move by 2 and the impact sound plays
     * (when musicOn), on odd counts they snap back to the home values. Resetting the counter to 0
     * keeps the alternation going.
     */
    void wobbleRoad() {
        wobbling = true;
        stepCounter++;
        if (stepCounter % 2 == 0) {
            scrollAY -= 2;
            scrollAX += 2;
            scrollBY -= 2;
            scrollBX += 2;
            stepCounter = 0;
            if (musicOn && soundPlayer != null) {
                soundPlayer.playImpact();
            }
        } else {
            scrollAY = scrollAYHome;
            scrollAX = scrollAXHome;
            scrollBY = scrollBYHome;
            scrollBX = scrollBXHome;
        }
    }

    void setDropping() {
        dropping = true;
    }

    /**
     * Drives one bump cycle from stepCounter, which state 7 advances while rivalShake is set.
     * Count 1 picks a random offset (x 10..127, y -20..7); counts 7..8 return 96 and 9..10 return
     * 97; count 11 ends the cycle and returns 0.
     */
    public synchronized int bumpAction() {
        int code = 0;
        rivalShake = true;
        if (stepCounter == 1) {
            shakeX = randomBelow(118) + 10;
            shakeY = randomBelow(28) - 20;
            code = 0;
        } else if (stepCounter > 6 && stepCounter < 9) {
            code = 96;
        } else if (stepCounter > 8 && stepCounter < 12) {
            code = 97;
            if (stepCounter > 10) {
                rivalShake = false;
                stepCounter = 0;
                code = 0;
            }
        }
        return code;
    }

    /**
     * Every second call flips the three shake directions back and raises each shake level by one,
     * wrapping from 100 to 98; the other calls set the opposite directions.
     */
    void wobbleLeft() {
        shaking = true;
        stepCounter++;
        if (stepCounter > 1) {
            shakeDir[0] = -1;
            shakeDir[1] = 1;
            shakeDir[2] = -1;
            stepCounter = 0;
            if (shakeLevels[0] + 1 > 100) {
                shakeLevels[0] = 98;
            } else {
                shakeLevels[0]++;
            }
            if (shakeLevels[1] + 1 > 100) {
                shakeLevels[1] = 98;
            } else {
                shakeLevels[1]++;
            }
            if (shakeLevels[2] + 1 > 100) {
                shakeLevels[2] = 98;
            } else {
                shakeLevels[2]++;
            }
        } else {
            shakeDir[0] = 1;
            shakeDir[1] = -1;
            shakeDir[2] = 1;
        }
    }

    /**
     * Moves the two bob offsets by 4 in opposite directions and back again on the next call, so
     * over two frames they return to where they started.
     */
    void skidAction() {
        skidding = true;
        stepCounter++;
        if (stepCounter % 2 == 0) {
            bobOffset -= 4;
            bobOffsetB += 4;
        } else {
            bobOffset += 4;
            bobOffsetB -= 4;
        }
    }

    /**
     * Drops three areas in turn at counts 1, 14 and 20, each at a random x below 11250 and a
     * random y, starting 27400 up and falling 8000 per frame: 27400, 19400, 11400, 3400, then 0.
     * The first two frames after landing shake and restore the scene once; any area reporting a
     * hit triggers a rival event.
     */
    void jumpAction() {
        int step = 8000;
        spinning = true;
        stepCounter++;
        if (stepCounter == 1) {
            rivalCollisions[0] = 0;
            rivals[0].setAreaX(randomBelow(11250));
            rivals[0].setAreaY(randomBelow(21400));
            rivals[0].setLimitY(27400);
        }
        // Once landed, the area stays at 0 and its counter stops at 2, so the shake isn't
        // repeated.
        if (rivals[0].getLimitY() - step <= 0) {
            rivals[0].setLimitY(0);
            if (rivalCollisions[0] < 2) {
                if (rivalCollisions[0] % 2 == 0) {
                    scrollAY -= 2;
                    scrollAX += 2;
                    scrollBY -= 2;
                    scrollBX += 2;
                    if (musicOn && soundPlayer != null) {
                        soundPlayer.playImpact();
                    }
                } else {
                    scrollAY = scrollAYHome;
                    scrollAX = scrollAXHome;
                    scrollBY = scrollBYHome;
                    scrollBX = scrollBXHome;
                }
                rivalCollisions[0]++;
            }
        } else {
            rivals[0].setLimitY(rivals[0].getLimitY() - step);
        }
        if (stepCounter == 14) {
            rivalCollisions[1] = 0;
            rivals[1].setAreaX(randomBelow(11250));
            rivals[1].setAreaY(randomBelow(21400));
            rivals[1].setLimitY(27400);
        } else if (stepCounter > 14) {
            if (rivals[1].getLimitY() - step <= 0) {
                rivals[1].setLimitY(0);
                if (rivalCollisions[1] < 2) {
                    if (rivalCollisions[1] % 2 == 0) {
                        scrollAY -= 2;
                        scrollAX += 2;
                        scrollBY -= 2;
                        scrollBX += 2;
                        if (musicOn && soundPlayer != null) {
                            soundPlayer.playImpact();
                        }
                    } else {
                        scrollAY = scrollAYHome;
                        scrollAX = scrollAXHome;
                        scrollBY = scrollBYHome;
                        scrollBX = scrollBXHome;
                    }
                    rivalCollisions[1]++;
                }
            } else {
                rivals[1].setLimitY(rivals[1].getLimitY() - step);
            }
        }
        if (stepCounter == 20) {
            rivalCollisions[2] = 0;
            rivals[2].setAreaX(randomBelow(11250));
            rivals[2].setAreaY(randomBelow(14400));
            rivals[2].setLimitY(27400);
        } else if (stepCounter > 20) {
            if (rivals[2].getLimitY() - step <= 0) {
                rivals[2].setLimitY(0);
                if (rivalCollisions[2] < 2) {
                    if (rivalCollisions[2] % 2 == 0) {
                        scrollAY -= 2;
                        scrollAX += 2;
                        scrollBY -= 2;
                        scrollBX += 2;
                        if (musicOn && soundPlayer != null) {
                            soundPlayer.playImpact();
                        }
                    } else {
                        scrollAY = scrollAYHome;
                        scrollAX = scrollAXHome;
                        scrollBY = scrollBYHome;
                        scrollBX = scrollBXHome;
                    }
                    rivalCollisions[2]++;
                }
            } else {
                rivals[2].setLimitY(rivals[2].getLimitY() - step);
            }
        }
        if (rivals[0].isRacketHit() || rivals[1].isRacketHit() || rivals[2].isRacketHit()) {
            triggerRivalEvent();
        }
    }

    /**
     * Derives screen offsets from the renderer's sprite sizes, so those arrays must already be
     * filled, and converts speedTable into both cars' stats. For factor 1: acceleration 50*95/100
     * = 47, max speed 1000*95/100 = 950, player top speed 1045 and rival top speed 1710.
     */
    void initPlayerLayout() {
        centerX = (128 - renderer.spriteWidth[30]) / 2;
        // For a sprite height of 20 this gives 20 + (-10 + 2) = 12.
        cameraBaseX = renderer.spriteHeight[38] + (-renderer.spriteHeight[38] / 2 + 2);
        scrollAYHome = -2;
        scrollAXHome = 37;
        scrollBYHome = 64;
        scrollBXHome = 53;
        groundOffsetY = -15;
        groundLimit = -renderer.spriteHeight[38] / 2 + 2;
        playerStartX = 6625;
        roadLength = 27400;
        rivalStartZ = 5000;
        laneMinX = -1500;
        laneMaxX = 7625;
        playerAccel = speedTable[trackIndex] * 50 * 95 / 100;
        playerMaxSpeed = (speedTable[trackIndex] * 200 + 800) * 95 / 100;
        playerTopSpeed = speedTable[trackIndex] * 1100 * 95 / 100;
        rivalAccel = speedTable[opponentIndex] * 50 * 95 / 100;
        rivalMaxSpeed = (speedTable[opponentIndex] * 200 + 800) * 95 / 100;
        rivalTopSpeed = speedTable[opponentIndex] * 1800 * 95 / 100;
        baseX = centerX;
        cameraX = cameraBaseX;
        scrollAY = scrollAYHome;
        scrollAX = scrollAXHome;
        scrollBY = scrollBYHome;
        scrollBX = scrollBXHome;
        groundBaseY = groundOffsetY;
        groundY = groundLimit;
        playerX = playerStartX;
        playerY = roadLength;
        playerYSpan = rivalStartZ;
    }

    /**
     * Places everything for a new point. Side -1 starts at y 22400 in a random half (x 5625 or
     * 8625, object 400 further right); the other side starts at y 0 left of the rival line. Both
     * compute followStep from the distance to (7625, 13700).
     */
    void startRoundPositions() {
        initPlayerLayout();
        resetRival();
        if (playerSide == -1) {
            applyPlayerSettings();
            sideOfRoad = -1;
            rivalSide = -1;
            if ((byte) randomBelow(2) == 0) {
                playerX = 5625;
                playerDrawX = playerX + 400;
                collisionSide = 1;
            } else {
                playerX = 8625;
                playerDrawX = playerX + 400;
                collisionSide = 2;
            }
            lateralStep = playerAccel + randomBelow(3) * 100;
            playerDrawY = 22400;
            velocity = 5000;
            velocityCap = 12000;
            int abs;
            if (forwardStep > playerMaxSpeed) {
                abs = Math.abs((playerDrawY - 13700) / forwardStep);
            } else {
                abs = Math.abs((playerDrawY - 13700) / playerMaxSpeed);
            }
            if (abs < 1) {
                abs = 1;
            }
            // Example for speed factor 2: playerMaxSpeed is 1140, (22400-13700)/1140 = 7 frames,
            // and starting at x 6025 gives followStep |6025-7625|/7 = 228.
            followStep = Math.abs(playerDrawX - 7625) / abs;
        } else {
            applyRivalSettings();
            sideOfRoad = -2;
            rivalSide = -2;
            int flip = 1;
            // With flip at 1 the else branch runs. For opponentStartX 2500, offset is 1..30
            // ((7625+2500-4000)/200 = 30), so playerDrawX = 6325 - 200*offset lies in 325..6125
            // and rivalX = 3825 - 200*offset.
            byte offset = (byte) (randomBelow((7625 + opponentStartX[opponentIndex] - 4000) / 200) + 1);
            if (flip == 0) {
                collisionSide = 2;
                playerDrawX = 7625 + opponentStartX[opponentIndex] + 200 * offset;
                rivalX = laneMaxX + 200 * offset;
            } else {
                playerDrawX = 7625 + opponentStartX[opponentIndex] - 3800 - 200 * offset;
                collisionSide = 1;
                rivalX = laneMaxX - 3800 - 200 * offset;
            }
            playerDrawY = 0;
            velocity = opponentSpeeds[opponentIndex];
            velocityCap = 40000;
            int abs;
            if (forwardStep > rivalMaxSpeed) {
                abs = Math.abs((playerDrawY - 13700) / forwardStep);
            } else {
                abs = Math.abs((playerDrawY - 13700) / rivalMaxSpeed);
            }
            if (abs < 1) {
                abs = 1;
            }
            followStep = Math.abs(playerDrawX - 7625) / abs;
        }
    }

    /**
     * Per-frame behaviour of the current phase: 1 and 2 are start delays, 3 is the race arc, 4 and
     * 5 are aiming and flight in the hazard mode.
     */
    void updateRoundPhase() {
        switch (phase) {
        // Holds for 12 frames and until the renderer reports its level ready.
        case 1:
            stateTicks++;
            engineLevel = 8;
            if (stateTicks >= 12 && renderer.levelReady) {
                resetStateTicks();
                setPhase(2);
            }
            break;
        // Phase 2 arms rivalBlock once per point, which also clears distanceSet so
        // setStepsAndTimer recomputes followStep for the new point.
        case 2:
            landingMark = 0;
            if (!rivalBlock) {
                rivalBlock = true;
                rivalFlag = true;
                distanceSet = false;
            }
            // After a round change, waits six frames with the round-start sound before a launch is
            // allowed.
            if (restartPending) {
                if (stateTicks < 6) {
                    stateTicks++;
                } else {
                    restartPending = false;
                    resetStateTicks();
                }
                if (soundOn && soundPlayer != null) {
                    soundPlayer.playRoundStart();
                }
            } else {
                // Side -2 launches by itself after 26 frames; side -1 waits for a launch key,
                // which sets abortRequested.
                setTrackState(41);
                if (rivalSide == -2) {
                    if (stateTicks < 25) {
                        stateTicks++;
                    } else {
                        accelerating = true;
                        playerLeading = true;
                        resetStateTicks();
                        setPhase(3);
                    }
                } else if (abortRequested) {
                    accelerating = true;
                    playerLeading = true;
                    resetStateTicks();
                    setPhase(3);
                }
            }
            break;
        case 3:
            scrollBackground();
            // The effect chosen through behaviorIndex runs every frame while the AI is active.
            if (rivalAiActive) {
                if (behaviorTable[behaviorIndex] == 0) {
                    wobbleLeft();
                }
                if (behaviorTable[behaviorIndex] == 1) {
                    skidAction();
                }
                if (behaviorTable[behaviorIndex] == 2) {
                    setDropping();
                }
                if (behaviorTable[behaviorIndex] == 3) {
                    jumpAction();
                }
                if (behaviorTable[behaviorIndex] == 4) {
                    bumpAction();
                }
                if (behaviorTable[behaviorIndex] == 5) {
                    wobbleRoad();
                }
            }
            // Rise-then-fall of velocity: with accelRate 1000 and cap 3500 it goes 1000, 2000,
            // 3000, then is clamped to 3500; the block below then starts the fall in the same
            // frame, giving 2500, 1500, 500, then 0.
            if (accelerating) {
                atMaxVelocity = false;
                if (velocity + accelRate > velocityCap) {
                    velocity = velocityCap;
                }
                if (velocity == velocityCap) {
                    atMaxVelocity = true;
                    accelerating = false;
                } else {
                    velocity += accelRate;
                }
            }
            // Running past y -11434 away from the player, or past 35400 toward them, marks a
            // crash.
            if (turnUp) {
                if (playerDrawY - forwardStep > playerTopLimit - 1000) {
                    playerDrawY -= forwardStep;
                } else {
                    crashed = true;
                }
            }
            // rivalBlock chooses the lateral step: the per-shot lateralStep when clear, followStep
            // while set. Opposite flags cancel each other and x stays inside -16175..27725.
            if (!rivalBlock) {
                if (moveLeft) {
                    moveRight = false;
                    if (playerDrawX > -16175) {
                        playerDrawX -= lateralStep;
                    }
                }
                if (moveRight) {
                    moveLeft = false;
                    if (playerDrawX < 27725) {
                        playerDrawX += lateralStep;
                    }
                }
                if (stepRight) {
                    stepLeft = false;
                    if (playerDrawX < 27725) {
                        playerDrawX += lateralStep;
                    }
                }
                if (stepLeft) {
                    stepRight = false;
                    if (playerDrawX > -16175) {
                        playerDrawX -= lateralStep;
                    }
                }
            } else {
                if (moveLeft) {
                    moveRight = false;
                    if (playerDrawX > -16175) {
                        playerDrawX -= followStep;
                    }
                }
                if (moveRight) {
                    moveLeft = false;
                    if (playerDrawX < 27725) {
                        playerDrawX += followStep;
                    }
                }
                if (stepRight) {
                    stepLeft = false;
                    if (playerDrawX < 27725) {
                        playerDrawX += followStep;
                    }
                }
                if (stepLeft) {
                    stepRight = false;
                    if (playerDrawX > -16175) {
                        playerDrawX -= followStep;
                    }
                }
            }
            if (turnDown) {
                if (playerDrawY + forwardStep < 35400) {
                    playerDrawY += forwardStep;
                } else {
                    crashed = true;
                }
            }
            // When velocity reaches 0 the object has come down.
            if (atMaxVelocity) {
                accelerating = false;
                if (velocity - accelRate < 0) {
                    velocity = 0;
                }
                if (velocity == 0) {
                    // A side -1 start that comes down without turnUp, before any stop was counted
                    // and with rivalFlag still set, is reset to phase 2 for another launch.
                    if (playerSide == -1 && !turnUp && finishTicks == 0 && rivalFlag) {
                        playerLeading = false;
                        velocity = 5000;
                        rivalCollided = false;
                        rivalHit = false;
                        accelerating = false;
                        atMaxVelocity = false;
                        crashed = false;
                        turnUp = false;
                        moveLeft = false;
                        moveRight = false;
                        turnDown = false;
                        stepRight = false;
                        stepLeft = false;
                        prevDrawX[1] = playerDrawX;
                        prevDrawY[1] = playerDrawY;
                        prevVelocity[1] = velocity;
                        prevDrawX[0] = playerDrawX;
                        prevDrawY[0] = playerDrawY;
                        prevVelocity[0] = velocity;
                        setPhase(2);
                        abortRequested = false;
                        break;
                    } else {
                        // Otherwise the stop is recorded and a new arc starts with the values set
                        // by setStepsAndTimer.
                        checkFinish();
                        atMaxVelocity = false;
                        accelerating = true;
                    }
                } else {
                    velocity -= accelRate;
                }
            }
            // A crash drives velocity negative by accelRate each frame until below -15000; a
            // zeroed accelRate is restored from playerTopSpeed first.
            if (crashed && velocity > -15000) {
                if (accelRate <= 0) {
                    setAccelRate(playerTopSpeed);
                }
                accelerating = false;
                atMaxVelocity = false;
                moveLeft = false;
                moveRight = false;
                turnUp = false;
                turnDown = false;
                stepRight = false;
                stepLeft = false;
                velocity -= accelRate;
            }
            // After a point, a negative velocity or a stop out of bounds also counts as a crash.
            if (rivalHit && classifyPosition() == 100) {
                crashed = true;
            }
            if (!rivalHit && resolveEvent(rivalSide)) {
                rivalHit = true;
            }
            break;
        // Aiming: the object is pinned 1000 right of and 6000 nearer than the player until a
        // launch key sets startRequested.
        case 4:
            playerDrawX = playerX + 1000;
            playerDrawY = playerY - 6000;
            if (startRequested) {
                startRequested = false;
                if (soundOn && soundPlayer != null) {
                    soundPlayer.playHit();
                }
                setPhase(5);
            }
            landingMark = 0;
            break;
        // Flight in the hazard mode follows the same rise-then-fall as phase 3, but each landing
        // doubles accelRate and sets the cap to four times the new rate, so 833 becomes 1666 with
        // cap 6664.
        case 5:
            scrollBackground();
            if (accelerating) {
                atMaxVelocity = false;
                if (velocity + accelRate > velocityCap) {
                    velocity = velocityCap;
                }
                if (velocity == velocityCap) {
                    atMaxVelocity = true;
                    accelerating = false;
                } else {
                    velocity += accelRate;
                }
            }
            if (atMaxVelocity) {
                accelerating = false;
                if (velocity - accelRate < 0) {
                    velocity = 0;
                }
                if (velocity == 0) {
                    if (landingMark == 0 && playerDrawX >= 0 && playerDrawX <= 15250 && playerDrawY >= 0 && playerDrawY <= 27400) {
                        landingMark = 1;
                    }
                    atMaxVelocity = false;
                    accelerating = true;
                    setAccelRate(getAccelRate() * 2);
                    velocityCap = getAccelRate() * 4;
                } else {
                    velocity -= accelRate;
                }
            }
            if (turnUp) {
                if (playerDrawY - forwardStep > playerTopLimit - 1000) {
                    playerDrawY -= forwardStep;
                } else {
                    crashed = true;
                }
            }
            if (moveLeft) {
                moveRight = false;
                if (playerDrawX > -16175) {
                    playerDrawX -= lateralStep;
                }
            }
            if (moveRight) {
                moveLeft = false;
                if (playerDrawX < 27725) {
                    playerDrawX += lateralStep;
                }
            }
            // A crash here drops velocity by 20000 per frame.
            if (crashed && velocity > -15000) {
                setAccelRate(20000);
                moveLeft = false;
                moveRight = false;
                turnUp = false;
                velocity -= accelRate;
            }
            if (classifyPosition() == 100) {
                crashed = true;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Moves the rival each frame while track state is 41 and chooses rivalState. The rival chases
     * the object's x by the accelTable step; the pivot flags mark the object on the far side (y up
     * to 11700) while turnUp; rangeFlag means the object is within 5000 of rivalY.
     */
    void updateTrackControl() {
        boolean pivotCheckLeft = false;
        boolean pivotCheckRight = false;
        boolean rangeFlag = false;
        int step = 5000;
        int stepSize = accelTable[trackIndex] * 200 + 400;
        switch (trackState) {
        case 40:
			if (countdownActive || (restartPending && playerSide == -2)) {
                rivalState = 1;
            }
            break;
        case 41:
            pivotCheckLeft = getPlayerDrawX() <= 7625 && getLaneSide() == -2 && turnUp ? true : false;
            pivotCheckRight = getPlayerDrawX() > 7625 && getLaneSide() == -2 && turnUp ? true : false;
            rangeFlag = getPlayerDrawY() >= rivalY - step && getPlayerDrawY() <= rivalY + step ? true : false;
            // Chasing is suspended after a point, during rivalState 4, and in phase 2; while
            // leading it waits for the fall of the arc to begin.
            if ((!skidding || skidding && nextSide == -2) && rivalState != 4 && !rivalHit
                    && (getPhase() != 2 && playerLeading && atMaxVelocity || getPhase() != 2 && !playerLeading)) {
                // On the left half the rival keeps x at 0 or more; outside pivot mode it moves
                // left when the object is left of it and right when the object passes rivalX +
                // 5768.
                if (getPlayerDrawX() <= 7625) {
                    if (!pivotCheckLeft && !pivotCheckRight) {
                        if (rivalX < 0) {
                            rivalX = 0;
                        } else if (getPlayerDrawX() < rivalX) {
                            if (rivalX - stepSize <= 0) {
                                rivalX = 0;
                            } else {
                                rivalX -= stepSize;
                            }
                        } else if (getPlayerDrawX() > rivalX + 5768) {
                            rivalX += stepSize;
                        }
                    } else if (getPlayerDrawX() > rivalX + carWidths[opponentIndex] * 206) {
                        // In pivot mode the left comparison uses the car width scaled by 206, e.g.
                        // 13*206 = 2678, and the left clamp is minRivalSteer.
                        rivalX += stepSize;
                    } else if (getPlayerDrawX() < rivalX) {
                        if (rivalX - stepSize < minRivalSteer) {
                            rivalX = minRivalSteer;
                        } else {
                            rivalX -= stepSize;
                        }
                    }
                } else if (getPlayerDrawX() > 7625) {
                    if (!pivotCheckLeft && !pivotCheckRight) {
                        // On the right half rivalX + 6798 must stay within 15250, so 8452 is the
                        // largest x allowed.
                        if (rivalX + 6798 > 15250) {
                            rivalX = 8452;
                        } else if (getPlayerDrawX() < rivalX) {
                            rivalX -= stepSize;
                        } else if (getPlayerDrawX() > rivalX + 6798) {
                            if (rivalX + stepSize + 6798 >= 15250) {
                                rivalX = 8452;
                            } else {
                                rivalX += stepSize;
                            }
                        }
                    } else if (getPlayerDrawX() < rivalX + rivalXOffsets[opponentIndex] * 206) {
                        // Pivot mode on the right compares with the offset box: 25*206 = 5150 plus
                        // the width, e.g. 13*206 = 2678.
                        rivalX -= stepSize;
                    } else if (getPlayerDrawX() > rivalX + rivalXOffsets[opponentIndex] * 206 + rivalWidths[opponentIndex] * 206) {
                        if (rivalX + stepSize > 15250 + maxRivalSteer) {
                            rivalX = 15250 + maxRivalSteer;
                        } else {
                            rivalX += stepSize;
                        }
                    }
                }
            }
            // During the wait and the first climb of a side -2 point the state is fixed and the
            // hit checks below are skipped.
            if (getPhase() == 2 && rivalSide == -2) {
                rivalState = 1;
                break;
            }
            if (getPhase() == 3 && playerLeading && rivalSide == -2 && accelerating) {
                rivalState = 2;
                break;
            }
            // A confirmed hit holds rivalState 4 for seven frames (rivalSteerTicks 0..6) with x
            // clamped to 0..8452.
            if (rivalSteering) {
                if (rivalX < 0) {
                    rivalX = 0;
                } else if (rivalX > 8452) {
                    rivalX = 8452;
                }
                rivalState = 4;
                if (rivalSteerTicks < 6) {
                    rivalSteerTicks++;
                } else {
                    rivalSteerTicks = 0;
                    rivalSteering = false;
                }
            } else if (playerLeading && atMaxVelocity) {
                // Hit checks run only for side -2 results; box 24 is used on the left-side
                // approach and box 25 on the right.
                if (checkRivalHit(24) && rivalSide == -2) {
                    rivalSteering = true;
                }
            } else if (!playerLeading && !rivalHit && pivotCheckLeft && rangeFlag && !rivalSteering) {
                rivalState = 5;
                if (checkRivalHit(24) && rivalSide == -2) {
                    rivalSteering = true;
                }
            } else if (!playerLeading && !rivalHit && pivotCheckRight && rangeFlag && !rivalSteering) {
                rivalState = 3;
                if (checkRivalHit(25) && rivalSide == -2) {
                    rivalSteering = true;
                }
            } else if (pivotCheckLeft) {
                rivalState = 5;
            } else if (pivotCheckRight) {
                rivalState = 3;
            } else {
                rivalState = 0;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Raises the speed cap by laneTable*2 per boostLevel up to baseSpeedCap; exceeding it sets
     * bonusReady. For laneTable 3 that is 6 per level, so level 8 (48) is capped at 47 and arms
     * the bonus. More than 8 rival hits (boostCount 9) set bonusUnlocked; resetRound reads both
     * flags.
     */
    void updateBoost()
    {
        int boost = laneTable[trackIndex] * 2;
        if (boostLevel * boost > baseSpeedCap)
        {
            currentSpeedCap = baseSpeedCap;
            bonusReady = true;
        }
        else
        {
            currentSpeedCap = boostLevel * boost;
        }
        if (boostCount > 8)
        {
            bonusUnlocked = true;
        }
    }

    /**
     * Side -2 for y up to 11700 and -1 beyond; the result is also stored in sideOfRoad.
     */
    public byte getLaneSide()
    {
        int onLeft = getPlayerDrawY() <= 13700 - horizonMargin ? 1 : 0;
        int onRight = getPlayerDrawY() > 13700 - horizonMargin ? 1 : 0;
        if (onLeft != 0)
        {
            sideOfRoad = -2;
        }
        else if (onRight != 0)
        {
            sideOfRoad = -1;
        }
        else
        {
            sideOfRoad = -100;
        }
        return sideOfRoad;
    }

    void resetCollisionCounters()
    {
        laneCountA = 0;
        laneCountB = 0;
    }

    /**
     * Counts a stop only when velocity is 0 inside the 15250 by 27400 area. The first stop on the
     * far side while climbing away (side -1) or on the near side while coming back (side -2) plays
     * the smash sound and starts a mode 31 arc; other stops start a mode 32 arc.
     */
    void checkFinish()
    {
        if (velocity == 0 && playerDrawX >= 0 && playerDrawX <= 15250 && playerDrawY >= 0 && playerDrawY <= 27400)
        {
            finishTicks++;
            if (getLaneSide() == -2)
            {
                laneCountB++;
            }
            if (getLaneSide() == -1)
            {
                laneCountA++;
            }
            if (landingMark == 0)
            {
                landingMark = 1;
            }
            if (turnUp && rivalSide == -1 && laneCountB == 1)
            {
                if (soundOn && soundPlayer != null)
                {
                    soundPlayer.playSmash();
                }
                setStepsAndTimer(-1, 31);
            }
            else if (turnDown && rivalSide == -2 && laneCountA == 1)
            {
                if (soundOn && soundPlayer != null)
                {
                    soundPlayer.playSmash();
                }
                setStepsAndTimer(-2, 31);
            }
            else
            {
                // Mode 32 reshapes the current arc instead of choosing a new target height.
                setStepsAndTimer(rivalSide, 32);
            }
            // While the road wobble effect is on, each stop also jolts the rival's steering.
            if (wobbling)
            {
                triggerRivalEvent();
            }
        }
    }

    /**
     * Picks random steering for the next arc: climbing goes left on rolls 0 and 1 and right on 2;
     * returning goes right on 0, left on 2 and straight on 1. lateralStep becomes 50..200.
     */
    void randomizeRivalSteer()
    {
        int side = randomBelow(3);
        if (turnUp)
        {
            moveLeft = false;
            moveRight = false;
            if (side != 0 && side != 1)
            {
                moveRight = true;
            }
            else
            {
                moveLeft = true;
            }
        }
        else if (turnDown)
        {
            stepRight = false;
            stepLeft = false;
            if (side == 0)
            {
                stepRight = true;
            }
            else if (side == 2)
            {
                stepLeft = true;
            }
        }
        setLateralStep((randomBelow(4) + 1) * 50);
    }

    /**
     * Under the wobble or jump effect the random steering is made stronger, 300..900 per frame.
     */
    void triggerRivalEvent()
    {
        randomizeRivalSteer();
        if (wobbling)
        {
            setLateralStep((randomBelow(3) + 1) * 300);
        }
        else if (spinning)
        {
            setLateralStep((randomBelow(3) + 1) * 300);
        }
    }

    /**
     * Tests the 6 by 6 box at the object's screen position against one of the rival's boxes: 24
     * uses the car box, 25 the offset box. While the AI is active and nextSide is -1, a true
     * overlap still counts only on one roll in five. A hit sends the object back toward the far
     * side, counts boostCount, and computes the new arc through setStepsAndTimer(-2, 30).
     */
    boolean checkRivalHit(int action)
    {
        byte carWidth;
        byte carHeight;
        byte rivalWideW;
        byte rivalWideH;
        int hitA = 0;
        int hitB = 0;
        int extra = 0;
        // Screen coordinates are scene offsets plus the renderer's projection; y uses playerDrawY
        // - velocity so the arc's height shifts the box.
        int playerScreenX = scrollAY + renderer.projectX(playerDrawX, playerDrawY);
        int playerScreenY = scrollAX + renderer.projectY(playerDrawY, playerDrawY - velocity);
        int playerW = 6;
        int playerH = 6;
        carWidth = carWidths[opponentIndex];
        carHeight = carHeights[opponentIndex];
        int rivalScreenX = scrollAY + renderer.projectX(rivalX, rivalY);
        int rivalScreenY = scrollAX + renderer.projectY(rivalY, rivalY - 0) - scrollAXHome + carYOffsets[opponentIndex];
        int overlapX1 = playerScreenX + playerW > rivalScreenX && playerScreenX < rivalScreenX + carWidth ? 1 : 0;
        int overlapY1 = playerScreenY + playerH > rivalScreenY && playerScreenY < rivalScreenY + carHeight ? 1 : 0;
        rivalWideW = rivalWidths[opponentIndex];
        rivalWideH = rivalHeights[opponentIndex];
        int wideX = scrollAY + renderer.projectX(rivalX, rivalY) + rivalXOffsets[opponentIndex];
        int wideY = scrollAX + renderer.projectY(rivalY, rivalY - 0) - scrollAXHome + rivalYOffsets[opponentIndex];
        int overlapX2 = playerScreenX + playerW > wideX && playerScreenX < wideX + rivalWideW ? 1 : 0;
        int overlapY2 = playerScreenY + playerH > wideY && playerScreenY < wideY + rivalWideH ? 1 : 0;
        if (action == 24) {
            if (overlapX1 != 0 && overlapY1 != 0) {
                hitA = 1;
                if (rivalAiActive && nextSide == -1) {
                    if (randomBelow(5) == 4) {
                        hitA = 1;
                    } else {
                        hitA = 0;
                    }
                }
            }
        } else if (action == 25 && overlapX2 != 0 && overlapY2 != 0) {
            hitB = 1;
            if (rivalAiActive && nextSide == -1) {
                if (randomBelow(5) == 1) {
                    hitB = 1;
                } else {
                    hitB = 0;
                }
            }
        }
        if (hitA == 0 && hitB == 0) {
            return false;
        } else {
            boostCount++;
            if (soundOn && soundPlayer != null) {
                soundPlayer.playHit();
            }
            rivalState = 4;
            resetCollisionCounters();
            turnUp = false;
            moveLeft = false;
            moveRight = false;
            // Setting atMaxVelocity makes phase 3 start reducing velocity at once, at the rate
            // setStepsAndTimer computes below.
            atMaxVelocity = true;
            accelerating = false;
            turnDown = true;
            if (rivalBlock && playerSide == -1) {
                rivalBlock = false;
            }
            // When the rival leads, the new arc drifts right at the player's acceleration plus 0,
            // 100 or 200.
            if (rivalSide == -2 && playerLeading) {
                stepRight = true;
                lateralStep = playerAccel + randomBelow(3) * 100;
            } else {
                randomizeRivalSteer();
            }
            setStepsAndTimer(-2, 30);
            return true;
        }
    }

    /**
     * Tests the object against the player's sprite box; the quadrant from classifyTile picks the
     * sprite and a padding of 3 (lower quadrants) or 2. Left quadrants (86, 87) narrow the box by
     * the padding and the others shift it right by it: code 88 gives xAdjust 3, code 87 gives
     * widthAdjust -2. The 6 by 6 test is inclusive on both edges.
     */
    boolean checkObstacleHit(int shotType)
    {
        int padding;
        if (classifyTile(playerX, playerY, 0) != 86 && classifyTile(playerX, playerY, 0) != 88) {
            padding = 2;
        }
        else {
            padding = 3;
        }
        int widthAdjust;
        int xAdjust;
        if (classifyTile(playerX, playerY, 0) != 86 && classifyTile(playerX, playerY, 0) != 87) {
            widthAdjust = 0;
            xAdjust = padding;
        }
        else {
            widthAdjust = -padding;
            xAdjust = 0;
        }
        int ballX = scrollAY + renderer.projectX(playerDrawX, playerDrawY);
        int ballY = scrollAX + renderer.projectY(playerDrawY, playerDrawY - velocity);
        int areaW = widthAdjust + renderer.spriteWidth[classifyTile(playerX, playerY, 0)];
        int areaH = renderer.spriteHeight[classifyTile(playerX, playerY, 0)];
        int areaX = xAdjust + scrollAY + renderer.projectX(playerX, playerY);
        // The player's box is drawn upward from the projected base, so its top is the projection
        // minus the sprite height.
        int areaY = scrollAX + renderer.projectY(playerY, playerY - playerYSpan) - renderer.spriteHeight[classifyTile(playerX, playerY, 0)];
        if ((ballX + 6 >= areaX && ballX <= areaX + areaW) && (ballY + 6 >= areaY && ballY <= areaY + areaH))
        {
            if (soundOn && soundPlayer != null) {
                soundPlayer.playHit();
            }
            rivalCollided = true;
            boostLevel++;
            resetCollisionCounters();
            turnDown = false;
            stepRight = false;
            stepLeft = false;
            moveLeft = false;
            moveRight = false;
            turnUp = true;
            atMaxVelocity = true;
            accelerating = false;
            if (rivalBlock && playerSide == -2) {
                rivalBlock = false;
            }
            rivalFlag = false;
            // Mode 30 makes velocity reach 0 at the same frame the object reaches its new target
            // height.
            setStepsAndTimer(-1, 30);
            // Shot 20 keeps the arc straight, 21 drifts it left and any other value drifts it
            // right.
            if (shotType != 20)
            {
                if (shotType == 21)
                {
                    lateralStep = playerAccel + randomBelow(3) * 100;
                    moveLeft = true;
                }
                else
                {
                    lateralStep = playerAccel + randomBelow(3) * 100;
                    moveRight = true;
                }
            }
            if (rivalSide == -1 && playerLeading) {
                lateralStep = playerAccel + randomBelow(3) * 100;
            }
            return true;
        }
        return false;
    }

    /**
     * Half 1 is x up to 7625, half 2 beyond; compared with collisionSide to tell which half a
     * point started from.
     */
    byte getHalfSide()
    {
        int half;
        if (getPlayerDrawX() <= 7625)
        {
            half = 1;
        }
        else
        {
            half = 2;
        }
        return (byte) half;
    }

    /**
     * Decides whether the current point ends, who scores, and an eventCode. countA counts stops on
     * the given side and countB stops on the other side, with newSide being the other side. A stop
     * on the leading side ends the lead; the first stop on the other side either scores
     * (flags[10], same half as the start) or hands the ball over by swapping rivalSide. Any flag
     * set awards the point, plays the matching sound and zeroes stateTicks for state 7's
     * end-of-point count.
     */
    boolean resolveEvent(byte side)
    {

        int count = 0;
        boolean[] flags = new boolean[11];
        boolean inWindow = false;
        boolean handled;
        byte newSide;
        byte countA;
        byte countB;

        // Dead zone: nearly stopped (velocity 0..299) with y in 11600..11800.
        inWindow = getVelocity() >= 0 && getVelocity() < 300 && getPlayerDrawY() >= 13700 - horizonMargin - roadBandWidth / 2 && getPlayerDrawY() <= 13700 - horizonMargin + roadBandWidth / 2;

        if (side == -1)
        {
            int sideCode = -1;
            newSide = -2;
            countA = this.laneCountA;
            countB = this.laneCountB;
        }
        else
        {
            int sideCode = -2;
            newSide = -1;
            countA = this.laneCountB;
            countB = this.laneCountA;
        }
        // After the reset countA is re-read from the now-zero counter.
        if (playerLeading && countA == 1)
        {
            collisionRecorded = true;
            resetCollisionCounters();
            countA = this.laneCountA;
            playerLeading = false;
        }
        if (collisionRecorded && velocity == velocityCap)
        {
            setStepsAndTimer(rivalSide, 30);
        }
        if (!playerLeading && countB > 0 && countB == 1)
        {
            if (collisionRecorded)
            {
                if (collisionSide == getHalfSide())
                {
                    flags[10] = true;
                }
                else
                {
                    collisionRecorded = false;
                }
            }
            // A handover swaps rivalSide and clears both counts, so the flags below see a fresh
            // exchange and newSide now refers to the original side.
            if (!flags[10])
            {
                rivalCollided = false;
                rivalSide = newSide;
                newSide = side;
                byte chosen = newSide;
                resetCollisionCounters();
                countA = 0;
                countB = 0;
            }
        }
        flags[0] = inWindow;
        flags[1] = !playerLeading && countA > 0;
        flags[2] = playerLeading && countA == 0 && getLaneSide() == newSide;
        flags[3] = turnUp && rivalSide == -1 && classifyPosition() == 100;
        flags[4] = turnDown && rivalSide == -2 && classifyPosition() == 100;
        flags[8] = countB == 0 && getLaneSide() == newSide && crashed;
        flags[5] = turnUp && rivalSide == -2 && classifyPosition() == 100;
        flags[6] = turnDown && rivalSide == -1 && classifyPosition() == 100;
        flags[7] = rivalSide == -2 && rivalCollided;
        flags[9] = crashed;
        if (flags[10] || flags[0] || flags[7] || flags[1] || flags[2] || flags[3] || flags[4] || flags[5] || flags[6] || flags[8] || flags[9])
        {
            // A contact while the rival side is active scores for the B side; every other case
            // scores against the side now in play.
            if (flags[7])
            {
                crashSide = -1;
                bumpCounter((byte) -2);
            }
            else
            {
                crashSide = rivalSide;
                bumpCounter(newSide);
            }
            if (soundOn && soundPlayer != null)
            {
                if (crashSide == -1)
                {
                    soundPlayer.playPointWon();
                }
                else
                {
                    soundPlayer.playPointLost();
                }
            }
            resetStateTicks();
            handled = true;
        }
        else
        {
            handled = false;
        }
        // eventCode precedence: dead zone 0 (the arc reverses and all motion stops, forward step
        // cut to two thirds), contact 5, repeat stop 1, out-of-play on the wrong side 3 (also a
        // crash), other out-of-play or crash 4, and lead/same-half stops 2.
        if (flags[0])
        {
            eventCode = 0;
            if (turnUp)
            {
                turnUp = false;
                turnDown = true;
            }
            else if (turnDown)
            {
                turnDown = false;
                turnUp = true;
            }
            setForwardStep(getForwardStep() * 2 / 3);
            setAccelRate(0);
            setVelocity(0);
            velocityCap = 0;
        }
        else if (flags[7])
        {
            eventCode = 5;
        }
        else if (flags[1])
        {
            eventCode = 1;
        }
        else if (!flags[3] && !flags[4] && !flags[8])
        {
            if (!flags[5] && !flags[6] && !flags[9])
            {
                if (flags[2] || flags[10])
                {
                    eventCode = 2;
                }
            }
            else
            {
                eventCode = 4;
            }
        }
        else
        {
            eventCode = 3;
            crashed = true;
        }
        return handled;
    }

    /**
     * Returns 100 when velocity is negative, or when velocity is 0 outside 0..15250 by 0..27400;
     * otherwise 102. For example velocity 0 at (16000, 5000) gives 100, at (7000, 5000) gives 102.
     */
    byte classifyPosition()
    {
        int belowZero = getPlayerDrawY() < 0 ? 1 : 0;
        int aboveMax = getPlayerDrawY() > 27400 ? 1 : 0;
        int leftOut = getPlayerDrawX() < 0 ? 1 : 0;
        int rightOut = getPlayerDrawX() > 15250 ? 1 : 0;
        int stopped = getVelocity() == 0 ? 1 : 0;
        int reversing = getVelocity() < 0 ? 1 : 0;
        int forward = getVelocity() > 0 ? 1 : 0;
        if ((stopped == 0 || belowZero == 0) && (stopped == 0 || aboveMax == 0) && (stopped == 0 || leftOut == 0) && (stopped == 0 || rightOut == 0) && reversing == 0)
        {
            return 102;
        }
        return 100;
    }

    /**
     * Returns a random target height between lo and hi inclusive, used by setStepsAndTimer as the
     * arc's end point.
     */
    int pickSpawnX(int side)
    {
        int lo = 0;
        int hi = 0;
        int spare = 0;
        // For side -1: a lead aims at 12700..22400; otherwise 5100..10700, except one roll in 25
        // (21) that aims just past the line at 11701..11800.
        if (side == -1)
        {
            int altLo = 5100;
            int altHi = 13700 - horizonMargin - 1000;
            int rangeLo = 13700 - horizonMargin + 1;
            int rangeHi = 13700 - horizonMargin + roadBandWidth / 2;
            if (playerLeading)
            {
                lo = 13700 - horizonMargin + 1000;
                hi = 22400;
            }
            else if (nextSide == -1)
            {
                lo = altLo;
                hi = altHi;
            }
            else if (randomBelow(25) == 21)
            {
                lo = rangeLo;
                hi = rangeHi;
            }
            else
            {
                lo = altLo;
                hi = altHi;
            }
        }
        else
        {
            // For side -2 the usual range is 12200..20400; the near range is 9600..11699, and
            // laneTable decides how many of the 25 rolls pick it.
            int altLo = 13700 - horizonMargin + 500;
            int altHi = 20400;
            int rangeLo = 13700 - horizonMargin - roadBandWidth / 2 - 2000;
            int rangeHi = 13700 - horizonMargin - 1;
            if (playerLeading)
            {
                int probeLo = 13700 - horizonMargin - roadBandWidth / 2 - 2000;
                int probeHi = 13700 - horizonMargin - 1;
            }
            else if (nextSide == -2)
            {
                lo = altLo;
                hi = altHi;
            }
            else
            {
                int roll = randomBelow(25);
                switch (laneTable[opponentIndex])
                {
                    case 1:
                        if (roll == 1 || roll == 4 || roll == 22 || roll == 10)
                        {
                            lo = rangeLo;
                            hi = rangeHi;
                            break;
                        }
                        lo = altLo;
                        hi = altHi;
                        break;
                    case 2:
                        if (roll == 22 || roll == 8 || roll == 4)
                        {
                            lo = rangeLo;
                            hi = rangeHi;
                            break;
                        }
                        lo = altLo;
                        hi = altHi;
                        break;
                    case 3:
                        if (roll == 9 || roll == 17)
                        {
                            lo = rangeLo;
                            hi = rangeHi;
                            break;
                        }
                        lo = altLo;
                        hi = altHi;
                        break;
                    default:
                        break;
                }
            }
        }
        // lo must not exceed hi for this to stay inside the range: 5100..10700 uses
        // randomBelow(5601) + 5100.
        return randomBelow(Math.abs(lo - hi) + 1) + lo;
    }

    /**
     * Fills the ranges that mode 31 draws from: the target height range (spawnBaseX..spawnMaxX)
     * and the climb range (spawnMinY..spawnMaxY). Side -2 aims 3000 beyond value up to 27400 with
     * a climb of 4000..10000; side -1 aims from -10434 to value - 1000, with a climb chosen by
     * opponentIndex and the object's half.
     */
    void setSpawnRange(int side, int value)
    {
        if (side == -2)
        {
            spawnBaseX = value + 3000;
            spawnMaxX = 27400;
            spawnMinY = 4000;
            spawnMaxY = 10000;
        }
        else if (side == -1)
        {
            spawnBaseX = playerTopLimit;
            spawnMaxX = value - 1000;
            if (opponentIndex == 0 || opponentIndex == 1 || opponentIndex == 2)
            {
                spawnMinY = 8000;
                spawnMaxY = 23300;
            }
            else if (getPlayerDrawX() <= 7625)
            {
                spawnMinY = 11000;
                spawnMaxY = 24000;
            }
            else
            {
                spawnMinY = 2000;
                spawnMaxY = 16000;
            }
        }
    }

    /**
     * Prepares the next arc for the given side: forward speed from that side's max speed (halved
     * by the bump effect, plus 1200 under the shake effect), a target from pickSpawnX and ranges
     * from setSpawnRange. Mode 30 fits the fall to the target, mode 31 starts a new random arc,
     * and other modes rescale the current one.
     */
    void setStepsAndTimer(int side, int mode)
    {
        int speed;
        int spawnLimit;
        if (side == -2)
        {
            if (rivalShake && nextSide == -1)
            {
                speed = rivalMaxSpeed / 2;
            }
            else if (shaking && nextSide == -2)
            {
                speed = rivalMaxSpeed + 1200;
            }
            else
            {
                speed = rivalMaxSpeed;
            }
            forwardStep = speed;
            spawnLimit = pickSpawnX(-2);
            setSpawnRange(-2, spawnLimit);
        }
        else
        {
            if (rivalShake && nextSide == -2)
            {
                speed = playerMaxSpeed / 2;
            }
            else if (shaking && nextSide == -1)
            {
                speed = playerMaxSpeed + 1200;
            }
            else
            {
                speed = playerMaxSpeed;
            }
            forwardStep = speed;
            spawnLimit = pickSpawnX(-1);
            setSpawnRange(-1, spawnLimit);
        }
        // Computed once per point; phase 2 clears distanceSet for the next one. forwardStep is
        // never 0 here because both max speeds are positive.
        if (!distanceSet)
        {
            int abs = Math.abs((playerDrawY - 13700) / forwardStep);
            if (abs < 1)
            {
                abs = 1;
            }
            followStep = Math.abs(playerDrawX - 7625) / abs;
            distanceSet = !distanceSet;
        }
        // Other modes: a leading arc halves its forward step and rate (cap 2 times the rate);
        // otherwise the rate drops to two thirds in integer steps (1000 becomes 333*2 = 666) with
        // cap 8 times the rate.
        if (mode != 30)
        {
            if (mode != 31)
            {
                if (playerLeading)
                {
                    setForwardStep(getForwardStep() / 2);
                    setAccelRate(getAccelRate() / 2);
                    velocityCap = getAccelRate() * 2;
                }
                else
                {
                    setAccelRate(getAccelRate() / 3 * 2);
                    velocityCap = getAccelRate() * 8;
                }
            }
            else
            {
                // Mode 31: with a target of 15000 from y 5000 at speed 1140 there are 10000/1140 +
                // 1 = 9 steps; a climb of 9000 gives accelRate 9000/9 + 1 = 1001 and a cap of 9009
                // plus 1500..6000 when climbing or 500..2000 when returning.
                int time = randomBelow(Math.abs(spawnBaseX - spawnMaxX) + 1) + spawnBaseX;
                int count = randomBelow(spawnMaxY - spawnMinY + 1) + spawnMinY;
                int steps = Math.abs(Math.abs(time - playerDrawY) / speed) + 1;
                if (steps < 4)
                {
                    steps = 4;
                }
                accelRate = Math.abs(count / steps) + 1;
                if (turnUp)
                {
                    velocityCap = accelRate * steps + (randomBelow(4) + 1) * 1500;
                }
                else
                {
                    velocityCap = accelRate * steps + (randomBelow(4) + 1) * 500;
                }
            }
        }
        else
        {
            // Mode 30: with y 5000, target 17000 and speed 1140 there are 12000/1140 + 1 = 11
            // steps, so velocity 4400 falls by 400 a frame and reaches 0 as the target is reached.
            // At least 4 steps are used.
            int steps = Math.abs((playerDrawY - spawnLimit) / speed) + 1;
            if (steps < 4)
            {
                steps = 4;
            }
            accelRate = Math.abs(velocity / steps);
        }
    }

    void bumpCounter(byte side)
    {
        if (side == -1)
        {
            roundScoreA++;
        }
        else
        {
            roundScoreB++;
        }
    }

    /**
     * Handles keys per state. The number-key codes follow the usual MIDP values: 50/52/54/56 are
     * 2/4/6/8, 53 is 5, 35 is '#', 42 is '*' and 48 is '0'; the negative codes are handled
     * alongside them.
     */
    public synchronized void keyPressed(int keyCode)
    {
        switch (stateMachine.getState())
        {
            // Main menu: confirm acts on menuCursor, shifted by one when the continue entry is
            // present.
            case 2:
                switch (keyCode)
                {
                    case -7:
                        exitGame();
                        break;
                    case -6:
                    case -5:
                    case 53:
                        {
                        int offset;
                        if (roundCompleted)
                        {
                            offset = 1;
                            if (menuCursor == 0)
                            {
                                // 继续上次保存的比赛
                                for (int index = 0; index < 3; index++)
                                {
                                    roundPlaceA[index] = savedTimes[index];
                                    roundPlaceB[index] = savedDistances[index];
                                }
                                currentRound = savedRound;
                                this.opponentIndex = savedDifficulty;
                                trackIndex = savedTrack;
                                playerSide = savedCarType;
                                startSpeed = savedPrize;
                                winCountA = savedWins;
                                winCountB = savedLosses;
                                roundScoreA = savedStartPos;
                                roundScoreB = savedPosition;
                                boostLevel = savedCount;
                                boostCount = savedLaps;
                                restartPending = true;
                                resetRound();
                                soundPlayer.stop();
                                // Continue goes straight to the race, skipping state 6, whose
                                // frames would zero the restored scores. With offset 1 none of the
                                // checks below match index 0.
                                stateMachine.setState((byte)7);
                            }
                        }
                        else
                        {
                            offset = 0;
                        }
                        // Entries in order: hazard mode from level 1, selection, options, pages,
                        // the state 13 screen, and exit.
                        if (menuCursor == 0 + offset)
                        {
                            level = 1;
                            stateMachine.setState((byte)9);
                            soundPlayer.stop();
                        }
                        if (menuCursor == 1 + offset)
                        {
                            stateMachine.setState((byte)5);
                            soundPlayer.stop();
                        }
                        if (menuCursor == 2 + offset)
                        {
                            menuReturn = 2;
                            stateMachine.setState((byte)4);
                        }
                        if (menuCursor == 3 + offset)
                        {
                            savedState = stateMachine.getState();
                            stateMachine.setState((byte)14);
                        }
                        if (menuCursor == 4 + offset)
                        {
                            stateMachine.setState((byte)13);
                        }
                        if (menuCursor == 5 + offset)
                        {
                            exitGame();
                        }
                        break;
                        }
                    // Cursor moves wrap both ways within menuItemCount.
                    case -4:
                    case -2:
                    case 54:
                    case 56:
                        menuCursor++;
                        if (menuCursor > menuItemCount - 1)
                        {
                            menuCursor = 0;
                        }
                        break;
                    case -3:
                    case -1:
                    case 50:
                    case 52:
                        menuCursor--;
                        if (menuCursor < 0)
                        {
                            menuCursor = menuItemCount - 1;
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Options: the soft key leaves to menuReturn; confirm toggles sound (turning on
            // restarts menu music only when opened from the main menu) or music, which is just a
            // flag here.
            case 4:
                switch (keyCode)
                {
                    case -7:
                        resume();
                        stateMachine.setState(menuReturn);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        if (optionsCursor == 1)
                        {
                            if (soundOn)
                            {
                                soundOn = false;
                                soundPlayer.stop();
                            }
                            else
                            {
                                soundOn = true;
                                if (menuReturn == 2)
                                {
                                    soundPlayer.playMenuMusic();
                                }
                            }
                        }
                        if (optionsCursor == 2)
                        {
                            if (musicOn)
                            {
                                musicOn = false;
                                break;
                            }
                            musicOn = true;
                        }
                        break;
                    case -2:
                    case 56:
                        optionsCursor++;
                        if (optionsCursor > menuItemCount - 1)
                        {
                            optionsCursor = 1;
                        }
                        break;
                    case -1:
                    case 50:
                        optionsCursor--;
                        if (optionsCursor < 1)
                        {
                            optionsCursor = menuItemCount - 1;
                        }
                        break;
                    default:
                        break;
                }
                // The loop is paused on this screen, so the toggle marks are refreshed and painted
                // here.
                if (!running)
                {
                    for (int index = 0; index < menuItemCount; index++)
                    {
                        if (index == 1)
                        {
                            if (soundOn)
                            {
                                menuToggles[index] = 0;
                            }
                            else
                            {
                                menuToggles[index] = 1;
                            }
                        }
                        if (index == 2)
                        {
                            if (musicOn)
                            {
                                menuToggles[index] = 0;
                            }
                            else
                            {
                                menuToggles[index] = 1;
                            }
                        }
                    }
                    repaint();
                }
                break;
            // Selection grid of six in two rows of three: left and right wrap through 0..5, and up
            // and down both move to the other row by adding or removing 3.
            case 5:
                if (trackSelectMode)
                {
                    switch (keyCode)
                    {
                        case -7:
                            openMenu(stateMachine.getState());
                            break;
                        case -6:
                        case -5:
                        case 53:
                            resetStateTicks();
                            selectionPending = 1;
                            trackSelectMode = false;
                            trackIndex = trackCursor;
                            break;
                        case -4:
                        case 54:
                            if (trackCursor == 5)
                            {
                                trackCursor = 0;
                                break;
                            }
                            trackCursor++;
                            break;
                        case -3:
                        case 52:
                            if (trackCursor == 0)
                            {
                                trackCursor = 5;
                                break;
                            }
                            trackCursor--;
                            break;
                        case -2:
                        case 56:
                            if (trackCursor > 2)
                            {
                                trackCursor -= 3;
                                break;
                            }
                            trackCursor += 3;
                            break;
                        case -1:
                        case 50:
                            if (trackCursor > 2)
                            {
                                trackCursor -= 3;
                                break;
                            }
                            trackCursor += 3;
                            break;
                        default:
                            break;
                    }
                }
                break;
            // Pre-race screen: one soft key opens the pages screen and remembers this state, the
            // other returns to the main menu.
            case 6:
                switch (keyCode)
                {
                    case -7:
                        savedState = stateMachine.getState();
                        stateMachine.setState((byte)14);
                        break;
                    case -6:
                        returnToMenu();
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                switch (keyCode)
                {
                    // While the bonus prompt is up this key dismisses it and releases the start;
                    // otherwise it opens the pause menu.
                    case -7:
                        if (menuPending)
                        {
                            soundPlayer.stop();
                            menuPending = false;
                            setPhase(2);
                            break;
                        }
                        openMenu(stateMachine.getState());
                        break;
                    // While the prompt is up this key accepts the bonus: boostLevel is spent, the
                    // AI effects start and phase 1 begins.
                    case -6:
                        if (menuPending)
                        {
                            menuPending = false;
                            boostLevel = 0;
                            bonusReady = false;
                            rivalAiActive = true;
                            setPhase(1);
                            break;
                        }
                        returnToMenu();
                        break;
                    // Direction keys only set steerDirection; updateSteering applies it once per
                    // frame until release.
                    case -4:
                    case 54:
                        if (!menuPending)
                        {
                            steerDirection = 11;
                        }
                        break;
                    case -3:
                    case 52:
                        if (!menuPending)
                        {
                            steerDirection = 10;
                        }
                        break;
                    case -2:
                    case 56:
                        if (!menuPending)
                        {
                            steerDirection = 13;
                        }
                        break;
                    case -1:
                    case 50:
                        if (!menuPending)
                        {
                            steerDirection = 12;
                        }
                        break;
                    // In phase 2 these keys launch the point; otherwise each tries to hit the
                    // object with its own drift (22 right, 21 left, 20 straight).
                    case 35:
                        if (phase == 2)
                        {
                            abortRequested = true;
                            break;
                        }
                        if (!menuPending)
                        {
                            checkObstacleHit(22);
                            actionPending = true;
                        }
                        break;
                    case 42:
                        if (phase == 2)
                        {
                            abortRequested = true;
                            break;
                        }
                        if (!menuPending)
                        {
                            checkObstacleHit(21);
                            actionPending = true;
                        }
                        break;
                    case 48:
                        if (phase == 2)
                        {
                            abortRequested = true;
                            break;
                        }
                        if (!menuPending)
                        {
                            checkObstacleHit(20);
                            actionPending = true;
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Results: either soft key returns to the main menu.
            case 8:
                switch (keyCode)
                {
                    case -7:
                        returnToMenu();
                        break;
                    case -6:
                    case -5:
                        returnToMenu();
                        break;
                    default:
                        break;
                }
                break;
            // Level intro: one key pauses, the other sets levelReady, which state 9 acts on next
            // frame.
            case 9:
                switch (keyCode)
                {
                    case -7:
                        openMenu(stateMachine.getState());
                        break;
                    case -6:
                        levelReady = true;
                        break;
                    default:
                        break;
                }
                break;
            case 10:
                switch (keyCode)
                {
                    // After game over this key leaves to the main menu; otherwise it pauses.
                    case -7:
                        if (gameOver)
                        {
                            resultTimer = 0;
                            stateMachine.setState((byte)2);
                            break;
                        }
                        openMenu(stateMachine.getState());
                        break;
                    case -6:
                        openMenu(stateMachine.getState());
                        break;
                    case -4:
                    case 54:
                        steerDirection = 11;
                        break;
                    case -3:
                    case 52:
                        steerDirection = 10;
                        break;
                    // A launch is only accepted while aiming and not over; '#' and '*' are refused
                    // on level 1 and '0' on level 2. turnUp with atMaxVelocity starts the fall
                    // side of the arc, and the side flags add drift.
                    case 35:
                        if (level != 1 && !gameOver && getPhase() == 4)
                        {
                            startRequested = true;
                            turnUp = true;
                            atMaxVelocity = true;
                            moveRight = true;
                            actionPending = true;
                        }
                        break;
                    case 42:
                        if (level != 1 && !gameOver && getPhase() == 4)
                        {
                            startRequested = true;
                            turnUp = true;
                            atMaxVelocity = true;
                            moveLeft = true;
                            actionPending = true;
                        }
                        break;
                    case 48:
                        if (level != 2 && !gameOver && getPhase() == 4)
                        {
                            startRequested = true;
                            turnUp = true;
                            atMaxVelocity = true;
                            actionPending = true;
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Pause menu: resume, options (which return here through menuReturn), or main menu.
            case 11:
                switch (keyCode)
                {
                    case -6:
                    case -5:
                    case 53:
                        if (confirmCursor == 0)
                        {
                            menuDirty = false;
                            stateMachine.setState(returnState);
                            resume();
                        }
                        if (confirmCursor == 1)
                        {
                            menuReturn = returnState;
                            menuItemCount = 3;
                            for (int index = 0; index < menuItemCount; index++)
                            {
                                if (index == 1)
                                {
                                    if (soundOn)
                                    {
                                        menuToggles[index] = 0;
                                    }
                                    else
                                    {
                                        menuToggles[index] = 1;
                                    }
                                }
                                if (index == 2)
                                {
                                    if (musicOn)
                                    {
                                        menuToggles[index] = 0;
                                    }
                                    else
                                    {
                                        menuToggles[index] = 1;
                                    }
                                }
                            }
                            stateMachine.setState((byte)4);
                        }
                        if (confirmCursor == 2)
                        {
                            returnToMenu();
                        }
                        break;
                    case -2:
                    case 56:
                        confirmCursor++;
                        if (confirmCursor > menuItemCount - 1)
                        {
                            confirmCursor = 0;
                        }
                        break;
                    case -1:
                    case 50:
                        confirmCursor--;
                        if (confirmCursor < 0)
                        {
                            confirmCursor = menuItemCount - 1;
                        }
                        break;
                    default:
                        break;
                }
                // The loop is paused, so the handler repaints itself after every key.
                repaint();
                menuDirty = true;
                break;
            case 13:
                switch (keyCode)
                {
                    case -7:
                        stateMachine.setState((byte)2);
                        resume();
                        break;
                    default:
                        break;
                }
                break;
            // Pages screen: moves stop at the first and last page instead of wrapping, with
            // exactly one page marked.
            case 14:
                switch (keyCode)
                {
                    case -7:
                        stateMachine.setState(savedState);
                        resume();
                        break;
                    case -2:
                    case 56:
                        if (optionIndex < pageCount - 1)
                        {
                            optionIndex++;
                            for (int i=0; i < pageCount; i++)
                            {
                                pageSelected[i] = false;
                            }
                            pageSelected[optionIndex] = true;
                        }
                        break;
                    case -1:
                    case 50:
                        if (optionIndex > 0)
                        {
                            optionIndex--;
                            for (int i=0; i < pageCount; i++)
                            {
                                pageSelected[i] = false;
                            }
                            pageSelected[optionIndex] = true;
                        }
                        break;
                    default:
                        break;
                }
                repaint();
                menuDirty = true;
                break;
            default:
                break;
        }
    }

    /**
     * Releasing any key stops steering in the states that steer.
     */
    public synchronized void keyReleased(int keyCode)
    {
        switch (stateMachine.getState())
        {
            case 6:
                steerDirection = -1;
                break;
            case 7:
            case 10:
                steerDirection = -1;
                break;
            default:
                break;
        }
    }

    /**
     * Doesn't touch stateTicks; callers that need a fresh count call resetStateTicks themselves.
     */
    public void setPhase(int phase)
    {
        this.phase = phase;
    }

    public int getPhase()
    {
        return phase;
    }

    public int getPlayerDrawX()
    {
        return playerDrawX;
    }

    public int getPlayerDrawY()
    {
        return playerDrawY;
    }

    public void setVelocity(int velocity)
    {
        this.velocity = velocity;
    }

    public int getVelocity()
    {
        return velocity;
    }

    public void setLateralStep(int lateralStep)
    {
        this.lateralStep = lateralStep;
    }

    public void setForwardStep(int forwardStep)
    {
        this.forwardStep = forwardStep;
    }

    public int getForwardStep()
    {
        return forwardStep;
    }

    public void setAccelRate(int accelRate)
    {
        this.accelRate = accelRate;
    }

    public int getAccelRate()
    {
        return accelRate;
    }

    public void setTrackState(int trackState)
    {
        this.trackState = trackState;
    }

    /**
     * When the canvas is hidden during the race or the hazard mode, the pause menu is opened so
     * play doesn't continue unseen.
     */
    protected void hideNotify()
    {
        if (stateMachine.getState() == 10 || stateMachine.getState() == 7)
        {
            openMenu(stateMachine.getState());
        }
    }
}
