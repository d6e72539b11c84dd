/*
 * Background thread that resets cached state, then starts a new game or restores a saved one.
 */
package unnamed;

public final class LoadThread extends Thread
{

	public GameCanvas game;

	public LoadThread(GameCanvas g) {
		game = g;
	}

	public final void run() {
		try { 
			game.script.regs[12] = 0;
			AnimationSet.imageCache.clear();
			if ( game.fromIntro ) {
				game.startNewGame();
				game.startsFresh = true;
			} else {
				game.loadGame();
			}
			// Runs only after the game state is ready.
			game.script.loadScript("/script/load.scr");
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}
}
