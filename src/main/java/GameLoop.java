/**
 * While running, which must be set true before start, bumps the canvas frame, requests a repaint,
 * then yields until about 70 ms have passed.
 */
public final class GameLoop extends Thread
{
	volatile boolean running;
	private ChessCanvas canvas;
	public GameLoop(ChessCanvas c)
	{
		canvas = c;
		running = false;
	}
		
	public final synchronized void run()
	{
		while(running)
		{
			try
			{
				long end = System.currentTimeMillis() + 70L;
				canvas.frame++;
				canvas.repaint();
				while(end > System.currentTimeMillis())
				{
					Thread.yield();
				}
			}
			catch(Exception e)
			{
			}
		}
	}
}
