/*
 * Concrete game canvas that sets the starting experience and gold before calling startGame,
 * chooses background music by map id, and defines the experience curve.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public final class MainGame extends GameCanvas
{
	public MainGame(MIDlet midlet) {
		startExp = 0;
		startGold = 600;
		startGame((byte) 0, midlet, 2);
	}

	public final void loadMap() {
		// A map id with no case leaves music as it was.
		switch ( map.mapId ) {
		case 1:
			music = new MusicPlayer("city");
			break;
		case 2:
		case 10:
			music = new MusicPlayer("heaven");
			break;
		case 18:
			music = new MusicPlayer("heaven");
			break;
		case 16:
		case 17:
			music = new MusicPlayer("hole");
			break;
		case 9:
		case 5:
		case 8:
			music = new MusicPlayer("forest");
			break;
		case 7:
		case 13:
		case 12:
		case 6:
			music = new MusicPlayer("forest");
			break;
		case 20:
		case 19:
			music = new MusicPlayer("forest");
			break;
		case 4:
			music = new MusicPlayer("heaven");
			break;
		case 3:
		case 15:
		case 14:
		case 11:
			music = new MusicPlayer("hole");
			break;
		case 81:
		case 82:
			music = new MusicPlayer("house");
			break;
		case 84:
			music = new MusicPlayer("magic");
			break;
		case 85:
			music = new MusicPlayer("house");
			break;
		case 88:
		case 87:
			music = new MusicPlayer("heaven");
			break;
		case 89:
		case 83: 
			music = new MusicPlayer("house");
			break;
		case 86:
			music = new MusicPlayer("hole");
			break;
		}
	}
	
	/**
	 * Quadratic up to level 44: level 10 needs 2*100+700 = 900 and level 44 needs 3872+3080 =
	 * 6952. Higher levels return Integer.MAX_VALUE, which no int experience can exceed.
	 */
	public final int expForLevel(int level) {
		int exp = 0;
		if ( level <= 44 ) {
			exp = 2 * level * level + level * 70;
		} else {
			exp = Integer.MAX_VALUE;
		}
		return exp;
	}
}
