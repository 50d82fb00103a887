/*
 * Splits incoming text into lines ending in "\r", queues them and hands each one to the registered
 * listeners on a background thread. feed appends complete lines to the shared list and wakes the
 * worker through the monitor object; the worker removes sentences one at a time and waits while
 * the list is empty. Sentences are delivered only while a thread started by Start is running; Stop
 * clears the thread reference so the loop exits.
 */
package net.evledex.nmea;

import java.util.ArrayList;

public class NMEAProcessor {
	
	/**
	 * Holds a trailing partial line that is joined to the first piece of the next feed call.
	 */
	private String tempBuffer = ""; 
	private ArrayList<String>	sentences = new ArrayList<String>();

	private boolean	threadLoop = true;
	
    private ArrayList<NMEAProcessorListener> listeners = new ArrayList<NMEAProcessorListener>();

	public void addListener (NMEAProcessorListener npl) {
        listeners.add(npl);
    }
    public void removeListener (NMEAProcessorListener npl) {
        listeners.remove (npl);
    }
    public void clearListeners() {
        listeners.clear();
    }
    private void notifyListeners (String s) {
        for (NMEAProcessorListener npl : listeners) {
            npl.NMEAProcessorSentenceReceived(this, s);
        }
    }

	//------------------------------------------------------------------------------------------------
	// process NMEA sentences (the fun part !)
	//
	MonitorObject myMonitorObject = new MonitorObject();
	public class MonitorObject{
	  }
	private Runnable procCode = new Runnable() {
		public void run() {
			System.out.println ("procThread: started");
			// The loop also ends when procThread points to another thread, so an old worker exits
			// after a Stop then Start.
			while (threadLoop && procThread == Thread.currentThread()) {
				if (sentences.size() > 0) {
					String sentence;
				 synchronized(sentences) {
				  sentence = sentences.isEmpty() ? null : sentences.remove(0);
				 }
				 if (sentence != null) {
				  notifyListeners(sentence);
				 }
				} else {
					// Sleeps until feed or Stop wakes it.
					synchronized(myMonitorObject) {
						try {
							boolean empty;
							synchronized(sentences) {
								empty = sentences.isEmpty();
							}
							// The check runs while holding the monitor that feed notifies under,
							// so a wake-up cannot slip in between the check and wait.
							if (empty && threadLoop && procThread == Thread.currentThread()) {
								myMonitorObject.wait();
							}
						} catch (InterruptedException  e) {
						}
					}
				}
			}
			System.out.println ("procThread: finished");
		}
	};
	volatile Thread procThread = null;

	public NMEAProcessor() {
	}

	public void Start() {
		// Stopping first makes any running worker exit before a new one is created.
		Stop();
		if (procThread == null) {
			threadLoop = true;
			procThread = new Thread(procCode);
			procThread.start();
		}
	}

    public void Stop() {
		if (procThread != null) {
			threadLoop = false;
			procThread = null;
			synchronized(myMonitorObject) {
				myMonitorObject.notifyAll();
			}
		}
    }
    
    
    public void feed (String input) {
    	int count = 0;
    	// Example: feeding "A\r\nB" queues "A\r" and keeps "B"; then feeding "C\r\n" queues
    	// "BC\r".
    	String splitted[] = input.split("\n");
    	for (String s: splitted) {
    		// add tempBuffer to first sentence
    		if (count == 0) {
    			s = tempBuffer + s;
    			tempBuffer = "";
    		}
    		// if sentence line ends with '\r', then it's a complete line
    		if (s.endsWith("\r")) {
    			synchronized(sentences) {
    				sentences.add(s);
    			}
    		} else {
    			// line is not complete : add to tempBuffer
    			tempBuffer = tempBuffer + s;
    		}
    		count++;
    	}
 		synchronized(myMonitorObject) {
			myMonitorObject.notifyAll();
		}
    }
    
    
    
}
