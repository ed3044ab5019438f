/*
 * Runs one actor of a level whose terrain is the pixel array level.tiles, indexed as y times
 * mapWidth plus x. kind picks the behaviour: 0 is the walking figure steered by the level's key
 * flags, 1 and 2 are arrows it fires, and 3 is a hook sent toward the player. The player fires
 * only while level.companion is null, and each projectile sets it back to null when it is done.
 * update runs once per tick and writes tiles, ammo counts and dirty flags on the shared level, and
 * draw renders the result.
 */
package unnamed;

import Calvetor.Main;

import javax.microedition.lcdui.Graphics;

public class Sprite
{
	/**
	 * Top-left corner of the collision box, in map pixels.
	 */
	public short posX,posY;
	public short width,height;
	/**
	 * 0 player, 1 and 2 arrows, 3 hook; selects the branch taken in the constructor, draw and
	 * update.
	 */
	public byte kind;
	private LevelCanvas level;
	private Main main;

	/**
	 * Animation index whose range depends on kind and state; flying arrows cycle 0 to 3.
	 */
	public byte frame;
	/**
	 * Vertical bob of the player's drawing, between -1 and 1; swayUp gives its current direction.
	 */
	public byte swayOffset;
	/**
	 * Pixels moved per tick; for arrows velY also grows by one each tick.
	 */
	public byte velX,velY;
	public boolean flipped;
	public boolean swayUp;
	
	/**
	 * 0 while flying or waiting, 1 after an arrow hits, 2 while the hook travels.
	 */
	public byte state;




	/**
	 * The player's box is 8 pixels narrower than its frame. A new hook adds one to ammoLeft[2] and
	 * clears the fire flag, so the press that created it does not also launch it; its position
	 * moves 2 left and 5 up.
	 */
	public Sprite(int pX,int pY,byte sprKind,Main hlavniObjekt)
	{
		main=hlavniObjekt;
		level=main.game;
		posX=(short)pX; posY=(short)pY;
		kind=sprKind;


		switch(kind)
		{
		case 0: width=(short)(level.panacekWidth-8); height=(short)(level.panacekHeight); break;
		case 1:case 2: width=level.arrowWidth; height=level.arrowHeight; break;
		case 3: width=level.iconWidth; height=level.iconHeight;
		level.ammoLeft[2]++;
		level.firePressed=false;
		posX-=2; posY-=5;
		break;
		}


		frame=0;
		swayOffset=-1; swayUp=true;
		velX=velY=0; flipped=false;
		state=0;
	}

	public void draw(Graphics g)
	{
		// Each branch turns map coordinates into screen ones by adding level.offset and
		// subtracting level.camera.
		switch(kind)
		{
		// The frame is drawn 5 pixels left of posX and shifted down by swayOffset; the two facings
		// differ only in the last argument.
		case 0: if(!flipped)
					level.drawSprite(level.panacekFrames[frame],-5+posX+level.offsetX-level.cameraX,swayOffset+posY+level.offsetY-level.cameraY,level.panacekWidth,level.panacekHeight,8192);
				else
					level.drawSprite(level.panacekFrames[frame],-5+posX+level.offsetX-level.cameraX,swayOffset+posY+level.offsetY-level.cameraY,level.panacekWidth,level.panacekHeight,0);
				break;
		// After impact (state 1), the blast-sized frame is centred on the arrow's box.
		case 1: if(state==0)
					level.drawSprite(level.arrowFrames[0][frame],posX+level.offsetX-level.cameraX,posY+level.offsetY-level.cameraY, width,height, 0);
				else
					level.drawSprite(level.arrowFrames[0][frame],posX+level.offsetX-(level.blastWidth-width)/2-level.cameraX,posY+level.offsetY-(level.blastHeight-height)/2-level.cameraY, level.blastWidth,level.blastHeight, 0);
				break;
		// A landed kind-2 arrow shows post frames, with the index capped at 2, in a postWidth by
		// postHeight box.
		case 2: if(state==0)
					level.drawSprite(level.arrowFrames[0][frame],posX+level.offsetX-level.cameraX,posY+level.offsetY-level.cameraY,width,height, 0);
				else
					level.drawSprite(level.arrowFrames[1][Math.min(frame,2)],posX+level.offsetX-level.cameraX,posY+level.offsetY-level.cameraY,level.postWidth,level.postHeight, 0);
				break;
		// A hook is drawn only while it waits; once launched, it is stamped into tiles instead.
		case 3: switch(state)
				{
				case 0:
						level.drawSprite(level.hudIcon,posX-level.cameraX+level.offsetX,posY-level.cameraY+level.offsetY,width,height, 0);
						break;
				}
				break;
		}
	}

	public void update()
	{
		switch(kind)
		{
		case 0:
			// Firing needs an empty companion slot and ammo for the selected arrow, with ammoLeft
			// indexed by arrow kind minus one; if either check fails, firePressed is left set.
			if(level.firePressed)
				if((level.companion==null)&&(level.ammoLeft[level.selectedArrow-1]>0))
				{
					level.firePressed=false;
					// The arrow starts centred on the player, and its kind is the value of
					// selectedArrow.
					level.companion=new Sprite(posX+(width/2)-(level.arrowWidth/2),posY+(height/2)-(level.arrowHeight/2),level.selectedArrow,main);
					if(level.fireDownward)
						level.companion.velX=0;
					else if(flipped)
						level.companion.velX=-3;
					else
						level.companion.velX=3;
					level.ammoLeft[level.selectedArrow-1]--;
					if(level.selectedArrow==1)
						level.blastDirty=true;
					else
						level.postDirty=true;
				}

				if(level.leftPressed)
				{
					flipped=true;
					velX=-3;
				}
				else if(level.rightPressed)
				{
					flipped=false;
					velX=3;
				}
				else
					velX=0;

				if(level.upPressed)
				{
					velY=-3;
				}
				else if(level.downPressed)
				{
					velY=3;
				}
				else
					velY=0;

				// move each axis separately and undo the step if it leaves the map or hits a wall
				short newX,newY;
				newX=posX; newY=posY;

				newX+=velX;
				// X is moved first and Y is then tested at the accepted X, so the figure slides
				// along a wall when only one axis is blocked. The >= tests keep the box's right
				// and bottom edges at least one pixel inside the map.
				if(((newX<0) | (newX+width>=level.mapWidth)) || level.isAreaBlocked(newX,newY,width,height))
					newX=posX;

				newY+=velY;
				if(((newY<0) | (newY+height>=level.mapHeight)) || level.isAreaBlocked(newX,newY,width,height))
					newY=posY;

				posX=newX;
				posY=newY;

				// With no vertical input, swayOffset goes -1, 0, 1, 0, -1 in a 4-tick cycle; it
				// holds its value while moving up or down.
				if(velY==0)
				{
					if(swayUp)
					{
						swayOffset++;
						if(swayOffset==1)
							swayUp=false;
					}
					else
					{
						swayOffset--;
						if(swayOffset==-1)
							swayUp=true;
					}
				}

				// Walk frames alternate 0 and 1 every tick, even while standing still.
				frame++;
				if(frame==2)
					frame=0;
		break;
		case 1:case 2:
			if(state==0)
			{
				if(velY<128)
					velY++;
				boolean destroyed=false;
				int derX,derY;
				short oldX,oldY;
				oldX=posX; oldY=posY;
				derX=velX; derY=velY;
				// count how many 4/5 reductions bring the step under 5 pixels
				int denCounter=0;
				// For velX 3 and velY 10, velY goes 10, 8, 6, 4 and velX goes 3, 2, 1, 0, so
				// denCounter ends at 3.
				while(((derX>5)|(derY>5)))
				{
					derX=(derX*4)/5;
					derY=(derY*4)/5;
					denCounter++;
				}
				// try the smallest step first and grow it until something is hit
				int denominator;
				// Each try starts from the tick's starting position; in the example the tries move
				// by (0,4), (1,6), (2,8) and then the full (3,10). The first try that hits ends
				// the loop, so the arrow stops near the first obstacle instead of passing through
				// it.
				for(denominator=denCounter;denominator>=0;denominator--)
				{
					derX=velX; derY=velY;
					for(int i=0;i<denominator;i++)
					{
						derX=(derX*4)/5;
						derY=(derY*4)/5;
					}
					short oldPosX,oldPosY;
					oldPosX=posX;
					oldPosY=posY;

					posX=(short)(oldX+derX);
					posY=(short)(oldY+derY);
					short hitboxW,hitboxH;
					hitboxW=width;
					hitboxH=height;
					// A kind-2 arrow tests walls with a 2 by 2 box at its top-left, but the
					// map-bounds test still uses its full size.
					if(kind==2)
					{
						hitboxW=hitboxH=2;
					}
					if(((posX<0) | (posX+width>=level.mapWidth) | (posY<0) | (posY+height>=level.mapHeight)) || level.isAreaBlocked(posX,posY,hitboxW,hitboxH))
					{
						// Leaving the map sideways only undoes this try and zeroes velX; state
						// stays 0, so the arrow keeps falling on later ticks.
						if(((posX<0) | (posX+width>=level.mapWidth)))
						{
							posX=oldPosX; posY=oldPosY;
							velX=0;
							break;
						}
						else
						{
							// After a wall hit the arrow stays at the blocked position; only
							// leaving through the top or bottom puts it back at the previous try.
							if(((posY<0) | (posY+height>=level.mapHeight)))
							{
								posX=oldPosX; posY=oldPosY;
							}
							destroyed=true;
						}
						state=1;
						if(kind==1)
						{
							// blast a round hole into the map around the impact point
							frame=4;
							int pos,indx,mapSize;
							// pos is the left column and indx the top-left index of the circle's
							// square, centred on the arrow's middle; indx-pos is the start of the
							// current row and drives the row bounds check.
							pos=posX+(width/2)-(LevelCanvas.circleOffsets.length/2);
							indx=((posY+(height/2)-(LevelCanvas.circleOffsets.length/2))*level.mapWidth)+pos;
							mapSize=((level.mapWidth)*(level.mapHeight));
							// Each circleOffsets row gives a column offset and a run length. Rows
							// outside the map and columns outside its width are skipped, and water
							// pixels stay.
							for(int i=0;i<(LevelCanvas.circleOffsets.length);i++)
							{
								if((indx-pos>=0)&(indx-pos<mapSize))
								{
									int pos2=indx+LevelCanvas.circleOffsets[i][0];
									for(int j=0;j<LevelCanvas.circleOffsets[i][1];j++)
									{
										int xx=pos+LevelCanvas.circleOffsets[i][0]+j;
										if((xx>=0)&(xx<level.mapWidth))
											if(!level.isWater(level.tiles[pos2+j]))
												level.tiles[pos2+j]=LevelCanvas.emptyTile;
									}

								}
								indx+=(level.mapWidth);
							}
						}
						else if(kind==2)
						{
							frame=0;
						}
						break;
					}
				}
			// An arrow that hit keeps the frame set above for this tick; a flying one cycles 0 to
			// 3.
			if(destroyed==false)
			{
				frame++;
				if(frame==4)
					frame=0;
			}
			}
			else if(kind==1)
			{
				// After a blast the frame counts on from 4, and the arrow is removed when it
				// reaches 13.
				frame++;
				if(frame==13)
					level.companion=null;
			}
			else if(kind==2)
			{
				// After landing, a post is built one step per tick from frame 2 to frame 11.
				frame++;
				
				if(frame>=2)
				{
					if((frame==2))
					{
						// If the 8 by 20 area above the landing point touches the player, nothing
						// is built and the arrow goes back into ammo.
						int indx=20;
						if(overlaps(posX-2,posY-indx,8,indx,level.player.posX,level.player.posY,level.player.width,level.player.height,0))
						{
							level.companion=null;
							level.ammoLeft[kind-1]++;
							level.postDirty=true;
							break;
						}
					}

					if(frame<11)
					{
						if(frame==2)
						{
							// Frame 2 stamps the 8 by 2 base from postBasePixels, starting 2
							// pixels left of posX, and skips -1 pixels as transparent. A row is
							// skipped when its start lies outside the map, and a pixel when its
							// column does.
							int indx=(posY*level.mapWidth)+posX-2;
							int bt=0;
							int mapSize=(level.mapWidth*level.mapHeight);
							for(int cnt=0;cnt<(2);cnt++)
							{
								if((indx>=0)&(indx<mapSize))
								{
									for(int i=0;i<8;i++)
									{
										int xx=posX-2+i;
										if((xx>=0)&(xx<level.mapWidth))
										{
											short pixel=level.postBasePixels[bt+i];
											if(pixel!=-1)
												level.tiles[indx+i]=pixel;
										}
									}
								}
								bt+=8;
								indx+=level.mapWidth;
							}
						}
						else
						{
						// Frames 3 to 10 each add two rows of this 4-pixel pattern.
						short[] postRow={-1639,-820,-1639,-2458};
						int indx=(posY*level.mapWidth)+posX;
						int mapSize=(level.mapWidth*level.mapHeight);
						for(int cnt=0;cnt<(2);cnt++)
						{
							if((indx>=0)&(indx<mapSize))
							{
								for(int i=0;i<postRow.length;i++)
								{
									int xx=posX+i;
									if((xx>=0)&(xx<level.mapWidth))
										level.tiles[indx+i]=postRow[i];
								}
							}
							indx+=level.mapWidth;
						}
						}
						// Moving up 2 after each of frames 2 to 10 grows the post upward by 18
						// rows in total.
						posY-=2;
					}
					else
					{
						// At frame 11 the full post image is stamped at the final position, again
						// skipping -1 pixels, and the arrow is removed.
						int indx=(posY*level.mapWidth)+posX,bt;
						bt=0;
						for(int dlz=0;dlz<(level.postHeight);dlz++)
						{
							if(((posY+dlz)>=0)&((posY+dlz)<level.mapHeight))
							for(int i=0;i<(level.postWidth);i++)
							{
								if(((posX+i)>=0)&((posX+i)<level.mapWidth))
								{
								short pixel=level.postPixels[bt+i];
								if(pixel!=-1)
									level.tiles[indx+i]=pixel;
								}
							}
							indx+=(level.mapWidth);
							bt+=(level.postWidth);
						}
						level.companion=null;
					}
				}
			}
		break;
		// The hook launches on a fire press while it waits; it is first moved 4 down and then
		// aimed at the player's centre.
		case 3: if((level.firePressed)&(state==0))
				{
					state=2;
					frame=0;
					short hookX,hookY;
					posY+=4;
					hookX=(short)(level.player.posX+(level.player.width/2)-(width/2));
					hookY=(short)(level.player.posY+(level.player.height/2)-(height/2));
					int dx,dy;
					dx=hookX-posX;
					dy=hookY-posY;
					// shrink the step until it fits within the hook size
					int stepX=dx,stepY=dy;
					int den=2;
					// Each pass scales both steps by 2/3, because den stays 2. For dx 30 and dy
					// -12 with hookWidth 8, the steps go to 20,-8, then 13,-5, then 8,-3.
					while((Math.abs(stepX)>level.hookWidth)|(Math.abs(stepY)>level.hookHeight))
					{
						stepX=(stepX*den)/(den+1);
						stepY=(stepY*den)/(den+1);
					}
					velX=(byte)(stepX);
					velY=(byte)(stepY);
					level.hookTicks=0;
					// hookTicks is the number of ticks to cover the distance. In the example,
					// max(30/8, -12/-3) = 4.
					if(stepX!=0)
					{
						den=Math.abs(dx/stepX);
						if(den>level.hookTicks)
							level.hookTicks=den;
					}
					if(stepY!=0)
					{
						den=Math.abs(dy/stepY);
						if(den>level.hookTicks)
							level.hookTicks=den;
					}
				}
				else if(state==2)
				{
					// While travelling, the hook ends as soon as its box touches the player.
					// Otherwise it stamps hookPixels at its current position, skipping -1 pixels,
					// before moving, so it leaves a trail of hook images along its path.
					level.hookDirty=true;
					if(overlaps(posX,posY,level.hookWidth,level.hookHeight,level.player.posX,level.player.posY,level.player.width,level.player.height,0))
					{
						level.companion=null;
						break;
					}
					int bt=0;
					int mapSize=(level.mapWidth*level.mapHeight);
					int indx=(posY*level.mapWidth)+posX;
					for(int w=0;w<level.hookHeight;w++)
					{
						if((indx>=0)&(indx<mapSize))
							for(int h=0;h<level.hookWidth;h++)
							{
								int xx=posX+h;
								if((xx>=0)&(xx<level.mapWidth))
								{
									short pixel=level.hookPixels[bt+h];
									if(pixel!=-1)
										level.tiles[indx+h]=pixel;
								}
							}
						bt+=level.hookWidth;
						indx+=level.mapWidth;
					}

					posX+=velX; posY+=velY;
					frame++;
					// Each tick uses one unit of ammoLeft[2]; the hook ends when that reaches 0 or
					// after hookTicks ticks.
					level.ammoLeft[kind-1]--;
					if((level.ammoLeft[kind-1]==0)|(frame==level.hookTicks))
						level.companion=null;
				}
			break;
		}
	}
	
	/**
	 * Edges are inclusive, so boxes that only touch count as overlapping: a box at x 0 with width
	 * 10 overlaps one at x 10. margin widens the test on every side.
	 */
	public static boolean overlaps(int x1,int y1,int width1,int height1,int x2,int y2,int width2,int height2,int margin)
	{
		if
			(
				(x1+width1+margin >= x2)&
				( x1 <= x2+width2+margin  )  &
				(y1+height1+margin >=  y2)  &
				( y1 <=  y2+height2+margin )
			)
		{
			return true;
		}
		return false;
	}

}
