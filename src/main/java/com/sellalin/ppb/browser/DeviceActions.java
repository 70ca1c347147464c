/*
 * Plays sounds through Mobile Media API players and handles text messages, web requests and phone
 * calls for the browser. Only one player is kept. play replaces any current one, and the player
 * and playing fields are cleared only when a CLOSED event for that same player arrives.
 * playerUpdate passes each accepted event on to a new PlayerEventThread. handlePlayerEvent closes
 * the player when media ends, an error occurs or the device becomes unavailable, and tells the
 * owner when it has closed. sendSmsAsync stores the number and text in fields, then starts a
 * thread whose run method sends them.
 */
package com.sellalin.ppb.browser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import unnamed.ResourcePackage;

/**
 * Runnable serves the SMS thread, and PlayerListener receives the player's events.
 */
public final class DeviceActions implements Runnable, PlayerListener {
    
    /**
     * The only player this class tracks; events from any other player are compared against it and
     * dropped.
     */
    private Player player = null;
    /**
     * Set true only after start returns without an exception, so it is false whenever play reports
     * failure.
     */
    private boolean playing = false;
    /**
     * Receives onMusicStopped for each CLOSED event that reaches handlePlayerEvent.
     */
    private BrowserCanvas owner;
    
    public DeviceActions(BrowserCanvas owner) {
        this.owner = owner;
    }
    
    /**
     * Closes and drops any current player first. A replaced player reports no stop, so the owner
     * does not take the new sound for the end of the old one.
     */
    final boolean play(String file) {
        String msg = "starting " + file;
        
        if(player != null){
            releasePlayer();
            playing = false;
        }        

        // The type is chosen from the extension, ignoring case, so "Song.MID" gives audio/midi;
        // any other extension leaves mime empty.
        String mime = "";     
        if (file.toLowerCase().endsWith(".mid") || file.toLowerCase().endsWith(".midi"))
            mime = "audio/midi";
        else if (file.toLowerCase().endsWith(".amr"))
            mime = "audio/amr";
        else if (file.toLowerCase().endsWith(".wav"))
            mime = "audio/x-wav";  
        else if (file.toLowerCase().endsWith(".mp3"))
            mime = "audio/mpeg";  
        
        // Bytes found by ResourcePackage.loadBytes are played from memory; when it returns null, the
        // file is opened as a classpath resource instead.
        byte[] data = ResourcePackage.loadBytes(file, (byte)0);
        if (data == null)
        {
            msg = "Music no file " + file;
        	return startPlayer(file, mime);
        }
        else
        {
        	return startPlayerFromBytes(data, mime);        	
        }
    }

	/**
	 * Returns playback position as a percentage, for example 3000000 of 12000000 microseconds
	 * gives 25. It reports 100 when there is no player or the duration is 0 or unknown.
	 */
	public final int getProgress() {
		// The time is multiplied by 100 before dividing. Dividing first would truncate every
		// position before the end to 0, and the long arithmetic keeps the product from
		// overflowing.
		if (player != null && player.getDuration() > 0)
			return (int)(player.getMediaTime() * 100 / player.getDuration());
		return 100;
    }

    
    /**
     * Closes the player; player and playing are cleared by the CLOSED event that close delivers.
     */
    final void stop() {
        // With no player, nothing happens and the owner is not notified.
        if(player != null){
            close(player);
        }
    }

    /**
     * Closes the player and delivers its CLOSED event, which MicroEmulator's players never post.
     * A CLOSED event that the platform posts afterwards finds the player already dropped and is
     * ignored.
     */
    private void close(Player p) {
        p.close();
        playerUpdate(p, PlayerListener.CLOSED, null);
    }
    
    private void releasePlayer() {
        // Closes the player without calling playerUpdate. Because the field is cleared at once, a
        // CLOSED event posted later no longer matches and is dropped.
        if (player != null) {
            player.close();
            player = null;
        }
    }

    /**
     * The listener is added before start, so an END_OF_MEDIA event is not missed. This returns
     * true only when every step through start succeeded.
     */
    private boolean startPlayer(String file, String mime) {
        try {
            InputStream inputStream = getClass().getResourceAsStream(file);
            player = Manager.createPlayer(inputStream, mime);
            player.realize();
            player.addPlayerListener(this);
            player.prefetch();
            player.start();
            
            playing = true;
            
        } catch (IOException ioe) {
            releasePlayer();
            String msg = ioe.getMessage();
            msg = "IOException: " + msg;
        } catch (MediaException me) {
            releasePlayer();
            String msg = me.getMessage();
            msg = "MediaException: " + msg;
        } catch (SecurityException se) {
            releasePlayer();
            String msg = se.getMessage();
            msg = "SecurityException: " + msg;
        } catch (Exception e) {
            String msg = e.getMessage();
            msg = "Exception: " + msg;
        }
        return playing;
    }
    
    /**
     * Does the same steps as startPlayer, but reads the sound from an in-memory array.
     */
    private boolean startPlayerFromBytes(byte[] data, String mime) {
        try {
            InputStream inputStream = new ByteArrayInputStream(data);
            player = Manager.createPlayer(inputStream, mime);
            player.realize();
            player.addPlayerListener(this);
            player.prefetch();
            player.start();
            
            playing = true;
            
        } catch (IOException ioe) {
            releasePlayer();
            String msg = ioe.getMessage();
            msg = "IOException: " + msg;
        } catch (MediaException me) {
            releasePlayer();
            String msg = me.getMessage();
            msg = "MediaException: " + msg;
        } catch (SecurityException se) {
            releasePlayer();
            String msg = se.getMessage();
            msg = "SecurityException: " + msg;
        } catch (Exception e) {
            String msg = e.getMessage();
            msg = "Exception: " + msg;
        }
        return playing;
    }
    
    /**
     * A CLOSED event for the current player clears the state before any handling, so a play call
     * that follows finds no player to release. Every accepted event, CLOSED included, is then
     * handed to a new thread together with its player.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        if (event == PlayerListener.CLOSED) {
            if (player != this.player) {
                return;
            }
            this.player = null;
            playing = false;
        }
        PlayerEventThread pet = new PlayerEventThread(this, player, event, eventData);
        pet.start();
    }
    
    /**
     * Each branch except CLOSED calls close, which sends a CLOSED event back through playerUpdate;
     * that event is what finally notifies the owner.
     */
    public final void handlePlayerEvent(Player player, String event) {    
        String msg = "Player event=" + event;        
        if (event == PlayerListener.END_OF_MEDIA) {
            close(player);
        } else if (event == PlayerListener.CLOSED) {
            // A player started since then is left alone.
            if (player == this.player) {
                this.player = null;
                playing = false;
            }
            // This runs for every CLOSED event that reaches here, whether or not the player
            // matched.
            owner.onMusicStopped();
        } else if (event == PlayerListener.ERROR) {
            close(player);
        } else if (event == PlayerListener.DEVICE_UNAVAILABLE) {
            close(player);
        }
    }
    
    /**
     * Action 0 selects sending in run. Text longer than 160 characters is cut, so a 200-character
     * text sends only its first 160.
     */
    public final void sendSmsAsync(String ph, String txt) {
        action = 0;
        phone = ph;     
        if (txt.length() > 160)
            txt = txt.substring(0, 160);    	  	
        smsText = txt;
    	// A new thread per message keeps the caller from blocking while the connection opens and
    	// sends.
    	Thread t = new Thread(this);
        t.start();        
	}    

    private static final boolean sendSms(String phoneNum, String text) {
      try {
    	String msg = "Sending " + text + " to " + phoneNum;    	    	
    	String url = "sms://" + phoneNum;
        MessageConnection smsconn = (MessageConnection)Connector.open(url);		  			
        if (smsconn == null) {
  	      msg = "SMS failed.";
          MainMidlet.midlet.canvas.showMessage(msg);
  	      return false;
  	    } else {
  	      TextMessage txtmessage = (TextMessage)smsconn.newMessage("text");
    	  txtmessage.setPayloadText(text);
    	  smsconn.send(txtmessage);
    	  Thread.yield();
      	  msg = "sms send ph=" + phoneNum + " txt=" + text;
  	      smsconn.close();
          msg = "SMS sent.";
          MainMidlet.midlet.canvas.showMessage(msg);

          return true;
  	    }  	    
      } catch (Exception e) {
      	String msg = "sendSms ex=" + e.toString();
        msg = "SMS failed.";
        MainMidlet.midlet.canvas.showMessage(msg);
	  }	  
	  return false;
	}

    /**
     * platformRequest returns true when the MIDlet must exit before the request is handled; any
     * exception gives false.
     */
    static final boolean openUrl(String url) {
    	if(BrowserCanvas.platform.equals("LG"))
        	MainMidlet.midlet.canvas.showMessage("This device cannot open browser. URL is: " + url);
    	
    	String msg = "Wap req " + url;    	
      	try { 	     
    		return MainMidlet.midlet.platformRequest(url);
    	} catch (Exception e) {
      		msg = "Wap req ex=" + e.toString();
    	}    	  
      	return false;
	}	
    
    /**
     * Removes every space before dialling: " 555 12 34 " is trimmed, then "555", "12" and "34" are
     * appended, giving "tel:5551234".
     */
    static final boolean dial(String url) {
        url = url.trim();          
        StringBuffer phoneNo = new StringBuffer();
        int indx = url.indexOf(' ');
        while (indx != -1) {
            if (indx > 0)
            	phoneNo.append(url.substring(0, indx));
            url = url.substring(indx + 1).trim();
            indx = url.indexOf(' ');
        }
        if (url.length() > 0)
        	phoneNo.append(url);

        url = phoneNo.toString();
    	String msg = "Dial req " + url;    	    	
    	
    	// These platforms also show the number on screen before the request is made.
    	if(BrowserCanvas.platform.equals("Samsung") || BrowserCanvas.platform.equals("LG"))
        	MainMidlet.midlet.canvas.showMessage("Number: " + url);
    	
    	try {
    		return MainMidlet.midlet.platformRequest("tel:" + url);
    	} catch (Exception e) {
	      	msg = "Dial req ex=" + e.toString();
    	}    	  
    	return false;
	}

	/**
	 * Only action 0 is handled; any other value makes the thread end without doing anything.
	 */
	public final void run() {
		switch (action) {
		case 0:
			try {
				sendSms(phone, smsText);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
	}

	/**
	 * These fields are set by sendSmsAsync and read by run on the new thread.
	 */
	private byte action;
	private String phone;
	private String smsText;	
}
