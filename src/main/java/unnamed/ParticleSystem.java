package unnamed;

public class ParticleSystem
{
	
	/**
	 * The listener is static, so every system reports to the same listener.
	 */
	protected static ViewListener listener;
	
	/**
	 * Scales impulses and gravity pull
	 */
	private static int forceScale = 1024;
	/**
	 * This is the interpolation weight between the previous and current step in 1024 scale, where
	 * 1024 means the current step only.
	 */
	private static int blendFactor = 1024;

	private boolean busy;

	/**
	 * This is the unit direction of bone 0 in 1024 scale, and resetPivot rewrites it.
	 */
	private Point pivot;
	private Point origin;

	/**
	 * Particle count
	 */
	private int particleCount;

	/**
	 * Particles come in groups of five ints: {x, y, prevX, prevY, weight}
	 * weight > 0 lets a particle move freely; it also weights the particle in constraints
	 */
	private int[] particles;

	/**
	 * Velocities of the particles, cleared on frame after they're used
	 *
	 * Intermediate changes to particles are put into counterparts here, so
	 * any movements won't change current position until solved
	 */
	private int[] velocities;

	/**
	 * Contact flags of the particles, captured from resource data
	 */
	private int[] contactFlags;

	/**
	 * The center is in 1024 fixed units. It is the particle mean in free steps and the bone end
	 * mean in animated steps.
	 */
	private Point center;
	private Point previousCenter;
	private Point boundsMin, previousBoundsMin;
	private Point boundsMax, previousBoundsMax;
	
	/**
	 * Data ID
	 */
	private int dataId;
	/**
	 * Data index
	 */
	private int dataIndex;

	/**
	 * Type of this system
	 */
	private int type;

	private boolean running;
	private boolean finished;
	private boolean enabled;

	/**
	 * Ticks spent at rest; the system stops once this exceeds the patience
	 */
	private int hitCounter;

	/**
	 * Countdown in ticks; a negative value marks the system finished
	 */
	private int delayCounter;

	/**
	 * Chains are skipped while this is >= 0
	 */
	private int cachedAnim = -1;

	/**
	 * Visibility flag
	 */
	protected boolean visible = true;

	/**
	 * Buffer used temporary
	 */
	private int[] scratchBuffer;

	// Data values
	private int damping;
	private int reachRadius;
	private int patience;
	private int focusIndex;
	/**
	 * Gravity pull applied to particles each frame
	 */
	private int gravity;

	/**
	 * Springs
	 */
	private int springCount;
	/**
	 * Rows are four ints: {indexA, indexB, segLen, fatness}.
	 */
	private int[] springs;

	/**
	 * Links
	 */
	private int linkCount;
	/**
	 * Rows are five ints: {target, type, B or x, C or y, factor}.
	 */
	private int[] links;

	/**
	 * Hinge joints
	 */
	private int hingeCount;
	private int[] hinges;

	/**
	 * Bones
	 * int[boneCount * 6] { part, endPart, length, parentBone, offsetX, offsetY } for each bone
	 */
	int[] bones;

	private int activeAnim; // >= 0 if animated
	private int animTable;
	private int animTime;
	private Point targetStart, targetEnd;
	private short[] frameA, frameB; // angles of bones for the previous and current step

	/**
	 * Segment Chains
	 */
	private int chainCount;
	private int[] chainNodes; // anchor bone, part A, part B
	private int[][] chainSegments; // segment normals of each chain
	private int[] chainLengths; // segment count for each chain
	/**
	 * This is the number of ints per segment row in chainSegments.
	 */
	private int[] chainStrides;

	// Particles driven by the animation in this step; links skip them
	private int animatedMask;

	/**
	 * Delivered point used internally
	 */
	private Point scratchPoint = new Point();
	
	/**
	 * These are unit vectors in 1024 scale. getAxis hands out the same instances.
	 */
	private static final Point unitX = new Point(1024, 0);
	private static final Point unitY = new Point(0, 1024);
	private static final Point unitNegX = new Point(-1024, 0);
	private static final Point unitNegY = new Point(0, -1024);

	private Point tmpA = new Point();
	private Point tmpB = new Point();

	
	/**
	 * New particle system
	 */
	public ParticleSystem(int defId, int index, int type)
	{
		initialize(defId, index, type);
	}

	/**
	 * Get type id of this particle system
	 */
	public final int getType()
	{
		return type;
	}

	/**
	 * Re-initialize each object state
	 */
	public final void initialize(int defId, int index, int type)
	{
		enabled = true;
		this.dataId = defId;
		this.dataIndex = index;
		this.type = type;

		get(DATA_TYPEDEF);
		
		// Read vars
		damping = get(DATA_DAMPING);
		reachRadius = get(DATA_REACH_RADIUS);
		patience = get(DATA_REACH_PATIENCE);
		focusIndex = get(DATA_FOCUS_NODE);
		gravity = get(DATA_GRAVITY);
		
		get(DATA_ITERATIONS);
		springCount = linkCount = chainCount = hingeCount = 0;
		
		// Springs
		int aSprings;
		if ((aSprings = get(DATA_SPRINGS)) >= 0)
		{
			springCount = ResourceManager.getHeight(aSprings);
			springs = ResourceManager.getInts(aSprings);
		}
		
		// Links
		int aLinks;
		if ((aLinks = get(DATA_LINKS)) >= 0)
		{
			linkCount = ResourceManager.getHeight(aLinks);
			links = ResourceManager.getInts(aLinks);
		}
		
		// Chains
		int aChains;
		if ((aChains = get(DATA_CHAINS)) >= 0)
		{
			chainCount = ResourceManager.getHeight(aChains);
			chainNodes = ResourceManager.getInts(aChains);
			chainSegments = new int[chainCount][];
			chainLengths = new int[chainCount];
			chainStrides = new int[chainCount];
			for(int i = 0; i < chainCount; i++)
			{
				int chainRes = ResourceManager.getValueAt(aChains, i, 3);
				chainSegments[i] = ResourceManager.getInts(chainRes);
				chainLengths[i] = ResourceManager.getHeight(chainRes);
				chainStrides[i] = ResourceManager.getWidth(chainRes);
			}
		}
		
		// Hinges
		int aHinges;
		if ((aHinges = get(DATA_HINGES)) >= 0)
		{
			hingeCount = ResourceManager.getHeight(aHinges);
			hinges = ResourceManager.getInts(aHinges);
		}
		
		activeAnim = -1;
		animTable = get(DATA_MOVE_TABLE);
		
		bones = ResourceManager.getInts(get(DATA_BONES));

		// Particle members initialization
		center = new Point();
		previousCenter = new Point();
		boundsMin = new Point();
		previousBoundsMin = new Point();
		boundsMax = new Point();
		previousBoundsMax = new Point();
		pivot = new Point();
		origin = new Point();

		// Particles
		int particleList = get(DATA_PARTICLES);
		particleCount = ResourceManager.getHeight(particleList);
		// More than 32 particles is only logged and loading goes on. animatedMask keeps one bit
		// per particle in an int, and a Java int shift uses only the low five bits of its count,
		// so index 32 lands on the same bit as index 0.
		if (particleCount > 32)
		{
			Log.log("Max 32 particles supported!", 0);
		}
		
		// Allocation
		particles = new int[particleCount * 5];
		// This holds two ints per particle, {vx, vy}, read with D_X_OFFSET and D_Y_OFFSET.
		velocities = new int[(particleCount << 1)];
		contactFlags = new int[particleCount];
		
		int vCursor = 0;
		for(int i = 0; i < particleCount; i++)
		{
			int cx = ResourceManager.getValueAt(particleList, i, 0);
			int cy = ResourceManager.getValueAt(particleList, i, 1);
			int weight = ResourceManager.getValueAt(particleList, i, 3);
			int flags = ResourceManager.getValueAt(particleList, i, 2);
			
			// Create particles
			particles[vCursor + D_X_OFFSET] = cx;
			particles[vCursor + D_Y_OFFSET] = cy;
			particles[vCursor + D_PX_OFFSET] = cx;
			particles[vCursor + D_PY_OFFSET] = cy;
			particles[vCursor + D_WEIGHT_OFFSET] = weight;
			contactFlags[i] = flags;
			vCursor += 5;
		}

		// Compute origin
		applyLinks(LINK_SHAPE);
		// The order matters: shape links place derived particles, the pivot is read from bone 0,
		// fade links use that pivot, and then origin stores it.
		resetPivot();
		applyLinks(LINK_FADE);
		origin.setFrom(pivot);

		// This runs both link passes again and then computes the center and bounds.
		refreshState(true);

		// Clear saved state
		previousCenter.setFrom(center);
		// Previous center and bounds are set equal to the current ones, so the first interpolated
		// frame does not jump from zero.
		previousBoundsMin.setFrom(boundsMin);
		previousBoundsMax.setFrom(boundsMax);

		finished = false;

		// Reset counters
		hitCounter = delayCounter = 0;
	}

	/**
	 * Get bounding boxes to be passed to GUI for painting.
	 */
	public final void fillRenderState(Rect r)
	{
		if (blendFactor == 1024)
		{
			r.left = boundsMin.x;
			r.top = boundsMin.y;
			r.right = boundsMax.x;
			r.bottom = boundsMax.y;
		}
		else
		{
			// This is a 1024-scale blend. For example, previous 0, current 2048 and factor 512
			// give 1024.
			r.left = previousBoundsMin.x + (((boundsMin.x - previousBoundsMin.x) * blendFactor) >> 10);
			r.top = previousBoundsMin.y + (((boundsMin.y - previousBoundsMin.y) * blendFactor) >> 10);
			r.right = previousBoundsMax.x + (((boundsMax.x - previousBoundsMax.x) * blendFactor) >> 10);
			r.bottom = previousBoundsMax.y + (((boundsMax.y - previousBoundsMax.y) * blendFactor) >> 10);
		}
		// back from 1024 fixed scale
		r.shiftDown(10);
	}

	/**
	 * Main loop
	 */
	public final void update()
	{
		if (!running)
		{
			return;
		}
		animatedMask = 0;
		if (hasActiveAnim())
		{
			int activeAnim = this.activeAnim;
			// Save old frame
			short[] swap = frameA;
			// After the swap, frameA keeps the previous step's angles so getLimb can blend between
			// frameA and frameB. frameB is rewritten below.
			frameA = frameB;
			frameB = swap;

			// Prepare points
			int[] p = particles;
			// Previous positions are set to the current ones, so interpolation runs from where the
			// particles were before the animation moved them.
			for(int cursor = 0, i = 0; i < particleCount; i++, cursor += 5)
			{
				p[cursor + 2] = p[cursor + D_X_OFFSET];
				p[cursor + 3] = p[cursor + D_Y_OFFSET];
			}

			// Reset focus
			int focusOfs = focusIndex * 5;
			p[focusOfs + D_X_OFFSET] = targetStart.x;
			p[focusOfs + D_Y_OFFSET] = targetStart.y;

			previousCenter.setFrom(center);
			
			int angle = FixedMath.arctanRatio(targetEnd.x, targetEnd.y);
			frameB[0] = (short) angle;

			// Compute transform
			int[] bones = this.bones;
			// Each of these seven obtain calls is paired with one of the seven release calls after
			// the loop, and the counts must stay equal.
			Point rotation = Point.obtain();
			Point start = Point.obtain();
			Point aux = Point.obtain();
			Point e0 = Point.obtain();
			Point a3 = Point.obtain();
			Point a2 = Point.obtain();
			Point s1 = Point.obtain();

			start.setAngle(angle);

			int frameRes = ResourceManager.getValueAt(animTable, activeAnim, 4);
			short[] key = ResourceManager.getShorts(frameRes);
			int keyStride = ResourceManager.getHeight(frameRes);
			int animLength = ResourceManager.getValueAt(animTable, activeAnim, 0);
			// w is the number of shorts per key frame: a root offset x,y followed by one angle per
			// bone from bone 1 on.
			int w = keyStride / animLength;

			int fullTime = ResourceManager.getValueAt(animTable, activeAnim, DATA_ANIMDATA_LENGTH);
			// This gives the play position in 1024 units per key frame. For example, animTime 5,
			// fullTime 20 and animLength 4 give (5<<10)/20 = 256, and 256*4 = 1024, which is frame
			// 1 with fraction 0. fullTime must not be zero.
			int time = (animTime << 10) / fullTime; // scaled
			time *= animLength;
			int subAnimLength = animLength << 10;

			// Only positions strictly past the end wrap. Any other loop value leaves time past the
			// end, and the clamp below then holds the last frame.
			if (time > subAnimLength)
			{
				int loop = ResourceManager.getValueAt(animTable, activeAnim, DATA_ANIMDATA_LOOPED);
				if (loop == LOOP_RESTART)
				{
					time %= subAnimLength;
				}
				else if (loop == LOOP_PINGPONG)
				{
					// Even passes run forward and odd passes run backward. For example, with
					// subAnimLength 4096 and time 5120, the pass is odd, so 4096 - 1024 = 3072.
					if((time / subAnimLength) % 2 == 0)
						time %= subAnimLength;
					else
						time = subAnimLength - (time % subAnimLength);
				}
			}

			int matStart, matEnd;
			int frame = time >> 10;
			time &= 1024 - 1; // % 1024

			// The pair blended is (frame-1, frame). The first interval holds frame 0 unblended.
			// Past the last frame, both ends are the last frame at full weight.
			if (++frame < animLength)
			{
				matEnd = frame;
				matStart = frame - 1;
				if (matStart <= 0)
				{
					time = 0;
				}
			}
			else
			{
				matEnd = matStart = animLength - 1;
				time = 1024;
			}

			matStart *= w;
			matEnd *= w;

			// Interpolated root offset
			a2.set(key[matEnd], -key[matEnd + 1]);
			// Key y values are stored with the opposite sign and are negated on read. The bone
			// angles at the lerpAngle call are read the same way.
			s1.set(key[matStart], -key[matStart + 1]);
			s1.moveTowards(a2, time);
			
			long mx = 0;
			long my = 0;
			int count = 0;
			int part = 1;

			for (int i = 2; i < w; i++, part++, count++)
			{
				int vOfs = part * PARAM_BASE_COUNT; // bone vector offset
				int vOfsAux = matStart + i;
				int vOfsAux2 = matEnd + i;

				int pPartIndex = bones[vOfs + 3]; // parent bone

				int partIndex = bones[vOfs + 0];
				int ofsPart = partIndex * 5; // offset part

				int partIndex2 = bones[vOfs + 1];
				int ofsPart2 = partIndex2 * 5; // second vector part

				int partDirLen = bones[vOfs + 2]; // dirlen

				if (part != 0)
				{
					angle = FixedMath.lerpAngle(-key[vOfsAux], -key[vOfsAux2], time);
					start.setAngle(angle);
				}

				aux.x = p[ofsPart + 0];
				aux.y = p[ofsPart + 1];

				e0.x = p[ofsPart2 + 0];
				e0.y = p[ofsPart2 + 1];

				int offX = bones[vOfs + 4];
				int offY = bones[vOfs + 5];
				// A bone's key angle is relative to its parent. frameB[pPartIndex] holds this
				// step's angle only if the parent has a lower index than the child, so parents
				// must come first.
				if (pPartIndex >= 0)
				{
					int parAngle = frameB[pPartIndex];
					rotation.setAngle(parAngle);

					if (offX != 0 || offY != 0)
					{
						aux.set(offX, offY);
						rotation.multiplyInto(aux);

						// Attach to the first part of the parent bone
						int parentBoneOfs = pPartIndex * PARAM_BASE_COUNT;
						int parentPart;
						// A parent whose first part is negative is an axis id, so the offset
						// attaches to its second part instead.
						if ((parentPart = bones[parentBoneOfs + 0]) < 0)
						{
							parentPart = bones[parentBoneOfs + 1];
						}
						int pPartOfs = parentPart * 5;
						aux.x += p[pPartOfs++];
						aux.y += p[pPartOfs];

						// pPartIndex is at least 0 here, so this means the root bone. The
						// interpolated root offset is turned by targetEnd and added.
						if (pPartIndex <= 0)
						{
							// Root bone follows the target direction
							a3.setFrom(s1);
							targetEnd.multiplyInto(a3);
							aux.addPoint(a3);
						}
					}
					start.multiplyTo(rotation);
				}

				e0.set(partDirLen, 0);
				start.multiplyInto(e0);
				e0.addPoint(aux);
				// This is the absolute angle after the parent's rotation. Children read it later
				// in this loop, and getLimb reads it between steps.
				frameB[part] = (short) FixedMath.arctanRatio(start.x, start.y);

				// Write out the parts
				p[ofsPart + 0] = aux.x;
				p[ofsPart + 1] = aux.y;
				p[ofsPart2 + 0] = e0.x;
				p[ofsPart2 + 1] = e0.y;

				// Mark animated parts
				animatedMask |= (1 << partIndex);
				// The bits mark particles the animation placed this step, so applyLinks leaves
				// them alone.
				animatedMask |= (1 << partIndex2);

				// Update center
				mx += e0.x;
				my += e0.y;
			}

			// Clean up
			Point.release();
			Point.release();
			Point.release();
			Point.release();
			Point.release();
			Point.release();
			Point.release();

			// Update center
			if (count > 0)
			{
				// The center is the mean of the bone end points. With no bones, the old center is
				// kept.
				center.set((int)(mx / count), (int)(my / count));
			}

			// Advance anim time
			animTime++;

			// Update positions of parts after the animation itself
			applyLinks(LINK_SHAPE);
			resetPivot();

			applyLinks(LINK_FADE);

			// Only the bounds are refreshed, because the center was set above.
			updateBounds();
		}
		else
		{
			// Save pivot
			origin.setFrom(pivot);

			previousCenter.setFrom(center);
			
			int[] p = particles;
			int[] v = velocities;
			int cursor = 0;
			int vCursor = 0;

			// Gravity pull, scaled twice by the force scale
			int pull = ((gravity * forceScale) >> 10) * forceScale >> 10;

			for(int ofs = 0; ofs < particleCount; ofs++)
			{
				// Weight zero or below pins the particle. Its position stays, and only its
				// previous position is synced.
				int pFlags = p[cursor + D_WEIGHT_OFFSET];
				if (pFlags > 0)
				{
					// Particle movement, pulling etc.
					int x = p[cursor + D_X_OFFSET];
					int y = p[cursor + D_Y_OFFSET];
					int px = p[cursor + D_PX_OFFSET];
					int py = p[cursor + D_PY_OFFSET];

					// Velocities are read and zeroed so that each impulse acts on one step only.
					int vx = v[vCursor + D_X_OFFSET];
					v[vCursor + D_X_OFFSET] = 0;
					int vy = v[vCursor + D_Y_OFFSET];
					v[vCursor + D_Y_OFFSET] = 0;

					int fx = (x - px) + vx;

					// This is a Verlet step: next = x + (x - prev) + velocity. For example, x=100,
					// px=90 and vx=5 give 115. Pull grows with the square of forceScale: gravity
					// 10 gives 10 at 1024 and 40 at 2048.
					int fy = (y - py) + vy + pull;
					p[cursor + D_PX_OFFSET] = x;
					p[cursor + D_PY_OFFSET] = y;

					p[cursor + D_X_OFFSET] += fx;
					p[cursor + D_Y_OFFSET] += fy;
				}
				else
				{
					// Update old values only
					p[cursor + D_PX_OFFSET] = p[cursor + D_X_OFFSET];
					p[cursor + D_PY_OFFSET] = p[cursor + D_Y_OFFSET];
				}
				cursor += 5;
				vCursor += 2;
			}

			if(listener != null)
				listener.onViewAdded(this);

			// Iterative solve
			int n = get(DATA_ITERATIONS);
			// A non-positive iteration count runs no solver pass. Within a pass the order is
			// chains, hinges, the listener's layout call, then springs.
			while (--n >= 0)
			{
				// Apply constraints
				if(chainCount > 0)
					applyChains();

				if(hingeCount > 0)
					applyHinges();

				if(listener != null)
					listener.onViewLayout(this, p, contactFlags);

				if(springCount > 0)
					applySprings();
			}

			// Position updates
			applyLinks(LINK_SHAPE);
			// The pivot is recomputed between the two link passes because fade links are placed
			// through the pivot, which depends on shape-linked particles.
			resetPivot();
			applyLinks(LINK_FADE);

			refreshState(false);

			// Update particle system state
			if (delayCounter > 0)
			{
				// A positive value counts down once per step and zero is idle. A negative value
				// marks the system finished and calls onViewRemoved on every step while it stays
				// negative.
				delayCounter--;
			}
			else
			{
				if (delayCounter < 0)
				{
					finished = true;
					if(listener != null)
						listener.onViewRemoved(this);
				}
			}

			// Update hitting state
			if (enabled)
			{
				if (running && reachRadius > 0)
				{
					// distanceSquared is compared directly with reachRadius, so reachRadius is in
					// squared units. The delta >= 0 test rejects a negative result.
					int delta = Point.distanceSquared(center, previousCenter);
					if (center.equalTo(previousCenter) || (delta >= 0 && delta < reachRadius))
					{
						// The system stops after more than patience near-still steps. A moving
						// step lowers the count by one instead of clearing it.
						if (++hitCounter > patience)
						{
							setRunning(false);
							if(listener != null)
								listener.onViewRemoved(this);
						}
					}
					else if (hitCounter > 0)
					{
						hitCounter--;
					}
				}
			}
		}

		// Both are reset at the end of every running update. A cachedAnim of 0 or more keeps
		// applyChains from working until then.
		busy = false;
		cachedAnim = -1;
	}

	/**
	 * Get particle count of a system
	 */
	public final int getParticleCount()
	{
		return particleCount;
	}

	/**
	 * Set blend factor used for interpolation of blitted graphics
	 */
	public static void setBlendFactor(int value)
	{
		blendFactor = value;
	}

	public static int getBlendFactor()
	{
		return blendFactor;
	}

	/**
	 * Rotate a particle system into given direction
	 */
	public final void rotate(Point dir)
	{
		Point rotPt = pivot;
		int partCount = particleCount;
		int ox = center.x;
		int oy = center.y;
		int[] p = particles;
		int cursor = 0;
		for (int i = 0; i < partCount; i++)
		{
			rotPt.rotateToArray(p[cursor + D_X_OFFSET] - ox, p[cursor + D_Y_OFFSET] - oy, particles, cursor + D_X_OFFSET);
			dir.rotateArray(particles, cursor + D_X_OFFSET);

			p[cursor + D_X_OFFSET] += ox;
			p[cursor + D_Y_OFFSET] += oy;
			// Previous positions are set equal so the rotation carries no velocity into the next
			// step.
			p[cursor + D_PX_OFFSET] = p[cursor + D_X_OFFSET];
			p[cursor + D_PY_OFFSET] = p[cursor + D_Y_OFFSET];
			cursor += 5;
		}

		// Update center
		updateCenter();
	}

	/**
	 * Clear all velocities and position history
	 */
	public final void resetPositions()
	{
		int partCount = particleCount;
		int[] p = particles;
		int[] v = velocities;
		int offset = 0;
		int vOfs = 0;
		for(int i = 0; i < partCount; i++)
		{
			// Clear last position
			p[offset + D_PX_OFFSET] = p[offset + D_X_OFFSET];
			p[offset + D_PY_OFFSET] = p[offset + D_Y_OFFSET];

			// Clear velocity
			v[vOfs + D_X_OFFSET] = 0;
			v[vOfs + D_Y_OFFSET] = 0;

			offset += 5;
			vOfs += 2;
		}
	}

	private void refreshState(boolean origin)
	{
		if (origin)
		{
			applyLinks(LINK_SHAPE);
			applyLinks(LINK_FADE);
		}

		updateCenter();
	}

	/**
	 * Recalculate center
	 */
	private void updateCenter()
	{
		// Update center
		long cx = 0, cy = 0;
		int[] p = particles;
		int total = particleCount;
		int cursor = 0;
		int i = total;
		while (--i >= 0)
		{
			cx += p[cursor + D_X_OFFSET];
			cy += p[cursor + D_Y_OFFSET];
			cursor += 5;
		}

		// There must be at least one particle. A count of zero divides by zero.
		cx /= total;
		cy /= total;

		center.x = (int) cx;
		center.y = (int) cy;

		updateBounds();
	}

	/**
	 * Recompute bounding box
	 */
	private void updateBounds()
	{
		int[] p = particles;
		// Every call moves the current bounds into the previous ones, so calling it twice in one
		// step leaves nothing to interpolate.
		previousBoundsMin.setFrom(boundsMin);
		previousBoundsMax.setFrom(boundsMax);
		// These are sentinels. With no particles, the bounds stay at MAX/MIN.
		boundsMin.set(Integer.MAX_VALUE, Integer.MAX_VALUE);
		boundsMax.set(Integer.MIN_VALUE, Integer.MIN_VALUE);

		int total = particleCount;
		int minX = boundsMin.x;
		int minY = boundsMin.y;
		int maxX = boundsMax.x;
		int maxY = boundsMax.y;

		int cursor = 0;
		int i = total;
		while (--i >= 0)
		{
			int x = p[cursor + D_X_OFFSET];
			int y = p[cursor + D_Y_OFFSET];
			if (x < minX)
			{
				minX = x;
			}
			if (y < minY)
			{
				minY = y;
			}
			if (x > maxX)
			{
				maxX = x;
			}
			if (y > maxY)
			{
				maxY = y;
			}
			cursor += 5;
		}

		boundsMin.set(minX, minY);
		boundsMax.set(maxX, maxY);
	}

	/**
	 * Enable/disable check for movement against hit radius
	 */
	public final void setRunning(boolean status)
	{
		// A finished system can never run again. hitCounter is cleared only when running is
		// switched on.
		running = status && (!finished);
		if (status)
		{
			hitCounter = 0;
		}
	}

	public final void setEnabled(boolean status)
	{
		enabled = status;
	}

	/**
	 * Pollers for internal state
	 */
	public final boolean getRunning()
	{
		return running;
	}

	// Are we using animation lines now?
	private boolean hasActiveAnim()
	{
		return activeAnim >= 0;
	}

	public final int getActiveAnim()
	{
		return activeAnim;
	}

	/**
	 * Get position of the focus particle
	 */
	public final void getFocus(Point tmp)
	{
		getParticlePos(focusIndex, tmp);
	}

	/**
	 * Get interpolated position of the focus particle
	 */
	public final void getInterpolatedFocus(Point tmp)
	{
		getInterpolatedPos(focusIndex, tmp);
	}

	/**
	 * Copy particle position into out
	 */
	public final void getParticlePos(int partIndex, Point out)
	{
		out.set(particles, (partIndex * 5));
	}

	/**
	 * Interpolate particle position between previous and current step
	 */
	public final void getInterpolatedPos(int partIndex, Point out)
	{
		int factor = blendFactor;
		int partOfs = partIndex * 5;
		int[] p = particles;
		int opx = p[partOfs + 2];
		int opy = p[partOfs + 3];
		int px = p[partOfs + 0];
		int py = p[partOfs + 1];
		// For example, previous 100, current 300 and factor 256 give 150.
		out.x = opx + (((px - opx) * factor) >> 10);
		out.y = opy + (((py - opy) * factor) >> 10);
	}

	/**
	 * Get values of a previous particle position
	 */
	public final void getPrevParticlePos(int index, Point out)
	{
		out.set(particles, (index * 5) + 2);
	}

	/**
	 * Point-based center and previousCenter poller
	 */
	public final Point getCenter()
	{
		return center;
	}

	public final Point getPreviousCenter()
	{
		return previousCenter;
	}

	public final void getInterpolatedCenter(Point out)
	{
		out.lerp(previousCenter, center, blendFactor);
		// The center is kept in 1024 units, and this converts it back.
		out.toPixels(10);
	}

	public final Point getPivot()
	{
		return pivot;
	}

	/**
	 * Pivot saved before the last free step
	 */
	public final Point getOrigin()
	{
		return origin;
	}

	public final int getDataIndex()
	{
		return dataIndex;
	}

	public static void setListener(ViewListener l)
	{
		listener = l;
	}

	/**
	 * Moves whole particle system by X,Y vector
	 */
	public final void move(int dx, int dy)
	{
		int total = particleCount;
		int ofs = 0;
		int[] p = particles;
		while (--total >= 0)
		{
			p[ofs + D_X_OFFSET] += dx;
			p[ofs + D_Y_OFFSET] += dy;
			p[ofs + D_PX_OFFSET] += dx;
			p[ofs + D_PY_OFFSET] += dy;
			ofs += D_STEP;
		}

		// Update position states
		previousCenter.add(dx, dy);
		// Current and previous positions shift together, so the move adds no velocity.
		center.add(dx, dy);
	}

	/**
	 * Move the system so that the focus particle lands at (x, 0); y is not used
	 */
	public final void alignFocusX(int x, int y)
	{
		int ofs = focusIndex * 5;
		int[] p = particles;
		move(x - p[ofs], 0 - p[ofs + 1]);
	}

	/**
	 * Translates a particle system by a certain point
	 * @param translationPoint offset to add
	 */
	public final void translate(Point translationPoint)
	{
		int dx = translationPoint.x;
		int dy = translationPoint.y;
		int total = particleCount;
		int ofs = 0;
		int[] p = particles;
		while (--total >= 0)
		{
			p[ofs + D_X_OFFSET] += dx;
			// Only current positions shift, so the next free step treats the shift as velocity.
			// previousCenter is not moved.
			p[ofs + D_Y_OFFSET] += dy;
			ofs += D_STEP;
		}

		// Translate center
		center.addPoint(translationPoint);
	}

	/**
	 * Add vectorized impulse to one of particles
	 */
	public final void applyImpulse(int index, Point impulse)
	{
		// index is a particle index. It is doubled for the two-int velocity rows. The impulse is
		// used on the next free step.
		int dx = (impulse.x * forceScale) >> 10;
		int dy = (impulse.y * forceScale) >> 10;
		index <<= 1;
		velocities[index++] += dx;
		velocities[index] += dy;
	}

	/**
	 * Damp the movement of one particle, weighted per axis
	 */
	public final void applyDrag(int index, Point weight)
	{
		int[] p = particles;
		int partOfs = index * 5;
		int x = p[partOfs + D_X_OFFSET];
		int y = p[partOfs + D_Y_OFFSET];
		int ox = p[partOfs + D_PX_OFFSET];
		int oy = p[partOfs + D_PY_OFFSET];
		int damp = damping;
		// With weight 1024 and damping 512, the particle moves halfway back toward its previous
		// position. Only the current position changes.
		int dx = (x - ox) * weight.x >> 10;
		int dy = (y - oy) * weight.y >> 10;

		x -= (dx * damp) >> 10;
		y -= (dy * damp) >> 10;

		// Store to point array
		p[partOfs + D_X_OFFSET] = x;
		p[partOfs + D_Y_OFFSET] = y;
	}

	/**
	 * Set the movement animation time
	 */
	public final void setAnimTime(int time)
	{
		if (!hasActiveAnim())
		{
			Log.info("Animation time set without active animation!");
		}

		// time is progress from 0 to 1024 and is mapped to ticks of the full duration. It is
		// computed even when only the log line fires.
		animTime = FixedMath.clamp(time, 0, 1024) * getAnimDuration() >> 10;
	}

	/**
	 * Sets the start and end target for animations
	 */
	public final void setTargets(Point start, Point end)
	{
		targetStart.setFrom(start);
		targetEnd.setFrom(end);
	}

	/**
	 * Start movement animation
	 */
	public final void startAnim(int type)
	{
		// Buffers are allocated once, sized from the bone rows. setTargets needs this to have run
		// once first.
		if (targetStart == null)
		{
			targetStart = new Point();
			targetEnd = new Point();

			// Allocate per-bone angle buffers
			int animData = get(DATA_BONES);
			int animFrames = ResourceManager.getHeight(animData);
			frameB = new short[animFrames];
			frameA = new short[animFrames];
		}

		activeAnim = type;
		animTime = 0;
	}

	public final void stopAnim()
	{
		activeAnim = -1;
		animTime = 0;
	}

	/**
	 * Get final animation index when it finished, -1 otherwise.
	 */
	public final int pollFinishedAnim()
	{
		if(hasActiveAnim())
		{
			int dur = getAnimDuration();
			if (animTime >= dur)
			{
				int aType = activeAnim;
				stopAnim();
				return aType;
			}
		}

		return -1;
	}

	// Calculates entire animation length
	private int getAnimDuration()
	{
		int dur = ResourceManager.getValueAt(animTable, activeAnim, DATA_ANIMDATA_LENGTH);
		int looped = ResourceManager.getValueAt(animTable, activeAnim, DATA_ANIMDATA_LOOPED);
		int steps = ResourceManager.getValueAt(animTable, activeAnim, DATA_ANIMDATA_STEPS);

		int total = dur;
		// A looped value of 1 doubles the length for the return pass. For example, dur 30 with 2
		// steps gives 120.
		if (looped == 1)
		{
			total = dur << 1;
		}
		return (total * steps);
	}

	/**
	 * Get animation progress in 1024 fixed scale
	 */
	public final int getAnimProgress()
	{
		int dur = getAnimDuration();
		// The duration must not be zero.
		return (animTime << 10) / dur;
	}

	/**
	 * Force constraint solving
	 */
	public final void applyConstraints()
	{
		if (springCount > 0)
		{
			applySprings();
		}

		if (chainCount > 0)
		{
			applyChains();
		}

		if (hingeCount > 0)
		{
			applyHinges();
		}
	}

	/**
	 * Apply springs on particles
	 */
	private void applySprings()
	{
		int inv;
		long mass;
		long len, f, fx, fy;
		int ax, ay;
		long bx, by;
		int offA, offB;
		int[] p = particles;
		int[] s = springs;
		int sOfs = 0;
		int origStepLen = 4;
		int stepLen = origStepLen;
		for (int ofs = 0; ofs < springCount; ofs++)
		{
			int indexA = s[sOfs + 0];
			int indexB = s[sOfs + 1];
			int fatness = s[sOfs + 3];
			int segLen = s[sOfs + 2];

			offA = indexA * 5;
			offB = indexB * 5;

			ax = p[offA + 0];
			ay = p[offA + 1];
			int aMass = p[offA + D_WEIGHT_OFFSET];
			bx = p[offB + 0];
			by = p[offB + 1];
			int bMass = p[offB + D_WEIGHT_OFFSET];
            
			bx -= ax;
			by -= ay;
			// len is the squared distance divided by 1024, so segLen is compared with a squared
			// length, not a plain distance.
			len = ((bx * bx + by * by) >> 10);
			if (segLen == 0)
			{
				inv = -512;
			}
			else
			{
				// When len equals segLen, inv is 1024*segLen/(2*segLen) - 512 = 0 and nothing
				// moves. When len is longer, inv is negative and the ends pull together. With
				// segLen 0, inv is -512, and equal weights move both ends to their midpoint.
				inv = (int) (((long) segLen << 10) / (len + segLen)) - 512;
			}

			if (fatness != 1024)
			{
				inv = (inv * fatness) >> 10;
			}

			// With unequal weights, each end moves by its own weight times the shared step. inv /
			// mass truncates toward zero. The two weights must not sum to zero.
			if (aMass != bMass)
			{
				mass = aMass + bMass;
				f = inv / mass;
				fx = (bx * f) >> 10;
				fy = (by * f) >> 10;
				p[offA + 0] -= (fx * aMass);
				p[offA + 1] -= (fy * aMass);
				p[offB + 0] += (fx * bMass);
				p[offB + 1] += (fy * bMass);
			}
			else
			{
				// Equal weights: split the correction evenly
				fx = (bx * inv) >> 10;
				fy = (by * inv) >> 10;
				p[offA + 0] -= fx;
				p[offA + 1] -= fy;
				p[offB + 0] += fx;
				p[offB + 1] += fy;
			}

			// Spring rows are four ints: {indexA, indexB, segLen, fatness}.
			sOfs += stepLen;
		}
	}

	/**
	 * Connect chains
	 */
	private void applyChains()
	{
		if (cachedAnim >= 0)
		{
			return;
		}

		int[] chainData = chainNodes;
		int[] cl = chainLengths;
		int[] cn;
		int[] p = particles;
		Point w = scratchPoint;
		int base = 0;
		int chainCount1 = chainCount;
		int[] sStrides = chainStrides;

		for (int i = 0; i < chainCount1; i++)
		{
			// Rotate segment normals by the anchor bone direction
			int sRoot = chainData[base + 0];

			computeAnchor(particles, 0, sRoot, w);
			int rx = w.x;
			int ry = w.y;
			int a = chainData[base + 1];
			int b = chainData[base + 2];
			int aOfs = a * 5;
			int bOfs = b * 5;

			int aWeight = p[aOfs + 4];
			int bWeight = p[bOfs + 4];

			cn = chainSegments[i];
			int chainLength = cl[i];

			int cnOfs = 0;
			for (int ofs = 0;ofs < chainLength; ofs++)
			{
				int ax = p[aOfs + 0];
				int ay = p[aOfs + 1];
				int bx = p[bOfs + 0];
				int by = p[bOfs + 1];

				long dx = bx - ax;
				long dy = by - ay;

				int cx = cn[cnOfs + 0];
				int cy = cn[cnOfs + 1];
				// The stored segment normal is rotated by the anchor bone's unit direction, in
				// 1024 scale.
				int nx = (cx * rx - cy * ry) >> 10;
				int ny = (cx * ry + cy * rx) >> 10;
				long dot = (nx * dx + ny * dy) >> 10;

				// Correction happens only when B lies behind the rotated segment normal seen from
				// A. The push is split by the two weights, whose sum must not be zero.
				if (dot < 0)
				{
					int scale = (int) (dot / (aWeight + bWeight));

					nx = (nx * scale) >> 10;
					ny = (ny * scale) >> 10;

					p[bOfs + 0] -= nx * bWeight;
					p[bOfs + 1] -= ny * bWeight;
					p[aOfs + 0] += nx * aWeight;
					p[aOfs + 1] += ny * aWeight;
				}

				// Next segment
				cnOfs += sStrides[i];
			}

			// chainNodes rows are four ints: anchor bone, part A, part B, segment resource.
			base += 4;
		}
	}

	/**
	 * Apply hinges
	 * HINGE_A, HINGE_B, DIR_X, DIR_Y, LOWER_LIMIT, UPPER_LIMIT
	 */
	private void applyHinges()
	{
		// Position will be changed by product of half distance between A and B and normal value to A->B vector
		int[] data = hinges;
		int base = 0;

		Point pv = pivot;
		int[] p = particles;
		int a, b;
		int ofsA, ofsB;
		int hX, hY, hL, hA;
		int x1, y1, x2, y2;
		long nx, ny;
		long len, nxl, nyl;
		for(int h = 0; h < hingeCount; h++)
		{
			// Update the pivot first
			resetPivot();

			a = data[base + 0];
			b = data[base + 1];
			ofsA = a * 5;
			ofsB = b * 5;

			hX = data[base + 2];
			hY = data[base + 3];
			hL = data[base + 4];
			hA = data[base + 5];

			x1 = p[ofsA + 0];
			y1 = p[ofsA + 1];
			x2 = p[ofsB + 0];
			y2 = p[ofsB + 1];
			nx = (hX * pv.x - hY * pv.y) >> 10;
			ny = (hX * pv.y + hY * pv.x) >> 10;
			// This is half the separation along the rotated hinge direction. Each end moves by it
			// toward the other, so the ends end up with equal components along that direction. For
			// example, 200 apart gives a move of 100 each.
			len = ((((x2 - x1) * nx) + ((y2 - y1) * ny)) >> 10) / 2;
			nxl = (nx * len) >> 10;
			nyl = (ny * len) >> 10;

			x1 += nxl;
			y1 += nyl;
			x2 -= nxl;
			y2 -= nyl;

			// Lower limit
			if (hL >= 0)
			{
				// A negative hL turns the lower limit off. If the ends are closer than hL across
				// the hinge, they are pushed apart by half the shortfall each.
				resetPivot();
				// X
				nx = (hX * pv.x - hY * pv.y) >> 10;
				// Y
				ny = (hX * pv.y + hY * pv.x) >> 10;

				// Distance along the normal (-ny, nx)
				long dd = ((x2 - x1) * -ny + (y2 - y1) * nx) >> 10;
				if (dd < hL)
				{
					// Push back into range
					dd -= hL;
					dd /= 2;
					nxl = (-ny * dd) >> 10;
					nyl = (nx * dd) >> 10;

					x1 += nxl;
					y1 += nyl;
					x2 -= nxl;
					y2 -= nyl;
				}
			}

			// Upper limit
			if (hA >= 0)
			{
				// A negative hA turns the upper limit off. Past hA, the ends are pulled in by half
				// the excess each.
				resetPivot();
				// X
				nx = (hX * pv.x - hY * pv.y) >> 10;
				// Y
				ny = (hX * pv.y + hY * pv.x) >> 10;

				long dd = ((x2 - x1) * -ny + (y2 - y1) * nx) >> 10;
				if (dd > hA)
				{
					// Same
					dd = (hA - dd) / 2;
					nxl = (-ny * dd) >> 10;
					nyl = (nx * dd) >> 10;

					x1 -= nxl;
					y1 -= nyl;
					x2 += nxl;
					y2 += nyl;
				}
			}

			p[ofsA + 0] = x1;
			p[ofsA + 1] = y1;
			p[ofsB + 0] = x2;
			p[ofsB + 1] = y2;

			// Hinge rows are six ints.
			base += 6;
		}
	}

	/**
	 * Process link solver
	 */
	private void applyLinks(int type)
	{
		if(linkCount <= 0)
			return;

		Point p1 = Point.obtain();
		getFocus(p1);

		int[] p = particles;
		int fFactor, sFactor;
		int a, b, c;
		Point pv = pivot;
		int lType;
		int[] lData = links;
		int ofsA, ofsB, ofsC, lOfs;
		long tx, ty, tz, tw;
		long mx, my, mz, mw;
		int mFactor;

		lOfs = 0;

		int totalCount = linkCount;
		int animatedMask = this.animatedMask;
		for (int vOfs = 0;vOfs < totalCount; vOfs++, lOfs += 5)
		{
			// Get target particle
			a = lData[lOfs + 0];
			// Skip particles driven by the animation
			if ((animatedMask & (1 << a)) != 0)
			{
				continue;
			}

			lType = lData[lOfs + 1];

			// Only links of the requested type
			if (lType != type)
			{
				continue;
			}

			switch (lType)
			{
				case LINK_SHAPE:
				{
					b = lData[lOfs + 2];
					c = lData[lOfs + 3];
					mFactor = lData[lOfs + 4];

					ofsA = a * 5;
					ofsB = b * 5;
					ofsC = c * 5;

					// Shape links set x, y, prevX and prevY but never weight. A factor of 512
					// gives the midpoint of B and C, 0 copies B, and 1024 copies C.
					if (mFactor == 512)
					{
						// Center point
						p[ofsA++] = (p[ofsB++] + p[ofsC++]) / 2;
						p[ofsA++] = (p[ofsB++] + p[ofsC++]) / 2;
						p[ofsA++] = (p[ofsB++] + p[ofsC++]) / 2;
						p[ofsA] = (p[ofsB] + p[ofsC]) / 2;
					}
					else
					{
						if (mFactor == 0)
						{
							p[ofsA++] = p[ofsB++];
							p[ofsA++] = p[ofsB++];
							p[ofsA++] = p[ofsB++];
							p[ofsA] = p[ofsB];
						}
						else
						{
							if (mFactor == 1024)
							{
								p[ofsA++] = p[ofsC++];
								p[ofsA++] = p[ofsC++];
								p[ofsA++] = p[ofsC++];
								p[ofsA] = p[ofsC];
							}
							else
							{
								// This is a general blend. For example, mFactor 256 gives 3/4 of B
								// plus 1/4 of C.
								fFactor = 1024 - mFactor;
								sFactor = mFactor;
								tx = p[ofsB];
								ty = p[ofsB + 1];
								tz = p[ofsB + 2];
								tw = p[ofsB + 3];
								mx = p[ofsC];
								my = p[ofsC + 1];
								mz = p[ofsC + 2];
								mw = p[ofsC + 3];
								mx = (((tx * fFactor) + (mx * sFactor)) >> 10);
								my = (((ty * fFactor) + (my * sFactor)) >> 10);
								mz = (((tz * fFactor) + (mz * sFactor)) >> 10);
								mw = (((tw * fFactor) + (mw * sFactor)) >> 10);

								p[ofsA++] = (int) mx;
								p[ofsA++] = (int) my;
								p[ofsA++] = (int) mz;
								p[ofsA] = (int) mw;
							}
						}
					}
				}
				break;
				case LINK_FADE:
				{
					// Fade links write a fixed local offset, which the pivot then transforms using
					// the focus position. Previous positions are left as they are.
					mx = lData[lOfs + 2];
					my = lData[lOfs + 3];

					ofsA = a * 5;
					p[ofsA + 0] = (int) mx;
					p[ofsA + 1] = (int) my;

					pv.transformArray(particles, ofsA, p1.x, p1.y);
				}
				break;
				default: throw new IllegalArgumentException("Unknown virtualpart type: " + lType);
			}
		}

		// This pairs with the obtain at the start of the method.
		Point.release();
	}

	/**
	 * Get world axis vector (up, down, right, left)
	 */
	private static Point getAxis(int axisId)
	{
		// This is a private static instance that should not be edited!
		switch(axisId)
		{
			case ANIMAXIS_UP:
			{
				return unitY;
			}
			case ANIMAXIS_DOWN:
			{
				return unitNegY;
			}
			case ANIMAXIS_LEFT:
			{
				return unitNegX;
			}
			case ANIMAXIS_RIGHT:
			{
				return unitX;
			}
			default:
			{
				throw new IllegalArgumentException("Unknown world axis: " + axisId);
			}
		}
	}

	/**
	 * Get (interpolated) limb direction from anim setup
	 */
	public final void getLimb(int i, Point target)
	{
		if (hasActiveAnim())
		{
			int angle;
			// A blendFactor of 1024 shows the current step's angle exactly.
			if (blendFactor == 1024)
			{
				angle = (frameB[i]);
			}
			else
			{
				angle = FixedMath.lerpAngle((frameA[i]), (frameB[i]), blendFactor);
			}

			target.setAngle(angle);
		}
		else
		{
			// return particle difference
			int ofs = i * PARAM_BASE_COUNT; // vector offset
			int p = bones[ofs + 0]; // first part - may be axis
			int pj = bones[ofs + 1]; // second part - may be axis
			
			// With ANIMAXIS_NONE the target keeps its incoming value before it is normalized.
			if (pj != ANIMAXIS_NONE)
			{
				if (pj >= 0)
				{
					getInterpolatedPos(p, tmpA);
					getInterpolatedPos(pj, tmpB);

					// now subtract two vectors from each other
					target.setDifference(tmpB, tmpA);
				}
				else
				{
					// axis: we have up, down, left, right here
					target.setFrom(getAxis(pj));
				}
			}

			// Exceptions from unit are logged and not rethrown.
			try
			{
				target.unit();
			}
			catch (Exception e)
			{
				Log.logException(e);
			}
		}
	}

	/**
	 * Same as getLimb without animation, but uses raw particle positions
	 */
	private void computeAnchor(int[] p, int arrOfs, int i, Point target)
	{
		// return particle difference
		int ofs = i * PARAM_BASE_COUNT; // vector offset
		int p1 = bones[ofs + 0]; // first part - may be axis
		int p2 = bones[ofs + 1]; // second part - may be axis

		if (p2 != ANIMAXIS_NONE)
		{
			if (p2 >= 0)
			{
				ofs = p2 * 5;
				arrOfs = p1 * 5;

				target.set(p[ofs + 0] - p[arrOfs + 0], p[ofs + 1] - p[arrOfs + 1]);
			}
			else
			{
				// axis
				target.setFrom(getAxis(p2));
			}
		}

		try
		{
			target.unit();
		}
		catch (Exception e)
		{
			Log.logException(e);
		}
	}

	/**
	 * Recalculate new pivot
	 */
	private void resetPivot()
	{
		// The pivot is the unit direction of bone 0, taken from raw particle positions.
		computeAnchor(particles, 0, 0, pivot);
	}

	/**
	 * Read the travel vector from previous center point to the current one
	 */
	public final int getTravelLength()
	{
		Point p = Point.obtain();
		p.setDifference(center, previousCenter);

		int length = p.length();
		Point.release();
		return length;
	}

	public final void getTravel(Point dest)
	{
		dest.setDifference(center, previousCenter);
	}

	/**
	 * Get movement of particle 5 since the previous step; index is not used
	 */
	public final void getSegmentVector(int index, Point pt)
	{
		int[] p = particles;
		pt.x = p[25] - p[27];
		pt.y = p[26] - p[28];
	}

	/**
	 * Read a value of this system's definition
	 */
	protected final int get(int valueId)
	{
		return ResourceManager.getValueAt(dataId, dataIndex, valueId);
	}

	/**
	 * Change visibility state
	 */
	public final void setVisible(boolean status)
	{
		visible = status;
	}

	/**
	 * Allocate a new scratch buffer and return it
	 */
	public final int[] alloc(int index)
	{
		// index is not read. Each call replaces the previous buffer with seven new ints.
		scratchBuffer = new int[PS_POINT_COUNT];
		return scratchBuffer;
	}

	/**
	 * Get the buffer allocated by alloc
	 */
	public final int[] getScratchBuffer()
	{
		return scratchBuffer;
	}

	/**
	 * Columns of the definition table
	 */
	private static final int DATA_PARTICLES = 0;
	private static final int DATA_FOCUS_NODE = 1;
	private static final int DATA_SPRINGS = 2;
	private static final int DATA_BONES = 3;
	private static final int DATA_GRAVITY = 5;
	private static final int DATA_DAMPING = 6;
	private static final int DATA_ITERATIONS = 7;
	private static final int DATA_REACH_RADIUS = 8;
	private static final int DATA_REACH_PATIENCE = 9;
	private static final int DATA_TYPEDEF = 10;
	private static final int DATA_LINKS = 12;
	private static final int DATA_HINGES = 13;
	private static final int DATA_CHAINS = 14;
	private static final int DATA_MOVE_TABLE = 15;

	/**
	 * Link types
	 */
	private static final int LINK_SHAPE = 0;
	private static final int LINK_FADE = 1;

	/**
	 * Columns of the animation table
	 */
	private static final int DATA_ANIMDATA_LENGTH = 3;
	private static final int DATA_ANIMDATA_LOOPED = 1;
	private static final int DATA_ANIMDATA_STEPS = 2;

	/**
	 * Specifies method of looping of anims
	 */
	private static final int LOOP_RESTART = 0;
	private static final int LOOP_PINGPONG = 1; // toggles from forward to backward


	/**
	 * Layout of one particle in the particle array
	 */
	public static final int D_STEP = 5;

	public static final int D_X_OFFSET = 0;
	public static final int D_Y_OFFSET = 1;
	public static final int D_PX_OFFSET = 2;
	public static final int D_PY_OFFSET = 3;
	public static final int D_WEIGHT_OFFSET = 4;

	private static final int PS_POINT_COUNT = 7;
	
	// Axis ids used in place of a second bone part
	private static final int ANIMAXIS_UP = -3;
	private static final int ANIMAXIS_DOWN = -6;
	private static final int ANIMAXIS_LEFT = -5;
	private static final int ANIMAXIS_RIGHT = -2;
	private static final int ANIMAXIS_NONE = -1;

	/**
	 * Length of parameters for one bone entry
	 */
	private static final int PARAM_BASE_COUNT = 6;

}
