package unnamed;

import java.util.Arrays;

/** What the tests of the four soft-key screens share: play, walking, properties and texts. */
final class Screens {

    private Screens() {
    }

    /** Starts the game and plays a new game up to the first room. */
    static void play(boolean sound) {
        Game.start();
        Game.toMenu(sound);
        Game.newGame();
    }

    /** Walks along the bottom of the first room, which puts potion 4, sword 5 and jar 7 into cells 0-2. */
    static void pickUpFirstRoomItems() {
        Play.walk(Game.DOWN, 5, 190);
        Play.walk(Game.RIGHT, 4, 180);
        Game.waitFor("three items", new Game.Condition() {
            public boolean holds() {
                return Game.property(GameCanvas.playerSprite, 69) == 7;
            }
        });
    }

    /**
     * Waits for the text screen (state 6) showing the given text, and closes it with Fire. A key
     * that comes as the screen opens may be lost, so Fire is pressed again while it is up.
     */
    static void dismiss(int textId) {
        final String text = GameCanvas.gameTexts[textId];
        Game.Condition shown = new Game.Condition() {
            public boolean holds() {
                return GameCanvas.gameState == 6 && GameCanvas.currentText != null
                        && new String(GameCanvas.currentText).equals(text);
            }
        };
        Game.waitFor("text " + textId, shown);
        for (int i = 0; i < 20 && shown.holds(); i++) {
            Game.press(Game.FIRE);
        }
    }

    /** Presses the right soft key and waits for the screen, closing its first-visit hint. */
    static void next(int state, int hint) {
        Game.press(Game.SOFT2);
        if (hint >= 0) {
            dismiss(hint);
        }
        Game.waitState(state);
    }

    /** Presses a key on the backpack and waits for the selection to reach the cell. */
    static void select(int key, final int cell) {
        Game.press(key);
        Game.waitFor("cell " + cell, new Game.Condition() {
            public boolean holds() {
                return GameCanvas.selectedCell == cell;
            }
        });
    }

    /** Fire opens the selected item's menu; returns the actions of its lines. */
    static int[] menu() {
        Game.press(Game.FIRE);
        Game.waitFor("the item menu", new Game.Condition() {
            public boolean holds() {
                return GameCanvas.dialogMode == 3 && GameCanvas.menuLayout != null;
            }
        });
        return Arrays.copyOf(GameCanvas.menuActions, GameCanvas.menuLayout[0]);
    }

    /** Moves the item menu's cursor to the action and chooses it. */
    static void choose(int action) {
        while (GameCanvas.menuActions[GameCanvas.menuLayout[8]] != action) {
            final int line = GameCanvas.menuLayout[8];
            Game.press(Game.DOWN);
            Game.waitFor("the next menu line", new Game.Condition() {
                public boolean holds() {
                    return GameCanvas.menuLayout[8] != line;
                }
            });
        }
        Game.press(Game.FIRE);
    }

    static void waitProp(final int object, final int key, final int value) {
        Game.waitFor("property " + key + " = " + value, new Game.Condition() {
            public boolean holds() {
                return Game.property(object, key) == value;
            }
        });
    }

    /** Stores a property as the game does (storeProperty), without setProperty's side effects. */
    static void setProp(int object, int key, int value) {
        Saves.call("storeProperty", new Class[] {int.class, int.class, int.class}, object, key, value);
    }
}
