package com.sellalin.ppb.browser;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A scrollable view that renders the page into an off-screen buffer and
 * refills the buffer while scrolling.
 */
public final class MarqueeView extends OffscreenCanvas
{
	/**
	 * A zero view width forces configure to treat the first call as a size change.
	 */
	public MarqueeView() {
		font = null;
		viewWidth = 0;
		viewHeight = 0;
	}
	
	// Reset clipping to the view size.
    public final void update() 
    {
		graphics.setClip(0, 0, viewWidth, bufferHeight);    
    }

    // Configure the properties of the view.
    public final void configure(Font font, int viewWidth,
            int viewHeight, Page page) 
    {
        boolean contentSizeChanged = (buffer == null);
        this.font = font;
        this.page = page;
        contentHeight = page.getContentHeight();

        // Compute view width.
        if (viewWidth != this.viewWidth) 
        {
            contentSizeChanged = true;
            this.viewWidth = viewWidth;
        }
        this.viewHeight = viewHeight;

        // Compute buffer height.
        int contentWidth;
        // For long content the buffer is three views tall. Otherwise it rounds up to the next
        // multiple of half a view, for example content 250 with view 100 gives 6 x 50 = 300. A
        // view height under 2 makes itemHeight 0 and divides by zero.
        if (contentHeight > 4 * this.viewHeight) {

            // Use three view heights for long content.
            contentWidth = 3 * this.viewHeight;
        } else {

            // Otherwise round the content height up to a multiple of half
            // the view height.
            int itemHeight = this.viewHeight / 2;
            int itemCount = contentHeight / itemHeight + 1;
            contentWidth = itemCount * itemHeight;
        }

        // Update the buffer height if changed.
        if (contentWidth != bufferHeight) 
        {
            contentSizeChanged = true;
            bufferHeight = contentWidth;
        }

        // Recreate the image buffer if anything changed.
        if (contentSizeChanged) 
        {
            createBuffer();
        }
        // centerOffset is where the view sits when it is centred in the buffer, for example (300 -
        // 100) / 2 = 100. It is also the margin kept when the buffer is refilled.
        centerOffset = (bufferHeight - this.viewHeight) / 2;
        savedOffset = centerOffset;
        if(contentSizeChanged)
        	reset();
    }

    // Positions the buffer for the page's current scroll offset.
    public final void reset() 
    {
        // Vertical position is taken from page.scrollY with its sign reversed.
        int offset = -page.scrollY;
        offsetX = 0;

        contentTop = offset;
        // Place the view at the buffer's center when the content fills the buffer.
        if (offset != 0 && contentHeight >= bufferHeight && contentTop > centerOffset) 
        {
            bufferTop = centerOffset;
        } 
        else 
        {
            bufferTop = contentTop;
        }   
    }

    // Renders the page into the image buffer.
    public final void rebuild() 
    {
        graphics.setClip(0, 0, viewWidth, bufferHeight);
        // innerOffset is how far the buffer top lies above the content top, so the page is painted
        // shifted by that amount.
        int innerOffset = bufferTop - contentTop;
        drawRepeatedImage(-innerOffset, 0, bufferHeight);
        page.paint(graphics, 0, innerOffset,
                false, false, -1, -1);
    }
    
    // Render repeated background image.
    private void drawRepeatedImage(int forcedOffset, int startY, int height) 
    {
    	int bodyWidth = viewWidth;
        if (backgroundImage != null) 
        {
            int imageWidth = backgroundImage.getWidth();
            int imageHeight = backgroundImage.getHeight();
            // Centres the image horizontally and fills the side strips with the default colour.
            // One extra row is drawn so the tiling covers a partial last tile.
            int leftOffset = (bodyWidth - imageWidth) / 2;
            int startX = 0;
            if (forcedOffset > 0) {
                startX = -(forcedOffset % imageHeight);
            }
            for (int y = startX, count = height / imageHeight + 1, i = 0; i < count; i++) 
            {
                graphics.drawImage(backgroundImage, leftOffset, startY + y,     Graphics.TOP | Graphics.LEFT);
                y += imageHeight;
            }
            if (leftOffset > 0) 
            {
                graphics.setColor(page.getDefaultFill());
                graphics.fillRect(0, startY, leftOffset, height);
                graphics.fillRect(bodyWidth - leftOffset, startY, leftOffset, height);
            }
        } 
        else 
        {
            graphics.setColor(page.getDefaultFill());
            graphics.fillRect(0, startY, bodyWidth, height);
        }        
    }

    private int centerOffset;

    private int savedOffset;

    // Scrolls downward.
    public final synchronized void scrollDown(int distance) 
    {
        if (distance == 0) 
        {
            return;
        }

        // Remaining content below the view.
        int remaining = contentHeight - (contentTop + viewHeight);
        
        if (remaining < 0) {
            return;
        }
        if (distance > remaining) {
            distance = remaining;
        }
        int viewBottom = bufferTop + viewHeight + distance;
        // Inside the buffer, only the offsets move. Otherwise the buffer contents are shifted up
        // and the freed strip at the bottom is repainted.
        if (viewBottom < bufferHeight) 
        {
            bufferTop += distance;
            contentTop += distance;
        } 
        else 
        {
            int offset4 = contentTop - bufferTop;

            // Refresh the buffer by moving the content and drawing a
            // new background image to refill the background area.
            int contentSize = bufferTop + viewHeight - bufferHeight;
            contentTop -= contentSize;
            int distance2 = distance + contentSize;
            // Leaves up to savedOffset rows of slack below the view, but no more than the content
            // that remains.
            distance = savedOffset;
            if (remaining < distance) 
            {
                distance = remaining;
            }
            bufferTop = bufferHeight - viewHeight - distance;
            int offset6 = offset4;
            int refillDistance = distance;
            MarqueeView self = this;
            int copySourceTop = refillDistance;
            int copySourceHeight = self.bufferHeight - copySourceTop;
            self.graphics.copyArea(0, copySourceTop, 
                                    self.viewWidth, copySourceHeight, 0, 0, Graphics.TOP | Graphics.LEFT);
            self.graphics.setClip(0, self.bufferHeight - refillDistance, 
    		        self.viewWidth, refillDistance);    
            self.drawRepeatedImage(
                    offset6 + self.bufferHeight, 
                    self.bufferHeight - refillDistance, refillDistance);
            int clearTop = offset6 + refillDistance;
            int clearEnd = clearTop + refillDistance;
            self.page.paint(self.graphics, 0, 0, false, true, clearTop, clearEnd);
            distance = distance2;
            bufferTop += distance;
            contentTop += distance;
        }
    }

    // Scrolls upward.
    public final synchronized void scrollUp(int distance) 
    {
        // Does nothing when already at the top. Negative distances scroll up, clamped so
        // contentTop never goes below 0.
        if (contentTop <= 0) {
            return;
		}

		if (distance != 0) {

			// Do not scroll above the top of the content.
			if (distance < -contentTop) {
				distance = -contentTop;
			}
			// Scroll.
			if (bufferTop + distance < 0) {

				// Refresh the buffer by moving the content and drawing
				// a new background image to refill the background area.
				int offset4 = contentTop - bufferTop;
				int contentSize = bufferTop;
				bufferTop = savedOffset;
				if (contentTop < bufferTop) 
				{
					bufferTop = contentTop;
				}
				contentTop -= contentSize;
				int distance2 = distance + contentSize;
				distance = offset4;
				int offset6 = bufferTop;
                MarqueeView self = this;
				int copySourceHeight = self.bufferHeight - offset6;
                self.graphics.copyArea(0, 0, 
                        self.viewWidth, copySourceHeight,
						0, offset6, Graphics.TOP | Graphics.LEFT);
		        self.graphics.setClip(0, 0, 
		                self.viewWidth, offset6);    
				self.drawRepeatedImage(
						offset4 - offset6, 0, offset6);
				int clearTop = distance - offset6;
				int clearEnd = clearTop + offset6;
				self.page.paint(self.graphics, 0, 0, false, true,
						clearTop, clearEnd);
				distance = distance2;
			}
			bufferTop += distance;
			contentTop += distance;
		}
    }
    
    
    /**
     * Redraws only the links over the buffer. forceRefresh is passed through to the page.
     */
    public final void refresh(boolean forceRefresh) 
    {
        int offset = bufferTop - contentTop;
        graphics.setClip(0, 0, viewWidth, bufferHeight);

        if (forceRefresh) 
        {
            page.paintLinksForced(graphics, offset, true);
        } 
        else 
        {
            page.paintLinksForced(graphics, offset, false);
        }
        this.update();
    }
}
