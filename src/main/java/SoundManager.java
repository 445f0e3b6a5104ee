/*
 * Plays eleven MIDI clips, loaded from resources named by their id with the Mobile Media API,
 * through a single shared instance. reset creates the request queue and preloads one Player per
 * id; play sends an id through queueSound, which drops it when sound is off, the id is out of
 * range or the last start was under 150 ms ago. SoundQueue holds at most one pending id; each
 * runQueue call runs one pass that hands it to playNow and removes it only when playNow returns
 * true, so a throttled request is retried on a later pass. stop halts both the queue and the
 * current Player, and startPlayback resumes the queue.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager
{
	public static final SoundManager instance = new SoundManager();
	private SoundQueue queue;
	
	private static boolean enabled = true;
	/**
	 * One Player per sound id, created by loadPlayer and set back to null when loading or playing
	 * fails.
	 */
	private Player[] players;
	/**
	 * Id of the sound last started, or -1 when none is current.
	 */
	private int currentIndex;
	private long lastStartTime;	//used to avoid playing the same sound too often
	
	public final void stop()
	{
		if (queue != null)
		{
			queue.stop();
			stopPlayer();
		}
	}
	
	public final void startPlayback()
	{
		if (queue != null)
			queue.start();
	}
	
	public final void reset()
	{
		initQueue();
	}
	
	public final void play(int id)
	{
		playSound(id, true);
	}
	
	public final void stopCurrent() {
		stopPlayer();
	}
	
	public static boolean isEnabled()
	{
		return enabled;
	}

	public static void setEnabled(boolean enable)
	{
		enabled = enable;
	}
	
	/**
	 * Synchronized so that passes from different callers do not overlap.
	 */
	public final synchronized void runQueue()
	{
		if (queue != null)
    		queue.run();
	}
	
	public SoundManager()
	{
		this.queue = null;
		this.players = new Player[11];
		this.currentIndex = -1;
		this.lastStartTime = 0;
	}
	
	/**
	 * Creates the queue before loading, since each Player registers the queue as its listener,
	 * then preloads all 11 ids and starts it.
	 */
	private void initQueue()
	{
		queue = new SoundQueue();
		currentIndex = -1;
		
		for (int i = 0; i < 11; i++)
        {
			loadPlayer(i);
        }
		
		queue.start();
	}
	
	private void playSound(int id, boolean immediate)
	{
		queueSound(id);
	}
	
	private void queueSound(int id)
	{
		if (!enabled || id < 0 || id >= 11)
			return;
		
		// Requests within 150 ms of the last start are dropped rather than queued.
		if (System.currentTimeMillis()-lastStartTime >= 150)
			queue.add(id);
	}
	
	/**
	 * Stops the current Player if it is running and pushes lastStartTime a million milliseconds
	 * into the past, so the next request passes both the 150 ms and 450 ms checks.
	 */
	private void stopPlayer()
	{
		try
		{
			if (currentIndex >= 0 && currentIndex < 11)
			{
				synchronized (players)
				{
					if (players[currentIndex] != null && players[currentIndex].getState() == Player.STARTED)
						players[currentIndex].stop();
				}
			}
			lastStartTime = 0 - 1000000;//start again!
		} catch (Exception ex)
		{
			System.out.println("StopSound Error : " + ex.toString());
		}
	}
	
	/**
	 * Does nothing when the slot already holds a Player; otherwise creates a realized MIDI Player
	 * and sets its volume. Any exception leaves the slot null, which playNow treats as unplayable.
	 */
	private void loadPlayer(int index)
	{
		try
		{
			if (currentIndex < 0 && currentIndex >= 11)
				return;
			
			synchronized(players)
			{
			    if(players[index] != null)
			        return;
			    
			    final String MIDI_PATH = "/";
                
			    String fullName = MIDI_PATH + index + ".mid";
			    InputStream is = fullName.getClass().getResourceAsStream(fullName);
			    is.reset();
    			players[index] = Manager.createPlayer(is, "audio/midi");
				players[index].addPlayerListener(queue);
				if ((players[index].getState()) != Player.CLOSED)
				{
					try
					{
						players[index].realize();
					}
					catch (MediaException ex)
					{
						ex.printStackTrace();
					}
				}
				
				
				// Ids 0, 1, 2, 8, 9 and 10 play at level 30, all others at 100.
				switch( index )
				{
				case 0:
				case 1:
				case 2:
				case 8:
				case 9:
				case 10:
					((VolumeControl)((Controllable)players[index]).getControl("VolumeControl")).setLevel( 30 );
					break;
				
				default :
					((VolumeControl)((Controllable)players[index]).getControl("VolumeControl")).setLevel( 100 );
					break;
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			synchronized(players)
			{
				players[index] = null;
			}
		}
	}

	/**
	 * Returns false for id -1, for a request within 450 ms of the current sound's start, or when
	 * the Player cannot be loaded; a false result keeps the request queued. On success it records
	 * the id and start time.
	 */
	final boolean playNow(int soundId)
	{
		if (soundId == -1)
			return false;
		
		// stopPlayer pushes lastStartTime into the past; it is kept here for the throttle below.
		long lastStart = lastStartTime;
		stopPlayer();
		lastStartTime = lastStart;
		
		long currentTime = System.currentTimeMillis();
		boolean sameSound = false;
		try		//just in case an array index is out of bounds or players[] has been cleaned up.
		{
		try
		{
			if (currentIndex >= 0 && currentIndex < 11)
			{
				if (currentTime-lastStartTime < 450)
				{
					//too soon, do not play
					return false;
				}
				
				// A different sound stops and deallocates the previous Player; the same sound
				// reuses its loaded Player instead.
				sameSound = (currentIndex == soundId); //the same index means that we are playing the same thing...
				if ((soundId >= 0 && soundId < 11))
				{
					synchronized(players)
					{
						if (!sameSound && players[currentIndex] != null)
						{
							//close previous track if still open.
							if (players[currentIndex].getState() == Player.STARTED)
								players[currentIndex].stop();

							if (players[currentIndex].getState() != Player.REALIZED)
								players[currentIndex].deallocate();
						}
					}
					currentIndex = -1;
				}
			}
			
			if (soundId >= 0 && soundId < 11)
			{
				synchronized(players)
				{
					if (!sameSound)
					{
						loadPlayer(soundId);
						
						if (players[soundId] == null)
							return false;
						
						//start playing
						if (players[soundId].getState() != Player.UNREALIZED)
							try
							{
								players[soundId].start();
							}
							catch (MediaException ex)
							{
								// A failed start is a failure while playing, handled below.
								throw ex;
							}
					}
					else if (players[soundId] != null)	//use the previous rec (already loaded)
	    	        {
						//start playing
						if (players[soundId].getState() == Player.STARTED)
						{
    	                    	try
    	                    	{
    	                        	players[soundId].stop();
    	                        }
    	                    	catch (MediaException ex)
    	                    	{
    	                    	}
    	                    	
    	                    	try
    	                    	{
    	                        	players[soundId].start();
    	                        }
    	                    	catch (MediaException ex)
    	                    	{
    	                    	}
						}
    	                        
						if (players[soundId].getState() == Player.REALIZED)
						{
            					try
            					{
    		                    	players[soundId].stop();
    		                    }
            					catch (MediaException ex)
            					{
            					}
    			                    
            					try
            					{
            						players[soundId].start();
            					}
            					catch (MediaException ex)
            					{
            					}
						}
    	                    	
						if (players[soundId].getState() == Player.PREFETCHED)
						{
	    	    				try
	    	    				{
	    	                    	players[soundId].start();
	    	                    }
	    	    				catch (MediaException ex)
	    	    				{
	    	    				}
						}
		            }
				}
			
			}
		}
		catch (Exception ex)
		{
			// On an exception the Player is discarded and true is returned, so the request leaves
			// the queue instead of failing on each pass.
			synchronized(players)
			{
				if (players[soundId] != null)
				{
					players[soundId] = null;
				}
			}
			return true;
		}
		}
		catch(ArrayIndexOutOfBoundsException ex)
		{
		}
		
		currentIndex = soundId;
		lastStartTime = currentTime;
		
		return true;
	}
	
	final class SoundQueue implements Runnable, PlayerListener
	{
		private Vector /*of Integer*/ queue;
		private boolean running = false;
		
		public SoundQueue()
		{
			this.running = false;
		}
		
		public final void playerUpdate(Player player, String event, Object eventData)
		{
		}
		
		public final void add(int soundId)
		{
			// A queue discarded after stop takes no requests until start.
			if (queue == null)
				return;
			synchronized(queue)
			{
				if(queue.size() == 0)
				{
					//only add when the queue is empty
					queue.addElement(new Integer(soundId));
				}
			}
		}
		
		/**
		 * Starts a thread that makes one pass of run; the vector is recreated only if stop and a
		 * later pass discarded it.
		 */
		public final void start()
		{
			if(!running)
			{
				running = true;
				if(queue == null)
					queue = new Vector(5);
				new Thread(this).start();
			}
		}
		
		public final void stop()
		{
			running = false;
		}
		
		/**
		 * While running, a pass plays the head request and removes it only when playNow succeeds;
		 * exceptions are swallowed so the entry stays for a later pass.
		 */
		public final void run()
		{
			if(running)
			{
	    		synchronized(queue)
	    		{
	    			if(queue.size() == 0)
	    		    {
	    				Thread.yield();
	    		    }
	    			else
	    			{
	    				try
	    				{
	    					int soundId = ((Integer)queue.firstElement()).intValue();
	    					
	    					final int TOTAL_SOUNDS = 11;
	    					if (soundId < TOTAL_SOUNDS) {
				                boolean success = true;
				                try {
				                    success = playNow(soundId);
				                } catch (IllegalStateException ex) {
				                    System.out.println("play error");
				                }
				                
				                if (success)
				                    queue.removeElementAt(0);
	    					}
	    				}
	    				catch(Exception ex)
	    				{
	    				}
	    			}
	    		}
			}
			else if (queue != null)//(!running), try clean up
			{
				// After stop, the next pass empties the queue and discards it. start creates a
				// new vector; until then, later passes find nothing to clean.
				queue.removeAllElements();
				queue = null;
			}
		}
	}
}
