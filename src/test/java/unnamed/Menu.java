package unnamed;

/** Steps through the sound question, the splash, the main menu and its options page. */
final class Menu {

    private Menu() {
    }

    static void openOptions() {
        Game.choose(21);
        Game.waitFor("options page", () -> GameCanvas.menuMode == 1);
    }

    /** The label of the menu entry with the given action. */
    static String label(int action) {
        return new String(GameCanvas.currentText).split("\\|")[entry(action)];
    }

    static int entry(int action) {
        for (int i = 0; i < GameCanvas.menuLayout[0]; i++) {
            if (GameCanvas.menuActions[i] == action) {
                return i;
            }
        }
        return -1;
    }

    /** Moves the options page's cursor to the entry with the given action and presses the key. */
    static void change(int action, int key) {
        int entry = entry(action);
        if (entry < 0) {
            throw new AssertionError("no options entry " + action);
        }
        while (GameCanvas.menuSelection != entry) {
            Game.press(Game.DOWN);
        }
        Game.press(key);
    }
}
