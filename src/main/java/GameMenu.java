import data.GameStrings;

/**
 * Game menu, this class implements the full relative of the game system via state machine,
 * such as select menu, setting menu, about screen, help screen, pause screen, etc.
 */
public final class GameMenu implements Screen
{
    /**
     * Game canvas instance ref
     */
    private GameCanvas owner;
    /**
     * Frame counter for HUD animations
     */
    private int frameCounter;
    /** menu item titles */
    private String[] items;
    /** name showed on title banner */
    private String title;
    /** item index which was selected in menu, or first visible line of a scrolled text */
    private int selected;
    /** Any key being currently pressed, -9999 if none */
    private int pendingKey;
    /** counter for any key being long pressed */
    private int keyRepeatTimer;
    /** max width of a line of text to be wrapped */
    private int wrapWidth;
    /** height of screen of text to be wrapped, in pixels */
    private int panelHeight;
    /** max number of lines that fits in clip area */
    private int visibleRows;
    /** item index of currently showed page, such as help page, about page, etc. */
    public int page;
    /** current item index of quality setting */
    private int quality;
    /** memo of first sound setting on entering settings menu */
    private boolean soundWasOn;
    /** flag of whether screen area beyond the help page needs repainting */
    private boolean needsRedraw;
    /** labels of the quality setting */
    public static final String[] qualityLabels = {
            "", "Normal", "High"
    };

	/**
	 * Constructs new game menu
	 * @param c		the game canvas to handle input event
	 */
    public GameMenu(GameCanvas c)
    {
        frameCounter = 0;
        wrapWidth = 0;
        panelHeight = 0;
        selected = 0;
        owner = c;
    }

    /***
     * Looks up the sine of an angle in degrees from a table
     *
     * @param a angles
     * @return the table value of the sine, negated for the lower half
     */
    private static int sinDegrees(int a)
    {
        for (; a > 360; a -= 360);
        for (; a < 0; a += 360);
        if (a < 90)
            return MapData.sineTable[a];
        if (a < 180)
            return MapData.sineTable[180 - a];
        if (a < 270)
            return -MapData.sineTable[a - 180];
        else
            return -MapData.sineTable[360 - a];
    }

    /**
	 * Sets up menu UI state for current game mode
	 */
    public final void setupScreen()
    {
        needsRedraw = true;
        soundWasOn = SoundManager.isSoundEnabled();
        wrapWidth = 100;
        panelHeight = 86;
        visibleRows = (panelHeight - 8) / (BattleScreen.textWrapper.getHeight() + 2);
        switch (owner.getState())
        {
            case 0: // '\0'
            {
            } break;

			/*
             * auto progress loading screen, do nothing
			 */
            case 1: // '\001'
                break;

			/*
             * press any key for next screen
			 */
            case 2: // '\002'
            {
                SoundManager.playTrack(6, false);
            } break;

			/*
             * menu list for selection
			 */
            case 3: // '\003'
            {
                items = owner.getMode() != 1 ? new String[] {
                        "NEW GAME", "LOAD GAME", "CONTINUE", "SETTINGS", "INSTRUCTIONS", "ABOUT"
                }
                        : (new String[] {
                        "RESUME GAME", "NEW GAME", "LOAD GAME", "CONTINUE", "SETTINGS", "INSTRUCTIONS", "ABOUT"
                });
                if (GameCanvas.previousState == 2 || GameCanvas.previousState == 4 || GameCanvas.previousState == 9 || GameCanvas.previousState == 8)
                    break;
                SoundManager.playTrack(6, false);
            } break;

			/*
             * screen showing settings
			 */
            case 4: // '\004'
            case 5: // '\005'
            {
                items = new String[2];
                items[0] = "Sound" + (SoundManager.isSoundEnabled() ? ""
                        : " Off");
                items[1] = "Vibration" + (SoundManager.isVibrationEnabled() ? ""
                        : " Off");
                title = "SETTINGS";
            } break;

			/*
             * pause screen
			 */
            case 6: // '\006'
            {
                items = (new String[] {
                        "Resume Game", "Settings", "Back to Title"
                });
                title = "Paused";
            } break;

			/*
             * texts of game instruction
			 */
            case 8: // '\b'
            {
                page = 0;
                items = BattleScreen.textWrapper.wrap(GameStrings.helpTexts[page].toCharArray(), wrapWidth);
                title = "INSTRUCTIONS";
            } break;

			/*
             * about screen
			 */
            case 9: // '\t'
            {
                StringBuffer sb = new StringBuffer();
                sb.append("Example Studio\nHeart of Mechanics\n");
                sb.append(getVersion() + "\n");
                sb.append("\nProgram by Example Studio.\n(c) Example Studio 2007.\nAll Rights Reserved." +
                        "\nhttp://studio.example");
                items = BattleScreen.textWrapper.wrap(sb.toString().toCharArray(), wrapWidth);
                title = "ABOUT";
            } break;

            case 7: // '\007'
            default:
            {
            } break;
        }
    }

	/**
	 * Stops playing any music
	 */
    public final void stopMusic()
    {
        SoundManager.stopAll();
    }

	/**
	 * Forces redraw
	 */
    public final void markDirty()
    {
        needsRedraw = true;
    }

	/**
	 * Updates animation state
	 */
    public final void update()
    {
        switch (owner.getState())
        {
			/*
             * auto progress loading screen, wait for 2 seconds
			 */
            case 1: // '\001'
            {
                frameCounter++;
                if (frameCounter > 20)
                    owner.setState((byte) 2);
            } break;

            case 0: // '\0'
            case 7: // '\007'
            default:
                break;

			/*
             * press any key for next screen (blinking text)
			 */
            case 2: // '\002'
            {
                frameCounter = (frameCounter + 1) % 10;
            } break;

			/*
             * selection & settings & pause screen
			 */
            case 3: // '\003'
            case 4: // '\004'
            case 5: // '\005'
            case 6: // '\006'
            {
                frameCounter = (frameCounter + 1) % 10000;
            } break;

			/*
             * game instructions & about pages
			 */
            case 8: // '\b'
            case 9: // '\t'
            {
                frameCounter = (frameCounter + 1) % 1000;
                if (pendingKey != -9999)
                {
                    if (keyRepeatTimer > 0)
                    {
                        keyRepeatTimer--;
                        if (keyRepeatTimer == 0)
                            keyPressed(pendingKey);
                    }
                }
            } break;
        }
    }

	/**
	 * Paints game menu
	 */
    public final void paint(Graphics g)
    {
        switch (owner.getState())
        {
            case 0: // '\0'
                paintSoundPrompt(g);
                break;

            case 1: // '\001'
                paintSpinner(g);
                break;

            case 2: // '\002'
                paintPressAnyKey(g);
                break;

            case 3: // '\003'
                paintSelectList(g);
                break;

            case 4: // '\004'
            case 5: // '\005'
                paintSettings(g);
                break;

            case 6: // '\006'
                paintPaused(g);
                break;

            case 8: // '\b'
                paintInstructions(g);
                break;

            case 9: // '\t'
                paintAbout(g);
                break;

            case 7: // '\007'
            default:
                break;
        }
    }

	/**
	 * Paints sound prompt screen
	 */
    private static void paintSoundPrompt(Graphics g)
    {
        MapData.drawLayers(g, 5, 0, 0);
        BattleScreen.smallFont.drawAligned(g, 64, 64 - BattleScreen.smallFont.getHeight(), "Enable Sound?",
                (byte) 1);
        BattleScreen.drawBanner(g, "Yes", "");
    }

	/**
	 * Paints the loading screen logo with a wave animation
	 */
    private void paintSpinner(Graphics g)
    {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, 128, 128);
        int bx = (128 - g.getImageWidth(28)) >> 1;
        int by = (128 - g.getImageHeight(28)) >> 1;
        if (frameCounter < 10)
        {
            int startAngle = (frameCounter * 360) / 10;
            int rStart = (8 * sinDegrees(startAngle >> 1)) >> 10;
            for (int i = 0; i < MapData.imageHeights[28]; i++)
            {
                int angle = (i * 360) / MapData.imageHeights[28] + startAngle;
                int r = (rStart * sinDegrees(angle)) >> 10;
                g.drawImageRegion(28, bx + r, by + i, MapData.imageWidths[28], 1, 0, -i);
            }
        } else
            g.drawImage(28, bx, by);
    }

	/**
	 * Paints press any key and logo screen
	 */
    private void paintPressAnyKey(Graphics g)
    {
        g.drawImage(22, 0, 0);
        MapData.drawLayers(g, 3, 0, 97);
        BattleScreen.drawBanner(g, "", "");
        if (frameCounter <= 6)
            BattleScreen.smallFont.drawAligned(g, 64, 101, "PRESS ANY KEY", (byte) 1);
    }

	/**
	 * Paints select menu screen
	 */
    private void paintSelectList(Graphics g)
    {
        g.drawImage(22, 0, 0);
        MapData.drawLayers(g, 3, 0, 97);
        BattleScreen.smallFont.drawAligned(g, 64, 101, items[selected], (byte) 1);
        if (selected != 0)
            MapData.drawSprite(g, 17, 22 - frameCounter % 3, 101);
        if (selected != items.length - 1)
            MapData.drawSprite(g, 18, 100 + frameCounter % 3, 101);
        BattleScreen.drawBanner(g, "SELECT", "EXIT");
    }

	/**
	 * Paints settings screen
	 */
    private void paintSettings(Graphics g)
    {
        MapData.drawLayers(g, 5, 0, 0);
        MapData.drawBackdrop(g);
        MapData.drawLayers(g, 3, 0, 0);
        BattleScreen.smallFont.drawAligned(g, 64, 4, "SETTINGS", (byte) 1);
        BattleScreen.drawPanel(g, 29, 58 + selected * (BattleScreen.textWrapper.getHeight() + 10), 70);
        for (int i = 0; i < 2; i++)
            BattleScreen.textWrapper.drawAligned(g, 64, 60 + i * (BattleScreen.textWrapper.getHeight() + 10), items[i],
                    (byte) 1);
        g.reset();
        if (selected != 0)
            MapData.drawSprite(g, 23, (128 - MapData.frameWidths[23]) / 2,
                    58 + selected * (BattleScreen.textWrapper.getHeight() + 10) - 4 - frameCounter % 3);
        if (selected != 1)
            MapData.drawSprite(g, 24, (128 - MapData.frameWidths[24]) / 2,
                    58 + selected * (BattleScreen.textWrapper.getHeight() + 10) + 12 + frameCounter % 3);
        BattleScreen.drawBanner(g, "SELECT", "CONFIRM");
    }

	/**
	 * Paints pause screen
	 */
    private void paintPaused(Graphics g)
    {
        MapData.drawLayers(g, 5, 0, 0);
        MapData.drawBackdrop(g);
        MapData.drawLayers(g, 3, 0, 0);
        BattleScreen.smallFont.drawAligned(g, 64, 4, "PAUSED", (byte) 1);
        BattleScreen.drawPanel(g, 29, 48 + selected * (BattleScreen.textWrapper.getHeight() + 10), 70);
        for (int i = 0; i < 3; i++)
            BattleScreen.textWrapper.drawAligned(g, 64, 50 + i * (BattleScreen.textWrapper.getHeight() + 10), items[i],
                    (byte) 1);
        g.reset();
        if (selected != 0)
            MapData.drawSprite(g, 23, (128 - MapData.frameWidths[23]) / 2,
                    48 + selected * (BattleScreen.textWrapper.getHeight() + 10) - 4 - frameCounter % 3);
        if (selected != 2)
            MapData.drawSprite(g, 24, (128 - MapData.frameWidths[24]) / 2,
                    48 + selected * (BattleScreen.textWrapper.getHeight() + 10) + 12 + frameCounter % 3);
        BattleScreen.drawBanner(g, "SELECT", "");
    }

	/**
	 * Paints game instruction screen
	 */
    private void paintInstructions(Graphics g)
    {
        if (needsRedraw)
        {
            MapData.drawLayers(g, 5, 0, 0);
            MapData.drawLayers(g, 3, 0, 0);
            BattleScreen.smallFont.drawAligned(g, 64, 4, title, (byte) 1);
            BattleScreen.drawBanner(g, "", "BACK");
            needsRedraw = false;
        }
        MapData.drawBackdrop(g);
        BattleScreen.smallFont.drawAligned(g, 64, 20, (page + 1) + "/" + 7,
                (byte) 1);
        if (page > 0)
            MapData.drawSprite(g, 21, 42 - frameCounter % 3, 20);
        if (page < 6)
            MapData.drawSprite(g, 22, 82 + frameCounter % 3, 20);
        paintScrollList(g, 7, 30, 74);
    }

	/**
	 * Paints about screen
	 */
    private void paintAbout(Graphics g)
    {
        if (needsRedraw)
        {
            MapData.drawLayers(g, 5, 0, 0);
            MapData.drawLayers(g, 3, 0, 0);
            BattleScreen.smallFont.drawAligned(g, 64, 4, title, (byte) 1);
            BattleScreen.drawBanner(g, "", "BACK");
            needsRedraw = false;
        }
        MapData.drawBackdrop(g);
        paintScrollList(g, 7, 30, 74);
    }

	/**
	 * Paints list of text to scroll screen
	 * @param g		camera graphics
	 * @param x		x position of screen clip region
	 * @param y		y position of screen clip region
	 * @param here	height of screen in pixels
	 */
    private void paintScrollList(Graphics g, int x, int y, int here)
    {
        for (int i = selected; i < selected + visibleRows && i < items.length; i++)
            BattleScreen.textWrapper.drawString(g, x + 4, y + 4 + (i - selected) *
                            (BattleScreen.textWrapper.getHeight() + 2),
                    items[i]);

        if (items.length > visibleRows)
        {
            if (selected != 0)
                MapData.drawSprite(g, 23, 113, (y + 5) - frameCounter % 3);
            if (selected != items.length - visibleRows)
                MapData.drawSprite(g, 24, 113, (y + here) + frameCounter % 3);
        }
    }

	/**
	 * Release any key just pressed
	 */
    public final void clearKey()
    {
        pendingKey = -9999;
    }

	/**
	 * Reads in key events when current game mode is others than BATTLE
	 */
    public final void keyPressed(int key)
    {
        pendingKey = key;
        keyRepeatTimer = 5;
        switch (owner.getState())
        {
            case 0: // '\0'
                handleSoundPrompt(key);
                break;

            case 1: // '\001'
                break;

            case 2: // '\002'
                owner.setState((byte) 3);
                break;

            case 3: // '\003'
                handleMainMenu(key);
                break;

            case 4: // '\004'
            case 5: // '\005'
                handleSettings(key);
                break;

            case 6: // '\006'
                handlePauseMenu(key);
                break;

            case 8: // '\b'
                handleInstructions(key);
                break;

            case 9: // '\t'
                handleAbout(key);
                break;

            case 7: // '\007'
            default:
                break;
        }
    }

	/**
	 * Handles key events on sound prompt
	 */
    private void handleSoundPrompt(int key)
    {
        switch (key)
        {
            default:
                break;

            case -6: // LEFT soft key (enable sound)
            {
                SoundManager.setSoundEnabled(true);
                owner.setState((byte) 1);
            } break;

            case -7: // RIGHT soft key (no sound)
            {
                SoundManager.setSoundEnabled(false);
                owner.setState((byte) 1);
            } break;
        }
    }

	/**
	 * Handles key events on main menu
	 */
    private void handleMainMenu(int key)
    {
        switch (key)
        {
            default:
                break;

            case 52: // '4'
            case -3: // LEFT (Move to previous item)
                if (selected > 0)
                    selected--;
                break;

            case 54: // '6'
            case -4: // RIGHT (Move to next item)
                if (selected < items.length - 1)
                    selected++;
                break;

            case 53: // '5'
            case -5: // ENTER (Opens the selected item)
            case -6:
            {
                String s = items[selected];
                if (s.equals("RESUME GAME"))
                {
                    owner.setMode((byte) 2);
                    BattleScreen.introShown = false;
                    owner.setState((byte) 11);
                } else
                if (s.equals("NEW GAME"))
                {
                    owner.setMode((byte) 0);
                    BattleScreen.introShown = true;
                    owner.setState((byte) 11);
                } else
                if (s.equals("CONTINUE"))
                {
                    if (ByteUtil.readRecord("s", 1)[0] == 1)
                    {
                        BattleScreen.introShown = false;
                        owner.setState((byte) 11);
                        BattleScreen.continueRequested = true;
                    }
                } else
                if (s.equals("LOAD GAME"))
                {
                    if (ByteUtil.readRecord("i", 1)[0] == 1)
                    {
                        BattleScreen.introShown = false;
                        owner.setState((byte) 11);
                        BattleScreen.loadRequested = true;
                    }
                } else
                if (s.equals("SETTINGS"))
                    owner.setState((byte) 4);
                else
                if (s.equals("INSTRUCTIONS"))
                    owner.setState((byte) 8);
                else
                if (s.equals("ABOUT"))
                    owner.setState((byte) 9);
            } break;

            case -7: // RIGHT soft key
            {
                owner.exit();
            } break;
        }
    }

	/**
	 * Handles key events on settings screen
	 */
    private void handleSettings(int key)
    {
        switch (key)
        {
            default:
                break;

            case 53: // '5'
            case -5: // ENTER (Toggles the selected setting)
            case -6:
            {
                if (selected == 0)
                {
                    if (items[0].endsWith(" Off"))
                        items[0] = "Sound On";
                    else
                        items[0] = "Sound Off";
                } else
                if (selected == 1)
                {
                    if (items[1].endsWith(" Off"))
                    {
                        items[1] = "Vibration On";
                        SoundManager.vibrate();
                    } else
                    {
                        items[1] = "Vibration Off";
                    }
                } else
                if (selected == 2)
                {
                    int qualityIdx = quality;
                    qualityIdx = (++qualityIdx) % 3;
                    quality = qualityIdx;
                    items[2] = "Quality " + qualityLabels[qualityIdx];
                }
            } break;

            case 56: // '8'
            case -2: // DOWN (Move highlight bar down)
                if (selected < items.length - 1)
                    selected++;
                break;

            case 50: // '2'
            case -1: // UP (Move highlight bar up)
                if (selected > 0)
                    selected--;
                break;

            case -7: // RIGHT soft key (Applies settings and returns to previous screen)
            {
                boolean soundOn = SoundManager.isSoundEnabled();
                if (!soundOn && items[0].endsWith(" On"))
                {
                    SoundManager.setSoundEnabled(true);
                } else
                if (soundOn && items[0].endsWith(" Off"))
                {
                    SoundManager.setSoundEnabled(false);
                }
                boolean vibrationOn = SoundManager.isVibrationEnabled();
                if (!vibrationOn && items[1].endsWith(" On"))
                {
                    SoundManager.setVibrationEnabled(true);
                } else
                {
                    if (vibrationOn && items[1].endsWith(" Off"))
                        SoundManager.setVibrationEnabled(false);
                }
                switch (owner.getState())
                {
                    case 4: // '\004'
                    {
                        if (soundWasOn != SoundManager.isSoundEnabled())
                            if (SoundManager.isSoundEnabled())
                                SoundManager.playTrack(6, false);
                            else
                                SoundManager.stopAll();
                        owner.setState((byte) 3);
                    } break;

                    case 5: // '\005'
                    {
                        if (soundWasOn != SoundManager.isSoundEnabled())
                            if (SoundManager.isSoundEnabled())
                                BattleScreen.playBattleMusic();
                            else
                                SoundManager.stopAll();
                        owner.setState((byte) 6);
                    } break;
                }
            } break;
        }
    }

	/**
	 * Handles key events on pause screen
	 */
    private void handlePauseMenu(int key)
    {
        switch (key)
        {
            default:
                break;

            case 50: // '2'
            case -1: // UP (Move highlight bar up)
                if (selected > 0)
                    selected--;
                break;

            case 56: // '8'
            case -2: // DOWN (Move highlight bar down)
                if (selected < items.length - 1)
                    selected++;
                break;

            case 53: // '5'
            case -5: // ENTER (Opens the selected item)
            case -6:
            {
                if (selected == 0)
                {
                    owner.setMode((byte) 2);
                    owner.setState((byte) 11);
                } else
                if (selected == 1)
                    owner.setState((byte) 5);
                else
                if (selected == 2)
                {
                    owner.setMode((byte) 1);
                    owner.setState((byte) 3);
                }
            } break;
        }
    }

	/**
	 * Handles key events on game instruction screen
	 */
    private void handleInstructions(int key)
    {
        switch (key)
        {
            case 50: // '2'
            case -1: // UP (Scrolls up through the text)
                if (selected > 0)
                    selected--;
                break;

            case 56: // '8'
            case -2: // DOWN (Scrolls down through the text)
                if (selected < items.length - visibleRows)
                    selected++;
                break;

            case 52: // '4'
            case -3: // LEFT (Scrolls left through list of texts)
                if (page > 0)
                {
                    page--;
                    selected = 0;
                }
                items = BattleScreen.textWrapper.wrap(GameStrings.helpTexts[page].toCharArray(), 100);
                break;

            case 54: // '6'
            case -4: // RIGHT (Scrolls right through list of texts)
                if (page < 6)
                {
                    page++;
                    selected = 0;
                }
                items = BattleScreen.textWrapper.wrap(GameStrings.helpTexts[page].toCharArray(), 100);
                break;

            case -7: // RIGHT soft key (Returns to main menu)
            {
                owner.setState((byte) 3);
            } break;
        }
    }

	/**
	 * Handles key events on about screen
	 */
    private void handleAbout(int key)
    {
        switch (key)
        {
            default:
                break;

            case 50: // '2'
            case -1: // UP (Scrolls up through the text)
                if (selected > 0)
                    selected--;
                break;

            case 56: // '8'
            case -2: // DOWN (Scrolls down through the text)
                if (selected < items.length - visibleRows)
                    selected++;
                break;

            case -7: // RIGHT soft key (Returns to main menu)
            {
                owner.setState((byte) 3);
            } break;
        }
    }

	/**
	 * Reads game version attribute
	 * @return the version string, or an empty string if it is missing or has no '.' as second character
	 */
    private String getVersion()
    {
        String ver = owner.getAttribute("MIDlet-Version");
        if (ver == null || ver.trim().equals("") || ver.length() < 2 || ver.charAt(1) != '.')
            return "";
        return ver;
    }
}
