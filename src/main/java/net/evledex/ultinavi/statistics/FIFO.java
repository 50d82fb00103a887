/*
 * Fixed-size ring buffer of floats. push appends, and when overwrite is allowed it drops the
 * oldest value on a full buffer; pop removes the oldest value. Values outside the allowed range
 * are rejected. numOfElements and getElement read the contents oldest first without removing them.
 */
package net.evledex.ultinavi.statistics;

public class FIFO {
	private float[] 				data			= null;
	
	/**
	 * Tells full from empty when readPos equals writePos: the last call was a push means full, a
	 * pop or empty means empty.
	 */
	private boolean 				lastOperationWasRead;
	private int 					readPos;
	private int 					writePos;
	private int 					size;
	
	public float 					allowValuesMin	= -Float.MAX_VALUE;
	public float 					allowValuesMax	= Float.MAX_VALUE;
	public boolean					allowOverwrite;
	
	public FIFO(int _size) {
		size = _size;
		data = new float[size];
		
		empty();
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		data = null;
	}
	
	public void empty() {
		readPos = 0;
		writePos = 0;
		lastOperationWasRead = true;
	}
	
	public boolean isempty() {
		return readPos == writePos && lastOperationWasRead;
	}

	public boolean isfull() {
		return readPos == writePos && !lastOperationWasRead;
	}
	
	public boolean push(float x) {
		if(x < allowValuesMin || x > allowValuesMax) {
			return false;
		}
		
		if(isfull()) {
			// With overwrite, the oldest value is lost and both positions advance, so the buffer
			// stays full.
			if(allowOverwrite) {
				data[writePos] = x;
				
				writePos = (writePos + 1) % size;
				readPos = (readPos + 1) % size;
			} else {
				return false;
			}
		} else {
			data[writePos] = x;

			writePos = (writePos + 1) % size;
		}

		lastOperationWasRead = false;
		return true;
	}
	
	public float pop() {
		float x;
		
		if(!isempty()) {
			x = data[readPos];
			readPos = (readPos + 1) % size;
		} else {
			// Popping from an empty buffer returns 0 and leaves the positions unchanged.
			x = 0.0F;
		}
		
		lastOperationWasRead = true;
		return x;
	}
	
	public int numOfElements() {
		int numOfElements;
		
		if(!isempty()) {
			// Example with size 5: readPos 3 and writePos 1 give -2+5=3 elements; when the buffer
			// is full, equal positions give 0+5=size.
			int numOfBarsEstimated = writePos - readPos;

			if (numOfBarsEstimated > 0) {
				numOfElements = numOfBarsEstimated;
			} else {
				numOfElements = numOfBarsEstimated + size;
			}	
		} else {
			numOfElements = 0;
		}

		return numOfElements;
	}
	
	public float getElement(int i) {
		float x;

		if(!isempty()) {
			// i counts from the oldest stored value and wraps modulo size.
			int idx = (readPos + i) % size;
			x = data[idx];
		} else {
			x = 0.0F;
		}

		return x;
	}
	
	public int getSize() {
		return size;
	}
}
