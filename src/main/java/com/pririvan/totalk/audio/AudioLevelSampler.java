/*
 * Subclasses report their buffer size and fill it; updateVolume reduces each read to one RMS
 * level, kept in volume.
 */
package com.pririvan.totalk.audio;

public abstract class AudioLevelSampler {
	protected int volume;
	
    public abstract int getBufferSize();

    // Stores the RMS amplitude of the first bufferRead samples.
    protected void updateVolume(short[] buffer, int bufferRead) {	
	    double sum = 0;
        for (int i = 0; i < bufferRead; i++) {
        	int value = buffer[i]*buffer[i];
        	sum += value;
        }
        // A zero-length read keeps the previous volume.
        if(bufferRead>0) {
        	volume = (int)Math.sqrt(sum/bufferRead);
        }
    }
}
