import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet
{

  /**
   * instance and game are static so other classes can reach them without a reference.
   */
  public static CMIDlet instance;
  public static GameScreen game;

  public CMIDlet()
  {
    System.gc();
    instance = this;
  }

  @Override
  public void pauseApp()
  {
    game.hidden = true;
    notifyPaused();
  }

  @Override
  public void startApp()
  {
    // startApp also runs on resume, so the game is created only once. A resume lets the paused
    // game run again while it is on the display.
    if (game == null)
    {
      game = new GameScreen();
      game.showGameCanvas();
    }
    else
    {
      game.hidden = !game.isShown();
    }
  }

  @Override
  public void destroyApp(boolean unconditional)
  {
    // Saves the game before exit, whether or not the exit is unconditional.
    game.releaseResources();
    notifyDestroyed();
  }
  public static long buildId = 826366246L;
}
