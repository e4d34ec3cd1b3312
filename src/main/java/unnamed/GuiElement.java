/*
 * Builds and runs a tree of on-screen interface elements. readTree builds the tree from two
 * resource tables: one gives the tree shape, the other gives each node's properties. addChild and
 * insertChild build or change it by hand. updateLayout first re-evaluates visibility and enabled
 * conditions through OpcodeBase. It then sizes each node recursively from its image, text or
 * children and places children by anchor bits inside the area earlier siblings leave free. paint
 * draws the tree top-down. For scrollable containers it also moves scrollCurrent towards
 * scrollTarget and sets a flag that consumeScrollFlag reads and clears. Parents are linked only by
 * uid, and pooled Rect and Point values taken with obtain or copyOf are handed back through
 * release calls.
 */
package unnamed;

public final class GuiElement
{
	/**
	 * Shared counter for uid; the constructor pre-increments it, so the first element gets uid 1.
	 */
	private static int instanceCount = 0;

	/**
	 * Unique per instance, and never 0 because of the pre-increment, which lets parentId 0 mean
	 * "no parent".
	 */
	private int uid;

	/**
	 * Index of this element in the compiled resource data.
	 */
	private int elementId;
	/**
	 * The id of the menu item.
	 */
	private int menuItemId = -1;
	private int componentId;
	private int layoutType;
	private int fontId;
	private int imageRes;
	private int textRes;
	private int layoutFlags;
	private int anchor;

	private int dockFlags;

	private int paddingX;
	private int paddingY;
	private int prefWidth;
	private int prefHeight;
	private int color;
	/**
	 * Condition ids passed to OpcodeBase.evaluateCondition in updateState; 0 skips evaluation and
	 * keeps the current state.
	 */
	private int enableCondition;
	private int visibleCondition;
	private int routeFlags;
	private int inheritFlags;
	private int role;
	/**
	 * Bit set: 1 visible, 2 hidden, 8 focusable, 16 has a click action, 32 enabled, 64 scrollable,
	 * 128 opaque, 256 scroll locked, 512 clickable.
	 */
	private int stateFlags;

	private int clickAction;
	private int focusAction;
	private int blurAction;
	private Rect bounds;
	private Rect scrollArea;
	private Point offset;
	/**
	 * 0 means no offset. 2 means offset is a fraction of the view size in 1/1024 units. Any other
	 * non-zero value uses offset as pixels.
	 */
	private int offsetMode;
	/**
	 * These scroll points are created in readProperties the first time the element becomes
	 * scrollable. Other elements leave them null, so code touching them checks isScrollable first.
	 */
	private Point scrollCurrent;
	private Point scrollTarget;
	private Point scrollDelta;
	/**
	 * Fling speed in 1/1024 units, decayed each paint. A negative value means no fling, which
	 * isFlinging and ensureVisible test.
	 */
	private int flingVelocity = -1;
	/**
	 * The uid of the parent, or 0 while unattached; addChild and insertChild only log if it is
	 * already non-zero.
	 */
	private int parentId;
	/**
	 * The index of this element into the parent's children array.
	 */
	private int childIndex;
	private GuiElement children[];
	private short[] wrappedLines;
	/**
	 * Drives the marquee in paint for type 2 text that is wider than its bounds. Setting a new
	 * text or image resource resets it to 0.
	 */
	private int animTimer;
	/**
	 * Image ids of the scroll arrows shared by every element, -1 for none; their heights are
	 * folded into scroll limits and scroll areas.
	 */
	private static int scrollUpArrow = -1;
	private static int scrollDownArrow = -1;
	private static int scrollUpArrowHeight;
	private static int scrollDownArrowHeight;

	/**
	 * Set whenever the scroll position moves or a page is requested; consumeScrollFlag reads it
	 * and clears it.
	 */
	private boolean scrollPending;

	/**
	 * Heights are fetched only for non-negative ids. With -1 an arrow is not drawn, and the height
	 * from an earlier call is kept.
	 */
	public static void setScrollArrows(final int upArrow, final int downArrow)
	{
		scrollUpArrow = upArrow;
		scrollDownArrow = downArrow;
		if (scrollUpArrow >= 0)
		{
			scrollUpArrowHeight = ResourceManager.getHeight(scrollUpArrow);
		}
		if (scrollDownArrow >= 0)
		{
			scrollDownArrowHeight = ResourceManager.getHeight(scrollDownArrow);
		}
	}

	/**
	 * Both conditions start at 2, so a hand-built element is evaluated in updateState unless a
	 * setter changes that.
	 */
	public GuiElement()
	{
		this.enableCondition = 2;
		this.visibleCondition = 2;
		this.uid = ++instanceCount;
		this.bounds = new Rect();
	}

	/**
	 * Reads node idx of the tree table limit. Column 4 holds the component row used against the
	 * property table base. countRun gives the child count, and the children are read recursively
	 * and attached in order.
	 */
	public final void readTree(final int base, final int limit, final int idx)
	{
		this.elementId = idx;
		this.readProperties(base, ResourceManager.getValueAt(limit, idx, 4));
		//check if there are children
		int i = ResourceManager.countRun(limit, idx);
		if (i > 0)
		{
			this.children = new GuiElement[i];
			int index = idx;
			for (i = 0; i < this.children.length; ++i)
			{
				//first child, then each following sibling
				index = ResourceManager.getValueAt(limit, index, (i == 0) ? 1 : 2);
				final GuiElement guiElement = new GuiElement();
				guiElement.readTree(base, limit, index);
				// attachChild records this element's uid and position i in the child.
				this.attachChild(i, guiElement);
			}
		}
	}

	/**
	 * Copies one row of the property table into the fields. The column numbers are fixed, so the
	 * order of reads does not matter, apart from the flag steps at the end.
	 */
	public final void readProperties(final int base, final int componentId)
	{
		this.componentId = componentId;
		this.layoutType = ResourceManager.getValueAt(base, componentId, 0);
		this.fontId = ResourceManager.getValueAt(base, componentId, 1);
		this.textRes = ResourceManager.getValueAt(base, componentId, 2);
		this.imageRes = ResourceManager.getValueAt(base, componentId, 3);
		this.layoutFlags = ResourceManager.getValueAt(base, componentId, 4);
		this.anchor = ResourceManager.getValueAt(base, componentId, 5);
		this.dockFlags = ResourceManager.getValueAt(base, componentId, 6);

		this.paddingX = ResourceManager.getValueAt(base, componentId, 15);
		this.paddingY = ResourceManager.getValueAt(base, componentId, 16);
		this.clickAction = ResourceManager.getValueAt(base, componentId, 13);
		this.focusAction = ResourceManager.getValueAt(base, componentId, 11);
		this.blurAction = ResourceManager.getValueAt(base, componentId, 12);
		this.visibleCondition = ResourceManager.getValueAt(base, componentId, 10);
		this.enableCondition = ResourceManager.getValueAt(base, componentId, 9);
		this.prefWidth = ResourceManager.getValueAt(base, componentId, 18);
		this.prefHeight = ResourceManager.getValueAt(base, componentId, 19);
		this.color = ResourceManager.getValueAt(base, componentId, 20);
		this.routeFlags = ResourceManager.getValueAt(base, componentId, 26);
		this.inheritFlags = ResourceManager.getValueAt(base, componentId, 25);
		this.role = ResourceManager.getValueAt(base, componentId, 17);
		this.offsetMode = ResourceManager.getValueAt(base, componentId, 24);

		// Offset stays null when offsetMode is 0, and paint then skips repositioning entirely.
		if (this.offsetMode != 0)
		{
			final int x = ResourceManager.getValueAt(base, componentId, 22);
			final int y = ResourceManager.getValueAt(base, componentId, 23);
			this.offset = new Point(x, y);
		}

		//focusable
		this.setFlag(8, ResourceManager.getValueAt(base, componentId, 7) == 1);
		//clickable
		this.setFlag(512, ResourceManager.getValueAt(base, componentId, 8) == 1);

		final boolean scrollable = ResourceManager.getValueAt(base, componentId, 14) > 0;

		// Allocates the scroll points only on the first change to scrollable, so calling this
		// again on a scrollable element keeps its current scroll position.
		if (!this.isScrollable() && scrollable)
		{
			this.scrollCurrent = new Point();
			this.scrollTarget = new Point();
			new Point();
			this.scrollDelta = new Point();
		}

		//scrollable, scroll locked, opaque, highlighted
		this.setFlag(64, scrollable);
		// Column 14 serves twice: any value above 0 makes the element scrollable, and exactly 2
		// also locks it. With scroll lock on, scrollTo does not clamp and ensureVisible centres
		// instead.
		this.setFlag(256, ResourceManager.getValueAt(base, componentId, 14) == 2);
		this.setFlag(128, ResourceManager.getValueAt(base, componentId, 21) == 1);
		// Flag 16 mirrors whether a click action exists; setClickAction keeps it in step later.
		this.setFlag(16, this.clickAction != 0);
	}

	private int getRouteFlags()
	{
		return this.routeFlags;
	}

	public final void setPreferredSize(final int width, final int height)
	{
		this.prefWidth = width;
		this.prefHeight = height;
	}

	public final void setColor(final int color)
	{
		this.color = color;
	}

	public final void setInheritFlags(final int inheritFlags)
	{
		this.inheritFlags = inheritFlags;
	}

	public final void setOpaque(final boolean opaque)
	{
		this.setFlag(128, opaque);
	}

	/**
	 * Draws this element and its children.
	 *
	 * @param target the surface to draw on.
	 */
	public final void paint(final Surface target)
	{
		boolean showScrollDown = false;
		boolean showScrollUp = false;
		// setColor returns the previous colour, which is restored after drawing so children and
		// siblings see the colour they had before.
		final int lastColor = target.setColor(this.color);

		if (this.isScrollable() && this.scrollArea != null)
		{
			if (!this.isScrollLocked() && (scrollUpArrow >= 0 || scrollDownArrow >= 0))
			{
				// The lowest allowed scrollTarget.y, as in scrollTo. Example: scroll area 100
				// high, content 300, arrows 10 each gives 100-300+20 = -180. A target above -180
				// means more content lies below; a target below 0 means content lies above.
				final int scrollLimit = this.scrollArea.getHeight()
						- this.bounds.getHeight() + scrollUpArrowHeight +
						scrollDownArrowHeight;
				if (this.scrollTarget.y > scrollLimit)
				{
					showScrollDown = scrollDownArrow >= 0;
				}
				if (this.scrollTarget.y < 0)
				{
					showScrollUp = scrollUpArrow >= 0;
				}
			}
		}
		if (this.isVisible())
		{
			// Starts at the point of bounds chosen by the anchor. Padding is then added or
			// subtracted on the side that anchor bits 4/8 (left/right) and 0x10/0x20 (top/bottom)
			// name.
			final int anchor = this.getAnchor();
			Rect bounds = this.getBounds();
			final Point anchorPosition = Point.obtain();
			anchorPosition.set(bounds.left, bounds.top);
			bounds.alignPoint(anchorPosition, anchor);
			int startX = anchorPosition.x;
			int startY = anchorPosition.y;
			Point.release();
			if ((anchor & 4) != 0)
			{
				startX += this.paddingX;
			} else if ((anchor & 8) != 0)
			{
				startX -= this.paddingX;
			}
			if ((anchor & 0x10) != 0)
			{
				startY += this.paddingY;
			} else if ((anchor & 0x20) != 0)
			{
				startY -= this.paddingY;
			}
			//opaque
			if ((this.stateFlags & 0x80) != 0)
			{
				// A flat element, at most one pixel high, is drawn as a line along its top edge.
				// Otherwise the fill covers one extra row below the height.
				if (this.bounds.getHeight() <= 1)
				{
					target.drawLine(
							this.bounds.left,
							this.bounds.top,
							this.bounds.right,
							this.bounds.top);
				} else
				{
					target.fillRect(
							this.bounds.left,
							this.bounds.top,
							this.bounds.getWidth(),
							this.bounds.getHeight() + 1);
				}
			}
			// Moves the element and its subtree so the anchored edge or centre lands on the offset
			// point. Negative offsets count back from the right or bottom of the view.
			if (this.offset != null)
			{
				int offX = this.offset.x;
				int offY = this.offset.y;
				final int gameWidth = Game.getInstance().getViewWidth();
				final int gameHeight = Game.getInstance().getViewHeight();
				if (this.offsetMode == 2)
				{
					// Example: offX 512 and view width 240 gives 512*240>>10 = 120, the horizontal
					// centre. Then offX -10 with width 240 becomes 230.
					offX = offX * gameWidth >> 10;
					offY = offY * gameHeight >> 10;
				}
				if (offX < 0)
				{
					offX = gameWidth + offX;
				}
				if (offY < 0)
				{
					offY = gameHeight + offY;
				}
				int xDiff;
				int yDiff;
				final int anchorFlags = this.getAnchor();
				if ((anchorFlags & 4) != 0)
				{
					xDiff = offX - this.bounds.left;
				} else if ((anchorFlags & 8) != 0)
				{
					xDiff = offX - this.bounds.right;
				} else
				{
					xDiff = offX - (this.bounds.right + this.bounds.left >> 1);
				}

				if ((anchorFlags & 0x10) != 0)
				{
					yDiff = offY - this.bounds.top;
				} else if ((anchorFlags & 0x20) != 0)
				{
					yDiff = offY - this.bounds.bottom;
				} else
				{
					yDiff = offY - (this.bounds.top + this.bounds.bottom >> 1);
				}
				// Skipping a zero move avoids walking the subtree when the element already sits at
				// its target.
				if (xDiff != 0 || yDiff != 0)
				{
					this.move(xDiff, yDiff);
				}
			}
			// Dock flags serve as the draw anchor for the element's own image or text, separate
			// from the layout anchor.
			final int anchor1 = this.getDockFlags();
			switch (this.getType())
			{
				case 0:
					final int imageRes;
					if ((imageRes = this.getImageResource()) != -1)
					{
						this.drawIcon(target, imageRes, startX, startY, anchor1);
					}
					break;
				case 1:
					final int textRes1;
					if ((textRes1 = this.getTextResource()) >= 0)
					{
						final int fontType = this.getFontId();
						final int tempFont2 = target.getFontId();
						target.setFont(fontType);
						target.drawLines(textRes1, this.wrappedLines, startX, startY, anchor1);
						target.setFont(tempFont2);
					}
					break;
				case 2:
					final int textRes2;
					if ((textRes2 = this.getTextResource()) >= 0)
					{
						final int fontType = this.getFontId();
						final int tempFont2 = target.getFontId();
						target.setFont(fontType);

						final int textWidth;
						// Text wider than the bounds minus both paddings scrolls as a marquee;
						// narrower text is drawn once at startX.
						if ((textWidth = FontSupport.getTextWidth(textRes2, fontType)) > this.bounds.getWidth() - (this.paddingX << 1))
						{
							// The first 180000 timer units hold the text still. At 4200 per paint
							// that is 43 paints, and then the text moves left by
							// (timer-180000)>>10 pixels, about 4 more per paint.
							if (this.animTimer > 180000)
							{
								startX -= this.animTimer - 180000 >> 10;
							}
							target.drawString(textRes2, startX, startY, anchor1);
							final int gap = this.bounds.getWidth() / 3;
							int newX;
							// A second copy follows one third of the width after the first copy's
							// end. Once that copy reaches the left padding, the timer resets to
							// 180000, so the shift drops back to 0 and the loop repeats
							// seamlessly.
							if ((newX = startX + textWidth) <= this.bounds.right - gap)
							{
								newX += gap;
								target.drawString(textRes2, newX, startY, anchor1);
								if (newX <= this.bounds.left + this.paddingX)
								{
									this.animTimer = 180000;
								}
							}
							this.animTimer += 4200;
						} else
						{
							target.drawString(textRes2, startX, startY, anchor1);
						}
						target.setFont(tempFont2);
					}
					break;
				case 3:
					final int imageRes1;
					if ((imageRes1 = this.getImageResource()) != -1)
					{
						this.drawIcon(target, imageRes1, startX, startY, anchor1);
						break;
					}
					final int textRes3 = this.getTextResource();
					final int fontType = this.getFontId();
					final int tempFont3 = target.getFontId();
					target.setFont(fontType);
					target.drawLines(textRes3, this.wrappedLines, startX, startY, anchor1);
					target.setFont(tempFont3);
					break;
				case 4:
					int imageRes2;
					if ((imageRes2 = this.getImageResource()) != -1)
					{
						final int oldColor1;
						oldColor1 = target.setColor(-1);
						this.drawIcon(target, imageRes2, startX, startY, anchor1);
						target.setColor(oldColor1);
					}
					int lastY = 0;
					int rowCount = 0;
					boolean needSep = false;
					// The origin is saved before the scroll translate so it can be restored after
					// the children are drawn; the matching Point.release follows the restore.
					final Point sub = Point.copyOf(target.getOrigin());
					Rect clip = this.getScrollArea();
					final boolean hasClip;
					if (hasClip = clip != null)
					{
						target.pushClip();
						target.clipRect(
								clip.left,
								clip.top - this.paddingY,
								clip.getWidth(),
								clip.getHeight() + this.paddingY + 1);

						// Shifts all child drawing by the current scroll offset, plus the up-arrow
						// height reserved at the top of the scroll area.
						target.translate(
								this.isScrollable() ? this.scrollCurrent.x : 0,
								(this.isScrollable() ? this.scrollCurrent.y : 0) + scrollUpArrowHeight);
					}
					imageRes2 = this.getChildCount();
					int i = 0;
					while (i < imageRes2)
					{
						final GuiElement guiComponent;
						if ((guiComponent = this.getChild(i)).isVisible())
						{
							//list entry
							if (guiComponent.role == 1)
							{
								Rect rect3 = guiComponent.getBounds();
								//alternate the row colours
								final int prev = (rowCount & 1) == 1
										? -2142549173
										: -2137285733;
								final int lastColor1 = target.setColor(prev);
								target.fillRect(
										rect3.left,
										rect3.top - this.paddingY / 2,
										rect3.getWidth(),
										rect3.getHeight() + this.paddingY);
								target.setColor(lastColor1);
								// rowCount drives the alternating colours, and lastY keeps the
								// index of the last list or separator child for the bottom edge
								// line.
								++rowCount;
								lastY = i;
							//separator entry
							} else if (guiComponent.role == 2)
							{
								needSep = true;
								Rect rect4 = guiComponent.getBounds();
								final int oldColor2 = target.setColor(-2142549173);
								final int y1 = rect4.top - (this.paddingY >> 1);
								target.drawLine(
										this.bounds.left,
										y1,
										this.bounds.right,
										y1);
								target.setColor(oldColor2);
								++rowCount;
								lastY = i;
							}
						}
						++i;
					}

					int savedColor;
					Rect rect6;
					int y2;
					//draw the outer edge lines when the list has separators
					if (needSep)
					{
						// Draws lines above child 0 and below the last list or separator child
						// found in the loop above.
						savedColor = target.setColor(-2137285733);
						rect6 =
								this.getChild(0).getBounds();
						y2 = rect6.top - (this.paddingY >> 1);
						target.drawLine(this.bounds.left, y2, this.bounds.right, y2);

						rect6 =
								this.getChild(lastY).getBounds();
						y2 = rect6.bottom + (this.paddingY >> 1);
						target.drawLine(this.bounds.left, y2, this.bounds.right, y2);

						target.setColor(savedColor);
					}

					// Children are painted after the row backgrounds so their content sits on top.
					i = 0;
					while (i < imageRes2)
					{
						this.getChild(i).paint(target);
						++i;
					}
					// Restores the origin directly rather than translating back, which also undoes
					// the scroll offset.
					target.setOrigin(sub.x, sub.y);
					Point.release();
					if (hasClip)
					{
						target.popClip();
					}

					// The scroll area is non-null here, because these flags are set only when the
					// element is scrollable and has a scroll area. An up arrow sits at the scroll
					// area's top and a down arrow at its bottom. They are placed at the left,
					// right or centre to match the element's anchor.
					if (showScrollDown || showScrollUp)
					{
						clip = this.getScrollArea();
						final int anchor2 = this.getAnchor();
						int x1;
						int y4;
						int anchor3;
						if (showScrollUp)
						{
							x1 = clip.left + this.paddingX;
							y4 = clip.top;
							anchor3 = 32;
							if ((anchor2 & 8) != 0)
							{
								anchor3 = 40;
								x1 = clip.right - this.paddingX;
							} else if ((anchor2 & 1) != 0)
							{
								anchor3 = 33;
								x1 = clip.getCenterX();
							}
							target.drawBitmap(scrollUpArrow, x1, y4, anchor3);
						}
						if (showScrollDown)
						{
							x1 = clip.left + this.paddingX;
							y4 = clip.bottom;
							anchor3 = 16;
							if ((anchor2 & 8) != 0)
							{
								anchor3 = 24;
								x1 = clip.right - this.paddingX;
							} else if ((anchor2 & 1) != 0)
							{
								anchor3 = 17;
								x1 = clip.getCenterX();
							}
							target.drawBitmap(scrollDownArrow, x1, y4, anchor3);
						}
					}
					break;
				default:
					break;
			}
		}
		target.setColor(lastColor);
		// Animation runs after drawing, so the new scroll position shows on the next paint. While
		// a fling is active updateFling already eases towards the target, so the separate ease
		// step runs only once the velocity is 0 or below.
		if (this.isScrollable() && this.scrollArea != null)
		{
			this.updateFling();
			if (this.flingVelocity <= 0)
			{
				this.approachScrollTarget();
			}
		}
	}

	private void drawIcon(
			final Surface target, final int imageRes,
			final int posX, final int posY, final int anchor)
	{
		// Values below -1 name a frame. lowHalf and getHighBits split them into the two arguments
		// for drawFrameAligned.
		if (imageRes < -1)
		{
			target.drawFrameAligned(
					ResourceManager.lowHalf(imageRes),
					posX,
					posY,
					ResourceManager.getHighBits(imageRes),
					anchor);
			return;
		}
		// Inherit bit 0x20 takes the scaled path, which calls warnScaled instead of drawing the
		// bitmap.
		if ((this.inheritFlags & 0x20) != 0)
		{
			ResourceManager.getWidth(imageRes);
			ResourceManager.getHeight(imageRes);
			target.warnScaled();
		} else
		{
			target.drawBitmap(imageRes, posX, posY, anchor);
		}
	}

	/**
	 * Each step eases towards the target, adds scrollDelta scaled by the velocity (1/1024 units)
	 * to the target, clamps through scrollTo and decays the velocity.
	 */
	private void updateFling()
	{
		if (this.flingVelocity > 0)
		{
			this.approachScrollTarget();
			final int deltaX = this.scrollDelta.x;
			final int deltaY = this.scrollDelta.y;
			int responseX;
			if (deltaX < 0)
			{
				// Scales the magnitude and then restores the sign, so rounding goes toward zero in
				// both directions. Example: deltaY -40 at velocity 512 gives -20.
				responseX = -(-deltaX * this.flingVelocity >> 10);
			} else
			{
				responseX = deltaX * this.flingVelocity >> 10;
			}
			int responseY;
			if (deltaY < 0)
			{
				responseY = -(-deltaY * this.flingVelocity >> 10);
			} else
			{
				responseY = deltaY * this.flingVelocity >> 10;
			}
			// When the fling has slowed to no movement but the target is not on a whole row step,
			// it keeps moving 1 pixel at a time and bumps the velocity so the fling continues
			// until rows line up.
			if (responseY == 0)
			{
				final int childHeight = this.minChildHeight() + this.paddingY;
				if (childHeight > 0)
				{
					final int remainder = this.scrollTarget.y % childHeight;
					if (remainder != 0)
					{
						responseY = this.scrollDelta.y < 0 ? -1 : 1;
						++this.flingVelocity;
					}
				}
			}
			this.scrollTo(this.scrollTarget.x + responseX, this.scrollTarget.y + responseY);
			// Decays by 900/1024 per step; for example 1000 becomes 878, and a velocity below 2
			// reaches 0 and ends the fling.
			this.flingVelocity = 900 * this.flingVelocity >> 10;
		}
	}

	/**
	 * Returns whether scrolling happened since the last call, and clears the flag.
	 */
	public final boolean consumeScrollFlag()
	{
		final boolean flag = this.scrollPending;
		this.scrollPending = false;
		return flag;
	}

	/**
	 * Asks Point.moveTowards to bring scrollCurrent closer to scrollTarget with 512 as its
	 * argument. Any axis left within 2 pixels snaps exactly onto the target so the motion ends.
	 */
	private void approachScrollTarget()
	{
		if (!this.scrollCurrent.equalTo(this.scrollTarget))
		{
			this.scrollCurrent.moveTowards(this.scrollTarget, 512);
			final int yDiff;
			if ((yDiff = Math.abs(this.scrollCurrent.y - this.scrollTarget.y)) < 2)
			{
				this.scrollCurrent.y = this.scrollTarget.y;
			}
			final int xDiff;
			if ((xDiff = Math.abs(this.scrollCurrent.x - this.scrollTarget.x)) < 2)
			{
				this.scrollCurrent.x = this.scrollTarget.x;
			}
			this.scrollPending = true;
		}
	}

	public final int getElementId()
	{
		return this.elementId;
	}

	public final void setDockFlags(final int dockFlags)
	{
		this.dockFlags = dockFlags;
	}

	public final void setPadding(final int paddingX, final int ignored)
	{
		this.paddingX = paddingX;
		this.paddingY = 0;
	}

	public final void setLayout(final int layoutFlags)
	{
		this.layoutFlags = layoutFlags;
	}

	public final void setFontId(final int fontId)
	{
		this.fontId = fontId;
	}

	public final int getFontId()
	{
		return this.fontId;
	}

	/**
	 * Keeps parentId and childIndex consistent with the array; checkChild and removeChild rely on
	 * both.
	 */
	private void attachChild(final int idx, final GuiElement child)
	{
		this.children[idx] = child;
		child.parentId = this.uid;
		child.childIndex = idx;
	}

	/**
	 * Grows the array by one and appends; a null child is ignored.
	 */
	public final void addChild(final GuiElement child)
	{
		if (child != null)
		{
			// A child that already has a parent only causes a log entry; it is attached anyway.
			if (child.parentId != 0)
			{
				Log.log("Must not add child that is already parented!", 1);
			}
			final int childCount = this.getChildCount();
			if (this.children == null)
			{
				this.children = new GuiElement[1];
			} else
			{
				final GuiElement[] newChildren = new GuiElement[this.children.length + 1];
				System.arraycopy(this.children, 0, newChildren, 0, this.children.length);
				this.children = newChildren;
			}
			this.attachChild(childCount, child);
		}
	}

	/**
	 * Accepts any idx from 0 to getChildCount(); idx equal to the count appends.
	 */
	public final void insertChild(final int idx, final GuiElement child)
	{
		if (child != null)
		{
			final int childCount = this.getChildCount();
			if (child.parentId != 0)
			{
				Log.log("Must not add child that is already parented!", 1);
			}
			if (idx < 0 || idx > childCount)
			{
				throw new IllegalArgumentException("Child index out of bounds!");
			}
			if (this.children == null)
			{
				this.children = new GuiElement[1];
			} else
			{
				final GuiElement[] buffer = new GuiElement[this.children.length + 1];
				if (idx > 0)
				{
					System.arraycopy(this.children, 0, buffer, 0, idx);
				}
				int i = childCount - idx;
				// Shifts the tail one slot right to open position idx; when idx equals the count
				// this copies nothing.
				System.arraycopy(this.children, idx, buffer, idx + 1, i);
				this.children = buffer;
			}
			this.attachChild(idx, child);
			final int newChildCount = this.getChildCount();
			// Every childIndex is renumbered, because all children after idx moved one place.
			for (int i = 0; i < newChildCount; ++i)
			{
				this.children[i].childIndex = i;
			}
		}
	}

	/**
	 * Depth-first pre-order search by uid, returning this element first if it matches.
	 */
	public final GuiElement findById(final int id)
	{
		if (this.uid == id)
		{
			return this;
		}
		for (int cnt = this.getChildCount(), i = 0; i < cnt; ++i)
		{
			final GuiElement result = this.children[i].findById(id);
			if (result != null)
			{
				return result;
			}
		}
		return null;
	}

	/**
	 * Uses the child's own childIndex to decide what to drop, then renumbers the remaining
	 * children so their indices stay dense.
	 */
	public final void removeChild(final GuiElement child)
	{
		if (child != null)
		{
			final int cnt;
			if ((cnt = this.getChildCount()) > 1)
			{
				final GuiElement[] newChildren = new GuiElement[this.children.length - 1];
				final int indexToRemove = child.childIndex;
				// i walks the old array and newChildIndex the new one. The loop stops once cnt-1
				// entries are copied, so removing the last child leaves it out without reading
				// past the end.
				for (int newChildIndex = 0, i = 0; newChildIndex < cnt - 1; ++i)
				{
					if (i == indexToRemove)
					{
						continue;
					}
					(newChildren[newChildIndex] = this.children[i]).childIndex = newChildIndex++;
				}
				this.children = newChildren;
			} else
			{
				// With one or no children the array is set to null, which getChildCount reports as
				// 0.
				this.children = null;
			}
			// Clears the links so the child can be added to a parent again without the log
			// message.
			child.childIndex = -1;
			child.parentId = 0;
		}
	}

	/**
	 * Moves the whole subtree, this element's scroll area included, so positions stay absolute.
	 */
	private void move(final int xDiff, final int yDiff)
	{
		if (xDiff != 0 || yDiff != 0)
		{
			this.moveChildren(xDiff, yDiff);
			this.bounds.move(xDiff, yDiff);
			if (this.scrollArea != null)
			{
				this.scrollArea.move(xDiff, yDiff);
			}
		}
	}

	private void moveChildren(final int xDiff, final int yDiff)
	{
		final int children = this.getChildCount();
		for (int i = 0; i < children; ++i)
		{
			this.children[i].move(xDiff, yDiff);
		}
	}

	/**
	 * Sizes this element by layoutType: 0 image, 1 wrapped text, 2 single-line text, 3 image or
	 * wrapped text, 4 container. A container's low byte of layoutFlags picks the child
	 * arrangement. layoutSelf has already zeroed bounds, so sizes are measured from the origin.
	 */
	private void applyLayout(final Rect parent)
	{
		int tempX1;
		int tempY1;
		final int maxWidth;
		int height1;
		switch (this.layoutType)
		{
			default:
				Log.log(
						"Illegal GuiElement type: " + this.layoutType,
						0);
				break;
			case 0:
				this.sizeFromImage();
				break;
			case 1:
				// The wrap width is prefWidth when set, else the parent width, minus both
				// paddings; layoutSelf adds the paddings back afterwards.
				if (this.textRes >= 0)
				{
					maxWidth = this.prefWidth > 0 ? this.prefWidth :
							parent.getWidth();

					this.wrappedLines = FontSupport.wrapText(
							this.textRes,
							this.fontId,
							maxWidth - 2 * this.paddingX);
					this.bounds.right = Math.min(
							FontSupport.wrapWidth(this.textRes, this.wrappedLines, this.fontId),
							maxWidth - 2 * this.paddingX);
					this.bounds.bottom = FontSupport.heightOf(this.wrappedLines, this.fontId);
				}
				break;
			case 2:
				//copy parent's left edge, no wrapping
				if (this.textRes >= 0)
				{
					// Single-line text keeps the parent's left edge and is cut to the parent's
					// right edge; its height is one font line.
					this.bounds.left = parent.left;
					this.bounds.right = Math.min(parent.right, FontSupport.getTextWidth(this.textRes, this.fontId));
					this.bounds.bottom = FontSupport.getFontHeight(this.fontId);
				}
				break;
			case 3:
				if (this.imageRes != -1)
				{
					this.sizeFromImage();
					break;
				}
				if (this.textRes >= 0)
				{
					maxWidth = this.prefWidth > 0 ? this.prefWidth :
							parent.getWidth();
					this.wrappedLines = FontSupport.wrapText(
							this.textRes,
							this.fontId,
							maxWidth - 2 * this.paddingX);
					this.bounds.right = Math.min(
							FontSupport.wrapWidth(this.textRes, this.wrappedLines, this.fontId),
							maxWidth - 2 * this.paddingX);
					this.bounds.bottom = FontSupport.heightOf(this.wrappedLines, this.fontId);
				}
				break;
			case 4:
				// Bits 0x800 and 0x400 limit width and height to the image. When both are set, the
				// later bounds.set replaces both results, adding padding instead of subtracting
				// it.
				this.bounds.set(0, 0, 0, 0);
				if (this.imageRes != -1)
				{
					//take smallest (source image width, parent bound width)
					if ((this.layoutFlags & 0x800) != 0)
					{
						this.bounds.right = Math.min(
								parent.getWidth(),
								ResourceManager.getSizeWidth(this.imageRes) -
										2 * this.paddingX);
					}

					//take smallest (source image height, parent bound height)
					if ((this.layoutFlags & 0x400) != 0)
					{
						this.bounds.bottom = Math.min(
								parent.getHeight(),

								ResourceManager.getSizeHeight(this.imageRes) -
										2 * this.paddingY);
					}
					if ((this.layoutFlags & 0xc00) == 0xc00)
					{
						this.bounds.set(
								0,
								0,
								Math.min(
										parent.getWidth(),
										ResourceManager.getSizeWidth(imageRes) +
												2 * this.paddingX),
								Math.min(
										parent.getHeight(),
										ResourceManager.getSizeHeight(imageRes) +
												2 * this.paddingY)
						);
					}
				}
				// Only the low byte picks the arrangement; the upper bits carry the image sizing
				// options tested above and below.
				final int layout = this.layoutFlags & 0xff;
				switch (layout)
				{
					case 0:
						//collect child dimensions
						final Rect childUnion = Rect.copyOf(this.bounds);
						// Children are placed inside the parent area less this element's padding.
						// An overlap with the nearest visible earlier sibling shrinks that area
						// past the sibling, using the sibling's anchor, and places the child
						// again.
						final Rect padded = Rect.copyOf(parent);
						padded.outset(
								-this.paddingX,
								-this.paddingY,
								-this.paddingX,
								-this.paddingY);
						final int children = this.getChildCount();
						for (int i = 0; i < children; ++i)
						{
							final GuiElement child;
							if (!(child = this.getChild(i)).isHidden())
							{
								child.layoutSelf(padded);
								positionChild(child, padded);
								if (i != 0)
								{
									GuiElement previous = null;
									//nearest previous visible sibling
									for (int j = i - 1; j >= 0; --j)
									{
										final GuiElement sibling;
										if (!((sibling = this.getChild(j)).isHidden()))
										{
											previous = sibling;
											break;
										}
									}
									if (previous != null && child.bounds.intersects(previous.bounds))
									{
										//on overlap, shrink the area past the
										//previous sibling and place the child again
										this.anchorChild(padded, previous);
										child.layoutSelf(padded);
										positionChild(child, padded);
									}
									//and let child's calculated area influence parent
									childUnion.union(child.bounds);
								} else
								{
									childUnion.assign(child.bounds);
								}
							}
						}
						// Bounds end as the union of the starting bounds and the visible children;
						// the two releases match the two copies above.
						this.bounds.assign(childUnion);
						Rect.release();
						Rect.release();
						break;
					case 1:
						//take the parent's area and stack the children into it
						this.bounds.assign(parent);
						// Each visible child is placed in what is left of the parent area, and
						// anchorChild then cuts its space away. Children anchored top therefore
						// stack downward, and those anchored left stack rightward.
						final Rect scrollArea = Rect.copyOf(parent);
						final int children2 = this.getChildCount();
						for (int i = 0; i < children2; ++i)
						{
							final GuiElement cn;
							if (!(cn = this.getChild(i)).isHidden())
							{
								cn.layoutSelf(scrollArea);
								positionChild(cn, scrollArea);
								this.anchorChild(scrollArea, cn);
							}
						}
						Rect.release();
						break;
					case 2:
						final int children3 = this.getChildCount();
						// Flow layout in rows. Example: parent width 100, padding 4, three
						// children 40 wide. They are placed at x 4 and 48. The third fails the
						// test because 92+40+4 = 136 > 100, so it starts a new row at x 0.
						tempX1 = this.paddingX;
						tempY1 = this.paddingY;
						int row = this.bounds.getHeight() + 2 * this.paddingY;
						final int width1 = parent.getWidth();
						int lastStart = 0;
						final Rect childUnion2 = Rect.copyOf(this.bounds);
						for (int i = 0; i < children3; ++i)
						{
							final GuiElement child;
							if (!(child = this.getChild(i)).isHidden())
							{
								child.layoutSelf(parent);
								final Rect childBounds = child.bounds;
								if (tempX1 + childBounds.getWidth() + this.paddingX > width1)
								{
									// Aligns the finished row's children, from lastStart up to but
									// not including i, within the row height.
									this.placeRow(row, lastStart, i);
									lastStart = i;
									tempX1 = 0;
									tempY1 += row;
									row = 0;
								}
								//tallest child in the row
								final int childHeight;
								if ((childHeight = childBounds.getHeight() + 2 * this.paddingY) > row)
								{
									row = childHeight;
								}
								child.move(tempX1, tempY1);
								//x movement
								tempX1 += childBounds.getWidth() + this.paddingX;
								// For the first child, an empty starting rect is replaced rather
								// than merged, so the union does not keep the origin point.
								if (i == 0 && childUnion2.isEmpty())
								{
									childUnion2.assign(childBounds);
								} else
								{
									childUnion2.union(childBounds);
								}
							}
						}
						this.placeRow(row, lastStart, children3);
						this.bounds.assign(childUnion2);
						Rect.release();
						break;
					case 3:
						// Same row flow as layout 2. Children with route flags 0 or 1 are laid out
						// in a narrowed parent area that starts right of the previous visible
						// child.
						final int children4 = this.getChildCount();
						tempX1 = this.paddingX;
						tempY1 = this.paddingY;
						int rowHeight3 = this.bounds.getHeight() + 2 * this.paddingY;
						final int maxW = parent.getWidth();
						lastStart = 0;
						int rightIndent = 0;
						final Rect childUnion3 = Rect.copyOf(this.bounds);
						for (int i = 0; i < children4; ++i)
						{
							final GuiElement child;

							//skip hidden children
							if (!(child = this.getChild(i)).isHidden())
							{
								//children with route flags 0 or 1 are laid out
								//in the space right of the previous child
								if (child.getRouteFlags() != 1 && child.getRouteFlags() != 0)
								{
									child.layoutSelf(parent);
								} else
								{
									final Rect rect3 = Rect.copyOf(parent);
									rect3.left = rightIndent + this.paddingX;
									rect3.right = maxW - this.paddingX;
									child.layoutSelf(rect3);
									Rect.release();
								}
								final Rect rect3 = child.bounds;
								// Records this child's right edge as the left limit for the next
								// narrowed child.
								rightIndent = rect3.right;
								if (tempX1 + rect3.getWidth() + this.paddingX > maxW)
								{
									//row is full, place it
									this.placeRow(rowHeight3, lastStart, i);
									lastStart = i;
									//start on the left again
									tempX1 = 0;
									//go down by the row height
									tempY1 += rowHeight3;
									//and start a new row
									rowHeight3 = 0;
								}
								int rowHeight = rect3.getHeight() + 2 * this.paddingY;
								if (rowHeight > rowHeight3)
								{
									rowHeight3 = rowHeight;
								}
								//move elements rect location
								child.move(tempX1, tempY1);

								//set X to next element
								tempX1 += rect3.getWidth() + this.paddingX;
								if (i == 0 && childUnion3.isEmpty())
								{
									childUnion3.assign(rect3);
								} else
								{
									childUnion3.union(rect3);
								}
							}
						}
						this.placeRow(rowHeight3, lastStart, children4);
						this.bounds.assign(childUnion3);
						Rect.release();
						break;
					case 4:
						this.layoutColumn(parent);
						break;
					case 5:
						// Overlays children in this element's own bounds, for example an image set
						// above, or in the parent area when the bounds are still empty. Children
						// are aligned by anchor only in the first case.
						final Rect mergedBounds =
								this.bounds.isEmpty() ?
										Rect.copyOf(parent) :
										Rect.copyOf(this.bounds);

						mergedBounds.outset(
								-this.paddingX,
								-this.paddingY,
								-this.paddingX,
								-this.paddingY);
						final Rect clipBounds = Rect.copyOf(this.bounds);
						final int childByteCount = this.getChildCount();
						for (int i = 0; i < childByteCount; ++i)
						{
							final GuiElement child;
							if (!(child = this.getChild(i)).isHidden())
							{
								child.layoutSelf(mergedBounds);
								if (!(this.bounds).isEmpty())
								{
									positionChild(child, mergedBounds);
								}
								if (clipBounds.isEmpty())
								{
									clipBounds.assign(child.bounds);
								} else
								{
									clipBounds.union(child.bounds);
								}
							}
						}
						// The result covers the starting bounds and every visible child, so no
						// child lies outside.
						this.bounds.assign(clipBounds);
						Rect.release();
						Rect.release();
						break;
					case 6:
						this.layoutStacked(parent);
						break;
					case 7:
						this.layoutFill(parent);
						break;
					default:
						Log.info("Illegal layout: " + this.layoutFlags);
						break;
				}
				// Bits 0x100 and 0x200 grow the element to at least the image height or width plus
				// padding. Children are then realigned in the enlarged bounds.
				if (this.imageRes != -1)
				{
					if ((this.layoutFlags & 0x100) != 0)
					{
						height1 = ResourceManager.getSizeHeight(this.imageRes) + 2 * this.paddingY;
						if (this.bounds.getHeight() < height1)
						{
							this.bounds.bottom = Math.max(this.bounds.bottom, this.bounds.top + height1);
							this.relayoutChildren();
						}
					}

					if ((this.layoutFlags & 0x200) != 0)
					{
						tempX1 = ResourceManager.getSizeWidth(this.imageRes) + 2 * this.paddingX;
						if (this.bounds.getWidth() < tempX1)
						{
							this.bounds.right = Math.max(this.bounds.right, this.bounds.left + tempX1);
							this.relayoutChildren();
						}
					}
				}
				// A scrollable container moves up by the up-arrow height and grows by both arrow
				// heights, which leaves room for the arrows around its content.
				if (this.isScrollable())
				{
					this.move(0, -scrollUpArrowHeight);
					this.bounds.bottom += scrollUpArrowHeight + scrollDownArrowHeight;
				}
				if (this.children != null)
				{
					GuiElement scrollable;
					// findByFlags checks this element first and then searches depth-first. The
					// loop below then picks the last scrollable direct child, if there is one, and
					// shrinks the area past the others before passing it to updateScrollArea.
					if ((scrollable = this.findByFlags(64)) != null)
					{
						//shrink the area past the non-scrollable children and
						//hand the rest to the scrollable one
						final int count = this.getChildCount();
						final Rect childUnion4 = Rect.copyOf(this.bounds);
						for (int i = 0; i < count; ++i)
						{
							final GuiElement currentChild;
							if (!((currentChild = this.getChild(i))
									.isScrollable()))
							{
								// In stacked and fill layouts only siblings that overlap the
								// scrollable child reduce its area; in the other layouts every
								// non-scrollable child does.
								if (layout == 6 ||
										layout == 7)
								{
									if (currentChild.getBounds().intersects(scrollable.getBounds()))
									{
										this.anchorChild(childUnion4, currentChild);
									}
								} else
								{
									this.anchorChild(childUnion4, currentChild);
								}
							} else
							{
								scrollable = currentChild;
							}
						}
						scrollable.updateScrollArea(childUnion4);
						Rect.release();
					}
					// Children with inherit bit 0x10 copy edges from these final bounds; the
					// others already copied them from the area passed to their own applyLayout.
					final int count = this.getChildCount();
					for (int i = 0; i < count; i++)
					{
						this.getChild(i).applyInheritedBounds(this.bounds);
					}
				}
				break;
		}
		// Without bit 0x10 the edges come from the area passed in now. With it, the parent applies
		// them later through applyInheritedBounds.
		if ((this.inheritFlags & 0x10) == 0)
		{
			this.applyMergeBounds(parent);
		}
	}

	/**
	 * Bits 1, 2, 4 and 8 copy the left, top, right and bottom edge of the given rect, so setting
	 * all four makes the element fill it.
	 */
	private void applyMergeBounds(final Rect parent)
	{
		if ((this.inheritFlags & 1) != 0)
		{
			this.bounds.left = parent.left;
		}
		if ((this.inheritFlags & 2) != 0)
		{
			this.bounds.top = parent.top;
		}
		if ((this.inheritFlags & 4) != 0)
		{
			this.bounds.right = parent.right;
		}
		if ((this.inheritFlags & 8) != 0)
		{
			this.bounds.bottom = parent.bottom;
		}
	}

	/**
	 * A non-negative id is sized as a bitmap. A negative id other than -1 is sized as a glyph
	 * through lowHalf, matching the frame path in drawIcon.
	 */
	private void sizeFromImage()
	{
		if (this.imageRes != -1)
		{
			if (this.imageRes >= 0)
			{
				// Preloads only an image that is not loaded and reports width 0, so its size is
				// known before it is first drawn.
				if (!ResourceManager.isLoaded(this.imageRes) && ResourceManager.getWidth(imageRes) == 0)
				{
					ResourceManager.preload(this.imageRes);
				}
				this.bounds.right = ResourceManager.getWidth(this.imageRes);
				this.bounds.bottom = ResourceManager.getHeight(this.imageRes);
			} else
			{
				final int index = ResourceManager.lowHalf(this.imageRes);
				this.bounds.right = ResourceManager.getGlyphWidth(index);
				this.bounds.bottom = ResourceManager.getGlyphHeight(index);
			}
		}
	}

	/**
	 * Lays out into rect from zeroed bounds. Positive preferred sizes then override the measured
	 * width or height. Non-container types add padding on both sides.
	 */
	private void layoutSelf(final Rect rect)
	{
		this.bounds.set(0, 0, 0, 0);
		this.applyLayout(rect);
		if (this.prefWidth > 0)
		{
			this.bounds.right = this.bounds.left + this.prefWidth;
		}
		if (this.prefHeight > 0)
		{
			this.bounds.bottom = this.bounds.top + this.prefHeight;
		}
		// With a fixed size and exactly one child, that child is realigned inside the new bounds.
		if ((this.prefWidth > 0 || this.prefHeight > 0) && this.getChildCount() == 1)
		{
			final GuiElement element;
			positionChild(element = this.children[0], this.bounds);
		}
		if (this.layoutType != 4)
		{
			this.bounds.right += 2 * this.paddingX;
			this.bounds.bottom += 2 * this.paddingY;
		}
	}

	/**
	 * Returns the smallest height among visible children, using font height for wrapped text. It
	 * returns 0 with no children and Integer.MAX_VALUE when every child is hidden.
	 */
	private int minChildHeight()
	{
		int minHeight = Integer.MAX_VALUE;
		int c;
		if ((c = this.getChildCount()) == 0)
		{
			minHeight = 0;
		}
		for (int i = 0; i < c; ++i)
		{
			final GuiElement guiElement;
			if (!(guiElement = this.children[i]).isHidden())
			{
				int n = guiElement.bounds.getHeight();
				if (guiElement.layoutType == 1)
				{
					n = FontSupport.getFontHeight(guiElement.fontId);
				}
				if (n < minHeight)
				{
					minHeight = n;
				}
			}
		}
		return minHeight;
	}

	/**
	 * Takes the tallest visible child, using font height for wrapped text, and sets it as every
	 * child's preferred height. Preferred width is set to 0, so width stays measured. If every
	 * child is hidden the value stays Integer.MIN_VALUE, which layoutSelf ignores because it is
	 * not positive.
	 */
	public final void equalizeRowHeights()
	{
		int maxHeight = Integer.MIN_VALUE;
		int c;
		if ((c = this.getChildCount()) == 0)
		{
			maxHeight = 0;
		}
		for (int i = 0; i < c; ++i)
		{
			final GuiElement guiElement;
			if (!(guiElement = this.children[i]).isHidden())
			{
				int n = guiElement.bounds.getHeight();
				if (guiElement.layoutType == 1)
				{
					n = FontSupport.getFontHeight(guiElement.fontId);
				}
				if (n > maxHeight)
				{
					maxHeight = n;
				}
			}
		}
		c = this.getChildCount();
		for (int i = 0; i < c; ++i)
		{
			this.children[i].setPreferredSize(0, maxHeight);
		}
	}

	/**
	 * The deferred half of the edge copy: it acts only when bit 0x10 kept applyLayout from copying
	 * edges.
	 */
	private void applyInheritedBounds(final Rect parent)
	{
		if ((this.inheritFlags & 0x10) != 0)
		{
			this.applyMergeBounds(parent);
		}
	}

	/**
	 * Realigns children by their own anchors within the current bounds, without laying them out
	 * again.
	 */
	private void relayoutChildren()
	{
		final int children = this.getChildCount();
		for (int i = 0; i < children; ++i)
		{
			positionChild(this.children[i], this.bounds);
		}
	}

	/**
	 * Every visible child is laid out in the full area, then pushed off each earlier visible
	 * sibling it overlaps. Sibling dock flags 0x10/0x20 first push it below or above the sibling.
	 * It then goes above when its top is higher, otherwise below, kept at or under y 0.
	 */
	private void layoutStacked(final Rect bounds)
	{
		this.bounds.assign(bounds);
		final Rect copy2 = Rect.copyOf(this.bounds);
		final Rect obtain = Rect.obtain();
		for (int cnt = this.getChildCount(), i = 0; i < cnt; ++i)
		{
			final GuiElement child;
			if (!(child = this.children[i]).isHidden())
			{
				child.layoutSelf(copy2);
				positionChild(child, copy2);
				obtain.assign(copy2);
				for (int j = 0; j < i; ++j)
				{
					final GuiElement sibling;
					if (!(sibling = this.children[j]).isHidden())
					{
						final int dockFlags = sibling.dockFlags;
						if (child.bounds.intersects(sibling.bounds))
						{
							if ((dockFlags & 0x10) != 0)
							{
								child.move(0, sibling.bounds.bottom - child.bounds.top + 1);
							} else if ((dockFlags & 0x20) != 0)
							{
								child.move(0, sibling.bounds.top - child.bounds.bottom - 1);
							}
							if (child.bounds.top < sibling.bounds.top)
							{
								child.move(0, Math.max(-child.bounds.top, sibling.bounds.top - child.bounds.bottom - 1));
							} else
							{
								child.move(0, sibling.bounds.bottom - child.bounds.top + 1);
							}
						}
						// Scrollable children are not pushed sideways. Others move right or left
						// past the sibling for dock bits 4/8. Dock bits 3 shrink a working copy
						// past the sibling and realign the child there.
						if (!child.isScrollable())
						{
							if (child.bounds.intersects(sibling.bounds))
							{
								if ((dockFlags & 4) != 0)
								{
									child.move(sibling.bounds.right - child.bounds.left, 0);
								} else if ((dockFlags & 8) != 0)
								{
									child.move(sibling.bounds.left - child.bounds.right, 0);
								}
							}
							if (child.bounds.intersects(sibling.bounds))
							{
								if ((dockFlags & 3) != 0)
								{
									this.anchorChild(obtain, sibling);
									positionChild(child, obtain);
								}
							}
						}
					}
				}
			}
		}
		Rect.release();
		Rect.release();
	}

	/**
	 * Same placement as the stacked layout, but the bounds end as the union of all children,
	 * hidden ones included, instead of the full area.
	 */
	private void layoutFill(final Rect rect)
	{
		this.layoutStacked(rect);
		final int cnt = this.getChildCount();
		this.bounds.invalidate();
		for (int i = 0; i < cnt; ++i)
		{
			final GuiElement guiElement = this.children[i];
			this.bounds.union(guiElement.bounds);
		}
	}

	/**
	 * Lays children out one under another in a copy of the parent moved to the origin. Each gap,
	 * and the space above the first child, is paddingY.
	 */
	private void layoutColumn(final Rect parent)
	{
		final int cnt = this.getChildCount();
		final Rect union = Rect.copyOf(this.bounds);
		final Rect copy = Rect.copyOf(parent);
		copy.move(-copy.left, -copy.top);
		int yOffset = this.paddingY;

		//calculates the bounds of its children
		for (int i = 0; i < cnt; ++i)
		{
			final GuiElement child;
			if (!(child = this.children[i]).isHidden())
			{
				child.layoutSelf(copy);
				final Rect bounds = child.bounds;
				child.move(0, yOffset);
				yOffset += bounds.getHeight() + this.paddingY;
				if (i == 0 && union.isEmpty())
				{
					union.assign(bounds);
				} else
				{
					union.union(bounds);
				}
			}
		}
		Rect.release();
		this.bounds.assign(union);
		//every child is placed within the full column width
		final int width = union.getWidth();
		// Second pass: each child is realigned by its anchor in a rect spanning the full column
		// width, so narrower children can be centred or right-aligned.
		for (int i = 0; i < cnt; ++i)
		{
			final GuiElement child2 = this.children[i];
			final Rect rect2 = child2.bounds;
			final Rect obtain = Rect.obtain();
			obtain.set(rect2.left, rect2.top, width, rect2.getHeight());
			positionChild(child2, obtain);
			Rect.release();
		}
		Rect.release();
	}

	/**
	 * Aligns children start to end-1 inside a rect of their own width and the row height, starting
	 * paddingY above their top.
	 */
	private void placeRow(final int rowHeight, final int start, final int end)
	{
		for (int i = start; i < end; ++i)
		{
			final GuiElement guiElement;
			final Rect bounds = (guiElement = this.children[i]).bounds;
			final Rect rect2 = Rect.obtain();
			rect2.set(bounds.left, bounds.top - this.paddingY, bounds.getWidth(), rowHeight);
			positionChild(guiElement, rect2);
			Rect.release();
		}
	}

	/**
	 * Works on a copy of the child's size at the origin. The copy is aligned in parent by the
	 * child's anchor and kept inside parent, and the child's subtree is then moved by the
	 * difference.
	 */
	private static void positionChild(final GuiElement child, final Rect parent)
	{
		final Rect childRect = Rect.copyOf(child.bounds);
		childRect.move(-childRect.left, -childRect.top);
		parent.alignTo(childRect, child.anchor);
		childRect.keepWithin(parent);
		child.move(childRect.left - child.bounds.left, childRect.top - child.bounds.top);
		Rect.release();
	}

	/**
	 * Shrinks parent past child on the side named by the child's anchor, plus padding. Vertical
	 * bits win over horizontal ones, and a child with none of bits 0x10, 0x20, 4 or 8 leaves
	 * parent unchanged.
	 */
	private void anchorChild(final Rect parent, final GuiElement child)
	{
		final Rect childRect = child.bounds;
		int anchor;
		if (((anchor = child.anchor) & 0x10) != 0)
		{
			parent.top = childRect.bottom + this.paddingY;
		} else if ((anchor & 0x20) != 0)
		{
			parent.bottom = childRect.top - this.paddingY;
		} else if ((anchor & 4) != 0)
		{
			parent.left = childRect.right + this.paddingX;
		} else if ((anchor & 8) != 0)
		{
			parent.right = childRect.left - this.paddingX;
		}
	}

	/**
	 * Refreshes visibility and enabled state first, since hidden children are skipped during
	 * layout. Layout then runs in the parent area inset by this element's padding.
	 */
	public final void updateLayout(final Rect parent, final OpcodeBase opcodeBase)
	{
		this.updateState(opcodeBase);
		final Rect copy;
		(copy = Rect.copyOf(parent)).outset(
				-this.paddingX,
				-this.paddingY,
				-this.paddingX,
				-this.paddingY);
		this.layoutSelf(copy);
		Rect.release();
		// A non-container is aligned in parent by its anchor, and its children are shifted by the
		// resulting top-left corner.
		if (this.layoutType != 4)
		{
			parent.alignTo(this.bounds, this.anchor);
			this.moveChildren(this.bounds.left, this.bounds.top);
		}
	}

	/**
	 * Returns true when the visibility of this element or any descendant changed, so the caller
	 * can tell when layout may need redoing.
	 */
	public final boolean updateState(final OpcodeBase opcodeBase)
	{
		boolean result = false;
		boolean hideEnabled = this.isVisible();
		if (this.visibleCondition != 0)
		{
			final boolean wasVisible = this.isVisible();
			hideEnabled = opcodeBase.evaluateCondition(this.visibleCondition);
			this.setVisible(hideEnabled);
			result |= wasVisible != this.isVisible();
		}
		if (this.enableCondition != 0)
		{
			// Enabled requires both the enable condition and visibility; with no visible condition
			// the current visibility is used.
			hideEnabled = (opcodeBase.evaluateCondition(this.enableCondition) && hideEnabled);
			//enabled
			this.setFlag(32, hideEnabled);
		}
		for (int cnt = this.getChildCount(), i = 0; i < cnt; ++i)
		{
			result |= this.children[i].updateState(opcodeBase);
		}
		return result;
	}

	/**
	 * Depth-first pre-order search; menuItemId starts at -1, so searching for -1 matches the first
	 * element never assigned one.
	 */
	public final GuiElement findByMenuId(final int menuItemId)
	{
		if (this.menuItemId == menuItemId)
		{
			return this;
		}
		for (int cnt = this.getChildCount(), i = 0; i < cnt; ++i)
		{
			final GuiElement result = this.children[i].findByMenuId(menuItemId);
			if (result != null)
			{
				return result;
			}
		}
		return null;
	}

	/**
	 *
	 * @param flags state flags that must all be set on the element.
	 */
	public final GuiElement findByFlags(final int flags)
	{
		return this.findByIdAndFlags(-1, flags);
	}

	/**
	 * -1 acts as a wildcard for either argument; with both -1 this element is returned at once.
	 */
	public final GuiElement findByIdAndFlags(final int componentId, final int flags)
	{
		if ((componentId == -1 || this.componentId == componentId)
				&& (flags == -1 || (this.stateFlags & flags) == flags))
		{
			return this;
		}
		for (int childCount = this.getChildCount(), i = 0; i < childCount; ++i)
		{
			final GuiElement element = this.children[i].findByIdAndFlags(componentId, flags);
			if (element != null)
			{
				return element;
			}
		}
		return null;
	}

	public final GuiElement findByElementId(final int elementId)
	{
		if (elementId == this.elementId)
		{
			return this;
		}
		for (int cnt = this.getChildCount(), i = 0; i < cnt; ++i)
		{
			final GuiElement result = this.children[i].findByElementId(elementId);
			if (result != null)
			{
				return result;
			}
		}
		return null;
	}

	public final GuiElement findByLayoutType(final int layoutType)
	{
		if (layoutType == this.layoutType)
		{
			return this;
		}
		for (int cnt = this.getChildCount(), i = 0; i < cnt; ++i)
		{
			final GuiElement result = this.children[i].findByLayoutType(layoutType);
			if (result != null)
			{
				return result;
			}
		}
		return null;
	}

	/**
	 *
	 * @param componentId the ID of the component.
	 * @return the current element if componentId matches. Otherwise the
	 * first descendant with the correct match, or null.
	 */
	public final GuiElement findByComponentId(final int componentId)
	{
		if (componentId == this.componentId)
		{
			return this;
		}
		for (int cnt = this.getChildCount(), i = 0; i < cnt; ++i)
		{
			final GuiElement result = this.children[i].findByComponentId(componentId);
			if (result != null)
			{
				return result;
			}
		}
		return null;
	}

	/**
	 * Adds matches in pre-order starting at array[idx] and returns the next free index. It stops
	 * adding once the array is full.
	 */
	public final int collectByComponentId(final int componentId, final GuiElement array[],
										  int idx)
	{
		if (idx >= array.length)
		{
			return idx;
		}
		if (componentId == this.componentId)
		{
			array[idx++] = this;
		}
		for (int cnt = this.getChildCount(), i = 0; i < cnt; ++i)
		{
			idx = this.children[i].collectByComponentId(componentId, array, idx);
		}
		return idx;
	}

	/**
	 * Moves content by one scroll-area height less one row, so a row stays in view. Positive y
	 * moves toward the top, and scrollTo clamps the result.
	 */
	public final void pageUp()
	{
		if (!this.isScrollable())
		{
			Log.log("pageUp() called on non scrollable component!", 1);
		}
		// Acts only when the content does not fit inside the scroll area; scrollPending is set
		// either way.
		if (this.isScrollable() && !this.scrollArea.contains(this.bounds))
		{
			this.scrollTo(this.scrollCurrent.x,
							this.scrollCurrent.y + (this.scrollArea.getHeight() - this.minChildHeight()));
		}
		this.scrollPending = true;
	}

	/**
	 * Mirror of pageUp, subtracting the page height to move toward the end of the content.
	 */
	public final void pageDown()
	{
		if (!this.isScrollable())
		{
			Log.log("pageDown() called on non scrollable component!", 1);
		}
		if (this.isScrollable() && !this.scrollArea.contains(this.bounds))
		{
			this.scrollTo(this.scrollCurrent.x,
							this.scrollCurrent.y - (this.scrollArea.getHeight() - this.minChildHeight()));
		}
		this.scrollPending = true;
	}

	/**
	 *
	 * @param parentBounds the area to scroll in; for scrollable elements it is
	 * intersected with the own bounds, shortened by the scroll arrows and,
	 * when all children have about the same height, snapped to whole rows.
	 */
	private void updateScrollArea(final Rect parentBounds)
	{
		// Only an element with children uses the given area. A scrollable one clips it to its
		// bounds, leaves room for both arrows and, when visible children differ in height by at
		// most 1, snaps it to whole rows.
		if (this.scrollArea == null)
		{
			this.scrollArea = new Rect();
		}
		if (this.children != null)
		{
			this.scrollArea.assign(parentBounds);
			if (this.isScrollable())
			{
				this.scrollArea.intersect(this.bounds);

				//leave room for the scroll arrow images
				this.scrollArea.top += scrollUpArrowHeight;
				this.scrollArea.bottom -= scrollDownArrowHeight;

				final int cnt = this.getChildCount();
				int childHeight = -1;
				boolean eqHeight = true;
				for (int i = 0; i < cnt; ++i)
				{
					final GuiElement cn;
					if (!(cn = this.children[i]).isHidden())
					{
						int h = cn.bounds.getHeight();
						if (cn.layoutType == 1)
						{
							h = FontSupport.getFontHeight(cn.fontId);
						}
						if (childHeight < 0)
						{
							childHeight = h;
						}
						// Compares every visible child to the first one's height; a difference
						// over 1 pixel cancels row snapping.
						if (Math.abs(h - childHeight) > 1)
						{
							eqHeight = false;
							break;
						}
					}
				}
				if (eqHeight)
				{
					// Example: area 100 high, paddingY 4, row 20 gives region 104 and step 24, so
					// 4 rows fit. The area becomes 92 high with 8 pixels of slack.
					final int regionHeight = this.scrollArea.getHeight() + this.paddingY;
					final int elementHeight = this.minChildHeight() + this.paddingY;
					if (elementHeight < regionHeight)
					{
						final int elementsFit = regionHeight / elementHeight;
						final int newHeight = elementsFit * elementHeight - this.paddingY;
						if (newHeight <= this.bounds.getHeight())
						{
							final int slack = this.scrollArea.getHeight() - newHeight;
							this.scrollArea.bottom = this.scrollArea.top + newHeight;
							// Unless anchored top, the slack moves the element down: all of it, or
							// half (4 in the example) with anchor bit 2.
							if ((this.anchor & 0x10) == 0)
							{
								int shift = slack;
								if ((this.anchor & 2) != 0)
								{
									shift = slack >> 1;
								}
								this.move(0, shift);
							}
						}
					}
				}
			}
		}
	}

	private Rect getScrollArea()
	{
		return this.scrollArea;
	}

	private int getAnchor()
	{
		return this.anchor;
	}

	public final void setAnchor(final int anchor)
	{
		this.anchor = anchor;
	}

	private int getType()
	{
		return this.layoutType;
	}

	public final int getComponentId()
	{
		return this.componentId;
	}

	/**
	 * Resets the marquee timer so new text starts unscrolled.
	 */
	public final void setTextResource(final int textResource)
	{
		this.textRes = textResource;
		this.animTimer = 0;
	}

	/**
	 * Walks down until it meets elements with route bit 1 and sets the text there. Such an element
	 * stops the descent, so its own children are not visited.
	 */
	public final void applyTextResource(final int textResource)
	{
		if ((this.routeFlags & 1) != 0)
		{
			this.setTextResource(textResource);
		} else
		{
			for (int cnt = this.getChildCount(), i = 0; i < cnt; ++i)
			{
				this.children[i].applyTextResource(textResource);
			}
		}
	}

	public final int getTextResource()
	{
		return this.textRes;
	}

	public final void setImageResource(final int imageResource)
	{
		this.imageRes = imageResource;
		this.animTimer = 0;
	}

	/**
	 * Same routing as applyTextResource, using route bit 2 for images.
	 */
	public final void applyImageResource(final int imageResource)
	{
		if ((this.routeFlags & 2) != 0)
		{
			this.setImageResource(imageResource);
		} else
		{
			for (int cnt = this.getChildCount(), i = 0; i < cnt; ++i)
			{
				this.children[i].applyImageResource(imageResource);
			}
		}
	}

	private int getImageResource()
	{
		return this.imageRes;
	}

	public final Rect getBounds()
	{
		return this.bounds;
	}

	public final int getChildCount()
	{
		return this.children == null ? 0 : this.children.length;
	}

	public final GuiElement getChild(final int i)
	{
		return this.children[i];
	}

	/**
	 * Checks both directions of the link: the child names this uid, its index is in range, and the
	 * array holds it at that index.
	 */
	private void checkChild(final GuiElement child)
	{
		if (child.parentId != this.uid || child.childIndex < 0 ||
				child.childIndex >= this.getChildCount() || this.children[child.childIndex] != child)
		{
			throw new IllegalArgumentException(child + " is not a child of " + this);
		}
	}

	/**
	 * Finds the previous sibling of current that is focusable and enabled,
	 * wrapping around the children; returns current if there is none.
	 */
	public final GuiElement findPrevFocusable(final GuiElement current, final int flags,
											  final boolean tryAllDirections)
	{
		// Returns null when this element has no parent, and checkChild throws if current is not a
		// child of this one.
		if (this.parentId == 0)
		{
			return null;
		}
		this.checkChild(current);
		int i = current.childIndex;
		// Walks backward from the slot before current, wrapping from 0 to the last child. Example:
		// 4 children and current at 0 visit 3, 2, 1. State bits 0x28 mean focusable and enabled.
		for (int j = i - 1; j != i; --j)
		{
			if (j < 0)
			{
				j = this.getChildCount() - 1;
				if (j == i)
				{
					break;
				}
			}
			final GuiElement child;
			//focusable and enabled
			if (((child = this.children[j]).stateFlags & 0x28) == 0x28)
			{
				return child;
			}
		}
		return current;
	}

	/**
	 * Finds the next sibling of current that is focusable and enabled,
	 * wrapping around the children; returns current if there is none.
	 */
	public final GuiElement findNextFocusable(final GuiElement current, final int flags,
											  final boolean tryAllDirections)
	{
		// Returns null when this element has no parent. Otherwise it walks forward from current,
		// wrapping to 0, and returns current when no other child is both focusable and enabled.
		if (this.parentId == 0)
		{
			return null;
		}
		this.checkChild(current);
		int i = current.childIndex;
		for (int j = i + 1; j != i; ++j)
		{
			GuiElement child;
			if (j >= this.getChildCount())
			{
				j = 0;
				if (j == i)
				{
					break;
				}
			}
			//focusable and enabled
			if (((child = this.children[j]).stateFlags & 0x28) == 0x28)
			{
				return child;
			}
		}
		return current;
	}

	/**
	 * Ignored while a fling runs and for elements that are not this element's children.
	 */
	public final void ensureVisible(final GuiElement element)
	{
		if (!this.isScrollable())
		{
			Log.log("EnsureVisible called on non scrollable component!", 0);
		}
		if (this.isScrollable() && this.flingVelocity < 0)
		{
			int index = element.childIndex;
			if (index < this.getChildCount() && this.children[index] == element)
			{
				final Rect copy = Rect.copyOf(element.bounds);
				if (!this.isScrollLocked())
				{
					// Checks the element at its target scroll position and scrolls just enough to
					// bring the overflowing edge inside the scroll area.
					copy.moveBy(this.scrollTarget);
					if (copy.top < this.scrollArea.top)
					{
						this.scrollTo(0, this.scrollArea.top - element.bounds.top);
					} else if (copy.bottom > this.scrollArea.bottom)
					{
						this.scrollTo(0, this.scrollArea.bottom - element.bounds.bottom);
					}
				} else
				{
					// With scroll lock on, the element is centred in the scroll area instead.
					final int destinationY = (this.scrollArea).getCenterY() - copy.getCenterY();
					this.scrollTo(0, destinationY);
				}
				Rect.release();
				final Rect copy2 = Rect.copyOf(this.scrollArea);
				copy2.move(0, -this.scrollCurrent.y);
				Rect.release();
				return;
			}
		}
	}

	/**
	 * Picks the visible child with the largest area inside the scroll area at the target scroll
	 * position; it returns null when the element is not scrollable or has no visible child.
	 */
	public final GuiElement findBestScrollChild()
	{
		GuiElement result = null;
		if (this.isScrollable())
		{
			final int childCount = this.getChildCount();
			final Rect intersect = Rect.obtain();
			int max = Integer.MIN_VALUE;
			for (int i = 0; i < childCount; ++i)
			{
				final GuiElement guiElement;
				if (!(guiElement = this.children[i]).isHidden())
				{
					intersect.assign(guiElement.bounds);
					intersect.moveBy(this.scrollTarget);
					intersect.intersect(this.scrollArea);
					final int area;
					if ((area = intersect.getWidth() * intersect.getHeight()) > max)
					{
						max = area;
						result = guiElement;
					}
				}
			}
			Rect.release();
		}
		return result;
	}

	/**
	 * Starts false, since the velocity is -1 at creation.
	 */
	public final boolean isFlinging()
	{
		return this.flingVelocity >= 0;
	}

	/**
	 * Unless scroll lock is on, y is clamped to the range from the lowest limit up to 0. Example:
	 * area 100, content 300, arrows 10 each keep y within -180..0, while x is not clamped.
	 */
	private void scrollTo(final int xPos, final int yPos)
	{
		this.scrollTarget.set(xPos, yPos);
		if (this.scrollArea != null && !this.isScrollLocked())
		{
			final int n;
			if (this.scrollTarget.y < (n = this.scrollArea.getHeight() - this.bounds.getHeight() + scrollUpArrowHeight + scrollDownArrowHeight))
			{
				this.scrollTarget.y = n;
			}
			if (this.scrollTarget.y > 0)
			{
				this.scrollTarget.y = 0;
			}
		}
	}

	public final int getParentId()
	{
		return this.parentId;
	}

	private int getDockFlags()
	{
		return this.dockFlags;
	}

	/**
	 * Keeps flag 16 in step with whether a click action is set.
	 */
	public final void setClickAction(final int h)
	{
		this.clickAction = h;
		this.setFlag(16, h != 0);
	}

	public final int getClickAction()
	{
		return this.clickAction;
	}

	public final int getChildIndex()
	{
		return this.childIndex;
	}

	public final int getFocusAction()
	{
		return this.focusAction;
	}

	public final void setFocusAction(final int focusAction)
	{
		this.focusAction = focusAction;
	}

	public final int getBlurAction()
	{
		return this.blurAction;
	}

	public final void setBlurAction(final int blurAction)
	{
		this.blurAction = blurAction;
	}

	private void setFlag(final int flag, final boolean value)
	{
		if (value)
		{
			this.stateFlags |= flag;
		} else
		{
			this.stateFlags &= ~flag;
		}
	}

	/**
	 * True if neither state flag 2 nor state flag 4 is set.
	 */
	private boolean isVisible()
	{
		return (this.stateFlags & 6) == 0;
	}

	public final void setVisibleCondition(final int visibleCondition)
	{
		this.visibleCondition = visibleCondition;
	}

	/**
	 * Sets bit 1 and clears bit 2, or the reverse, so isVisible and isHidden stay opposite unless
	 * bit 4 is set too.
	 */
	public final void setVisible(final boolean visible)
	{
		this.setFlag(1, visible);
		this.setFlag(2, !visible);
	}

	/**
	 * True if state flag 2 is set, as done by setVisible(false).
	 */
	private boolean isHidden()
	{
		return (this.stateFlags & 2) != 0;
	}

	public final void setFocusable(final boolean focusable)
	{
		this.setFlag(8, focusable);
	}

	public final boolean isFocusable()
	{
		return (this.stateFlags & 8) != 0;
	}

	public final boolean isClickable()
	{
		return (this.stateFlags & 0x200) != 0;
	}

	/**
	 * Role 2 makes paint draw a separator line above this element in its container's list.
	 */
	public final void setSeparator(final int separator)
	{
		this.role = 2;
	}

	public final void setEnableCondition(final int enableCondition)
	{
		this.enableCondition = enableCondition;
	}

	public final boolean isEnabled()
	{
		return (this.stateFlags & 0x20) != 0;
	}

	private boolean isScrollable()
	{
		return (this.stateFlags & 0x40) != 0;
	}

	private boolean isScrollLocked()
	{
		return (this.stateFlags & 0x100) != 0;
	}

	public final int getMenuItemId()
	{
		return this.menuItemId;
	}

	/**
	 * Only logs when the element is not focusable; the id is stored anyway.
	 */
	public final void setMenuItemId(final int menuItemId)
	{
		if (!this.isFocusable())
		{
			Log.info("MenuItemID should ONLY be used on selectable menu items!");
		}
		this.menuItemId = menuItemId;
	}
}
