package unnamed;

/**
 * Vertical scroller. Positions are pixels and never above 0; 0 is the top of the content and
 * more negative is further down. Direction +1 scrolls down, -1 up.
 */
public class ScrollController {
	int position = 0;
	int target = 0;
	int viewport = 0;
	int content = 0;
	int step = 0;
	boolean smooth = true;
	boolean momentum = false;
	int velocity = 0;
	int lastDelta = 0;

	/** Starts again at the top with a new viewport and content height **/
	public void reset(int view, int contentHeight) {
		viewport = view;
		content = contentHeight;
		position = 0;
		target = 0;
		velocity = 0;
		lastDelta = 0;
		// A step the caller set, such as a fixed one, is kept
		if (step == 0) {
			// Example: a 300-pixel viewport gives a 100-pixel step.
			step = view / 3;
		}
	}

	/** Sets the viewport; the step becomes a third of it **/
	public void setViewport(int view) {
		viewport = view;
		step = view / 3;
		position = clamp(position);
		target = clamp(target);
	}

	public void setContentHeight(int c) {
		content = c;
		position = clamp(position);
		target = clamp(target);
	}

	/** Limits p to [min(0, viewport - content), 0] **/
	private int clamp(int p) {
		// Example: viewport 300 and content 1000 allow -700 to 0; content shorter than the
		// viewport allows only 0.
		int min = viewport - content;
		if (min > 0) {
			min = 0;
		}
		if (p < min) {
			return min;
		}
		if (p > 0) {
			return 0;
		}
		return p;
	}

	/** Jumps to p and remembers the change for a later glide **/
	public void setPosition(int p) {
		int c = clamp(p);
		// The change is measured after clamping, so a jump past a bound glides only the distance
		// actually moved.
		lastDelta = c - position;
		position = c;
		target = c;
		velocity = 0;
	}

	public int getPosition() {
		return position;
	}

	public void setStep(int s) {
		step = s;
	}

	public int getStep() {
		return step;
	}

	/** A fixed step is fontHeight << getShift(), two text lines **/
	public int getShift() {
		return 1;
	}

	public void setSmooth(boolean on) {
		smooth = on;
	}

	/**
	 * Turning momentum on while smooth starts a glide with the last position change. Turning it
	 * off stops the glide.
	 */
	public void setMomentum(boolean on) {
		momentum = on;
		if (on) {
			if (smooth && lastDelta != 0) {
				velocity = lastDelta;
				lastDelta = 0;
			}
		} else {
			velocity = 0;
		}
	}

	/** Moves the target one step in direction dir **/
	public void scroll(int dir) {
		// Direction +1 subtracts a step and moves further down, as positions grow more negative.
		target = clamp(target - dir * step);
	}

	/** One frame of motion **/
	public void step() {
		if (velocity != 0) {
			position = clamp(position + velocity);
			// Decays to three quarters each frame, for example 40, 30, 22, 16; integer division
			// brings a velocity of 1 to 0.
			velocity = velocity * 3 / 4;
			// clamp(Integer.MIN_VALUE) is the lowest allowed position.
			if (position == 0 || position == clamp(Integer.MIN_VALUE)) {
				// Hit a bound
				velocity = 0;
			}
			target = position;
		} else if (smooth) {
			int d = target - position;
			// A third of the distance per frame but at least one pixel, so the target is always
			// reached: a distance of 10 moves 3, then 2, then 1.
			int move = d / 3;
			if (move == 0 && d != 0) {
				move = d > 0 ? 1 : -1;
			}
			position += move;
		} else {
			position = target;
		}
	}

	public boolean isMoving() {
		return position != target || velocity != 0;
	}

	/** +1 when moving down, -1 when moving up, 0 when still **/
	public int getDirection() {
		if (velocity != 0) {
			// Negative velocity moves down, so the sign is reversed.
			return velocity < 0 ? 1 : -1;
		}
		if (target < position) {
			return 1;
		}
		if (target > position) {
			return -1;
		}
		return 0;
	}

	public void stop() {
		target = position;
		velocity = 0;
		lastDelta = 0;
	}
}
