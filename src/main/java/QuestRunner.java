/*
 * Runs the story. GameCanvas reports cell ids through tryStartQuest; a quest that starts sets
 * GameCanvas.inTransition, and while that stays set and the map is idle with no dialog open, the
 * game loop calls advanceQuest once per pass without repainting. Each call runs one step and
 * paces itself with waitFrame; a step that hands over to the engine (a talk, a shop, a battle, a
 * journey, a paid prompt or the win screen) returns, and the engine comes back here on the map.
 * ShopScreen and the loss path may clear inTransition behind the runner's back, so the runner
 * counts as running exactly while inTransition is set.
 */
public class QuestRunner {
    /**
     * Quest numbers are (map + 1) * 100 + cell id, for example 203 is the guard, id 3 on map 1.
     */
    static final int ELDER = 101;
    static final int MERCHANT = 102;
    static final int PAWNBROKER = 104;
    static final int VILLAGE_EXIT = 105;
    static final int FIELD_ENTRY = 202;
    static final int GUARD = 203;
    static final int FIELD_EXIT = 204;
    static final int GATE = 205;
    static final int PASS_BOSS = 302;
    static final int PASS_EXIT = 303;
    static final int FINAL_BOSS = 402;
    /**
     * Flag indices. The save record holds the flags as raw bytes, so the length is fixed.
     */
    static final int MET_ELDER = 0;
    static final int SEEN_FIELD = 1;
    static final int BEAT_GUARD = 2;
    static final int BEAT_PASS_BOSS = 3;
    static final int BEAT_FINAL_BOSS = 4;
    static byte[] flags = new byte[16];
    public static int currentQuest;
    /**
     * Step of the running quest; tryStartQuest sets it to 0 and advanceQuest counts it up.
     */
    private static int step;
    private GameCanvas game;

    public QuestRunner(GameCanvas game) {
        this.game = game;
    }

    /**
     * New Game and Continue: no quest runs and every flag is clear. Continue then reads the saved
     * flags over these.
     */
    public void resetQuests() {
        for (int i = 0; i < flags.length; i++) {
            flags[i] = 0;
        }
        currentQuest = 0;
        step = 0;
    }

    /**
     * Starts the quest of cell id on map map1 - 1 when kind is the trigger it answers to and its
     * flags allow it. Kind 3 is asked on every idle frame, so the checks stay cheap. A kind-4
     * marker asked on arrival (eventTriggered clear) only shows a hint; asked again on fire it
     * starts the journey.
     */
    public boolean tryStartQuest(int map1, int id, int kind) {
        int quest = map1 * 100 + id;
        switch (quest) {
            case ELDER:
            case MERCHANT:
            case PAWNBROKER:
                if (kind != 1) {
                    return false;
                }
                break;
            case GUARD:
                if (kind != 1 || flags[BEAT_GUARD] != 0) {
                    return false;
                }
                break;
            case PASS_BOSS:
                if (kind != 1 || flags[BEAT_PASS_BOSS] != 0) {
                    return false;
                }
                break;
            case FINAL_BOSS:
                if (kind != 1 || flags[BEAT_FINAL_BOSS] != 0) {
                    return false;
                }
                break;
            case FIELD_ENTRY:
                if (kind != 3 || flags[SEEN_FIELD] != 0) {
                    return false;
                }
                flags[SEEN_FIELD] = 1;
                break;
            case GATE:
                if (kind != 2 || flags[BEAT_GUARD] == 0) {
                    return false;
                }
                break;
            case VILLAGE_EXIT:
            case FIELD_EXIT:
            case PASS_EXIT:
                if (kind != 4 || quest == VILLAGE_EXIT && flags[MET_ELDER] == 0 || quest == PASS_EXIT && flags[BEAT_PASS_BOSS] == 0) {
                    return false;
                }
                if (!GameCanvas.eventTriggered) {
                    this.game.showMessage("按确定键前往" + GameData.locationNames[destination(quest)]);
                    return true;
                }
                break;
            default:
                return false;
        }
        currentQuest = quest;
        step = 0;
        GameCanvas.inTransition = true;
        return true;
    }

    /**
     * Runs the next step of quest.
     */
    public void advanceQuest(int quest) {
        int s = step++;
        switch (quest) {
            case ELDER:
                if (s == 0) {
                    this.game.startTalk((byte) (flags[MET_ELDER] == 0 ? 0 : 1));
                    return;
                }
                if (flags[MET_ELDER] == 0) {
                    flags[MET_ELDER] = 1;
                    showStory(1);
                }
                break;
            case MERCHANT:
            case PAWNBROKER:
                if (s == 0) {
                    this.game.startTalk((byte) (quest == MERCHANT ? 2 : 3));
                    return;
                }
                if (s == 1) {
                    GameCanvas.stats.cursor = 0;
                    GameCanvas.stats.scrollOffset = 0;
                    this.game.setState((byte) (quest == MERCHANT ? 4 : 6));
                    return;
                }
                break;
            case FIELD_ENTRY:
                if (s == 0) {
                    this.game.moveTo(GameCanvas.playerRow, GameCanvas.playerCol + 2);
                    this.game.startTalk((byte) 4);
                    return;
                }
                break;
            case GUARD:
            case PASS_BOSS:
            case FINAL_BOSS:
                int type = quest == GUARD ? 1 : (quest == PASS_BOSS ? 2 : 3);
                if (s == 0) {
                    this.game.startTalk((byte) (4 + type));
                    return;
                }
                if (s == 1) {
                    GameCanvas.battle.start(new byte[]{(byte) (5 + type)}, false, (byte) type);
                    return;
                }
                if (GameCanvas.battle.outcome == 1) {
                    winBoss(type);
                    if (type == 3) {
                        endQuest();
                        this.game.showWin();
                        return;
                    }
                }
                break;
            case GATE:
            case PASS_EXIT:
                // The way on is shut until it is paid for: the first step opens the paid prompt,
                // and the second finds the purchase made or the quest cleared by the prompt.
                boolean bought = quest == GATE ? ShopScreen.nextScenePurchased : ShopScreen.fullGamePurchased;
                if (bought) {
                    travel(quest);
                    return;
                }
                if (s == 0) {
                    openPaidPrompt(quest == GATE ? 4 : 5);
                    return;
                }
                break;
            case VILLAGE_EXIT:
            case FIELD_EXIT:
                travel(quest);
                return;
            default:
                break;
        }
        this.game.waitFrame(100, false);
        endQuest();
    }

    /**
     * Load slice 2 of a journey, after the new map has been read: the journey's quest ends, and
     * the cells of beaten bosses are cleared again.
     */
    public void triggerAutoResults() {
        endQuest();
        if (GameCanvas.currentMap == 1 && flags[BEAT_GUARD] != 0) {
            clearCell(3);
        }
        if (GameCanvas.currentMap == 2 && flags[BEAT_PASS_BOSS] != 0) {
            clearCell(2);
        }
    }

    private void endQuest() {
        GameCanvas.inTransition = false;
        this.game.resetActions();
        currentQuest = 0;
        step = 0;
    }

    /**
     * Map to travel to from a marker or gate quest, and the arrival entry there.
     */
    private static int destination(int quest) {
        switch (quest) {
            case VILLAGE_EXIT:
                return 1;
            case GATE:
                return 2;
            case PASS_EXIT:
                return 3;
            default:
                return 0;
        }
    }

    private void travel(int quest) {
        GameCanvas.currentMap = destination(quest);
        GameCanvas.startSlot = quest == FIELD_EXIT ? 6 : 1;
        GameCanvas.travelMode = true;
        this.game.setState((byte) 5);
    }

    /**
     * Opens ShopScreen's paid prompt the way a lost battle opens the revive offer.
     */
    private void openPaidPrompt(int option) {
        GameCanvas.gameState = 2;
        GameCanvas.stats.tabIndex = 5;
        ShopScreen.smsPending = true;
        ShopScreen.menuIndex = option;
        ShopScreen.dialogOpen = true;
        this.game.showTalk(ShopScreen.confirmTexts[option], 220, 5);
    }

    /**
     * Boss type 2 teaches skills 4 and 5 (type 1's battle teaches skill 3 itself); the boss leaves
     * the map and the quest text moves on.
     */
    private void winBoss(int type) {
        if (type == 1) {
            flags[BEAT_GUARD] = 1;
            clearCell(3);
        } else if (type == 2) {
            GameCanvas.stats.learnedSkills[4] = 1;
            GameCanvas.stats.learnedSkills[5] = 1;
            flags[BEAT_PASS_BOSS] = 1;
            clearCell(2);
        } else {
            flags[BEAT_FINAL_BOSS] = 1;
        }
        showStory(type + 1);
    }

    /**
     * Empties the cell of entry id on the current map, so it no longer blocks or draws.
     */
    private static void clearCell(int id) {
        int row = GameCanvas.startPosition[(id - 1) * 3 + 1];
        int col = GameCanvas.startPosition[(id - 1) * 3 + 2];
        MapData.cellCounts[row][col] = 0;
        MapData.cellKinds[row][col] = 0;
        MapData.needsRedraw = true;
    }

    /**
     * Moves the quest text on; the soft-key hint blinks so the player looks at it.
     */
    private static void showStory(int index) {
        ShopScreen.storyIndex = index;
        GameCanvas.blinkingHint = true;
    }
}
