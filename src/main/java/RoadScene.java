import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class RoadScene {

	private int[] leftEdges = new int[501]; // index into horizontal cells
	private int[] rightEdges = new int[501]; // index into horizontal cells
	private int[] segmentMarks = new int[501];
	private int[] segmentTypes = new int[501];
	private int[] carKinds = new int[50];
	private int[] carPositions = new int[50]; // wraps back to 0 past 7500
	private int distance;
	private int tileWidth = 15;
	private int tileHeight = 15;
	private int roadBottomY = 89; // bottom of road
	private boolean accelerating = false;
	private boolean braking = false;
	private boolean pendingReset = false;
	public ES game;

	private int[][] circleOffsets = { 
			{100,0}, {98,17}, {93,34}, {86,50}, {76,64}, 
			{64,76}, {49,86}, {34,93}, {17,98}, {0,99}, 
			{-17,98}, {-34,93}, {-50,86}, {-64,76}, {-76,64}, 
			{-86,49}, {-93,34}, {-98,17}, {-99,0}, {-98,-17}, 
			{-93,-34}, {-86,-50}, {-76,-64}, {-64,-76}, {-49,-86}, 
			{-34,-93}, {-17,-98}, {0,-99}, {17,-98}, {34,-93}, 
			{50,-86}, {64,-76}, {76,-64}, {86,-49}, {93,-34}, {98,-17}
		};
	
	private int[] carSpeeds = {0,0,8,8,12,12,8,12}; // pixels per tick
	private int[] carLengths = {0,28,45,28,48,40,28}; // car lengths in pixels, by kind
	public int speed;
	public int lastSpeed;
	public int steerDelta;
	public int playerX;
	public int playerY;
	public int carCount;
	
	public RoadScene(ES game) {
		this.game = game;
	}
	
	public void generateRoad(int level) {
		int curSeg = 1;
		int runLength = 20;
		// Each row is a current segment type; the next type is one of its four entries, each
		// equally likely.
		int[][] transitions = {
			{0,0,0,0},
			{2,4,6,2},
			{3,3,3,3},
			{1,2,4,6},
			{5,8,5,8},
			{1,2,4,6},
			{7,9,7,9},
			{1,2,4,6},
			{7,9,7,9},
			{8,5,8,5}
		};
		int correction = runLength;
		
		// initialize the Random class
		Random rand = new Random();
		
		// reset the user's intrepid car :)
		speed = 0;
		lastSpeed = -1;
		steerDelta = 0;
		playerX = 45;
		playerY = 60;
		accelerating = false;
		braking = false;
		distance = 0;
		
		// place cars along the track
		carCount = ((level / 5) + 2)*10;
		if (carCount > 50) carCount = 50;
		for (int ndx=0; ndx<carCount; ndx++) {
			// Cars are spread evenly over the first 3500 pixels, e.g. 20 cars sit 175 apart.
			carPositions[ndx] = ndx * (3500 / carCount);
			// abs(x % 4) is 0..3, so kinds are 2..5, which index carSpeeds and carLengths.
			carKinds[ndx] = (Math.abs(rand.nextInt() % 4) + 2); // random car from a set of 4
		}
		
		// seed the road .. create the milestone road segments structures
		leftEdges[0] = 0;
		rightEdges[0] = 6;
		segmentTypes[0] = 0;
		for (int ndx=1; ndx<500; ndx++) {
			correction--;
			if (correction <= 0) {
				// Near the end, narrowing or shifting types turn into their widening counterparts,
				// so the road opens back out before segments 496+ are marked type 10.
				if (ndx > 460) {
					// force it into finish mode
					switch (curSeg) {
						case 2: curSeg = 3; break;
						case 4: curSeg = 5; break;
						case 6: curSeg = 7; break;
						case 8: curSeg = 7; break;
						case 9: curSeg = 5; break;
					}
					correction = runLength;
				} else {
					// randomly select from matrix of popular road segments
					curSeg = transitions[curSeg][Math.abs(rand.nextInt() % 4)];
					// Run length shrinks 2 segments per level, e.g. level 0 gives 48 and level 10
					// gives 28, with a floor of 4 from level 22.
					correction = (24 - level) * 2; // our guideline for this road
					if (correction < 4) correction = 4; // there's a smallest which still remains sensible
				}
			}
			
			int nextLeft = leftEdges[ndx-1];
			int nextRight = rightEdges[ndx-1];
			
			// Edges are cell indices 0..6. Types 2/3 narrow to 2..4 and widen back, 4/5 move the
			// right edge, 6/7 move the left edge, and 8/9 slide a 3-cell road right or left.
			switch (curSeg) {
				case 2:
					if (nextLeft < 2) nextLeft++;
					if (nextRight > 4) nextRight--;
					break;
				case 3:
					if (nextLeft > 0) nextLeft--;
					if (nextRight < 6) nextRight++;
					break;
				case 4:
					if (nextRight > 3) nextRight--;
					break;
				case 5:
					if (nextRight < 6) nextRight++;
					break;
				case 6:
					if (nextLeft < 3) nextLeft++;
					break;
				case 7:
					if (nextLeft > 0) nextLeft--;
					break;
				case 8:
					if (nextLeft < (nextRight - 3)) nextLeft++;
					if (nextRight == 6) nextLeft = 3;
					if (nextRight < 6) nextRight++;
					break;
				case 9:
					if (nextLeft == 0) nextRight = 3;
					if (nextRight > (nextLeft + 3)) nextRight--;
					if (nextLeft > 0) nextLeft--;
					break;
					
			}
			
			leftEdges[ndx] = nextLeft;
			rightEdges[ndx] = nextRight;
			if (ndx > 495) segmentTypes[ndx] = 10; else segmentTypes[ndx] = curSeg;
		}
	}
	
	public void drawCars(Graphics g, ImageCache imageCache) {
		int roadLeft; // pixels
		int roadY;
		int firstSegment;
		int lastSegment;
		int bottomOfFirstSegment;
		int topOfLastSegment;
		int carAt;
		
		int carLen = 43;
		
		g.setClip(0,0,120,90);
		// distance is in thirds of a pixel, e.g. 900 gives 300 px, which is segment 20.
		firstSegment = (distance/3) / tileHeight; // seperating out the incremental movement for best resolution...
		lastSegment = firstSegment + 10; // look ahead a reasonable distance ... 
		bottomOfFirstSegment = firstSegment * tileHeight;
		topOfLastSegment = lastSegment * tileHeight;
		for (int ndx=0; ndx<carCount; ndx++) {
			carAt = carPositions[ndx];
			// Only cars within the next 10 segments (150 px) are tested and drawn.
			if ((carAt >= bottomOfFirstSegment) && (carAt <= topOfLastSegment)) {
				int seg = carPositions[ndx] / tileHeight;
				// A car level with the scrolled distance sits at roadBottomY; each pixel further
				// ahead moves it one pixel up.
				roadY = roadBottomY - (carPositions[ndx] - (distance/3));
				switch (carKinds[ndx]) {
					case 2:
						// place it against the left edge
						roadLeft = leftEdges[seg] * tileWidth;
						break;
					case 3:
					case 6:
						// one lane in from the left edge on a wide road
						if ((rightEdges[seg] - leftEdges[seg]) > 3) {
							roadLeft = (leftEdges[seg] + 1) * tileWidth;
						} else {
							roadLeft = leftEdges[seg] * tileWidth;
						}
						break;
					case 4:
						// place it against the right edge
						roadLeft = (rightEdges[seg] * tileWidth) - tileWidth;	
						break;
					case 5:
					case 7:
						// one lane in from the right edge on a wide road
						if ((rightEdges[seg] - leftEdges[seg]) >= 3) {
							roadLeft = (rightEdges[seg] * tileWidth) - (tileWidth*2);
						} else {
							roadLeft = (rightEdges[seg] * tileWidth) - tileWidth;
						}
						break;
					default:
						roadLeft = 0;
						break;
				} // switch car kind ...
				
				carLen = carLengths[carKinds[ndx]];
				
				// The car is one tile wide at roadLeft+tileWidth, where it is drawn. The player is
				// tileWidth wide and 29 tall.
				if ( ( ((playerX >= (roadLeft + tileWidth)) && (playerX < (roadLeft + tileWidth + tileWidth))) ||
						((playerX+tileWidth) > (roadLeft + tileWidth)) && ((playerX+tileWidth) <= (roadLeft + tileWidth + tileWidth)) ) &&
  					( ((playerY > roadY) && (playerY < (roadY+carLen))) || 
  					  (((playerY+29) > roadY) && ((playerY+29) < (roadY+carLen))) ) ) {
					// If the car's top is below the player's, it is pushed back one tick of its
					// own speed. A car more than 20 px below adds 10 to speed; otherwise speed
					// drops by 50.
					if (roadY > playerY) {
						// hitting rear ... is it sudden, or is it like we just caught up to another car?
						carPositions[ndx] -= carSpeeds[carKinds[ndx]]; // back up 
						roadY = roadBottomY - (carPositions[ndx] - (distance/3)); // redraw at new position
						if (roadY > (playerY+20)) {
							speed += 10;
						} else {
							// hard whack
							speed -= 50;
							if (speed < 0) speed = 0;
						}
					} else {
						// getting hit .. put car out in front and slow down
						carPositions[ndx] += (roadY + carLen) - playerY; // put us comfortably out in front ...
						roadY = roadBottomY - (carPositions[ndx] - (distance/3));
						// we'll punt our speed down a lot relative to that specific car's speed
						speed = (carSpeeds[carKinds[ndx]] * 30) - 50;
						if (speed < 0) speed = 0;
					}
				}
				imageCache.drawCachedImage("car" + carKinds[ndx], g, roadLeft + tileWidth, roadY);
			}
		}
    	g.setClip(0,0,120,150);
	}
	
	public void drawRoad(Graphics gw, ImageCache imageCache) {
		// Draws 7 road segments upward from roadBottomY, tileHeight pixels each,
		// starting at the segment given by the current distance.
		
		int roadY = roadBottomY;
		int firstSegment = distance / 3 / tileHeight; // ending segment is firstSegment + 7
		// Pixel offset within the current tile shifts all rows down for smooth scrolling, e.g. 50
		// px gives segment 3, offset 5.
		int distAdjust = (distance / 3) % tileHeight;
		// Stage parity picks both the sky colour and the doubled-name road image set.
		if (game.stage%2 == 1) gw.setColor(0xf3a057); else gw.setColor(0x1aca02); // sky
		
		gw.setClip(0,0,120,90);
		roadY += distAdjust;
		gw.fillRect(0,0,120,90); // backdrop
		
		// screen coordinates of the road edges
		int[] x = new int[16];
		int[] y = new int[16];
		int ndx = 0;
		int xLeft;
		int xNextLeft;
		
		int xRight;
		int xNextRight;
		
		int fillLeft;
		int fillRight;
		
		gw.setColor(0xffffff);
		
		for (int i=firstSegment; i < (firstSegment+7); i++) {
			xLeft = (leftEdges[i] * tileWidth) + tileWidth;
			xRight = (rightEdges[i] * tileWidth) + tileWidth;
			xNextLeft = (leftEdges[i+1] * tileWidth) + tileWidth;
			xNextRight = (rightEdges[i+1] * tileWidth) + tileWidth;

			gw.setColor(0x324464);
			
			// The fill spans only the narrower of this row and the next; corner images cover the
			// step between them.
			if (xLeft < xNextLeft) {
				// curving to the right
				fillLeft = xNextLeft;
				if (game.stage%2 == 1) imageCache.drawCachedImage("road00", gw, xLeft, roadY-(tileHeight-1));
				else imageCache.drawCachedImage("road0", gw, xLeft, roadY-(tileHeight-1));
			} else if (xLeft > xNextLeft) {
				// curving to the left
				fillLeft = xLeft;
				if (game.stage%2 == 1) imageCache.drawCachedImage("road11", gw, xNextLeft, roadY-(tileHeight-1));
				else imageCache.drawCachedImage("road1", gw, xNextLeft, roadY-(tileHeight-1));
			} else {
				fillLeft = xLeft;
			}
			if (xRight < xNextRight) {
				// we're curving to the right
				fillRight = xRight;
				if (game.stage%2 == 1) imageCache.drawCachedImage("road22", gw, xRight, roadY-(tileHeight-1));
				else imageCache.drawCachedImage("road2", gw, xRight, roadY-(tileHeight-1));
			} else if (xRight > xNextRight) {
				// we're curving to the left
				fillRight = xNextRight;
				if (game.stage%2 == 1) imageCache.drawCachedImage("road33", gw, xNextRight, roadY-(tileHeight-1));
				else imageCache.drawCachedImage("road3", gw, xNextRight, roadY-(tileHeight-1));
			} else {
				fillRight = xNextRight;
			}
			gw.fillRect(fillLeft,roadY-(tileHeight-1),fillRight-fillLeft,tileHeight);
			
			// check for collision horizontal
			if ((roadY > 60) && (roadY < 89)) {
				if (xLeft > playerX) {
					// got the left side of the player
					speed -= 20;
					if (speed < 0) speed = 0;
				}
				if (xRight < (playerX+tileHeight)) {
					// got the right side of the player
					speed -= 20;
					if (speed < 0) speed = 0;
				}
			}

			// edge markers on every other segment
			if ((i&1) == 0) {
				gw.setColor(0xffffff);
				gw.fillRect(xLeft-3,roadY-1,3,3);
				gw.fillRect(xRight+1,roadY-1,3,3);
			}
			
			// hash track
			x[ndx] = xLeft;  y[ndx] = roadY;
			x[15-ndx] = xRight; y[15-ndx] = roadY;
			ndx++;
			
			roadY -= tileHeight;
		}
		
		gw.setClip(0,0,120,125);
	}

	public void update(Graphics g, ImageCache imageCache) {
		int skewDivisions = 10;
		
		if (accelerating) {
			speed += 20;
			if (speed > 450) speed = 450;
		} else if (braking) {
			speed -= 20;
			if (speed < 0) speed = 0;
		}
		// At the 450 cap this adds 45 units per tick, i.e. 15 px.
		distance += (speed / skewDivisions);
		
		if (pendingReset) {
			steerDelta = 0;
			pendingReset = false;
		}	

		// move the other cars
		for (int ndx=0; ndx<carCount; ndx++) {
			carPositions[ndx] += carSpeeds[carKinds[ndx]];
			if (carPositions[ndx] > 7500) carPositions[ndx] = 0;
		}
		
		drawRoad(g, imageCache);
		
		drawCars(g, imageCache);
		
		imageCache.drawCachedImage("car1", g, playerX, playerY); // yourself

		// draw the speedometer into the cabin
		if (speed != lastSpeed) {
			drawGauge(lastSpeed, g, 0x6f47a0);
			drawGauge(speed, g, 0xd8d8d8);
			lastSpeed = speed;
		}
	}

	public int currentSegmentType() {
		// Reports the segment 10 ahead, the far end of drawCars' look-ahead; types 1, 3, 5 and 7
		// are reported as 0.
		int ndx = (distance/3 / tileHeight) + 10;
		int type = segmentTypes[ndx];
		if ((type == 1) || (type == 3) || (type == 5) || (type == 7)) type = 0;
		return type;
	}
	
	public void drawGauge(int speed, Graphics g, int color) {
		// circleOffsets holds 36 points at 10-degree steps, scaled by 100. Each 15 of speed is one
		// step: speed 0 gives index 24 and 450 gives 30.
		int speedAdjusted = (900 - speed) / 15 % 36;
		g.setColor(color);
		g.drawLine(30,109,30+(circleOffsets[speedAdjusted][0]/15),109-(circleOffsets[speedAdjusted][1]/15));
		g.setColor(0xb7b7b7);
		g.fillRect(29,108,3,3);
	}
	
	public void setAccelerating(boolean flag) {
		accelerating = flag;
		if (accelerating) braking = false;
	}
	
	public void setBraking(boolean flag) {
		braking = flag;
		if (braking) accelerating = false;
	}
	
	public void steer(boolean direction) {
		// direction: true == right
		if (direction) {
			steerDelta = 15;
		} else {
			steerDelta = -15;
		}
		playerX += steerDelta;
		// Keeps the 15 px player car inside the 120 px wide view.
		if (playerX > 105) playerX = 105;
		if (playerX < 0) playerX = 0;
	}
	
	public void requestReset() {
		pendingReset = true;
	}
	
	public int getDistanceLeft() {
		// Reaches 0 once distance is 21500 units.
		int result = 2150 - (distance/10);
		if (result < 0) result = 0;
		return result;
	}
	
}
