/*
 * Holds delivery transactions in an array indexed by slot number, grown on demand, with an id and
 * an active flag for the caller. closeAll commits every filled slot and returns the largest value
 * the commits return, while releaseAll rolls every filled slot back. Both drop the array
 * afterwards, so the table starts empty for its next use.
 */
package app.topic;

import app.queue.SwapException;

/**
 * Sparse table of delivery transactions indexed by slot number.
 */
public class SlotTable {

	int id;
	SubTransaction[] slots = null;
	boolean active = false;

	protected SlotTable(int id) {
		this.id = id;
	}

	protected int getId() {
		return this.id;
	}

	protected void setActive(boolean active) {
		this.active = active;
	}

	protected boolean isActive() {
		return this.active;
	}

	protected void setSlot(int ix, SubTransaction trx) {
		// The array grows to exactly ix+1; for example, with length 3, setSlot(7, t) builds a
		// length-8 array, copies slots 0 to 2 and leaves 3 to 6 null. A negative ix throws.
		if (this.slots==null || slots.length-1<ix) {
			int newCapacity = ix+1;
			SubTransaction[] newdata = new SubTransaction[newCapacity];
			if (this.slots!=null) {
				System.arraycopy(this.slots, 0, newdata, 0, this.slots.length);
			}
			this.slots = newdata;
		}

		this.slots[ix] = trx;

	}

	protected SubTransaction getSlot(int ix) {
		// An index past the end reads as an empty slot rather than throwing.
		if (this.slots==null || slots.length-1<ix) {
			return null;
		}
		return this.slots[ix];

	}


	/*
	 * Commit and close all the active slots
	 */
	protected long closeAll() throws Exception {

		if (slots==null) return 0;

		long maxSentTime = 0;

		for (int ix=0; ix<slots.length;ix++) {
			SubTransaction trx = slots[ix];
			if (trx==null) continue;
			try {
				// A SwapException from one commit is skipped so the remaining slots still commit;
				// with no slots filled the result stays 0.
				maxSentTime = Math.max(maxSentTime,trx.commit());
			} catch (SwapException ex) {}
		}

		// release active map
		this.slots = null;

		return maxSentTime;
	}

	protected void releaseAll() throws Exception {
		if (slots==null) return;
		for (int ix=0; ix<slots.length;ix++) {
			SubTransaction trx = slots[ix];
			if (trx==null) continue;
			try {
				// Rollback failures are ignored so each remaining slot is still rolled back.
				trx.rollback();
			} catch (SwapException ex) {}
		}

		// release active map
		this.slots = null;

	}



	public String toString() {
		return "id="+this.id;
	}


}
