package unnamed;

/**
 * Background thread that advances a numbered action step by step until it is
 * complete, then applies the action's effect and returns to the given state.
 */
final class AClosure
  extends Thread
{
  private final GameCanvas game;
  int actionId;
  int returnState;
  int progress;
  int total;
  
  public AClosure(GameCanvas paramGameCanvas, int paramInt1, int paramInt2)
  {
    game = paramGameCanvas;
    game.loadSmsSettings();
    returnState = paramInt2;
    actionId = (100 + paramInt1);
    total = game.textTable.getCount(actionId);
    progress = GameCanvas.getSaveData(game)[paramInt1];
  }
  
  public final synchronized void run()
  {
    try
    {
      for (int i = 0; (progress < total) && (!GameCanvas.isSaveDirty(game)); i++)
      {
        boolean bool = game.textTable.advance(actionId, progress + 1, true);
        if (!bool) {
          throw new Exception();
        }
        progress += 1;
        GameCanvas.getSaveData(game)[(actionId - 100)] += 1;
        game.saveSmsSettings();
      }
    }
    catch (Exception localException)
    {
      game.setState(returnState);
      return;
    }
    if ((GameCanvas.isSaveDirty(game)) || (progress < total))
    {
      game.setState(returnState);
      return;
    }
    switch (actionId - 100)
    {
    case 0: 
      game.saveFlag = 1;
      game.script.halted = false;
      game.changeMap(81, 1, 2, 5, 10, 0);
      break;
    case 1: 
      if (GameCanvas.player.stats[18] == 29) {
        game.changeMap(1, 7, 30, 11, 38, 0);
      } else if (GameCanvas.player.stats[18] == 55) {
        game.changeMap(19, 28, 0, 32, 7, 2);
      } else {
        game.changeMap(1, 6, 14, 14, 18, 0);
      }
      GameCanvas.getSaveData(game)[1] = 0;
      break;
    case 2: 
      GameCanvas.player.stats[17] += 3000;
      GameCanvas.getSaveData(game)[2] = 0;
      GameCanvas.callApplyAction(game, returnState);
      break;
    case 3: 
      GameCanvas.player.stats[17] += 1000;
      GameCanvas.getSaveData(game)[3] = 0;
      GameCanvas.callApplyAction(game, returnState);
      break;
    case 4: 
      game.expBonus += 1;
      GameCanvas.getSaveData(game)[4] = 0;
      break;
    case 5: 
      GameCanvas.player.revive();
      GameCanvas.getSaveData(game)[5] = 0;
      break;
    case 6: 
      GameCanvas.player.revive();
      int j = game.expForLevel(GameCanvas.player.stats[0] + 1) - GameCanvas.player.stats[1];
      GameCanvas.player.addExperience(j);
      GameCanvas.getSaveData(game)[6] = 0;
      break;
    case 7: 
      GameCanvas.player.revive();
      GameCanvas.player.stats[17] += 1200;
      GameCanvas.getSaveData(game)[7] = 0;
    }
    game.saveSmsSettings();
    game.hasText = false;
    game.clearDialog();
    if (returnState == 25) {
      game.setState(24);
    } else {
      game.setState(returnState);
    }
  }
}
