package unnamed;

/**
 * Cap nhat ket qua roi chuyen trang thai.
 */
public final class GameTick implements Runnable {

	public final void run() {
		// Adds the money, counts the turn and saves records before switching to state 14.
		if (GameScreen.pendingReload) {
			GameScreen.money += GameData.timeLimits[GameScreen.fishType];
			// so luot di
			GameSession.turnCount++;
			// Save records
			GameSession.saveRecords(false);
			// Index 146 is used when pendingReload is set, 29 otherwise.
			AppMain.activeText = AppMain.fonts[146];
		} else {
			AppMain.activeText = AppMain.fonts[29];
		}
		// Releases the held key so it does not carry into the new state.
		KeyState.releaseLastKey();
		AppMain.setScreen(AppMain.STATE_MESSAGE, null);
    }
}
