/*
 * Runs the whole game on a 176×208 canvas. A loop thread started by startThread calls gameTick,
 * then repaint and serviceRepaints, and waits out the rest of a 30 ms frame. Both gameTick and
 * keyPressed branch on the shared nextState. Most screens keep their cursors, counters and flags
 * in the inherited gameVars and flagArray arrays, so a key handler usually sets values that the
 * next tick draws. The constructor puts the game in state 2: each tick runs one loadAssets step,
 * and paint shows drawLoading's progress bar until loading hands over to state 76. After the state
 * update, each tick services two wall-clock timers whose start times persist across ticks: one for
 * timed actions and one for events that end or play sounds.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * Main game canvas. A worker thread runs gameTick and then a blocking repaint once per frame. Both
 * the tick and keyPressed dispatch on nextState. Both methods are synchronized, so a key press
 * never interleaves with a tick. As a PlayerListener it calls stopSound whenever a player reaches
 * end of media.
 */
public class MainCanvas extends GameCanvas implements Runnable, PlayerListener {
   
	/**
	 * Created on the first startThread call and never cleared, so the game loop thread is started
	 * at most once per canvas.
	 */
	private Thread gameThread;
	/**
	 * Host midlet. The purchase states 78 and 80 use it for platformRequest, and exitApp uses it
	 * for notifyDestroyed.
	 */
	public MIDlet midlet;
	/**
	 * Loaded once by the constructor. drawLoading skips it when it is null, so a missing logo only
	 * leaves the loading screen without it.
	 */
	private Image logo;
	/**
	 * Loading progress shared by loadAssets and drawLoading. loadAssets adds one per call in state
	 * 2. drawLoading turns it into a bar of loadStep*10+4 pixels, and once it reaches 10 pins it
	 * at 9 and leaves the loading state. The field is static, so its value is shared by every
	 * canvas instance.
	 */
	private static int loadStep;
	/**
	 * Set by run when the loop starts and by any key press. Until then drawLoading shows only the
	 * white screen and the logo, without the text or the progress bar.
	 */
	private boolean started = false;
	public static int frameDelay=0;
	
	public static boolean paused=false;
	// set when the next timed action or event has to record its start time
    public static boolean needActionStart=true;
    public static boolean needEventStart=true;
	
    // snapshots of time to check for elapsed times
    protected long frameStartTime;
    protected long actionStartTime;
    protected long eventStartTime;
    /**
     * Raised by gameTick on every tick while the action timer is not stopped, and cleared only
     * when actionInterval has elapsed. It therefore holds across ticks until the wait completes.
     */
    public static boolean pendingAction=false;
	
	/**
	 * Returns at once once the loop thread exists, so repeated calls never start a second game
	 * loop.
	 */
	public void startThread() {
           	if (gameThread == null ) {
            	gameThread = new Thread(this);
            	gameThread.start();
            }
	}
	
	/**
	 * Order matters here. digitBuffer is cleared before initState reads it, and nextState is set
	 * to 2 last, so the first ticks run loadAssets and paint shows the loading screen.
	 */
	public MainCanvas(Midlet midlet) {
		System.out.println("main");
		this.midlet=midlet;
		
    	logo = loadImage("logo");
		clearBuffer(GameCanvas.digitBuffer);		
		// gameVars[88] starts at 1. Pause-menu option 1 and settings option 0 flip it between 1
		// and 0, and settings calls stopMusic when it becomes 0.
		gameVars[88] = 1;
		gameVars[90] = 1;
		// 88 and 104 are half of the 176 by 208 screen, so centerX and centerY mark its middle.
		// State 60 draws its text there, and loading places the first splash image relative to it.
		centerX = 88;
        centerY = 104;
        
        initState();
		
        applyFont(smallFont);
		// The same call gameTick makes at the end of each state update; here it arms the tick
		// before the loop thread exists.
		startTick(sleepTime, 0);
        nextState= 2;
	
	}

	/**
	 * captureTime must run first, because the seed is read from digitBuffer[2], a slot that call
	 * has just written.
	 */
	private void initState() {
		captureTime(GameCanvas.digitBuffer);
		seedRandom(GameCanvas.digitBuffer[0x0002]);
	}
	
	/**
	 * Paints straight onto the host Graphics rather than the back buffer. During loading the back
	 * buffer may not exist yet, since loadAssets creates it in step 0.
	 */
	public void drawLoading(Graphics g) {
        g.setColor(0x00ffffff);
        g.setClip(0, 0, 176, 208);
        g.fillRect(0, 0, 176, 208);
      
        // Centres the logo horizontally: a 100 px wide logo gets x = (176-100)/2 = 38.
        if(logo!=null) {
        g.drawImage(logo, (176-logo.getWidth())/2, 25, Graphics.TOP | Graphics.LEFT);
        }
        if(started) {
        g.setColor(0x00000000);
        g.setFont(smallFont);
        // x = (176 - width)/2 centres text on the 176 px screen.
        g.drawString("载入中..", (176-smallFont.stringWidth("载入中..")) / 2,129, Graphics.TOP | Graphics.LEFT);
        // The black rectangle is the frame of the progress bar. The green fill below starts one
        // pixel inside it, at 36,157, and is two pixels shorter in height.
        g.fillRect(35,156, 105, 12);
        // loadStep reaches 10 only after step 9 of loadAssets has run, so every image set is
        // loaded before this block builds the first menu frame. Pinning loadStep back at 9 keeps
        // the bar at its full length. Moving to state 76 stops gameTick from calling loadAssets
        // again.
        if(loadStep >= 10) {
        	loadStep = 9;
        	nextState = 76;
        	// loadState and setupLayout run here, on the painting thread, before the back buffer
        	// receives the first frame of state 76. That frame is a clear with a fixed colour
        	// value, a black panel over panelX..panelRight by areaTop..panelBottom, and splash
        	// image 0 placed 30 px right of centre.
        	loadState();
        	setupLayout();
        	clearWithColor(16512);
            setDrawColor(0);
            fillRectBounds(panelX, areaTop, panelRight, panelBottom);
            drawTile(centerX+30,centerY , GameCanvas.splashImages, 0);
        }
    	g.setColor(0x0009ac01);
    	// The bar grows ten pixels per step: step 0 gives 4 px, step 5 gives 54 px and the pinned
    	// step 9 gives 94 px.
    	g.fillRect(36,157,loadStep*10+4, 10);
        }
	}
			
	/**
	 * paintBackground runs first in every state, so states other than 2 and 80 show whatever the
	 * last tick drew into the back buffer. Any exception while painting is printed and dropped, so
	 * it never propagates out of paint.
	 */
	public void paint(Graphics g) {
		try {
		paintBackground(g);
        switch(nextState) {
        case 2:
            drawLoading(g);
            break;
        case 73:
            	// State 73 paints the background a second time and returns, as the default branch
            	// does.
            	paintBackground(g); 
                return;
	    // Draws the same black page of white text lines and two corner labels as
	    // drawPurchaseScreen, but onto the host Graphics instead of the back buffer.
	    case 80:{
	                g.setColor(0x00000000);
	                g.setClip(0, 0, 176, 208);
	                g.fillRect(0, 0, 176, 208);
	                g.setColor(0x00ffffff);
	                g.setFont(smallFont);
	                // The title line is centred by its own width, with x = (176 - w) / 2.
	                g.drawString("=请您下载正式版本=", (176-smallFont.stringWidth("=请您下载正式版本="))
	                    /2, 5, Graphics.TOP | Graphics.LEFT);
	                // Lines two to nine all take their x from the width of the third line. They
	                // therefore share one left edge, and the block as a whole is centred by that
	                // line.
	                g.drawString("1.登录移动梦网下载超市       ", (176-smallFont.stringWidth("3.下载《C2S－异度空间》正式版"))
		                    /2, 25, Graphics.TOP | Graphics.LEFT);
	                g.drawString("2.搜索'异度空间'             ", (176-smallFont.stringWidth("3.下载《C2S－异度空间》正式版"))
		                    /2, 45, Graphics.TOP | Graphics.LEFT);
	                g.drawString("3.下载《C2S－异度空间》正式版", (176-smallFont.stringWidth("3.下载《C2S－异度空间》正式版"))
		                    /2, 65, Graphics.TOP | Graphics.LEFT);
	                g.drawString("正式版按次收费,只在下载时收取", (176-smallFont.stringWidth("3.下载《C2S－异度空间》正式版"))
		                    /2, 85, Graphics.TOP | Graphics.LEFT);
	                g.drawString("一次费用,以后的使用不再收费。", (176-smallFont.stringWidth("3.下载《C2S－异度空间》正式版"))
		                    /2, 105, Graphics.TOP | Graphics.LEFT);
	                g.drawString("客服电话：000-00000000       ", (176 - smallFont.stringWidth("3.下载《C2S－异度空间》正式版"))
		                    /2, 125, Graphics.TOP | Graphics.LEFT);
	                g.drawString("公司网址：www.studio.example", (176-smallFont.stringWidth("3.下载《C2S－异度空间》正式版"))
		                    /2, 145, Graphics.TOP | Graphics.LEFT);
	                g.drawString("现在登陆移动梦网？           ", (176-smallFont.stringWidth("3.下载《C2S－异度空间》正式版"))
		                    /2, 165, Graphics.TOP | Graphics.LEFT);
	                g.setFont(SMALL_FONT_PLAIN);
	                // the labels sit in the bottom-left and bottom-right corners
	                g.drawString("是", smallFont.stringWidth("否"), 185, Graphics.TOP | Graphics.LEFT);
	                g.drawString("否", 176 - smallFont.stringWidth("是否"), 185, Graphics.TOP | Graphics.LEFT);
	                g.setFont(smallFont);
	            }
				break;
        default:
            paintBackground(g);  
            return;
		}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	 
	/**
	 * Runs one loading step per call. gameTick calls it once per tick in state 2, so the run loop
	 * repaints between steps and the progress bar grows. Each step ends by adding one to loadStep,
	 * which drawLoading reads.
	 */
	private void loadAssets() {
        switch(loadStep) {
		case 0:
	        {
	            // Step 0 must come first. The back buffer and its graphics are the drawing target
	            // that drawPurchaseScreen and the per-state drawing rely on.
	            backBuffer = Image.createImage(176, 208);
	            graphics = backBuffer.getGraphics();
	            loadStep++;
	        }
		break;
		case 1:
	        {
	            loadSounds();
	            initBuffers();
	            // loadTables fills the width, height and offset arrays of every image group from
	            // one resource. The counts passed to loadImageSet in steps 2 to 8 match its record
	            // ranges.
	            loadTables();
	            loadStep++;
	        }
		break;
		case 2:
	        {
	            loadDataFiles();
	            // The 11 splash images match records 0..10 of loadTables. The tile set in the next
	            // step takes 126 (records 11..136) and the object set after it 97 (records
	            // 137..233).
	            loadImageSet("imgCom2us.dat", GameCanvas.splashImages, 0, 11, 0);
	            loadStep++;
	        }
		break;
		case 3:
	        {
	            loadImageSet("img_proto.dat", GameCanvas.tileImages, 0, 126, 0);
	            loadStep++;
	        }
		break;
		case 4:
	        {
	            loadImageSet("imgBmp.dat", GameCanvas.objectImages, 0, 97, 0);
	            loadStep++;
	        }
		break;
		case 5:
	        {
	            // The 39 effect images match records 234..272.
	            loadImageSet("imgBmp2.dat", GameCanvas.effectImages, 0, 39, 0);
	            loadStep++;
	        }
		break;
		case 6:
	        {
	            // The same ranges apply here: 27 zombie images (records 427..453) and 23 gun
	            // images (records 300..322). The doctor sprite comes from loadSpriteData and uses
	            // the widths and heights of records 273..299.
	            loadImageSet("imgZombie.dat", GameCanvas.zombieImages, 0, 27, 0);
	            loadSpriteData("doctor.dat", GameCanvas.doctorWidths, GameCanvas.doctorHeights, doctorPixels);
	            loadImageSet("imgDoctorgun.dat", GameCanvas.doctorGunImages, 0, 23, 0);
	            loadStep++;
	        }
		break;
		case 7:
			{
	            // 24 axe images match records 323..346, and 42 rifle images match records
	            // 347..388.
	            loadImageSet("imgDoctor_axe.dat", GameCanvas.doctorAxeImages, 0, 24, 0);
	            loadImageSet("imgDoctor_rifle.dat", GameCanvas.doctorRifleImages, 0, 42, 0);
	            loadStep++;
	        }
		break;
		case 8:
	        {
	            // 13 items match records 389..401, 25 sword images match 402..426, and 23 knife
	            // images match 454..476.
	            loadImageSet("imgItem.dat", GameCanvas.itemImages, 0, 13, 0);
	            loadImageSet("imgDoctor_sword.dat", GameCanvas.doctorSwordImages, 0, 25, 0);
	            loadImageSet("imgDoctor_knife.dat", GameCanvas.doctorKnifeImages, 0, 23, 0);
	            loadStep++;
	        }
		break;
		// Step 9 loads nothing. Its increment takes loadStep to 10, the value at which drawLoading
		// finishes loading.
		case 9:
			loadStep++;
		break;
		case 10:
			loadStep++;
		break;
		case 11:
			loadStep++;
		break;	        
        }
	}
	
  
    protected void markFrameStart()
    // begin a new frame
    {
        frameStartTime = System.currentTimeMillis();
    }

    protected long elapsedFrame()
    // elapsed time since start of frame
    {
        return (System.currentTimeMillis() - frameStartTime);
    }

    /**
     * Returns wall-clock milliseconds: with beginTime 1000 and a current time of 1310 it returns
     * 310. The action and event timers pass their latched start times here.
     */
    protected long elapsedSince(long beginTime)
    // elapsed time since 'beginTime'
    {
        return (System.currentTimeMillis() - beginTime);
    }

	public void run() {
			try {
				// Setting started here lets drawLoading show the text and progress bar from the
				// first frame the loop repaints.
				started = true;
				for(;;) {
		            markFrameStart();
	                gameTick();
	                // serviceRepaints blocks until paint has run. Each paint therefore sees the
	                // state left by the tick just before it, and the next tick does not start
	                // while painting.
	                repaint();
	                serviceRepaints();
	                // keep each frame at least 30 ms long
	                while( elapsedFrame() < 30L) {
	                    Thread.yield();
	                }
	            } 
			} catch (Exception e) {
				// An exception reaching here ends the loop and the thread, and nothing else in
				// this class drives ticks or repaints after that.
				e.printStackTrace();
			}
	}
	 
	/**
	 * Synchronized with keyPressed and pause, so a key handler waits for a running tick, including
	 * its sleep, and only sees state between ticks. Only gameTimer 0 runs the state update. The
	 * action and event timer blocks after the switch run on every call. An exception skips the
	 * rest of the tick and is printed.
	 */
	public synchronized void gameTick() {
		try {
		
		switch(gameTimer) {
		case 0:
			{
				// The state update below runs only while tickStopped is false. The tick on which
				// tickOneShot sets it still runs to the end.
				if(!tickStopped) {
					if(tickOneShot == 1) {
						tickStopped = true;
					}
	
	                // This sleep happens while the lock is held, so key presses are also held back
	                // for tickDelay.
	                sleepMillis(tickDelay);
	                // Three frame counters with different periods: tickMod2 alternates 0/1,
	                // tickMod3 cycles 0..2 and tickMod5 cycles 0..4.
	                tickMod2 = 1 - tickMod2;
	                tickMod3 = tickMod3 + 1;
	                if(tickMod3 > 2) {
	                    tickMod3 = 0;
	                }
	                tickMod5 = tickMod5 + 1;
	                if(tickMod5 > 4) {
	                    tickMod5 = 0;
	                }
	                // Cleared on each state update before any state handler runs.
	                gameVars[116] = 0;
	                // gameVars[89] counts down once per tick. gameOver runs exactly once, on the
	                // tick it reaches zero, and zero stays idle.
	                if(gameVars[89] > 0) {
	                    gameVars[89] = gameVars[89] - 1;
	                    if(gameVars[89] == 0) {
	                        gameOver();
	                    }
	                }
	                switch(nextState) {
					case 2: {
						// Advances one loading step per tick. drawLoading moves nextState to 76
						// once loading is done.
						loadAssets();
					}
					break;
					case 4: 
					{
		                // One-shot flag: the scene background is drawn on the first play tick
		                // after something sets the flag, not on every tick.
		                if(redrawBackground) {
		                    drawSceneBackground();
		                    redrawBackground = false;
		                }
		                updatePlay();
		                drawRoom();
		            } break;
	                case 5:
	                case 6:
		                // stepPlayer may move nextState away from 5 or 6. drawRoom and reset
		                // apply only if it stayed in one of them.
		                stepPlayer();
		                if(nextState == 6 || nextState == 5) {	
		                	drawRoom();
		                	reset();                    
						}
		                break;
		            case 7:  
		            case 8: 
		            case 9:
		                updateDoorway();
		                break;
					case 11: {
	                    drawFloorList();
					}
					break;
	                case 12: {
	                    drawPinEntry();
					}
					break;
					case 13: {
	                    drawDigitalPad();
					}
					break;	
					case 14: {
						// Leaving the watch needs both flags. leaveWatch comes from key 13 in
						// state 14, and watchTicked from the action timer firing in state 14. The
						// exit therefore happens on the first tick after a watch tick that follows
						// the key press, and it then stops the action timer.
						if(watchTicked && leaveWatch) {
	                        leaveWatch = false;
	                        watchTicked = false;
	                        stopActionTimer();
	                        resumePlay();
	                    }
					}
					break;
					case 15:
					case 16: {
	                    drawSwitches();
					}
					break;
					case 18: {
						drawPauseMenu();
					}
					break;
					case 19: {
						// gameVars[71] counts ticks in this state. From -1, the last branch adds
						// one per tick, and the second branch ends the scene when the count
						// reaches 15, sixteen ticks later. The first branch needs flagArray[64]
						// set and the count at exactly 111. It places actor 1 and moves the count
						// past 111.
						if(flagArray[64] == 1 && gameVars[71] == 111) {
							actorTypes[1] = 137;
							actionDelay[1] = 0;
							actorActions[1] = 61;
							health[1] = -1;
							actorFlags[1] |= 1;
							// The table position is the actor type minus 126, so type 137 reads
							// entry 11 of tables 73 and 74 for X and Y.
							actorX[1] = readTable(tables[73], actorTypes[1] - 126);
							actorY[1] = readTable(tables[74], actorTypes[1] - 126);
							actorStates[1] = 14;
							gameVars[71] = gameVars[71] + 1;
							resumePlay();
							clearScreen(255, 255, 255);
						} else if(gameVars[71] == 15) {
							resumePlay();
							clearScreen(255, 255, 255);
						} else {
							gameVars[71] = gameVars[71] + 1;
							drawBlood();
						}
						reset();
					}
					break;
		            case 20:
		            case 21:
		            case 22:
		            case 23:
		            case 28:
		            case 29:
		            case 30:
		            case 31:
		            case 32:
		            case 33:
		            case 35:
		                // Eleven dialog states share one drawing routine. Their key handling
		                // differs in keyPressed.
		                drawDialogLines();
		                break;
		            case 24:
		            {
		                // nextState is set before prepareMonologue runs, so if that call sets
		                // another state, its value wins over 26.
		                nextState = 26;
		                prepareMonologue();
		            }
		            	break;
		            case 25:
		                // The player steps only while actionDelay[0] is positive. While
		                // gameVars[30] is 0 the monologue is drawn over the room and reset is
		                // skipped. keyPressed ignores keys in this state while gameVars[30] is
		                // above 0.
		                updateEnemies();
		                if(actionDelay[0] > 0) {
		                    stepPlayer();
		                }
		                drawRoom();
		                if(gameVars[30] == 0) {
		                    drawMonologue();
		                    break;
		                }
		                reset();
		                break;
		            case 26:
		                drawMonologue();
		                break;
					case 27: 
					case 42: 
					case 43:
					case 44: 
					case 45: {
	                    drawTextLines();
					}
					break;
					case 34: {
						// The box is drawn once on entry. State 33 then redraws it through
						// drawDialogLines on later ticks.
						nextState = 33;
						drawMessageBox();
					}
					break;
					case 46: {
						updateRoll();
					}
					break;
					case 47: {
						updateGameMenu();
						reset();
					}
					break;
					case 48: {
	                    drawMap();
	                    reset();
					}
					break;
					case 49:
					case 50:
					case 51:
					case 52:
					case 53:
					case 54:
					case 55:
					case 62:
					case 63: {
	                    drawListScreen();
	                    reset();
					}
					break;
					case 57: {
	                    updateEnding();
					}
					break;
					case 58: {
	                    updateRoundStart();
	                    reset();
					}
					break;
					case 59: {
	                    updateCountdown();
	                    reset();
					}
					break;
					case 60:{                    
	                 // The guard stops the count at -1: from 2 it goes to 1, 0 and -1, and then
	                 // stays there. Any key in this state returns to the main menu.
	                 if(gameVars[30] >= 0) {
	                     gameVars[30] = gameVars[30] - 1;
	                 }
	                 drawBlood();
	                 setTextStyle(SMALL_FONT_PLAIN, 0, 4, 1);
	                 drawTextSafe(centerX, centerY, "待续");
	                 reset();
	                }
					break;
	                case 61: {
	                    drawSettingsList();
	                    reset();
					}
					break;
					case 64:
	                case 65:
	                case 67:
	                case 69:
	                case 71:
	                case 78: {
	                    // These states redraw the text page into the back buffer on every tick,
	                    // and paintBackground then shows it.
	                    drawPurchaseScreen();
	                }
	                break;
					case 73: {
						updateClockScreen();			
					}
					break;
					case 74: {
	                    drawGameOver();
	                    // Game over stays on screen until gameVars[56] drops below zero; then the
	                    // main menu opens.
	                    if(gameVars[56] < 0) {
	                        openMainMenu();
	                    }
					}
					break;
					case 75: {
	                    updateIntro();
					}
					break;
					case 76: { 
	                    // openMainMenu starts once gameVars[31] exceeds 30 and then on every
	                    // later tick while the count stays above 30.
	                    if(gameVars[31] > 30) {
	                        openMainMenu();
	                    }
	                    drawBlood();
					}
					break;
					case 77: {
						drawMainMenu();
					}
					break;
					case 79: {
						updateInfoScreen();
					}
					break;
					default:
					break;
	            }
			
				// Re-armed only inside the !tickStopped branch. Once a one-shot tick has stopped
				// the update, this call is no longer made from here.
				startTick(sleepTime, 0);
				}
			}
		break;
		default:
		break;
		}
	                                       
	    // While actionTimerStopped is false the action timer re-arms every tick. When actionOneShot
	    // reaches 1, actionTimerStopped is set, the already pending action still completes, and no new
	    // one starts.
	    if(!actionTimerStopped) {
	            pendingAction = true;
	            if(actionOneShot == 1) {
	            	actionTimerStopped = true;
	            }
	    }
	    
            if(pendingAction) {
                // This block runs after the state switch, so clearing here does not hide a
                // watchTicked set on the previous tick from state 14.
                watchTicked = false;
                // The start time is latched once per action and re-armed only when the action
                // fires. The wait therefore spans ticks: with actionInterval at 300 and 30 ms frames
                // it fires about every 10th tick.
                if (needActionStart) {
                    actionStartTime=System.currentTimeMillis();
                    needActionStart=false;
                }
                if(elapsedSince(actionStartTime)>=actionInterval) {
                    needActionStart=true;
                    // In state 14 a firing draws the watch and sets watchTicked, but starts no new
                    // action timer. In other states it counts play time and re-arms the timer with
                    // 10 when gameVars[76] is 1, otherwise with gameVars[100].
                    if(nextState==14){
                    	drawWatch();
                    	watchTicked = true;
                        }
                    
                    else{    
                     countPlayTime();
                    if (gameVars[76]==1)
                        startActionTimer(10, 0);
                    else
                        startActionTimer(gameVars[100], 0);
                    }
                    // Clearing pendingAction ends this wait. The next tick raises it again unless
                    // actionTimerStopped is set.
                    pendingAction=false;
                }
            }
	    
            // The event timer works the same way: it re-arms while eventTimerStopped is false, and
            // eventOneShot == 1 ends re-arming after the current wait.
            if(!eventTimerStopped){
                pendingEvent = true;
                if (eventOneShot == 1)
                    eventTimerStopped = true;
            }
            if(pendingEvent) {
                if (eventOneShot == 1)
                    eventTimerStopped  = true;
                if (needEventStart) {
                    eventStartTime=System.currentTimeMillis();
                    needEventStart=false;
                }
                // As with the action timer, eventStartTime is latched once and re-armed only when
                // the interval has passed, so the wait spans ticks.
                if (elapsedSince(eventStartTime)>=eventInterval) {
                    needEventStart=true;
                    gameVars[107] = 0;
                    
                    // Values 9 and 3 in gameVars[106] go to playSound instead of soundEnded.
                    // gameVars[107] is zero on both paths.
                    if ((gameVars[106] != 9) && (gameVars[106] != 3)) {
                        soundEnded();
                    }
                    else {
                        playSound(gameVars[106]);
                        gameVars[107] = 0;
                    }
                    pendingEvent = false;
                }
            }
			
		} catch (Exception e) {
			// The tick is abandoned at the point of failure; the next frame starts a fresh tick.
			System.out.println("error in run:"+e);
		}
	}
	
	
	/**
	 * Maps the raw key code to a game key value in gameKey, then branches on nextState. Most
	 * branches return. States 25 and 26 break out of the switch to the monologue paging code at
	 * the end. The method also sets started, so a key press during loading brings up the loading
	 * text and bar.
	 */
	public synchronized void keyPressed(int keyCode) {
		started = true;
		gameKey = keyCode;
		// map raw key codes to the game's key values
		if (gameKey == 50 || gameKey == -1) {
            gameKey = 18;
        } else if (gameKey == 52 || gameKey == -3) {
            gameKey = 16;
        } else if (gameKey == 54 || gameKey == -4) {
            gameKey = 17;
        } else if (gameKey == 56 || gameKey == -2) {
            gameKey = 19;
        } else if (gameKey == 53 || gameKey == -5 || gameKey == -6) {
            gameKey = 20;
        } else if (gameKey == -7) {
            gameKey = 13;
        } else if (gameKey == 42) {
            gameKey = 11;
        } else if (gameKey == 35) {
            gameKey = 12;
        } else if (gameKey == 48) {
            gameKey = 10;
        }
        // Keys 49 and 51 become 1 and 3 in every state except 13, where the pad remaps the whole
        // digit row itself.
        if (nextState != 13) {
            if (gameKey == 49) {
                gameKey = 1;
            } else if (gameKey == 51) {
                gameKey = 3;
            }
        }
        switch (nextState) {
        case 4:
            // actorActions[0] values 15..24 lock out all input in play. Type 27 is turned into 24
            // with a delay of 9 by any key.
            if (actorActions[0] > 14 && actorActions[0] < 25) {
                return;
            }
            if (actorActions[0] == 27) {
                actorActions[0] = 24;
                actionDelay[0] = 9;
                return;
            }
            // The movement and menu keys below use the mapped gameKey.
            switch (gameKey) {
            case 10:
                // The game menu opens only when flagArray[22] is set.
                if (flagArray[22] == 1) {
                    gameVars[12] = panelX + panelWidth;
                    nextState = 47;
                    enterMenu();
                }
                break;

            case 11:
                // cycle to the next owned item slot; -1 when none is left
                gameVars[114]++;
                // Example: from slot 2 with flagArray[72..74] all 0, slots 3, 4 and 5 are skipped,
                // the index reaches 6 and becomes -1. The next press starts again at slot 0.
                if (gameVars[114] == 6) {
                    gameVars[114] = -1;
                } else {
                    while (flagArray[gameVars[114] + 69] == 0) {
                        gameVars[114]++;
                        if (gameVars[114] == 6) {
                            gameVars[114] = -1;
                            break;
                        }
                    }
                }
                // readyWeapon runs after every change, including a change to -1.
                readyWeapon();
                break;

            case 12:
                // The map needs flagArray[22] or gameVars[87] set. enterMenu runs before the state
                // change and openMap after it.
                if (flagArray[22] != 1 && gameVars[87] != 1) {
                    break;
                }
                enterMenu();
                nextState = 48;
                openMap();
                break;

            case 14:
                // Acts only when gameVars[76] is 1. It toggles gameVars[87], which lifts several
                // checks elsewhere, sets supplies[0..3] to 49 and sets health[0] to 100.
                if (gameVars[76] == 1) {
                    gameVars[87] = 1 - gameVars[87];
                    for (loopCounter = 0; loopCounter < 4; loopCounter++) {
                        supplies[loopCounter] = 49;
                    }
                    health[0] = 100;
                }
                break;

            case 16:
                gameVars[33] = 0;
                // Pressing the same horizontal direction again while actorActions[0] is 4 does not
                // restart the move. Above 8 remaining delay it switches to type 5 with delay 7;
                // below 5 it adds 6 (e.g. 3 becomes 9). Any other case starts type 4 with delay
                // 11.
                if (directions[0] == 1) {
                    if (actorActions[0] == 5) {
                        return;
                    }
                    if (actorActions[0] == 4) {
                        if (actionDelay[0] > 8) {
                            actionDelay[0] = 7;
                            actorActions[0] = 5;
                            return;
                        }
                        if (actionDelay[0] < 5) {
                            actionDelay[0] += 6;
                        }
                        return;
                    }
                }
                actionDelay[0] = 11;
                actorActions[0] = 4;
                directions[0] = 1;
                facing[0] = directions[0];
                break;

            // Mirror of key 16 for direction 2, with the same same-direction rules.
            case 17:
                gameVars[33] = 0;
                if (directions[0] == 2) {
                    if (actorActions[0] == 5) {
                        return;
                    }
                    if (actorActions[0] == 4) {
                        if (actionDelay[0] > 8) {
                            actionDelay[0] = 7;
                            actorActions[0] = 5;
                            return;
                        }
                        if (actionDelay[0] < 5) {
                            actionDelay[0] += 6;
                        }
                        return;
                    }
                }
                actionDelay[0] = 11;
                actorActions[0] = 4;
                directions[0] = 2;
                facing[0] = directions[0];
                break;

            case 18:
                // A vertical press repeats the move only once the current one is in its last tick.
                // Otherwise it restarts the move with delay 5, shorter than the 11 used
                // horizontally.
                if (actorActions[0] == 4 && directions[0] == 3 && actionDelay[0] > 1) {
                    return;
                }
                actionDelay[0] = 5;
                actorActions[0] = 4;
                directions[0] = 3;
                gameVars[33] = 0;
                break;

            case 19:
                if (actorActions[0] == 4 && directions[0] == 4 && actionDelay[0] > 1) {
                    return;
                }
                actionDelay[0] = 5;
                actorActions[0] = 4;
                directions[0] = 4;
                gameVars[33] = 0;
                break;

            default:
                break;
            }
            // This second switch uses the raw keyCode, so the keys 5 and -5 fire here even though
            // gameKey already holds 20.
            switch (keyCode) {
            case -6:
                // The pause menu opens only while health[0] is not negative. The handler returns
                // in both cases.
                if (health[0] >= 0) {
                    if (keyCode == 10 && flagArray[22] == 1) {
                        gameVars[12] = panelX + panelWidth;
                        nextState = 47;
                        enterMenu();
                        return;
                    }
                    openPause();
                }
                return;

            case -5:
            case 53:
                // The fire key works in order. It picks up an item if tryPickupItem returns 1.
                // Otherwise it uses the object when gameVars[92] is not -1. Otherwise it acts with
                // the weapon in slot gameVars[114]. With slot -1 the default branch does nothing.
                if (tryPickupItem() == 1) {
                    return;
                }
                if (gameVars[92] != -1) {
                    useObject();
                    return;
                }
                switch (gameVars[114]) {
                case 0:
                    // Slot 0 starts action 17 with delay 3 from any action below 14. Both branches
                    // set the same delay.
                    if (actorActions[0] < 14) {
                        actorActions[0] = 17;
                        if (gameVars[101] > 0) {
                            actionDelay[0] = 3;
                            return;
                        }
                        actionDelay[0] = 3;
                    }
                    return;

                case 1:
                    // Slots 1 and 2 work the same way, with action 18 and delay 1, and action 16
                    // and delay 4.
                    if (actorActions[0] < 14) {
                        actorActions[0] = 18;
                        actionDelay[0] = 1;
                    }
                    return;

                case 2:
                    if (actorActions[0] < 14) {
                        actorActions[0] = 16;
                        actionDelay[0] = 4;
                    }
                    return;

                case 3:
                    // Slot 3 works in two phases. A first press readies action 6 with delay 2, or
                    // reloads through readyWeapon with delay 3 when gameVars[102] is 0. A press in
                    // action 6, once the delay has run to 0 and ammunition remains, fires and sets
                    // action 7 with delay 3. During action 7, presses do nothing unless
                    // gameVars[87] is 1, which restarts action 7.
                    if (actorActions[0] == 6 && gameVars[102] > 0) {
                        if (actionDelay[0] == 0) {
                            fireRound();
                            actorActions[0] = 7;
                            actionDelay[0] = 3;
                        }
                        return;
                    }
                    if (actorActions[0] != 7) {
                        actorActions[0] = 6;
                        if (gameVars[102] == 0) {
                            readyWeapon();
                            actionDelay[0] = 3;
                            return;
                        }
                        actionDelay[0] = 2;
                        return;
                    }
                    if (gameVars[87] == 1) {
                        actorActions[0] = 7;
                        actionDelay[0] = 3;
                    }
                    return;

                case 4:
                    // && binds tighter than ||, so the test reads: action 8, or action 9 with a
                    // delay of at most 3, and in either case gameVars[102] above 0. The inner
                    // check still needs delay 0, so the shot fires only then.
                    if ((actorActions[0] == 8 || actorActions[0] == 9 && actionDelay[0] <= 3) && gameVars[102] > 0) {
                        if (actionDelay[0] == 0) {
                            fireRound();
                            actorActions[0] = 9;
                            actionDelay[0] = 2;
                        }
                        return;
                    }
                    // Any action except 9 readies action 8, with delay 1, or delay 6 when
                    // reloading.
                    if (actorActions[0] != 9) {
                        actorActions[0] = 8;
                        if (gameVars[102] == 0) {
                            readyWeapon();
                            actionDelay[0] = 6;
                            return;
                        }
                        actionDelay[0] = 1;
                        return;
                    }
                    if (gameVars[87] == 1) {
                        actorActions[0] = 9;
                        actionDelay[0] = 2;
                    }
                    return;

                case 5:
                    // Slot 5 fires only from action 10. From any other action except 11, the press
                    // only calls readyWeapon and leaves the action as it is.
                    if (actorActions[0] == 10 && gameVars[102] > 0) {
                        if (actionDelay[0] == 0) {
                            fireRound();
                            actorActions[0] = 11;
                            actionDelay[0] = 3;
                        }
                        return;
                    }
                    if (actorActions[0] != 11) {
                        readyWeapon();
                        return;
                    }
                    if (gameVars[87] == 1) {
                        actorActions[0] = 11;
                        actionDelay[0] = 3;
                    }
                    return;

                default:
                    return;
                }

            default:
                break;
            }
            return;

        case 11:
            switch (gameKey) {
            case 13:
                resumePlay();
                break;

            case 18:
                // gameVars[22] moves within the bounds gameVars[20] and gameVars[21].
                if (gameVars[22] < gameVars[21]) {
                    gameVars[22]++;
                }
                break;

            case 19:
                if (gameVars[22] > gameVars[20]) {
                    gameVars[22]--;
                }
                break;

            case 20:
                // Each entry of table 68 spans three values, with the floor at 3n+1 and the room
                // at 3n+2. For example, n = 4 reads positions 13 and 14.
                gameVars[111] = readTable(tables[68], gameVars[22] * 3 + 1);
                gameVars[91] = readTable(tables[68], gameVars[22] * 3 + 2);
                enterRoom();
                gameVars[97] = 0;
                break;

            default:
                break;
            }
            return;

        case 12:
            switch (gameKey) {
            case 13:
                resumePlay();
                break;

            case 16:
                // The cursor gameVars[23] moves over 0..3 and picks one of the four digits
                // gameVars[24..27].
                if (gameVars[23] > 0) {
                    gameVars[23]--;
                }
                break;

            case 17:
                if (gameVars[23] < 3) {
                    gameVars[23]++;
                }
                break;

            case 18:
                // Up and down wrap each digit, so 9 goes to 0 and 0 goes to 9.
                gameVars[24 + gameVars[23]]++;
                if (gameVars[24 + gameVars[23]] > 9) {
                    gameVars[24 + gameVars[23]] = 0;
                }
                break;

            case 19:
                gameVars[24 + gameVars[23]]--;
                if (gameVars[24 + gameVars[23]] < 0) {
                    gameVars[24 + gameVars[23]] = 9;
                }
                break;

            case 20:
                // The digits are read as a four-digit number: 0,9,5,8 gives 958, the value state
                // 36 stores in gameVars[29] before opening this entry.
                if (gameVars[24] * 1000 + gameVars[25] * 100 + gameVars[26] * 10 + gameVars[27] == gameVars[29]) {
                    // code combines floor and room as floor*100 + room, so floor 1 room 1 gives
                    // 101 and floor 10 room 12 gives 1012. In any other room a matching number
                    // does nothing.
                    code = gameVars[111] * 100 + gameVars[91];
                    if (code == 101) {
                        jumpNextRoom();
                    } else if (code == 1012) {
                        gameVars[44] = 70;
                        gameVars[48] = 1;
                        gameVars[49] = 93;
                        prepareMonologue();
                        nextState = 26;
                    }
                } else {
                    // A wrong number plays sound 1, the same call the digital pad makes on a
                    // mismatch.
                    playSound(1);
                }
                break;

            default:
                break;
            }
            return;

        case 13:
            // Raw digits 49..57 map to 1..9 here. The 0 key arrived as 10 from the first mapping
            // and is stored as 0 below.
            if (keyCode == 49) {
                gameKey = 1;
            } else if (keyCode == 50) {
                gameKey = 2;
            } else if (keyCode == 51) {
                gameKey = 3;
            } else if (keyCode == 52) {
                gameKey = 4;
            } else if (keyCode == 53) {
                gameKey = 5;
            } else if (keyCode == 54) {
                gameKey = 6;
            } else if (keyCode == 55) {
                gameKey = 7;
            } else if (keyCode == 56) {
                gameKey = 8;
            } else if (keyCode == 57) {
                gameKey = 9;
            }
            if (gameKey == 13) {
                resumePlay();
                return;
            }
            // gameVars[51] counts the digits still to enter and is also the write index. The pad
            // therefore fills digitBuffer from the highest slot down to slot 0.
            if (gameVars[51] > 0) {
                // Example: with gameVars[51] at 7, the first digit goes to slot 6 and the seventh
                // to slot 0. Once the count is 0, further digits are ignored and only confirm
                // acts.
                if (gameKey >= 1 && gameKey <= 10) {
                    gameVars[51]--;
                    gameVars[50] = gameKey;
                    if (gameKey == 10) {
                        gameVars[50] = 0;
                    }
                    digitBuffer[gameVars[51]] = gameVars[50];
                }
                return;
            }
            if (gameKey == 20) {
                // The seven entered digits are compared against a fixed sequence. On a match the
                // game goes to the next room; otherwise the pad is emptied and playSound(1) runs.
                if (digitBuffer[0] == 4 && digitBuffer[1] == 3 && digitBuffer[2] == 5 && digitBuffer[3] == 4 && digitBuffer[4] == 9 && digitBuffer[5] == 8 && digitBuffer[6] == 3) {
                    jumpNextRoom();
                    return;
                }
                // openDigitalPad(7) is the same call state 37 uses to open the pad, so a wrong
                // entry restarts with seven digits to enter.
                openDigitalPad(7);
                playSound(1);
            }
            return;

        case 14:
            if (gameKey == 20) {
                // Confirm is refused while clockValues[6] + clockValues[7] is non-zero.
                // gameVars[87] == 1 lifts this, as it lifts the checks in states 12, 47, 48, 49
                // and 51.
                if (clockValues[6] + clockValues[7] != 0 && gameVars[87] != 1) {
                    return;
                }
                // A successful confirm moves to the next room and gives item 6.
                jumpNextRoom();
                giveItem(6);
                return;
            }
            if (gameKey == 13) {
                // Key 13 only requests the exit; gameTick completes it on the next watch tick.
                leaveWatch = true;
            }
            return;

        case 15:
            switch (gameKey) {
            case 13:
                resumePlay();
                break;

            case 16:
                if (gameVars[23] > 0) {
                    gameVars[23]--;
                }
                break;

            case 17:
                // There are five switches here, with the cursor on 0..4, one more than the pin
                // entry.
                if (gameVars[23] < 4) {
                    gameVars[23]++;
                }
                break;

            case 19:
                // Key 19 moves to state 16, and key 18 there moves back. The switch values in
                // gameVars[24..28] are kept.
                nextState = 16;
                break;

            case 20:
                // A switch toggles only when its flagArray[46 + index] is set.
                if (flagArray[46 + gameVars[23]] == 1) {
                    gameVars[24 + gameVars[23]] = 1 - gameVars[24 + gameVars[23]];
                }
                break;

            default:
                break;
            }
            return;

        case 16:
            switch (gameKey) {
            case 13:
                resumePlay();
                break;

            case 18:
                nextState = 15;
                break;

            case 20:
                // playSound(2) runs on every confirm, before the code is checked.
                playSound(2);
                // The switches form a five-bit number with gameVars[24] as the top bit. 0,1,0,1,1
                // gives 8+2+1 = 11, and 1,0,1,0,0 gives 16+4 = 20; these two set follow-up items
                // 52 and 49. All-off and single-switch codes give 35, and any other combination
                // gives 36.
                code = gameVars[24] * 16 + (gameVars[25] << 3) + (gameVars[26] << 2) + (gameVars[27] << 1) + gameVars[28];
                switch (code) {
                case 0:
                case 1:
                case 2:
                case 4:
                case 8:
                case 16:
                    gameVars[44] = 35;
                    break;

                case 11:
                    gameVars[44] = 9;
                    gameVars[48] = 1;
                    gameVars[49] = 52;
                    break;

                case 20:
                    gameVars[44] = 9;
                    gameVars[48] = 1;
                    gameVars[49] = 49;
                    break;

                default:
                    gameVars[44] = 36;
                    break;
                }
                // Unless the result is 35, every switch that is on is turned off and its flag, 46
                // + index, is marked through markFlag.
                if (gameVars[44] != 35) {
                    for (flagIndex = 0; flagIndex < 5; flagIndex++) {
                        if (gameVars[24 + flagIndex] == 1) {
                            gameVars[24 + flagIndex] = 0;
                            markFlag(46 + flagIndex);
                        }
                    }
                }
                // gameVars[48] and gameVars[49] are read when the monologue ends, where
                // giveItem(gameVars[49]) hands over the item.
                prepareMonologue();
                nextState = 26;
                break;

            default:
                break;
            }
            return;

        case 18:
            switch (gameKey) {
            case 13:
                // Key 13 saves the options and resumes play; confirm on option 0 does the same.
                saveOptions();
                resumePlay();
                break;

            case 18:
                // gameVars[0] wraps over 0..2.
                gameVars[0]--;
                if (gameVars[0] < 0) {
                    gameVars[0] = 2;
                }
                break;

            case 19:
                gameVars[0]++;
                if (gameVars[0] > 2) {
                    gameVars[0] = 0;
                }
                break;

            case 20:
                if (gameVars[0] == 0) {
                    saveOptions();
                    resumePlay();
                } else if (gameVars[0] == 1) {
                    // Option 1 toggles gameVars[88] without leaving the menu.
                    gameVars[88] = 1 - gameVars[88];
                } else {
                    saveOptions();
                    returnToMainMenu();
                }
                break;

            default:
                break;
            }
            return;

        case 21:
            switch (gameKey) {
            case 1:
                // gameVars[30] = 3 starts the wait that states 22 and 23 check before they accept
                // confirm.
                gameVars[30] = 3;
                saveGame();
                resetPlayer();
                nextState = 22;
                drawMessageBox();
                break;

            case 3:
            case 13:
                nextState = 4;
                break;

            default:
                break;
            }
            return;

        case 22:
        case 23:
            // Confirm returns to play only after gameVars[30] has dropped below zero.
            if (gameVars[30] < 0 && gameKey == 20) {
                nextState = 4;
            }
            return;

        case 25:
            // State 25 ignores keys while gameVars[30] is above 0. Otherwise it falls through to
            // the paging code after the switch.
            if (gameVars[30] > 0) {
                return;
            }
            break;

        case 26:
            break;

        case 27:
            switch (gameKey) {
            case 13:
                resumePlay();
                break;

            case 18:
                if (gameVars[34] > 0) {
                    gameVars[34]--;
                }
                break;

            case 19:
            case 20:
                // The first press pulls gameVars[69] up to gameVars[35] + 3 when it is behind.
                // Later presses scroll gameVars[34] until gameVars[34] + gameVars[35] reaches
                // gameVars[4], and then resume play. With gameVars[35] at 5 and gameVars[4] at 12,
                // gameVars[34] stops at 7.
                if (gameVars[69] - 3 < gameVars[35]) {
                    gameVars[69] = gameVars[35] + 3;
                } else if (gameVars[34] + gameVars[35] < gameVars[4]) {
                    gameVars[34]++;
                } else {
                    resumePlay();
                }
                break;

            default:
                break;
            }
            return;

        case 30:
        case 31:
        case 32:
            switch (gameKey) {
            case 1:
                // Key 1 acts by state: 31 moves to the prompt room, 32 marks flag 66 and starts
                // monologue 31, and 30 opens the box of state 29.
                if (nextState == 31) {
                    toPromptRoom();
                } else if (nextState == 32) {
                    playSound(2);
                    markFlag(66);
                    gameVars[44] = 31;
                    nextState = 26;
                    prepareMonologue();
                } else {
                    nextState = 29;
                    drawMessageBox();
                }
                break;

            case 3:
            case 13:
                nextState = 4;
                break;

            default:
                break;
            }
            return;

        case 35:
            if (gameVars[30] <= 0 && gameKey == 20) {
                // 75..105 is the same range as the file entries of state 51, so these items open a
                // text page in state 27. Any other item resumes play.
                if (gameVars[49] >= 75 && gameVars[49] <= 105) {
                    nextState = 27;
                    prepareTextPage();
                } else {
                    resumePlay();
                }
            }
            return;

        case 36:
            if (gameKey == 20) {
                // Sets the number that state 12 compares its four digits against.
                gameVars[29] = 958;
                initPinEntry();
            }
            return;

        case 37:
            if (gameKey == 20) {
                openDigitalPad(7);
            }
            return;

        case 38:
            if (gameKey == 20) {
                nextState = 26;
                prepareMonologue();
            }
            return;

        case 39:
        case 40:
            if (gameKey == 20) {
                // State 40 moves to the next room on confirm, and state 39 returns to play.
                if (nextState == 40) {
                    jumpNextRoom();
                } else {
                    nextState = 4;
                }
            }
            return;

        case 41:
            if (gameKey == 20) {
                nextState = 4;
                // openContainer receives the container's current content before the slot is
                // overwritten with 5.
                openContainer(803, containerItems[gameVars[10]], 0);
                containerItems[gameVars[10]] = 5;
            }
            return;

        case 42:
        case 43:
            if (gameKey == 20) {
                // Same catch-up of gameVars[69] as in state 27. After that, each press shows the
                // next page, gameVars[70] up to gameVars[43], and starts a three-tick gameVars[30]
                // wait.
                if (gameVars[69] - 3 < gameVars[35]) {
                    gameVars[69] = gameVars[35] + 3;
                    return;
                }
                if (gameVars[70] < gameVars[43]) {
                    gameVars[70]++;
                    gameVars[30] = 3;
                    prepareTextPage();
                    return;
                }
                if (gameVars[70] == gameVars[43]) {
                    // On the last page, state 42 starts a new game in state 5 with actor type 126.
                    // Page 129 in state 43 chains to monologue 131. Other endings stop the music
                    // and resume play.
                    if (nextState == 42) {
                        actorTypes[0] = 126;
                        nextState = 5;
                        initNewGame();
                        return;
                    }
                    if (gameVars[70] == 129) {
                        gameVars[44] = 131;
                        nextState = 26;
                        prepareMonologue();
                        return;
                    }
                    stopMusic();
                    resumePlay();
                }
            }
            return;

        case 44:
            // Key 1 erases the saves and shows state 45. Key 3 or 13 returns to the settings list.
            if (gameKey == 1) {
                nextState = 45;
                prepareTextPage();
                eraseSaves();
                return;
            }
            if (gameKey == 3 || gameKey == 13) {
                enterSettings();
                nextState = 61;
            }
            return;

        case 45:
            if (gameKey == 20) {
                openMainMenu();
            }
            return;

        case 46:
            if (gameKey == 20) {
                // Confirm steps the roll until gameVars[78] reaches 9. After that, each press adds
                // one to gameVars[69].
                if (gameVars[78] < 9) {
                    advanceRoll();
                    return;
                }
                gameVars[69]++;
                // On the press that brings gameVars[69] to 20, the countdown starts with
                // clockValues[6..8] set to 0, 0 and 5.
                if (gameVars[69] >= 20) {
                    nextState = 59;
                    gameVars[31] = 0;
                    startCountdown();
                    gameVars[68] = 5;
                    clockValues[6] = 0;
                    clockValues[7] = 0;
                    clockValues[8] = 5;
                    for (loopCounter = 0; loopCounter < 3; loopCounter++) {
                        // Each clock value fills two digit slots, tens then units. Value 5 at
                        // index 2 gives digitBuffer[4] = 0 and digitBuffer[5] = 5, so the slots
                        // read 0,0,0,0,0,5.
                        digitBuffer[loopCounter << 1] = clockValues[loopCounter + 6] / 10;
                        digitBuffer[(loopCounter << 1) + 1] = clockValues[loopCounter + 6] % 10;
                    }
                    // The tick sleep takes gameVars[100], the same value the action timer uses
                    // when gameVars[76] is not 1.
                    sleepTime = gameVars[100];
                }
            }
            return;

        case 47:
            switch (gameKey) {
            case 9:
                // Acts only when gameVars[87] is 1. It fills supplies[0..2] with 99, sets
                // health[0] to 100, sets bit 1 of flags and gives six items.
                if (gameVars[87] == 1) {
                    for (loopCounter = 0; loopCounter < 3; loopCounter++) {
                        supplies[loopCounter] = 99;
                    }
                    health[0] = 100;
                    setBit(flags, 1, 1);
                    giveItem(22);
                    giveItem(17);
                    giveItem(11);
                    giveItem(69);
                    giveItem(73);
                    giveItem(74);
                }
                break;

            case 13:
                resumePlay();
                break;

            case 17:
            case 20:
                // Menu options lead to these states: 0 to the status list 49, 1 to the map 48, 2
                // to the file list 51, 3 to the weapon list 53 and 4 to the detail page 55.
                switch (gameVars[0]) {
                case 0:
                    nextState = 49;
                    openStatusList();
                    break;

                case 1:
                    nextState = 48;
                    openMap();
                    break;

                case 2:
                    nextState = 51;
                    openFileList();
                    break;

                case 3:
                    nextState = 53;
                    openWeaponList();
                    break;

                case 4:
                    nextState = 55;
                    layoutDetailText();
                    break;

                default:
                    break;
                }
                break;

            case 18:
                // gameVars[0] wraps over 0..4.
                gameVars[0]--;
                if (gameVars[0] < 0) {
                    gameVars[0] = 4;
                }
                break;

            case 19:
                gameVars[0]++;
                if (gameVars[0] >= 5) {
                    gameVars[0] = 0;
                }
                break;

            default:
                break;
            }
            return;

        case 48:
            switch (gameKey) {
            case 12:
                resumePlay();
                break;

            case 13:
                if (keyCode == 10) {
                    resumePlay();
                } else {
                    backToGameMenu();
                }
                break;

            case 16:
                // With gameVars[87] at 1, the arrows pick rooms and floors directly. The room
                // gameVars[91] stays within 0..190, and the floor gameVars[111] within 1..22, with
                // the room reset to 0. Otherwise the arrows shift gameVars[95] and gameVars[96] by
                // 30 per press.
                if (gameVars[87] == 1) {
                    gameVars[91]--;
                    if (gameVars[91] < 0) {
                        gameVars[91] = 0;
                    }
                    openMap();
                } else {
                    gameVars[95] += 30;
                }
                break;

            case 17:
                if (gameVars[87] == 1) {
                    gameVars[91]++;
                    if (gameVars[91] > 190) {
                        gameVars[91] = 190;
                    }
                    openMap();
                } else {
                    gameVars[95] -= 30;
                }
                break;

            case 18:
                if (gameVars[87] == 1) {
                    gameVars[111]++;
                    if (gameVars[111] > 22) {
                        gameVars[111] = 22;
                    }
                    gameVars[91] = 0;
                    listFloorRooms();
                } else {
                    gameVars[96] += 30;
                }
                break;

            case 19:
                if (gameVars[87] == 1) {
                    gameVars[111]--;
                    if (gameVars[111] < 1) {
                        gameVars[111] = 1;
                    }
                    gameVars[91] = 0;
                    listFloorRooms();
                } else {
                    gameVars[96] -= 30;
                }
                break;

            default:
                break;
            }
            return;

        case 49:
            // On entry 51, raw codes 1..10 adjust gameVars[76]. Code 1 resets it to 0, and other
            // codes subtract their value. When the total reaches -19 on a code 9, it becomes 1,
            // the value that enables key 14 in play and the action timer setting of 10.
            if (gameVars[1] == 51 && keyCode >= 1 && keyCode <= 10) {
                if (keyCode == 1) {
                    gameVars[76] = 0;
                } else {
                    gameVars[76] -= keyCode;
                    if (keyCode == 9 && gameVars[76] == -19) {
                        gameVars[76] = 1;
                    }
                }
            }
            switch (gameKey) {
            case 13:
            case 16:
                if (keyCode == 10) {
                    resumePlay();
                } else {
                    backToGameMenu();
                }
                break;

            case 17:
            case 20:
                // The detail page opens only for entries whose flag is set, or for any entry when
                // gameVars[87] is 1.
                if (flagArray[gameVars[1]] == 1 || gameVars[87] == 1) {
                    nextState = 50;
                    layoutDetailText();
                }
                break;

            case 18:
                // The list index stays in 22..52, and the visible window gameVars[6]..gameVars[7]
                // of gameVars[36] rows follows it. With 5 rows and a window of 22..26, moving down
                // to 27 gives a window of 23..27.
                gameVars[1]--;
                if (gameVars[1] < 22) {
                    gameVars[1] = 22;
                } else if (gameVars[1] < gameVars[6]) {
                    gameVars[6] = gameVars[1];
                    gameVars[7] = gameVars[6] + gameVars[36] - 1;
                }
                break;

            case 19:
                gameVars[1]++;
                if (gameVars[1] >= 53) {
                    gameVars[1] = 52;
                } else if (gameVars[1] >= gameVars[7]) {
                    gameVars[7] = gameVars[1];
                    gameVars[6] = gameVars[7] - gameVars[36] + 1;
                }
                break;

            default:
                break;
            }
            return;

        case 50:
        case 52:
        case 54:
        case 55:
        case 63:
        case 65:
            switch (gameKey) {
            case 1:
                // In state 65, key 1 clears the screen, resets the four boss ids and gameVars[82]
                // to -1, stops the tick and moves to 66 before calling onNotify. It also sets
                // gameVars[85] to 0, inside the 0..4 range that state 66 treats as in progress.
                if (nextState == 65) {
                    gameVars[85] = 0;
                    clearScreen(0, 0, 0);
                    onSceneStart();
                    bossIds[0] = -1;
                    bossIds[1] = -1;
                    bossIds[2] = -1;
                    bossIds[3] = -1;
                    gameVars[82] = -1;
                    stopTick();
                    nextState++;
                    onNotify("203.0.113.1", 17001);
                    return;
                }
                // In state 55, key 1 opens the main menu. In the other states of this group it
                // does nothing.
                if (nextState == 55) {
                    openMainMenu();
                }
                break;

            case 3:
                if (nextState == 65) {
                    nextState = 64;
                    onStart();
                } else if (nextState == 55) {
                    nextState = 47;
                    enterMenu();
                }
                break;

            case 13:
            case 16:
                if (keyCode == 10) {
                    switch (nextState) {
                    case 50:
                    case 52:
                    case 54:
                        resumePlay();
                        break;

                    case 63:
                        returnToMainMenu();
                        break;

                    default:
                        break;
                    }
                    return;
                }
                // Otherwise each detail page returns to the list it came from, while 55 and 65
                // ignore key 16 here.
                switch (nextState) {
                case 50:
                    nextState = 49;
                    openStatusList();
                    break;

                case 52:
                    nextState = 51;
                    openFileList();
                    break;

                case 54:
                    nextState = 53;
                    openWeaponList();
                    break;

                case 55:
                    if (gameKey != 16) {
                        nextState = 47;
                        enterMenu();
                    }
                    break;

                case 63:
                    nextState = 62;
                    openHelpList();
                    break;

                case 65:
                    if (gameKey != 16) {
                        nextState = 64;
                        onStart();
                    }
                    break;

                default:
                    break;
                }
                break;

            case 18:
                // Scrolling keeps gameVars[34] between 0 and gameVars[4] - gameVars[35].
                if (gameVars[34] > 0) {
                    gameVars[34]--;
                }
                break;

            case 19:
                if (gameVars[34] + gameVars[35] < gameVars[4]) {
                    gameVars[34]++;
                }
                break;

            default:
                break;
            }
            return;

        case 51:
            switch (gameKey) {
            case 13:
            case 16:
                if (keyCode == 10) {
                    resumePlay();
                } else {
                    backToGameMenu();
                }
                break;

            case 17:
            case 20:
                if (flagArray[gameVars[3]] == 1 || gameVars[87] == 1) {
                    nextState = 52;
                    layoutDetailText();
                }
                break;

            case 18:
                gameVars[3]--;
                // File entries range over 75..105, with the window kept in
                // gameVars[38]..gameVars[39].
                if (gameVars[3] < 75) {
                    gameVars[3] = 75;
                } else if (gameVars[3] < gameVars[38]) {
                    gameVars[38] = gameVars[3];
                    gameVars[39] = gameVars[38] + gameVars[36] - 1;
                }
                break;

            case 19:
                gameVars[3]++;
                if (gameVars[3] > 105) {
                    gameVars[3] = 105;
                } else if (gameVars[3] >= gameVars[39]) {
                    gameVars[39] = gameVars[3];
                    gameVars[38] = gameVars[39] - gameVars[36] + 1;
                }
                break;

            default:
                break;
            }
            return;

        case 53:
            switch (gameKey) {
            case 13:
            case 16:
                if (keyCode == 10) {
                    resumePlay();
                } else {
                    backToGameMenu();
                }
                break;

            case 17:
                // Only owned entries up to 74 open a detail page; entry 75 is handled by confirm.
                if (flagArray[gameVars[2]] == 1 && gameVars[2] <= 74) {
                    nextState = 54;
                    layoutDetailText();
                }
                break;

            case 18:
                gameVars[2]--;
                // Weapon entries range over 69..75. Moving down shifts the window start
                // gameVars[40] only when gameVars[36] is below 7.
                if (gameVars[2] < 69) {
                    gameVars[2] = 69;
                } else if (gameVars[2] < gameVars[40]) {
                    gameVars[40] = gameVars[2];
                    gameVars[41] = gameVars[40] + gameVars[36] - 1;
                }
                break;

            case 19:
                gameVars[2]++;
                if (gameVars[2] > 75) {
                    gameVars[2] = 75;
                } else if (gameVars[2] >= gameVars[41]) {
                    gameVars[41] = gameVars[2];
                    if (gameVars[36] < 7) {
                        gameVars[40] = gameVars[41] - gameVars[36] + 1;
                    }
                }
                break;

            case 20:
                if (gameVars[2] == 75) {
                    // Entry 75 uses one of supplies[3] to add 50 to health[0], capped at 100,
                    // e.g. 70 becomes 100. It also starts a five-tick gameVars[30] wait and is
                    // refused while that wait or a full bar remains.
                    if (supplies[3] > 0 && gameVars[30] <= 0 && health[0] < 100) {
                        health[0] += 50;
                        if (health[0] > 100) {
                            health[0] = 100;
                        }
                        supplies[3]--;
                        gameVars[30] = 5;
                    }
                } else if (flagArray[gameVars[2]] == 1) {
                    // Selecting an owned weapon sets slot gameVars[2] - 69. For example, entry 72
                    // gives slot 3, the index that key 11 cycles and the fire key reads.
                    playSound(2);
                    gameVars[114] = gameVars[2] - 69;
                }
                break;

            default:
                break;
            }
            return;

        case 57:
            if (gameKey == 20) {
                // Confirm waits for gameVars[30] to run out before returning to the main menu.
                if (gameVars[30] > 0) {
                    return;
                }
                returnToMainMenu();
            }
            return;

        case 60:
            returnToMainMenu();
            return;

        case 61:
            switch (gameKey) {
            case 13:
                saveOptions();
                returnToMainMenu();
                break;

            case 18:
                // gameVars[74] wraps over 0..2.
                gameVars[74]--;
                if (gameVars[74] < 0) {
                    gameVars[74] = 2;
                }
                break;

            case 19:
                gameVars[74]++;
                if (gameVars[74] > 2) {
                    gameVars[74] = 0;
                }
                break;

            case 20:
                switch (gameVars[74]) {
                case 0:
                    gameVars[88] = 1 - gameVars[88];
                    if (gameVars[88] == 0) {
                        stopMusic();
                    }
                    break;

                case 1:
                    // Option 1 cycles gameVars[110] over 0..2 and rebuilds the layout and the
                    // settings screen for the new value.
                    gameVars[110]++;
                    if (gameVars[110] > 2) {
                        gameVars[110] = 0;
                    }
                    setupLayout();
                    enterSettings();
                    break;

                case 2:
                    // Option 2 opens confirmation state 44 and resets gameVars[14], the main menu
                    // cursor.
                    nextState = 44;
                    prepareTextPage();
                    gameVars[14] = 0;
                    break;

                default:
                    break;
                }
                break;

            default:
                break;
            }
            return;

        case 62:
            switch (gameKey) {
            case 13:
                returnToMainMenu();
                break;

            case 17:
            case 20:
                nextState = 63;
                layoutDetailText();
                break;

            case 18:
                gameVars[1]--;
                // Help entries stay within 111..115.
                if (gameVars[1] < 111) {
                    gameVars[1] = 111;
                }
                break;

            case 19:
                gameVars[1]++;
                if (gameVars[1] > 115) {
                    gameVars[1] = 115;
                }
                break;

            default:
                break;
            }
            return;

        case 64:
            switch (gameKey) {
            case 13:
                returnToMainMenu();
                break;

            case 20:
                // Confirm moves to state 65, and onStart redraws for it.
                nextState = 65;
                onStart();
                break;

            default:
                break;
            }
            return;

        case 66:
        case 70:
        case 72:
            // While gameVars[85] is 0..4 only key 13 acts, setting it to -1. Outside that range
            // confirm or 13 leaves through returnToMainMenu.
            if (gameVars[85] < 5 && gameVars[85] >= 0) {
                if (gameKey == 13) {
                    gameVars[85] = -1;
                    onSceneUpdate();
                }
            } else if (gameKey == 20 || gameKey == 13) {
                returnToMainMenu();
            }
            return;

        case 67:
            if (gameKey == 13) {
                nextState = 64;
                onStart();
                return;
            }
            if (gameKey == 20) {
                // Confirm toggles gameVars[85] between 6 and 7, and any other value becomes 6.
                // onStart then runs.
                if (gameVars[85] != 6) {
                    gameVars[85] = 6;
                } else {
                    gameVars[85] = 7;
                }
                onStart();
            }
            return;

        case 69:
        case 71:
            switch (gameKey) {
            case 1:
                // The same start as key 1 in state 65, but the boss ids are not reset. nextState++
                // moves 69 to 70 and 71 to 72, both handled as session states.
                gameVars[85] = 0;
                clearScreen(0, 0, 0);
                onSceneStart();
                stopTick();
                nextState++;
                onNotify("203.0.113.1", 17001);
                break;

            case 3:
            case 13:
                enterSettings();
                break;

            default:
                break;
            }
            return;

        case 73:
            returnToMainMenu();
            return;

        case 75:
            // The intro ends on confirm only after the gameVars[30] wait.
            if (gameKey == 20 && gameVars[30] <= 0) {
                endIntro();
            }
            return;

        case 76:
            // Key 13 shows the info screen, which state 79 leaves with key 13 or 3. Confirm opens
            // the main menu.
            if (gameKey == 13) {
                showInfo();
            } else if (gameKey == 20) {
                openMainMenu();
            }
            return;

        case 77:
            switch (gameKey) {
            case 13:
                openMainMenu();
                break;

            case 18:
                // gameVars[14] wraps over 0..4.
                gameVars[14]--;
                if (gameVars[14] < 0) {
                    gameVars[14] = 4;
                }
                break;

            case 19:
                gameVars[14]++;
                if (gameVars[14] > 4) {
                    gameVars[14] = 0;
                }
                break;

            case 20:
                switch (gameVars[14]) {
                case 0:
                    // With gameVars[108] at 99, a new game goes through story pages 100..109 in
                    // state 42, whose last page then starts play. Otherwise play starts directly
                    // in state 5, and loadState runs after initNewGame.
                    if (gameVars[108] == 99) {
                        initNewGame();
                        stopMusic();
                        nextState = 42;
                        gameVars[70] = gameVars[42] = 100;
                        gameVars[43] = 109;
                        playSound(9);
                        prepareTextPage();
                        return;
                    }
                    stopMusic();
                    actorTypes[0] = 126;
                    nextState = 5;
                    initNewGame();
                    loadState();
                    break;

                case 1:
                    enterSettings();
                    nextState = 61;
                    break;

                case 2:
                    gameVars[6] = 111;
                    nextState = 62;
                    openHelpList();
                    break;

                case 3:
                    // Option 3 shows the purchase page of state 78.
                    nextState = 78;
                    break;

                case 4:
                    saveOptions();
                    // The options are saved before exitApp ends the midlet.
                    exitApp();
                    break;

                default:
                    break;
                }
                break;

            default:
                break;
            }
            return;

        case 78:
            if (gameKey == 13) {
                returnToMainMenu();
            } else if (gameKey == 20) {
                // Confirm hands a fixed address to platformRequest. Any exception from that call
                // is dropped, and the page stays on screen.
                try {
                    midlet.platformRequest("http://xdown.monternet.com/portalapp/wml/staticpage/home.jsp");
                } catch (Exception ex) {
                }
            }
            return;

        case 79:
            if (gameKey == 13 || gameKey == 3) {
                returnToMainMenu();
            }
            return;

        case 80:
            switch (gameKey) {
            case 13:
                returnToMainMenu();
                break;

            case 20:
                try {
                    midlet.platformRequest("http://xdown.monternet.com/portalapp/wml/staticpage/home.jsp");
                } catch (Exception ex) {
                }
                break;

            default:
                break;
            }
            return;

        default:
            return;
        }

        // states 25 and 26: page through the current monologue
        if (nextState == 26 && gameVars[30] > 0) {
            return;
        }
        if (gameKey == 20 || gameKey == 19) {
            if (nextState == 26) {
                gameVars[30] = 2;
            }
            // Each press moves two lines on and clamps at the last line: with gameVars[4] at 7 and
            // gameVars[45] at 5, the sum of 7 is clamped to 6. The follow-up below runs on any
            // press that hits the clamp.
            gameVars[45] += 2;
            if (gameVars[45] > gameVars[4] - 1) {
                gameVars[45] = gameVars[4] - 1;
                // A pending reward from gameVars[48] and gameVars[49] comes before any other
                // ending. It shows the message box of state 35, gives the item and clears the
                // flag.
                if (gameVars[48] == 1) {
                    nextState = 35;
                    drawMessageBox();
                    giveItem(gameVars[49]);
                    gameVars[48] = 0;
                    gameVars[30] = 2;
                    return;
                }
                // Monologues 25, 30, 8 and 22 open fixed ranges of text pages through showPages;
                // for example, 25 shows pages 110..115.
                if (gameVars[44] == 25) {
                    gameVars[42] = 110;
                    gameVars[43] = 115;
                    showPages();
                    return;
                }
                if (gameVars[44] == 30) {
                    gameVars[42] = 122;
                    gameVars[43] = 129;
                    showPages();
                    return;
                }
                // Monologue 32 moves to state 19, which gameTick runs as a timed scene.
                if (gameVars[44] == 32) {
                    nextState = 19;
                    return;
                }
                if (gameVars[44] == 8) {
                    gameVars[42] = 117;
                    gameVars[43] = 118;
                    showPages();
                    return;
                }
                if (gameVars[44] == 22) {
                    gameVars[42] = 120;
                    gameVars[43] = 120;
                    showPages();
                    return;
                }
                // Monologue 42 enters floor 3, room 2, through the same gameVars[111] and
                // gameVars[91] pair the floor list sets.
                if (gameVars[44] == 42) {
                    gameVars[54] = 0;
                    gameVars[111] = 3;
                    gameVars[91] = 2;
                    enterRoom();
                    return;
                }
                if (gameVars[44] == 6) {
                    startIntro();
                    return;
                }
                // Monologue 11 returns to play with action 23 and delay 3 already started on the
                // player.
                if (gameVars[44] == 11) {
                    actorActions[0] = 23;
                    actionDelay[0] = 3;
                    nextState = 4;
                    return;
                }
                if (gameVars[44] == 7) {
                    nextState = 4;
                    return;
                }
                if (gameVars[44] == 33) {
                    gameVars[71] = -1;
                    nextState = 4;
                    return;
                }
                // Monologue 97 opens the round banner of state 58.
                if (gameVars[44] == 97) {
                    nextState = 58;
                    startRoundBanner();
                    return;
                }
                // Monologue 84 chains to 143, and 143 chains to 144, each starting a new monologue
                // in state 26.
                if (gameVars[44] == 84) {
                    gameVars[44] = 143;
                    nextState = 26;
                    prepareMonologue();
                    return;
                }
                if (gameVars[44] == 143) {
                    gameVars[44] = 144;
                    nextState = 26;
                    prepareMonologue();
                    return;
                }
                // Any other monologue returns to play.
                nextState = 4;
            }
        }
	}
	
	/**
	 * Empty hooks. The key handlers call onSceneStart in states 65, 69 and 71, and onSceneUpdate
	 * in states 66, 70 and 72, so a subclass override runs at those points.
	 */
	public void onSceneStart()
    {
    }

    public void onSceneUpdate()
    {
    }

    public void onSceneEnd()
    {
    }

	/**
	 * Reads 1912 bytes from test.dat in one go, then walks them four bytes per record: width,
	 * height and two offsets, each passed through scale15. Each record goes to the group whose
	 * index range contains it, and each group keeps its own write index.
	 */
	protected void loadTables() {
    int offset = 0;
    byte buffer[] = new byte[2000];
    InputStream resStream;
    int splashIndex = 0, tileIndex = 0, objectIndex = 0, effectIndex = 0, doctorIndex = 0, doctorGunIndex = 0, doctorAxeIndex = 0, doctorRifleIndex = 0, itemIndex = 0, doctorSwordIndex = 0, zombieIndex = 0, doctorKnifeIndex = 0;
    try {
        resStream = getClass().getResourceAsStream("test.dat");
        // readFully throws if the resource holds fewer bytes, and a missing resource fails here
        // too. The catch then prints the error before any record is stored.
        new DataInputStream(resStream).readFully(buffer, 0, 1912);
        // Records 0..476 fall into the twelve ranges below. The last pass, 477, matches none and
        // stores nothing, so 477 × 4 = 1908 bytes are used.
        for(int record = 0; record < 478; record++) {
            if(record <= 10) {
	                splashWidths[splashIndex] = scale15(buffer[offset++]);
	                splashHeights[splashIndex] = scale15(buffer[offset++]);
					splashOffsets[splashIndex][0] = scale15(buffer[offset++]);
	                splashOffsets[splashIndex][1] = scale15(buffer[offset++]);
                splashIndex++;
            } else
            if(record <= 136) {
	                tileWidths[tileIndex] = scale15(buffer[offset++]);
	                tileHeights[tileIndex] = scale15(buffer[offset++]);
	                tileOffsets[tileIndex][0] = scale15(buffer[offset++]);
	                tileOffsets[tileIndex][1] = scale15(buffer[offset++]);
                tileIndex++;
            } else
            if(record <= 233) {
                objectWidths[objectIndex] = scale15(buffer[offset++]);
                objectHeights[objectIndex] = scale15(buffer[offset++]);
                objectOffsets[objectIndex][0] = scale15(buffer[offset++]);
                objectOffsets[objectIndex][1] = scale15(buffer[offset++]);
                System.out.println("index:" + objectIndex + " width" + objectWidths[objectIndex] + " height" + objectHeights[objectIndex]);
                objectIndex++;
            } else
            if(record <= 272) {
                effectWidths[effectIndex] = scale15(buffer[offset++]);
                effectHeights[effectIndex] = scale15(buffer[offset++]);
                effectOffsets[effectIndex][0] = scale15(buffer[offset++]);
                effectOffsets[effectIndex][1] = scale15(buffer[offset++]);
                effectIndex++;
            } else
            if(record <= 299) {
                doctorWidths[doctorIndex] = scale15(buffer[offset++]);
                doctorHeights[doctorIndex] = scale15(buffer[offset++]);
                doctorOffsets[doctorIndex][0] = scale15(buffer[offset++]);
                doctorOffsets[doctorIndex][1] = scale15(buffer[offset++]);
                System.out.println("nCount4:" + doctorIndex + " imgDoctor_width[nCount4]" + doctorWidths[doctorIndex] + " imgDoctor_height[nCount4]:" + doctorHeights[doctorIndex]);
                doctorIndex++;
            } else
            if(record <= 322) {
                doctorGunWidths[doctorGunIndex] = scale15(buffer[offset++]);
                doctorGunHeights[doctorGunIndex] = scale15(buffer[offset++]);
                doctorGunOffsets[doctorGunIndex][0] = scale15(buffer[offset++]);
                doctorGunOffsets[doctorGunIndex][1] = scale15(buffer[offset++]);
                doctorGunIndex++;
            } else
            if(record <= 346) {
                doctorAxeWidths[doctorAxeIndex] = scale15(buffer[offset++]);
                doctorAxeHeights[doctorAxeIndex] = scale15(buffer[offset++]);
                doctorAxeOffsets[doctorAxeIndex][0] = scale15(buffer[offset++]);
                doctorAxeOffsets[doctorAxeIndex][1] = scale15(buffer[offset++]);
                doctorAxeIndex++;
            } else
            if(record <= 388) {
                doctorRifleWidths[doctorRifleIndex] = scale15(buffer[offset++]);
                doctorRifleHeights[doctorRifleIndex] = scale15(buffer[offset++]);
                doctorRifleOffsets[doctorRifleIndex][0] = scale15(buffer[offset++]);
                doctorRifleOffsets[doctorRifleIndex][1] = scale15(buffer[offset++]);
                doctorRifleIndex++;
            } else
            if(record <= 401) {
                itemWidths[itemIndex] = scale15(buffer[offset++]);
                itemHeights[itemIndex] = scale15(buffer[offset++]);
                itemOffsets[itemIndex][0] = scale15(buffer[offset++]);
                itemOffsets[itemIndex][1] = scale15(buffer[offset++]);
                itemIndex++;
            } else
            if(record <= 426) {
                doctorSwordWidths[doctorSwordIndex] = scale15(buffer[offset++]);
                doctorSwordHeights[doctorSwordIndex] = scale15(buffer[offset++]);
                doctorSwordOffsets[doctorSwordIndex][0] = scale15(buffer[offset++]);
                doctorSwordOffsets[doctorSwordIndex][1] = scale15(buffer[offset++]);
                doctorSwordIndex++;
            } else
            if(record <= 453) {
                zombieWidths[zombieIndex] = scale15(buffer[offset++]);
                zombieHeights[zombieIndex] = scale15(buffer[offset++]);
                zombieOffsets[zombieIndex][0] = scale15(buffer[offset++]);
                zombieOffsets[zombieIndex][1] = scale15(buffer[offset++]);
                zombieIndex++;
            } else
	            if(record <= 476) {
                doctorKnifeWidths[doctorKnifeIndex] = scale15(buffer[offset++]);
                doctorKnifeHeights[doctorKnifeIndex] = scale15(buffer[offset++]);
                doctorKnifeOffsets[doctorKnifeIndex][0] = scale15(buffer[offset++]);
                doctorKnifeOffsets[doctorKnifeIndex][1] = scale15(buffer[offset++]);
                doctorKnifeIndex++;
            }
        }
        resStream.close();
    } catch(Exception ex) {
       	System.out.println("loaddata:" + ex);
    }
	}
	
	/**
	 * Fills four arrays from four resources, in order. Each buffer is a little larger than the
	 * exact byte count read into it. An exception at any stage is dropped, leaving that array and
	 * all later ones as they were.
	 */
	protected void loadDataFiles() {
		int i =0;
		byte [] buf1=new byte[5600];
		try {
			InputStream input;
			input=this.getClass().getResourceAsStream("data1.dat");
			// 5580 bytes make 2 rows of 2790, copied row by row into mapData.
			new DataInputStream(input).readFully(buf1, 0, 5580);
			for(int j=0;j<2;j++)
				for(int j1=0;j1<2790;j1++)				
				mapData[j][j1] = buf1[i++];
			   input.close();
				input=this.getClass().getResourceAsStream("data2.dat");
				byte [] buf2=new byte[1100];
				new DataInputStream(input).readFully(buf2, 0, 1050);
				for(int j=0;j<1050;j++)
					thingData[j] = buf2[j];
				input.close();
				input=this.getClass().getResourceAsStream("data3.dat");
				byte [] buf3=new byte[1000];
				new DataInputStream(input).readFully(buf3, 0, 955);
				for(int j=0;j<955;j++)	
					roomData[j] = buf3[j];
				input.close();								
				input=this.getClass().getResourceAsStream("data4.dat");
				byte [] buf4=new byte[350];
				new DataInputStream(input).readFully(buf4, 0, 320);
				for(int j=0;j<320;j++)						
					tableData[j] = buf4[j];
				input.close();							
				// Runs once all four copies are done; the local buffers are no longer needed after
				// this method returns.
				System.gc();		
		}
		catch (Exception e) {}
		
	}
	
	/**
	 * Only end-of-media reaches stopSound; other player events are ignored.
	 */
	public void playerUpdate(Player player, String event, Object eventData) {
		if (event.equals(PlayerListener.END_OF_MEDIA)) {
			stopSound();
        }		
	}
	
	 /**
	  * Forces an immediate redraw when the canvas becomes visible again. On its first showing the
	  * host calls this before the canvas is current, and serviceRepaints then fails on the host's
	  * event thread; there is nothing to redraw yet, so that failure is dropped.
	  */
	 protected void showNotify() {
	      repaint();
	      try {
	    serviceRepaints();
	      } catch (RuntimeException e) {
	      }
	 }
	 
	 /**
	  * Pauses whenever the canvas is hidden, so sound stops while it is off screen.
	  */
	 protected void hideNotify() {
		  pause();
	 }

	/**
	 * Called from hideNotify. In play (state 4) it also runs openPause, the same call the -6
	 * soft key makes there.
	 */
	public synchronized void pause() {
		// stopSound runs in every state, before the play-state check.
		stopSound();
        if (nextState==4){
                openPause();
        }
	}
     
	/**
	 * Draws into graphics, the back-buffer context that loadAssets creates in step 0. gameTick
	 * calls it on each tick in states 64, 65, 67, 69, 71 and 78, and paintBackground then shows
	 * the result. The text and layout match the paint branch of state 80.
	 */
	public void drawPurchaseScreen() {
            graphics.setColor(0x00000000);
            graphics.setClip(0, 0, 176, 208);
            graphics.fillRect(0, 0, 176, 208);
            graphics.setColor(0x00ffffff);
            graphics.setFont(smallFont);
            graphics.drawString("=请您下载正式版本=", (176 - smallFont.stringWidth("=请您下载正式版本="))/2, 5, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("1.登录移动梦网下载超市       ", (176 - smallFont.stringWidth("3.下载《C2S－异度空间》正式版"))/2, 25, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("2.搜索'异度空间'             ", (176 - smallFont.stringWidth("3.下载《C2S－异度空间》正式版"))/2, 45, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("3.下载《C2S－异度空间》正式版", (176 - smallFont.stringWidth("3.下载《C2S－异度空间》正式版"))/2, 65, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("正式版按次收费,只在下载时收取", (176 - smallFont.stringWidth("3.下载《C2S－异度空间》正式版"))/2, 85, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("一次费用,以后的使用不再收费。", (176 - smallFont.stringWidth("3.下载《C2S－异度空间》正式版"))/2, 105, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("客服电话：000-00000000       ", (176 - smallFont.stringWidth("3.下载《C2S－异度空间》正式版"))/2, 125, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("公司网址：www.studio.example", (176 - smallFont.stringWidth("3.下载《C2S－异度空间》正式版"))/2, 145, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("现在登陆移动梦网？           ", (176 - smallFont.stringWidth("3.下载《C2S－异度空间》正式版"))/2, 165, Graphics.TOP | Graphics.LEFT);
            graphics.setFont(SMALL_FONT_PLAIN);
            graphics.drawString("是", smallFont.stringWidth("否"), 185, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("否", 176 - smallFont.stringWidth("是否"), 185, Graphics.TOP | Graphics.LEFT);
            graphics.setFont(smallFont);
        }
 /**
  * Reached from main-menu option 4 after saveOptions has stored the flags.
  */
 public void exitApp(){
        
	        // The first notifyDestroyed is inside try, so an exception from it or from the sleep
	        // still reaches the second call and sleep below.
	        try {
	        	midlet.notifyDestroyed();
	        	sleepMillis(5000);
	        }
	        catch (Exception ex) {
	        }
	        midlet.notifyDestroyed();
	        sleepMillis(5000);
        
    }   
	
	 
}
